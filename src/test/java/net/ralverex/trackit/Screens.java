package net.ralverex.trackit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.function.BooleanSupplier;

import dataserver.DataServer;

import net.ralverex.trackit.start.Browser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helpers: screens started the way the app starts them, with the data server behind them and
 * the browser's part played.
 */
public class Screens {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences file that every screen shares. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences("saved_information", Context.MODE_PRIVATE);
    }

    /** Starts a screen with the given intent (its component is set here) and serves its pages. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        try {
            DataServer.start(new File(System.getProperty("dataserver.data")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        T activity = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
        Browser.serveUntilIdle(activity, 5000);
        return activity;
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** Starts the screen that the given screen started last, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The splash's basin choice, its region screen, then (navId != 0) the nav bar icon's screen. */
    public static Activity open(String region, int navId) {
        prefs().edit().putString("lang", "en").putString("selectedRegion", region).commit();
        Activity screen = start(activity_overviewRegion.class);
        if (navId == 0) return screen;
        screen.findViewById(navId).performClick();
        return follow(screen);
    }

    /** Pauses and resumes the screen, as when the user leaves it briefly. */
    public static void pauseAndResume(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A finger tap at the middle of the view, sent through the window so the view on top there gets it. */
    public static void touch(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the device's network off or on. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
