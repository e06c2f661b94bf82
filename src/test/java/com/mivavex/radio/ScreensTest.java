/*
 * Checks the app's simpler screens: the application object is a PlayerState and the launcher is
 * MainActivity. Home and menu buttons start the expected activities or show the coming-soon toast,
 * and TempActivity inflates content. The custom font widgets are checked for their Lato asset
 * fonts. The assert helpers click a view, then at once read what Robolectric recorded, the next
 * started activity or the latest toast, so each click is checked on its own.
 */
package com.mivavex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start, the home and menu screens, TempActivity and the font views. */
public class ScreensTest extends RadioTest {

    @Test
    public void launcherOpensHomeUnderPlayerState() {
        // The application object Robolectric creates is the manifest's application class.
        assertTrue(app instanceof PlayerState);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The play button is expected to be the custom BoldButton.
        assertTrue(home.findViewById(R.id.play) instanceof BoldButton);
        FloatingActionButton fab = home.findViewById(R.id.fab);
        assertTrue(fab.getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(home, R.id.play, PlayActivity.class);
        assertOpens(home, R.id.fab, PlayActivity.class);
        assertOpens(home, R.id.menu, MenuActivity.class);
        assertOpens(home, R.id.centerList, CenterListActivity.class);
        assertComingSoon(home, R.id.website);
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertOpens(menu, R.id.liveRadio, PlayActivity.class);
        assertOpens(menu, R.id.fab, PlayActivity.class);
        assertOpens(menu, R.id.centerList, CenterListActivity.class);
        assertOpens(menu, R.id.home, MainActivity.class);
        assertComingSoon(menu, R.id.website);
    }

    @Test
    public void tempActivityShowsItsLayout() {
        Activity temp = Robolectric.buildActivity(TempActivity.class).setup().get();
        // The content frame holds exactly the one root view that the layout added.
        assertEquals(1, ((android.view.ViewGroup) temp.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void fontViewsUseTheAssetFonts() {
        assertFont("fonts/Lato-Bold.ttf", new BoldButton(app));
        assertFont("fonts/Lato-Light.ttf", new RegularButton(app));
        assertFont("fonts/Lato-Light.ttf", new RegularTextView(app));
    }

    static void assertFont(String asset, TextView view) {
        // Robolectric's typeface shadow records the asset path a typeface came from as its family
        // name.
        assertEquals(asset, shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
    }

    static void assertOpens(Activity activity, int button, Class<? extends Activity> screen) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the recorded intent, so consecutive clicks on one screen
        // each check their own start.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertComingSoon(Activity activity, int button) {
        activity.findViewById(button).performClick();
        assertEquals("Feature coming soon.", ShadowToast.getTextOfLatestToast());
    }
}
