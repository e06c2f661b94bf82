/*
 * Exercises the play screen against the web host serving stubs/content. It covers the live.php
 * fetch that fills PlayerService's static stream and icon URLs, and the play/pause button that
 * starts PlayerService with NOTIFY_START or NOTIFY_PAUSE. It also covers the buffering and error
 * panels driven by MyObservable notifications, and the retry panel shown when the stream cannot
 * play. Button state is read by colour through assertColour. Only the last test runs a real
 * PlayerService, handing it the app's service intents with deliverServiceIntents.
 */
package com.mivavex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import webhost.WebHostStandIn;

/** The play screen: the stream's fetch, its play button, its error panels and how it follows the player. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayActivityTest extends RadioTest {
    /**
     * Expected colours of the play and pause button images, as sampled by assertColour.
     */
    private static final int PLAY_GREEN = 0x2E7D32, PAUSE_RED = 0xC62828;

    @Test
    public void fetchesTheLiveStreamAndShowsItsIcon() throws Exception {
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // A progress dialog with the message Loading is shown while live.php is fetched.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading", ((ShadowProgressDialog) shadowOf(loading)).getMessage().toString());
        ImageView icon = play.findViewById(R.id.headImage);
        // The icon is set only after the fetch and the image download finish, so the main looper
        // is run until then.
        idleUntil(() -> icon.getDrawable() != null);
        // LIVE is the stream URL that the served live.php names.
        assertEquals(LIVE, PlayerService.player_url);
        assertEquals("http://lab.media-host.example/readindia/live_icon.jpg", PlayerService.thumbnailUrl);
        assertColour(0x00897B, icon);
        // The loading dialog is dismissed once the fetch is done.
        assertFalse(loading.isShowing());
        assertFalse(play.isFinishing());
    }

    @Test
    public void aFailedFetchSaysSomethingWentWrong() throws Exception {
        // Three failing replies: no live.php at all (null), a reply that is not JSON, and JSON
        // with an empty display_icon. Each value also serves as the assertion message.
        for (String livePhp : new String[] {null, "<html>busy</html>", "{\"display_icon\": \"\"}"}) {
            // The shared web host is replaced by one serving a fresh temporary folder that holds
            // only this case's live.php. Assigning it to web keeps the base class's teardown
            // stopping the latest one.
            web.stop();
            File content = Files.createTempDirectory("hosts").toFile();
            if (livePhp != null) {
                File file = new File(content, "lab.studio.example/clients/radio-app/live.php");
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), livePhp);
            }
            web = WebHostStandIn.start(content);
            // Clears the previous case's toast, so the check below reads this case's toast.
            ShadowToast.reset();
            PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
            // Each failure is expected to finish the screen with a toast and leave player_url
            // empty.
            idleUntil(play::isFinishing);
            assertEquals(livePhp, "Something went wrong.", ShadowToast.getTextOfLatestToast());
            assertEquals("", PlayerService.player_url);
        }
    }

    @Test
    public void playButtonStartsAndPausesTheService() {
        // With a URL already set, the button can be used without waiting for a fetch.
        PlayerService.player_url = LIVE;
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        ImageView button = play.findViewById(R.id.playPauseButton);
        ImageView fab = play.findViewById(R.id.fab);
        assertColour(PLAY_GREEN, button);

        button.performClick();
        // Robolectric only records the service start and does not run the service, so isPlaying
        // stays false until it is set by hand below.
        assertEquals(PlayerState.NOTIFY_START, shadowOf(app).getNextStartedService().getAction());
        assertColour(PAUSE_RED, button);
        assertTrue(((AnimationDrawable) fab.getDrawable()).isRunning());

        // The second click is expected to send NOTIFY_PAUSE because isPlaying is now true, as if
        // the service had started.
        PlayerState.isPlaying = true;
        button.performClick();
        assertEquals(PlayerState.NOTIFY_PAUSE, shadowOf(app).getNextStartedService().getAction());
        assertColour(PLAY_GREEN, button);
        assertFalse(((AnimationDrawable) fab.getDrawable()).isRunning());
    }

    @Test
    public void playScreenFollowsThePlayer() {
        PlayerService.player_url = LIVE;
        ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class).setup();
        PlayActivity play = screen.get();
        MyObservable player = MyObservable.getInstance();
        View buffering = play.findViewById(R.id.bufferingLayout), fab = play.findViewById(R.id.fab), error = play.findViewById(R.id.error);

        // Notifications go straight through the MyObservable singleton, as the service would send
        // them.
        player.changeMe(PlayerState.NOTIFY_LOADING);
        assertEquals(View.VISIBLE, buffering.getVisibility());
        assertTrue(((AnimationDrawable) ((ImageView) play.findViewById(R.id.buffAnim)).getDrawable()).isRunning());
        assertEquals(View.GONE, fab.getVisibility());
        player.changeMe(PlayerState.NOTIFY_STOP_LOADING);
        assertEquals(View.GONE, buffering.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        PlayerState.isPlaying = true;
        player.changeMe(PlayerState.NOTIFY_PLAY);
        assertColour(PAUSE_RED, play.findViewById(R.id.playPauseButton));
        assertTrue(((AnimationDrawable) ((ImageView) fab).getDrawable()).isRunning());

        // An internet error shows the error panel with its message and hides the fab; tapping the
        // panel dismisses it.
        player.changeMe(PlayerState.NOTIFY_INTERNET_ERROR);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
        assertEquals("No internet connectivity.", ((TextView) play.findViewById(R.id.errorText)).getText().toString());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        screen.pause().stop().destroy();
        // Zero observers after destroy shows the screen unregistered itself.
        assertEquals(0, player.countObservers());
    }

    @Test
    public void aStreamThatFailsShowsTheRetryPanel() throws Exception {
        // The web host does not serve this URL, so the player cannot play it.
        PlayerService.player_url = "http://lab.studio.example/clients/radio-app/gone.mp3";
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        play.findViewById(R.id.playPauseButton).performClick();
        // The NOTIFY_START intent recorded by the click is handed to a real PlayerService, so
        // ExoPlayer actually requests the URL.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View error = play.findViewById(R.id.error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(web.requests().contains(PlayerService.player_url));
        assertEquals("Can not play. Please retry.", ((TextView) play.findViewById(R.id.errorText)).getText().toString());
        assertColour(PLAY_GREEN, play.findViewById(R.id.playPauseButton));
        // On failure the screen asks the service to pause. The intent is only peeked, so
        // deliverServiceIntents below still finds it and hands it on.
        assertEquals(PlayerState.NOTIFY_PAUSE, shadowOf(app).peekNextStartedService().getAction());
        deliverServiceIntents(service);
        // isPlaying is false only once the pause intent has reached the service.
        assertFalse(PlayerState.isPlaying);
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
    }
}
