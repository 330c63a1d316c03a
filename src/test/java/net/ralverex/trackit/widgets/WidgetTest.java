/*
 * Robolectric tests here drive the widget setup screen, the widget providers and the two widget
 * popups against a DataServer started from the folder named by the "dataserver.data" property. A
 * test creates a widget id in the shadow AppWidgetManager, opens configActivity through open(),
 * picks spinner positions with configure() and pick(), then calls create(), whose pause and stop
 * push the update to the widget. Results are read from default preferences under keys built from
 * the widget id ("widgetA", "widgetB", "widgetLocation"), from the widget's current views and from
 * the intents its taps start. The old setup screen keeps its own "AtlanticWidgetTWO" preferences
 * file instead.
 */
package net.ralverex.trackit.widgets;

import static net.ralverex.trackit.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import dataserver.DataServer;

import net.ralverex.trackit.R;
import net.ralverex.trackit.Screens;
import net.ralverex.trackit.start.Browser;
import net.ralverex.trackit.unused.atl_widget_two_cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 12-15: widget setup, widget update, widget popups and the old widget setup. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Each stored "widgetA" value is this base plus a region folder and image file, for example
     * "atl_data/outlook.png" for an Atlantic outlook widget.
     */
    static final String IMAGES = "https://www.storm-data.example/storms/widgets/regions/";
    final AppWidgetManager manager = AppWidgetManager.getInstance(Screens.app());
    final ShadowAppWidgetManager widgets = shadowOf(manager);
    /**
     * The widgets' keys are read from here; the paid flag is written through Screens.prefs()
     * instead.
     */
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Screens.app());

    /** Jobs 12-14: an outlook widget is set up, loads its image, stamps the time; taps open the outlook popup or update. */
    @Test
    public void outlookWidgetSetupUpdateAndPopup() {
        int id = widgets.createWidget(new_widget_test.class, R.layout.unused_widget);
        // Before any setup the widget has no stored image, so its update text carries "ERROR"
        // after the id; the regex takes whatever follows.
        assertTrue(updatedText(id).matches("Updated " + id + " ERROR .+"));

        // Positions region 1, type 1 and track 1 give the preview URL "track=2", so the track
        // position 1 maps to track number 2.
        ActivityController<configActivity> c = configure(id, R.id.spinnerWidgetRegion, 1,
                R.id.spinnerWidgetType, 1, R.id.spinnerWidgetOutlookTrack, 1);
        configActivity cfg = c.get();
        assertTrue(((WebView) cfg.findViewById(R.id.webWidgetPreview)).getUrl().contains("type=outlook&region=atl&track=2"));
        create(c);
        assertEquals(IMAGES + "atl_data/outlook.png", sp.getString("widgetA" + id, ""));
        assertEquals("https://www.storm-data.example/storms/active/region.php?lang=en&region=atl", sp.getString("widgetB" + id, ""));
        // The host adds the widget only when the setup ends with RESULT_OK and hands back the same
        // EXTRA_APPWIDGET_ID.
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals(id, shadowOf(cfg).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageView3);
        waitForImage(image);
        // Once the image has loaded, the text after the id starts with a digit instead of "ERROR".
        assertTrue(updatedText(id).matches("Updated " + id + " \\d.+"));

        image.performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity_widgetPopupOutlook.class.getName(), tap.getComponent().getClassName());
        assertEquals("ATL", tap.getStringExtra("region"));
        // The tap intent must carry FLAG_ACTIVITY_CLEAR_TOP as well as the region extra "ATL".
        assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        activity_widgetPopupOutlook popup = Screens.start(activity_widgetPopupOutlook.class, tap);
        assertEquals("Active Storm Info", text(popup, R.id.txtHeaderCurrent));
        assertEquals("Atlantic Basin", text(popup, R.id.txtWidgetHeaderSub));
        assertTrue(popup.findViewById(R.id.layoutWidgetPopupMain).isShown());
        assertEquals(sp.getString("widgetB" + id, ""), ((WebView) popup.findViewById(R.id.webWidgetPreview)).getUrl());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.adView).getVisibility());
        // The popup reads the paid flag when it starts, so it is started again to see the banner
        // gone.
        Screens.prefs().edit().putBoolean("isPaid", true).commit();
        popup = Screens.start(activity_widgetPopupOutlook.class, tap);
        assertEquals(View.GONE, popup.findViewById(R.id.adView).getVisibility());

        // With "widgetA" removed, a tap on the time stamp runs an update that has no image to load
        // and reports ERROR again; waitFor polls until it does.
        sp.edit().remove("widgetA" + id).commit();
        widgets.getViewFor(id).findViewById(R.id.txtLastUpdated).performClick();
        Screens.waitFor(() -> updatedText(id).contains("ERROR"));
    }

    /** Jobs 12-14: NOAA and CIMSS widgets (after a closed first setup) open the loops popup with headers from widgetB. */
    @Test
    public void satelliteWidgetsAndLoopsPopup() {
        // Id 7 was never created in the manager; this first setup only downloads the lists and is
        // then closed.
        ActivityController<configActivity> first = open(configActivity.class, configIntent(7));
        first.get().findViewById(R.id.btnCloseWidget).performClick();
        // Closing without Create must hand RESULT_CANCELED back to the host.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first.get()).getResultCode());
        // The band and product lists are filled once the first setup has downloaded them.
        assertEquals(10, ((Spinner) first.get().findViewById(R.id.spinnerWidgetBand)).getCount());
        assertEquals(7, ((Spinner) first.get().findViewById(R.id.spinnerWidgetSetProduct)).getCount());
        assertEquals("Band 02,Band 07,Band 08,Band 13,Band 14", sp.getString("bands_row2", ""));
        assertEquals("Eastern Pacific, Mexico, Central America, California (US)", sp.getString("locationsPAC", ""));

        // atl_widget_two is the old provider; it is set up through the same configActivity.
        int id = widgets.createWidget(atl_widget_two.class, R.layout.unused_widget);
        ActivityController<configActivity> c = configure(id, R.id.spinnerWidgetRegion, 2,
                R.id.spinnerWidgetType, 2, R.id.spinnerWidgetSatsLocations, 4, R.id.spinnerWidgetBand, 8);
        // Going back to the placeholder location takes the create button away with the preview.
        pick(c, R.id.spinnerWidgetSatsLocations, 0);
        // Position 0 of the locations spinner is a placeholder, so no widget can be created from
        // it.
        assertEquals(View.INVISIBLE, c.get().findViewById(R.id.btnCreateWidget).getVisibility());
        pick(c, R.id.spinnerWidgetSatsLocations, 4);
        create(c);
        assertEquals(IMAGES + "pac_data/noaa.png", sp.getString("widgetA" + id, ""));
        assertEquals("California (US)", sp.getString("widgetLocation" + id, ""));
        // The selection is percent-encoded without the space: "California (US)" becomes
        // "California%28US%29".
        assertTrue(sp.getString("widgetB" + id, "").contains("type=noaa&region=pac&selection=California%28US%29&band=13"));
        // The system's periodic update for the old provider.
        Screens.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(Screens.app(), atl_widget_two.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imageView3);
        waitForImage(image);
        // The old provider alone (the broadcast above also reaches new_widget_test here) fits its image too.
        image.setImageResource(R.drawable.ic_launcher);
        new atl_widget_two().onUpdate(Screens.app(), manager, new int[]{id});
        waitForImage(image);
        widgets.getViewFor(id).findViewById(R.id.view12).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity_widgetPopupLoops.class.getName(), tap.getComponent().getClassName());

        // The loops popup starts a further screen at once, so the test follows to it; "openOnce"
        // must not be left behind afterwards.
        Activity popup = Screens.follow(Screens.start(activity_widgetPopupLoops.class, tap));
        assertFalse(sp.contains("openOnce"));
        assertEquals("NOAA Satellite Image", text(popup, R.id.txtHeaderCurrent));
        assertEquals("Eastern Pacific Basin", text(popup, R.id.txtWidgetHeaderSub));
        assertTrue(text(popup, R.id.txtWidgetHeaderSub2).startsWith("California (US), Band 13"));
        assertTrue(popup.findViewById(R.id.layoutWidgetPreview).isShown());

        // A second widget on new_widget_test, set to Central Pacific and CIMSS product 5.
        int cimss = widgets.createWidget(new_widget_test.class, R.layout.unused_widget);
        // CIMSS picked directly leaves the locations spinner without items.
        create(configure(cimss, R.id.spinnerWidgetRegion, 3, R.id.spinnerWidgetType, 3, R.id.spinnerWidgetSetProduct, 5));
        assertEquals(IMAGES + "cpac_data/cimss.png", sp.getString("widgetA" + cimss, ""));
        // Only "KEY_ID" is passed; the popup builds its headers from the widget's stored values.
        popup = Screens.follow(Screens.start(activity_widgetPopupLoops.class, new Intent().putExtra("KEY_ID", cimss)));
        assertEquals("CIMSS Satellite Image", text(popup, R.id.txtHeaderCurrent));
        assertEquals("Central Pacific Basin", text(popup, R.id.txtWidgetHeaderSub));
        assertTrue(text(popup, R.id.txtWidgetHeaderSub2).startsWith("Water Vapor"));
    }

    /** Job 15: the old setup stores its fixed image URL and a random file name under the data URI, once. */
    @Test
    public void oldSetupStoresUrlAndFileName() {
        // The data URI is the key for the stored image URL, and the same URI plus "f" is the key
        // for the file name.
        Intent intent = new Intent().setData(Uri.parse("content://widget/42"));
        ActivityController<atl_widget_two_cfg> c = open(atl_widget_two_cfg.class, intent);
        c.get().findViewById(R.id.Button01).performClick();
        c.pause().stop();
        SharedPreferences saved = Screens.app().getSharedPreferences("AtlanticWidgetTWO", 0);
        assertEquals("http://www.widget-images.example/storm/DROID/atl/outlook/two_atl_2d0.png",
                saved.getString("content://widget/42", ""));
        String name = saved.getString("content://widget/42f", "");
        // The file name is one to four digits followed by ".png".
        assertTrue(name.matches("\\d{1,4}\\.png"));
        // A second setup under the same URI leaves the stored file name unchanged.
        open(atl_widget_two_cfg.class, intent).pause().stop();
        assertEquals(name, saved.getString("content://widget/42f", ""));
    }

    /** Opens the setup as the widget host does, then picks spinner positions in order (spinner id, position, ...). */
    private static ActivityController<configActivity> configure(int id, int... picks) {
        ActivityController<configActivity> c = open(configActivity.class, configIntent(id));
        // Picks are read in pairs of spinner id and position, so an odd-length list fails on
        // picks[i + 1].
        for (int i = 0; i < picks.length; i += 2) {
            // Each pick sets the position without animation and answers pending requests once, so
            // later spinners can depend on lists the earlier pick loaded.
            pick(c, picks[i], picks[i + 1]);
        }
        return c;
    }

    private static void pick(ActivityController<configActivity> c, int spinner, int position) {
        ((Spinner) c.get().findViewById(spinner)).setSelection(position, false);
        Browser.serve(c.get());
    }

    private static Intent configIntent(int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Taps Create, lets the image request be answered, then stops the screen (which updates the widget). */
    private static void create(ActivityController<configActivity> c) {
        c.get().findViewById(R.id.btnCreateWidget).performClick();
        Browser.serve(c.get());
        // Create must already have finished the screen; the pause and stop that follow run the
        // widget update.
        assertTrue(c.get().isFinishing());
        c.pause().stop();
    }

    /** Like Screens.start, keeping the controller so the test can stop the screen. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        try {
            // The server is started on every open; a failure is turned into an AssertionError
            // carrying its cause, so the test fails at once.
            DataServer.start(new File(System.getProperty("dataserver.data")));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // setClass changes the caller's intent itself, pointing it at the requested screen class.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(Screens.app(), type)).setup();
        // Serves requests until idle, up to 5000, so the lists the setup downloads are in place
        // before the test picks from them.
        Browser.serveUntilIdle(c.get(), 5000);
        return c;
    }

    /** The widget's image is the 16-pixel data image fitted into 300 pixels once Glide has delivered it (the placeholder icon is 48). */
    private static void waitForImage(ImageView image) {
        // The drawable is cast to BitmapDrawable and checked for a width of 300: the 16-pixel data
        // image fitted into 300 pixels, not the 48-pixel placeholder.
        Screens.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);
    }

    private String updatedText(int id) {
        // Reads the time stamp text from the views the manager currently holds for this widget id.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.txtLastUpdated)).getText().toString();
    }

}
