/*
 * Plays a network audio stream in a foreground service, driven by intents whose action is
 * NOTIFY_START, NOTIFY_PLAY or NOTIFY_PAUSE and by media-button or transport events.
 * onStartCommand builds a fresh media session, asks for audio focus and calls start(), which
 * builds the player, prepares the stream and posts the notification through fireNotification.
 * stop() releases the player and nulls it, so a later play() has to go back through start(). The
 * player and the isPlaying flag live in PlayerState; the notification buttons and the session's
 * allowed actions are both derived from that flag. Each change is also sent to MyObservable as a
 * PlayerState string.
 */
package com.mivavex.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Foreground service that plays the live stream at player_url. The player is held statically in
 * PlayerState, and its state is mirrored to a media session and a custom notification. Changes are
 * reported to MyObservable. It is never bound, because onBind returns null.
 */
public class PlayerService extends Service {

    /**
     * Application context, assigned at the top of every onStartCommand; start() and
     * fireNotification read it, so they only work after the first command has arrived.
     */
    private Context mContext;
    /**
     * Set when focus is lost during playback or a focus request fails, and cleared in start(); a
     * later AUDIOFOCUS_GAIN resumes playback only while it is true.
     */
    private static boolean isWaitingFocus;
    /**
     * Static, so it is created once and reused by every later command in the process.
     */
    private static AudioManager audioManager;
    private static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    /**
     * Parsed only when start() builds the media source, so a new value takes effect at the next
     * start rather than on the running stream.
     */
    static String player_url = "";
    static String thumbnailUrl = "";

    /**
     * Replaced on every onStartCommand and released in onUnbind; start() and setMediaPlaybackState
     * dereference it.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Rebuilt on every fireNotification call, so it always matches the notification that was
     * posted last.
     */
    private RemoteViews simpleView;

    @Override
    public boolean onUnbind(Intent intent) {
        PlayerState.isPlaying = false;
        try{
            if(audioManager != null && onAudioFocusChangeListener != null){
                audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            }
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // 7 is the same id that fireNotification passes to startForeground.
            notificationManager.cancel(7);

            if(mediaSession!=null){
                mediaSession.setActive(false);
                mediaSession.release();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        mContext = getApplicationContext();

        // The intent is null when the system restarts the service after killing its process, since
        // super.onStartCommand returns START_STICKY; the service then shuts itself down instead of
        // resuming.
        if(intent == null){
            onUnbind(intent);
            return super.onStartCommand(intent, flags, startId);
        }
        if(audioManager == null){
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        // Because the field is static, the listener is created only once per process.
        if (onAudioFocusChangeListener == null) {
            onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Stop playing and resume once focus comes back
                            if(PlayerState.isPlaying){
                                stop();
                                isWaitingFocus = true;
                            }
                            break;
                        // Ducking needs no action here, so playback continues.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        // play() either resumes the existing player or, when none exists, asks for
                        // focus again and starts a new one.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if(isWaitingFocus){
                                // Your app has been granted audio focus again
                                play();
                            }
                            break;
                    }
                }
            };
        }
        // A fresh session replaces the previous one on every command. Pause and stop both map to
        // stop(), which releases the player, so play() resumes with a new start().
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(mContext, "mediaSession");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                stop();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The fresh session takes on the current state, whose actions decide which media buttons
        // reach the callback.
        setMediaPlaybackState(PlayerState.isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        // Forwards a media-button key event carried by the intent to the callback above; intents
        // without one pass through unchanged.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        String action = intent.getAction();
        // Actions other than these three, such as a media-button intent, make no change beyond the
        // session setup above.
        switch (action) {
            case PlayerState.NOTIFY_START:
                // Releasing any old player first also unregisters noisyReceiver, so start() can
                // register it again without it being registered twice.
                stop();
                // With this form of the request the result is either granted or failed; on failure
                // playback waits for a later AUDIOFOCUS_GAIN.
                int result = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    start();
                } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    isWaitingFocus = true;
                }
                break;
            case PlayerState.NOTIFY_PLAY:
                // As for a start, a player left over (such as after a stream error) is torn down.
                stop();
                int res = audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    start();
                } else if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    isWaitingFocus = true;
                }
                break;
            case PlayerState.NOTIFY_PAUSE:
                // Focus is abandoned before stopping, so the listener gets no later gain that
                // would restart playback the user paused.
                audioManager.abandonAudioFocus(onAudioFocusChangeListener);
                stop();
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Builds a new notification from the cus_not layout on every call and posts it with
     * startForeground(7, …), which replaces the previous one. Dismissing it sends NOTIFY_PAUSE to
     * this service, and tapping it opens MainActivity. It is called on each player state change,
     * on start, stop and play, and with isPlayerError true from onPlayerError.
     */
    private void fireNotification(boolean isPlayerError){
        Intent deleteIntent = new Intent(mContext, PlayerService.class);
        deleteIntent.setAction(PlayerState.NOTIFY_PAUSE);
        // Request code 0 is shared with the pause button's PendingIntent in setListeners; both
        // intents carry the same action, so they resolve to one PendingIntent.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(mContext, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        simpleView = new RemoteViews(getPackageName(), R.layout.cus_not);

        Intent defaultIntent = new Intent(mContext, MainActivity.class);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Notification channels exist only from Android O; creating channel "1" again on each call
        // leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("1", "Live Radio", importance);
            mChannel.setDescription("Controls Live Radio Playback");
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "1")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDeleteIntent(pendingDeleteIntent)
                .setSound(null);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The same RemoteViews serves both the collapsed and the expanded layouts, so the two look
        // identical.
        notification.bigContentView = simpleView;

        notification.contentView = simpleView;
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        defaultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification.contentIntent = PendingIntent.getActivity(mContext, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setListeners(simpleView, mContext, isPlayerError);
        startForeground(7, notification);
    }

    /**
     * Attaches the service intents to the play and pause buttons, then shows whichever one matches
     * PlayerState.isPlaying. For example, isPlaying true shows pause and hides play. With
     * isPlayerError it sends NOTIFY_STREAM_ERROR and returns before changing visibility, so both
     * buttons keep the layout's default state.
     */
    private void setListeners(RemoteViews view, Context mContext, boolean isPlayerError) {

        Intent pause = new Intent(mContext, PlayerService.class);
        pause.setAction(PlayerState.NOTIFY_PAUSE);

        Intent play = new Intent(mContext, PlayerService.class);
        play.setAction(PlayerState.NOTIFY_PLAY);

        Intent deleteLog = new Intent(mContext, MainActivity.class);
        try{
            PendingIntent deletePendingIntent = PendingIntent.getActivity(this, 0, deleteLog, 0);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both PendingIntents use request code 0, yet they stay distinct because their intent
        // actions differ.
        view.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(mContext, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT));
        view.setOnClickPendingIntent(R.id.play, PendingIntent.getService(mContext, 0, play, PendingIntent.FLAG_UPDATE_CURRENT));
        if(isPlayerError){
            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_STREAM_ERROR);
            return;
        }

        if (PlayerState.isPlaying) {
            view.setViewVisibility(R.id.pause, View.VISIBLE);
            view.setViewVisibility(R.id.play, View.GONE);
        }else {
            view.setViewVisibility(R.id.pause, View.GONE);
            view.setViewVisibility(R.id.play, View.VISIBLE);
        }
    }

    /**
     * Order matters: the session is made active and noisyReceiver registered before the player
     * exists, and the player is prepared before playWhenReady is set. An exception at any step is
     * printed and swallowed, so the steps after it never run.
     */
    private void start() {
        try{
            isWaitingFocus = false;
            mediaSession.setActive(false);
            mediaSession.setActive(true);
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Unregistered in stop(), which does so only while a player exists; the
            // stop()-then-start() order in onStartCommand keeps this to one registration at a
            // time.
            registerReceiver(noisyReceiver, filter);

            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Live Radio");

            // The title, artist and artwork become the session metadata that the system media
            // controls display.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.player_logo_drawable);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,getResources().getString(R.string.app_name));
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
            mediaSession.setMetadata(metadataBuilder.build());


            // The second argument is the user-agent string sent with the HTTP stream requests.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext, "test");

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext);

            DefaultLoadControl loadControl = new DefaultLoadControl();
            // Stored statically so that stop(), play() and other code reach the same instance
            // after this method returns.
            PlayerState.simpleExoPlayer = new SimpleExoPlayer.Builder(mContext)
                    .setLoadControl(loadControl)
                    .setTrackSelector(trackSelector)
                    .build();

            PlayerState.simpleExoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.e("state changed",playbackState+", "+playWhenReady);
                    // Playing means playWhenReady together with buffering or ready. For example,
                    // playWhenReady true with STATE_ENDED gives false, and playWhenReady false
                    // with STATE_READY, which is a pause, also gives false.
                    PlayerState.isPlaying = playWhenReady && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY);
                    // Refreshing the notification on each state change keeps its play and pause
                    // buttons in line with the isPlaying just computed.
                    fireNotification(false);
                    // Buffering is reported as loading, and every other state clears the loading
                    // signal.
                    if(playbackState == Player.STATE_BUFFERING){
                        MyObservable.getInstance().changeMe(PlayerState.NOTIFY_LOADING);
                    }else{
                        MyObservable.getInstance().changeMe(PlayerState.NOTIFY_STOP_LOADING);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Each type is checked before its matching getter is called, since each getter
                    // is for its own type only. The notification and observers are then told of
                    // the error, and the listener is removed so later events from this player stop
                    // changing isPlaying and the notification.
                    if (error != null) {
                        try{
                            if(error.type == ExoPlaybackException.TYPE_SOURCE){
                                Log.e("exoSourceError",String.valueOf(error.getSourceException().getMessage()));
                            }
                            if(error.type == ExoPlaybackException.TYPE_RENDERER){
                                Log.e("exoRendererError",String.valueOf(error.getRendererException().getMessage()));
                            }
                            if(error.type == ExoPlaybackException.TYPE_UNEXPECTED){
                                Log.e("exoUnexpectedError",String.valueOf(error.getUnexpectedException().getMessage()));
                            }

                            fireNotification(true);
                            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_STREAM_ERROR);

                            PlayerState.simpleExoPlayer.removeListener(this);
                        }catch (Exception e) {
                            Log.e("Exception","exception ........----------.........");
                        }
                    }
                }
                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }
            });

            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            Uri streamingUri = Uri.parse(player_url);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The extractors factory lets the source detect the stream's container format. The
            // listener here ignores load errors, and fatal source errors arrive in onPlayerError
            // as TYPE_SOURCE.
            ExtractorMediaSource videoSource = new ExtractorMediaSource(streamingUri, dataSourceFactory, extractorsFactory, mainHandler,
                    new ExtractorMediaSource.EventListener() {
                        @Override
                        public void onLoadError(IOException error) {
                        }
                    });
            PlayerState.simpleExoPlayer.prepare(videoSource);
            PlayerState.simpleExoPlayer.setPlayWhenReady(true);
            // isPlaying is set before the first state callback, so the notification posted next
            // already shows the pause button.
            PlayerState.isPlaying = true;
            fireNotification(false);
            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_PLAY);
            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_CLOSE_ERROR);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fires when audio output is about to become noisy, as when headphones are unplugged; focus is
     * abandoned first so that no later gain restarts playback.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            stop();
        }
    };
    /**
     * Resumes an existing player. After stop() has released it, focus is requested again and a new
     * player started.
     */
    private void play(){
        // A player exists from start() until stop(), including after a stream error, which leaves
        // it in place. If the focus request in the other branch fails, nothing happens and
        // isWaitingFocus stays unchanged.
        if(PlayerState.simpleExoPlayer != null){
            PlayerState.simpleExoPlayer.setPlayWhenReady(true);
            fireNotification(false);
            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_PLAY);
        } else if (audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            start();
        }
    }
    /**
     * Makes a blocking DNS lookup of a fixed host name; any failure to resolve is caught and gives
     * false.
     */
    public boolean isInternetAvailable() {
        try
        {
            InetAddress ipAddr = InetAddress.getByName("radio-host.example");
            return !ipAddr.equals("");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Releasing and nulling the player makes the next play() go through start(). The receiver is
     * unregistered and NOTIFY_PAUSE sent only when a player existed, which keeps
     * unregisterReceiver paired with start's registration. The session state and the loading and
     * error signals are updated on every call.
     */
    private void stop(){
        PlayerState.isPlaying = false;
        if (PlayerState.simpleExoPlayer != null) {
            PlayerState.simpleExoPlayer.stop();
            PlayerState.simpleExoPlayer.release();
            PlayerState.simpleExoPlayer = null;
            unregisterReceiver(noisyReceiver);
            fireNotification(false);
            MyObservable.getInstance().changeMe(PlayerState.NOTIFY_PAUSE);
        }
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        MyObservable.getInstance().changeMe(PlayerState.NOTIFY_STOP_LOADING);
        MyObservable.getInstance().changeMe(PlayerState.NOTIFY_CLOSE_ERROR);
    }

    /**
     * The allowed actions follow the state: playing allows toggle and pause, paused allows toggle
     * and play, and any other state sets no actions. Position is reported as unknown with speed 0.
     * Exceptions, such as a missing session, are printed and ignored.
     */
    private void setMediaPlaybackState(int state) {
        try{
            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
            if( state == PlaybackStateCompat.STATE_PLAYING ) {
                playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
            } else if( state == PlaybackStateCompat.STATE_PAUSED ) {
                playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
            }
            playbackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
            mediaSession.setPlaybackState(playbackStateBuilder.build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
