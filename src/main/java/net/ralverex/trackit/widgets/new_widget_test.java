/*
 * Android home-screen widget provider that refreshes each widget id by building a RemoteViews with
 * the id and the current short time. It loads an image URL, read from default shared preferences,
 * into the widget's image view with Glide. It also wires two taps. The time text re-broadcasts an
 * update for that single id back to this provider, and the image opens a popup activity chosen by
 * the URL. A failed image load schedules the whole update again after 30 seconds.
 */
package net.ralverex.trackit.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.text.DateFormat;
import java.util.Date;

import net.ralverex.trackit.R;
import net.ralverex.trackit.includes.utils;

public class new_widget_test extends AppWidgetProvider
{
    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        final String currentTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.unused_widget);
        views.setTextViewText(R.id.txtLastUpdated,  context.getResources().getString(R.string.time, appWidgetId + " " + currentTime));

        // The key is "widgetA" plus the widget id, and the empty default sends widgets with no
        // stored URL to the ERROR branch below.
        final String loopsUrl = sp.getString("widgetA" + appWidgetId, "");

        // The target pushes the loaded bitmap into imageView3 of these views for this widget id
        // once Glide delivers it; the override only passes through to super.
        final AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.imageView3, views, appWidgetId)
        {
            @Override
            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
            }
        };


        if (loopsUrl.length() > 0) {
            utils.logIt("Loading url..", loopsUrl);

            // Both disk and memory caches are bypassed, so every update fetches the image again,
            // scaled to fit within 300 by 300 pixels.
            Glide
                    .with(context.getApplicationContext())
                    .asBitmap()
                    .load(loopsUrl)

                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .apply(new RequestOptions().fitCenter().format(DecodeFormat.PREFER_ARGB_8888).override(300, 300))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Retry the whole widget update after 30 seconds
                            new Handler().postDelayed(() -> updateAppWidget(context, appWidgetManager, appWidgetId), 30000);
                            // Returning false lets Glide still pass the failure on to the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide hand the bitmap to appWidgetTarget as
                            // usual.
                            return false;
                        }
                    }).into(appWidgetTarget);

            // The load runs asynchronously, so this time is when the request was made, not when
            // the image arrives.
            views.setTextViewText(R.id.txtLastUpdated, context.getResources().getString(R.string.time, appWidgetId + " " + currentTime));
        } else
            {
            utils.logIt("NOT Loading url..", loopsUrl);
            views.setTextViewText(R.id.txtLastUpdated, context.getResources().getString(R.string.time, appWidgetId + " ERROR " + currentTime));
        }

        final Intent baseIntent = new Intent();
        Intent intent;
        // CLEAR_TOP makes an already running instance of the popup activity come to the front with
        // the activities above it removed.
        baseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (loopsUrl.contains("outlook")) {
            // The regex removes everything up to the last "regions/" and from the first "_data"
            // onward, then uppercases. For example, ".../regions/abc_data.png" gives "ABC".
            final String tmpRegion = loopsUrl.replaceAll(".*regions/", "").replaceAll("_data.*", "").toUpperCase();
            utils.logIt("tmpRegion", tmpRegion);

            baseIntent.putExtra("region", tmpRegion);
            intent = baseIntent.setClass(context, activity_widgetPopupOutlook.class);

        } else {
            intent = baseIntent.setClass(context, activity_widgetPopupLoops.class);
        }

        // This explicit broadcast carries only this widget's id, so onUpdate reruns just this one
        // widget when the time text is tapped.
        final Intent update = new Intent(context, new_widget_test.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = new int[] {appWidgetId};
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // Update target
        views.setOnClickPendingIntent(
                R.id.txtLastUpdated,
                createPendingIntentGetBroadCast(context, appWidgetId,
                        update, PendingIntent.FLAG_UPDATE_CURRENT));

        // Fullscreen / Popup
        intent.putExtra("KEY_ID", appWidgetId);
        intent.putExtra("from", "widget");
        // The widget id is used as the request code so each widget keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        views.setOnClickPendingIntent(R.id.imageView3, createPendingIntentGetActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        utils.logIt("onUpdate1", "finished");
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds)
    {
        // Each id gets a full rebuild, and an empty array updates nothing.
        for (int appWidgetId : appWidgetIds) updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    public static PendingIntent createPendingIntentGetBroadCast(Context context,
                                                                int requestCode, Intent intent, int flags) {

        // From Android 12 (API level S) a PendingIntent must declare mutability, so FLAG_IMMUTABLE
        // is OR'd into the caller's flags.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            flags|=PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
    public static PendingIntent createPendingIntentGetActivity(Context context,
                                                               int requestCode, Intent intent, int flags) {

        // Same mutability rule as the broadcast helper, applied to the activity PendingIntent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            flags|=PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
