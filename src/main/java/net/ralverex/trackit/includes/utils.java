package net.ralverex.trackit.includes;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: logging, network state, view visibility, page text and
 * the ad banner.
 */
public class utils {

    private static final Pattern UTF_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static void logIt(String _tag, String _message) {
        Log.d(_tag, _message);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context _context) {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Decodes the backslash-u escapes (four hex digits) of an evaluateJavascript result, such as
     * the one a WebView writes for '<'. Everything else, JSON quotes and other escapes, is kept.
     */
    public static StringBuffer removeUTFCharacters(String _data) {
        Matcher m = UTF_ESCAPE.matcher(_data);
        StringBuffer buf = new StringBuffer(_data.length());
        while (m.find()) {
            String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        return buf;
    }

    public static void viewVis(View _view) {
        _view.setVisibility(View.VISIBLE);
    }

    /**
     * 1 shows the view, any other value makes it INVISIBLE (the help markers keep their place).
     */
    public static void viewVis(View _view, int _visible) {
        _view.setVisibility(_visible == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public static void viewInvis(View _view) {
        _view.setVisibility(View.INVISIBLE);
    }

    public static void viewGone(View _view) {
        _view.setVisibility(View.GONE);
    }

    /**
     * The page text with its lines joined without separators, so callers' single-line regexes
     * see the whole document.
     */
    public static String getHtml(String _url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            conn.disconnect();
        }
        return sb.toString();
    }

    public static double metersToMiles(double _meters) {
        return _meters / 1609.344;
    }

    /**
     * Shows the banner and the no-ads icon to unpaid users only; a subscription counts as paid.
     * Both are GONE for paid users. The title and subtitle keep the texts the screen set.
     */
    public static void checkAds(Activity _activity, View _adView, View _noAdsIcon, TextView _title,
                                TextView _subTitle, boolean _isPaid, boolean _isSub) {
        int vis = (_isPaid || _isSub) ? View.GONE : View.VISIBLE;
        _adView.setVisibility(vis);
        _noAdsIcon.setVisibility(vis);
    }

    /**
     * Runs doInBackground on a new thread, then onPostExecute on the activity's UI thread.
     */
    public abstract static class BackgroundTask {

        private final Activity activity;

        public BackgroundTask(Activity _activity) {
            activity = _activity;
        }

        public abstract void doInBackground();

        public abstract void onPostExecute();

        public void execute() {
            new Thread(() -> {
                doInBackground();
                activity.runOnUiThread(this::onPostExecute);
            }).start();
        }
    }
}
