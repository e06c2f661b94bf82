package com.mivavex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import webhost.WebHostStandIn;

/** Starts the web hosts' stand-in for each test and clears the app's static state after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTest {
    static final String LIVE = "http://lab.studio.example/clients/radio-app/live.mp3";

    WebHostStandIn web;
    Application app;

    @Before
    public void startWebHosts() throws Exception {
        web = WebHostStandIn.start(new File("stubs/content"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() throws Exception {
        web.stop();
        if (PlayerState.simpleExoPlayer != null) PlayerState.simpleExoPlayer.release();
        PlayerState.simpleExoPlayer = null;
        PlayerState.isPlaying = false;
        PlayerService.player_url = "";
        PlayerService.thumbnailUrl = "";
        MyObservable.getInstance().deleteObservers();
        MediaCodecUtil.clearDecoderInfoCache();
        for (String name : new String[] {"audioManager", "onAudioFocusChangeListener"}) {
            Field field = PlayerService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The picture that the view shows has the given colour (0xRRGGBB) near its top, give or take JPEG's loss. */
    static void assertColour(int expected, ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 8);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(pixel), (expected >> shift) & 0xFF, (pixel >> shift) & 0xFF, 8);
        }
    }

    /** A private field's value, for what Robolectric's host gives no other way to read. */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) throw e;
            }
        }
    }

    /** Runs the main looper while the app's other threads work, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Hands every intent that the app started a service with on to the service, as Android would. */
    void deliverServiceIntents(ServiceController<PlayerService> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
        }
    }
}
