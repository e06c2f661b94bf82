/*
 * Checks that the floating now-playing button on the home, menu, centre list and centre detail
 * screens follows the player. The player speaks through notifications sent via the MyObservable
 * singleton, and PlayerState.isPlaying is re-read on resume. follows drives one screen through
 * play, loading, error and pause notifications, then through pause/resume cycles, then
 * destruction. After that the observable must have no observers left. assertFab tells which
 * animation is shown by the length of its first frame.
 */
package com.mivavex.radio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The now-playing button of every screen follows the player's broadcasts until the screen is destroyed. */
public class NowPlayingTest extends RadioTest {

    @Test
    public void everyScreensButtonFollowsThePlayer() {
        // The detail screen is built with a centre extra; none of the centre's fields are checked
        // here.
        Intent withCentre = new Intent().putExtra("centre", new Center(9, "Alipurduar district",
                "Alipurduar district", "lab.media-host.example/readindia/coorg_karnataka.jpg", "Alipurduar district"));
        follows(Robolectric.buildActivity(MainActivity.class));
        follows(Robolectric.buildActivity(MenuActivity.class));
        follows(Robolectric.buildActivity(CenterListActivity.class));
        follows(Robolectric.buildActivity(CenterDetailActivity.class, withCentre));
    }

    private void follows(ActivityController<? extends Activity> controller) {
        ImageView fab = controller.setup().get().findViewById(R.id.fab);
        MyObservable player = MyObservable.getInstance();

        // The expected running state of the animation tracks isPlaying, so it is set before each
        // notification.
        PlayerState.isPlaying = true;
        player.changeMe(PlayerState.NOTIFY_PLAY);
        assertFab(fab, View.VISIBLE, 300, true);
        player.changeMe(PlayerState.NOTIFY_LOADING);
        assertFab(fab, View.VISIBLE, 200, true);
        // Errors hide the button as INVISIBLE, not GONE; the next STOP_LOADING shows it again with
        // the now-playing animation.
        player.changeMe(PlayerState.NOTIFY_STREAM_ERROR);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        player.changeMe(PlayerState.NOTIFY_STOP_LOADING);
        assertFab(fab, View.VISIBLE, 300, true);

        PlayerState.isPlaying = false;
        player.changeMe(PlayerState.NOTIFY_PAUSE);
        assertFab(fab, View.VISIBLE, 300, false);
        player.changeMe(PlayerState.NOTIFY_INTERNET_ERROR);
        assertEquals(View.INVISIBLE, fab.getVisibility());

        PlayerState.isPlaying = true;
        // Resuming alone, with no notification, is expected to bring the button in line with
        // isPlaying.
        controller.pause().resume();
        assertFab(fab, View.VISIBLE, 300, true);
        PlayerState.isPlaying = false;
        controller.pause().resume();
        assertFab(fab, View.VISIBLE, 300, false);
        controller.pause().stop().destroy();
        // Zero observers shows the screen unregistered on destroy, so the next call of follows
        // starts with an empty observable.
        assertEquals(0, player.countObservers());
    }

    /** Frames of now_playing last 300 ms, those of buffering_animation 200 ms. */
    static void assertFab(ImageView fab, int visibility, int frameMs, boolean running) {
        // The cast fails if the button holds anything but an AnimationDrawable.
        AnimationDrawable shown = (AnimationDrawable) fab.getDrawable();
        assertEquals(visibility, fab.getVisibility());
        assertEquals(frameMs, shown.getDuration(0));
        assertEquals(running, shown.isRunning());
    }
}
