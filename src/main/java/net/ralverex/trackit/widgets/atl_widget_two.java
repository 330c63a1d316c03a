/*
 * Home-screen widget provider that fills each widget with an image downloaded from a URL stored
 * per widget id. For each id, onUpdate builds fresh RemoteViews, reads the URL from "widgetA" plus
 * the id and starts a Glide load into an AppWidgetTarget. It writes a last-updated line, or an
 * ERROR line when no URL is stored. A tap opens activity_widgetPopupOutlook when the URL contains
 * "outlook" and activity_widgetPopupLoops otherwise, passing the id in "KEY_ID"; those popups read
 * their URL from "widgetB" plus that same id.
 */
package net.ralverex.trackit.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.DateFormat;
import java.util.Date;

import net.ralverex.trackit.R;
import net.ralverex.trackit.includes.utils;

public class atl_widget_two extends AppWidgetProvider {
    /**
     * Same preferences name as atl_widget_two_cfg.
     */
    private static final String PREFS_NAME = "AtlanticWidgetTWO";
    private static final String AUTHORITY = "net.ralverex.trackit";
    private static int idw;
    private static String urlString;
    Intent intent;
    SharedPreferences sp;
    PendingIntent pendingIntent;
    RemoteViews views;
    String widgetURL;
    private static Bitmap bitmap;
    private static String filenameString;


    @Override
    public void onEnabled(Context context) {
        utils.logIt("ON START", "RAn");
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // A new RemoteViews for each id keeps each widget's text, image and click handlers
            // separate.
            views = new RemoteViews(context.getPackageName(), R.layout.unused_widget);
            utils.logIt("appWidgetId", String.valueOf(appWidgetIds[i]));
            // An empty value means this id has no URL stored, so the else branch shows ERROR and
            // loads nothing.
            widgetURL = sp.getString("widgetA" + appWidgetIds[i], "");
            // When the bitmap is ready the target puts it into imageView3 of these views and
            // pushes the update for this id by itself; the override only delegates to it.
            AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.imageView3, views, appWidgetIds[i]) {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transitionFactory) {
                    super.onResourceReady(bitmap, transitionFactory);
                }
            };
            // The launcher icon shows while loading, and the error icon is shown if the download
            // or decode fails.
            RequestOptions options = new RequestOptions()
                    .override(300, 300)
                    .placeholder(R.drawable.ic_launcher)
                    .error(R.drawable.ic_error_outline_white_24dp);
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());

            if (widgetURL.length() > 0) {
                utils.logIt("Loading url..", widgetURL);
                // Both caches are skipped so every update downloads afresh. The image is fitted
                // into 300x300 so it stays within the widget bitmap limit.
                Glide.with(context.getApplicationContext()).asBitmap().load(widgetURL).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .apply(options.fitCenter().format(DecodeFormat.PREFER_ARGB_8888)).into(appWidgetTarget);
                // The time string gets the id and the time, e.g. id 12 at 3:45 PM becomes "12 3:45
                // PM".
                views.setTextViewText(R.id.txtLastUpdated, context.getResources().getString(R.string.time, appWidgetIds[i] + " " + time));

            } else {
                utils.logIt("NOT Loading url..", widgetURL);
                // Gets the id, "ERROR" and the time, e.g. "12 ERROR 3:45 PM", so an unconfigured
                // widget can be told apart.
                views.setTextViewText(R.id.txtLastUpdated, context.getResources().getString(R.string.time, appWidgetIds[i] + " ERROR " + time));
            }
            if (widgetURL.contains("outlook")) {
                // Keeps the text between the last "regions/" and the first "_data", upper-cased,
                // e.g. ".../regions/atl_data.json" gives "ATL".
                String tmpRegion = widgetURL.replaceAll(".*regions/", "").replaceAll("_data.*", "").toUpperCase();
                utils.logIt("tmpRegion", tmpRegion);
                intent = new Intent(context, activity_widgetPopupOutlook.class);
                intent.putExtra("region", tmpRegion);
            } else {
                intent = new Intent(context, activity_widgetPopupLoops.class);
            }


            // The popup uses this id to look up its own URL and location in the default
            // preferences.
            intent.putExtra("KEY_ID", appWidgetIds[i]);
            intent.putExtra("from", "widget");

            // Using the widget id as the request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. Android 12 and later require an explicit
            // mutability flag.
            pendingIntent = PendingIntent.getActivity(context, appWidgetIds[i], intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Both the widget background view and the image open the same popup.
            views.setOnClickPendingIntent(R.id.view12, pendingIntent);
            views.setOnClickPendingIntent(R.id.imageView3, pendingIntent);
            // This pushes the text and click handlers right away; the image arrives later, when
            // Glide finishes and the target pushes its own update.
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }
}
