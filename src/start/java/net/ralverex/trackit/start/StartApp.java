/*
 * Launches the splash screen with a launcher intent over the data server's stub data, then walks
 * at most two screens. For each screen, Browser.serveUntilIdle plays the page loads, print writes
 * its class and visible texts and saves a PNG of its decor view, and the next started activity's
 * intent is rebuilt into the following screen.
 */
package net.ralverex.trackit.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import dataserver.DataServer;

import net.ralverex.trackit.activity_splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, plays the browser's part, and prints each screen reached
 * (its class and visible texts) with a PNG of it under target/screens/, up to the screen the splash
 * opens. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The data folder comes from the dataserver.data system property, else stubs/data relative
        // to the working directory.
        DataServer.start(new File(System.getProperty("dataserver.data", "stubs/data")));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(activity_splash.class, intent).setup().get();
        // n numbers both the printout and the PNG name; the walk ends early once a screen starts
        // nothing.
        for (int n = 1; n <= 2 && activity != null; n++) {
            Browser.serveUntilIdle(activity, 5000);
            print(n, activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only an intent with an explicit component is followed; its class is loaded by name
            // and built with that same intent, so the next screen sees its extras.
            activity = next == null || next.getComponent() == null ? null
                    : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(int n, Activity activity) throws Exception {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen " + n + ": " + activity.getClass().getName() + texts);
        View decor = activity.getWindow().getDecorView();
        // Before any layout the decor can measure 0 by 0, and createBitmap rejects zero sizes,
        // hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // For example the first screen becomes target/screens/1-activity_splash.png, relative to
        // the working directory.
        File file = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }

    /** Visible TextViews (Buttons included) with text, one per line. */
    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
