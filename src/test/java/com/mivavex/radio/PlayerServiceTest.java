/*
 * Runs the real PlayerService with ExoPlayer against the web host. It checks playback, the
 * foreground notification, media buttons, audio focus, the noisy-audio receiver and teardown. The
 * @Before method registers a decoder and an audio-data listener with Robolectric's media shadows,
 * then starts the service with NOTIFY_START on LIVE. It waits until PCM data has been written and
 * the player is ready, so each test begins mid-playback. Intents the app starts the service with
 * are only recorded, and deliverServiceIntents hands them on; session state is read by reflection
 * where Robolectric keeps no other copy.
 */
package com.mivavex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.atomic.AtomicInteger;

/** Playback, its notification, media buttons, focus and noise, teardown. */
public class PlayerServiceTest extends RadioTest {
    /**
     * Counts PCM bytes written to any AudioTrack; a non-zero count shows decoded audio reached
     * output.
     */
    private final AtomicInteger pcmBytes = new AtomicInteger();
    private ServiceController<PlayerService> service;
    private ShadowAudioManager audio;

    @Before
    public void playTheLiveStream() throws Exception {
        // A stand-in MP3 decoder, so that ExoPlayer's audio renderer runs: each frame gives 576 silent samples.
        MediaFormat mp3 = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1);
        // Registering a codec for audio/mpeg at 22050 Hz mono lets ExoPlayer's codec lookup find a
        // decoder for the stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build());
        // Input and output buffers are 4096 and 1152 bytes. Moving the input position to its limit
        // marks all input as consumed, and Math.min keeps a smaller output buffer from
        // overflowing.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 1152,
                (in, out) -> { in.position(in.limit()); out.put(new byte[Math.min(1152, out.remaining())]); }));
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> pcmBytes.addAndGet(pcm.length));

        PlayerService.player_url = LIVE;
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as a first start
        // would.
        service = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).setAction(PlayerState.NOTIFY_START)).create().startCommand(0, 1);
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Both conditions are needed, since the ready state can come before any audio is rendered.
        idleUntil(() -> pcmBytes.get() > 0 && PlayerState.simpleExoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void playsTheStreamThatLivePhpNamed() throws Exception {
        assertTrue(web.requests().contains(LIVE));
        // Focus is requested for the full duration, not a transient one.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertEquals(Player.STATE_READY, PlayerState.simpleExoPlayer.getPlaybackState());
        assertTrue(PlayerState.isPlaying);
        MediaSessionCompat session = session();
        // Robolectric's media session service keeps no metadata: read what the session was given.
        MediaMetadataCompat metadata = (MediaMetadataCompat) field(field(session, "mImpl"), "mMetadata");
        assertEquals("Live Radio", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(app.getString(R.string.app_name), metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        // 7 is the id the service passes to startForeground; aNullIntentTearsTheServiceDown looks
        // up the same id.
        assertEquals(7, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(R.layout.cus_not, notification().contentView.getLayoutId());
        // While playing, the notification shows pause and hides play.
        assertShows(R.id.pause, R.id.play);
        // Tapping the notification body opens the home screen with CLEAR_TOP set.
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        // The button's click sends an intent to the service, which Robolectric only records;
        // deliverServiceIntents then runs it.
        notificationButton(R.id.pause).performClick();
        deliverServiceIntents(service);
        assertStopped();
        assertShows(R.id.play, R.id.pause);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());

        notificationButton(R.id.play).performClick();
        deliverServiceIntents(service);
        // Play builds a new player, so the field can be null until then and readiness is awaited
        // again.
        idleUntil(() -> PlayerState.simpleExoPlayer != null && PlayerState.simpleExoPlayer.getPlaybackState() == Player.STATE_READY);
        assertTrue(PlayerState.isPlaying);
        assertShows(R.id.pause, R.id.play);

        // Removing the notification fires its delete intent, which also stops playback.
        notification().deleteIntent.send();
        deliverServiceIntents(service);
        assertStopped();
    }

    @Test
    public void mediaButtonsReachTheSession() throws Exception {
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertStopped();
        MediaSessionCompat paused = session();
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(PlayerState.isPlaying);
        // After play, the session held before it is marked destroyed, so the service now holds a
        // new one.
        assertTrue((Boolean) field(field(paused, "mImpl"), "mDestroyed"));
    }

    @Test
    public void losingFocusOrNoisyAudioStopsPlayback() throws Exception {
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A duck request keeps playing; a transient loss stops playback and a later gain restarts
        // it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(PlayerState.isPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerState.isPlaying);

        // Play while a player exists releases that player first.
        SimpleExoPlayer before = PlayerState.simpleExoPlayer;
        // Start id 2 follows the id 1 used in setup.
        service.withIntent(new Intent(app, PlayerService.class).setAction(PlayerState.NOTIFY_PLAY)).startCommand(0, 2);
        assertTrue(PlayerState.isPlaying);
        // The earlier player was released and is left idle.
        assertEquals(Player.STATE_IDLE, before.getPlaybackState());
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Exactly one receiver is registered for noisy audio, so restarting did not add a second.
        assertEquals(1, shadowOf(app).getReceiversForIntent(noisy).size());
        app.sendBroadcast(noisy);
        // Broadcasts are delivered on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
        // Stopping abandons focus with the same listener that requested it.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aNullIntentTearsTheServiceDown() {
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A null intent is expected to stop everything: playback, focus, notification 7 and the
        // service itself.
        service.get().onStartCommand(null, 0, 2);
        assertFalse(PlayerState.isPlaying);
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Sends a media-button broadcast and hands its key on to the session the service then holds. */
    private void pressMediaButton(int keyCode) throws Exception {
        // The intent is aimed at the app's package, so the app's own media-button receiver gets
        // it.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver forwards the button as a service start; the intent is peeked to check its
        // target, then delivered.
        Intent handedOn = shadowOf(app).peekNextStartedService();
        assertEquals(PlayerService.class.getName(), handedOn.getComponent().getClassName());
        deliverServiceIntents(service);
        // Robolectric's media session service drops what the controller dispatches: hand the key on as Android's would.
        MediaSession.Callback callback = (MediaSession.Callback) field(field(session().getMediaSession(), "mCallback"), "mCallback");
        // The callback returns true when it handles the key.
        assertTrue(callback.onMediaButtonEvent(handedOn));
    }

    private void assertStopped() {
        assertFalse(PlayerState.isPlaying);
        // Stopping releases the player and nulls the shared field.
        assertNull(PlayerState.simpleExoPlayer);
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private View notificationButton(int id) {
        // Inflates the latest notification's RemoteViews into a throwaway parent, giving real
        // views whose visibility and click actions can be used. A fresh inflation on each call
        // reflects the current notification.
        return notification().contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private void assertShows(int shown, int hidden) {
        assertEquals(View.VISIBLE, notificationButton(shown).getVisibility());
        assertEquals(View.GONE, notificationButton(hidden).getVisibility());
    }

    private MediaSessionCompat session() throws Exception {
        // Read fresh each time, because the service replaces its session on play after pause.
        return (MediaSessionCompat) field(service.get(), "mediaSession");
    }
}
