package net.ralverex.trackit.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the real WebView's part under Robolectric: each page a WebView of the activity loads is
 * fetched from the data server (hosts and trust come from the JVM settings), its WebViewClient gets
 * onPageStarted and onPageFinished, and evaluateJavascript is answered with the page's body (or the
 * whole document for scripts naming documentElement) as a JSON string literal, "<" written \u003C.
 * A load or script counts as new once: the shadow's last loaded URL and last callback are cleared
 * when served (getUrl() and getLastEvaluatedJavascript() keep their values).
 */
public class Browser {

    /** The last page served to each WebView: its final URL (after redirects), document and body (null when nothing arrived). */
    private static final Map<WebView, String[]> PAGES = new WeakHashMap<>();

    /** Serves every pending load and script of the activity's WebViews, running main-looper tasks already due. */
    public static void serve(Activity activity) {
        serveUntilIdle(activity, 0);
    }

    /** Like serve, and also lets posted delays of up to maxMillis (main-looper clock) run. */
    public static void serveUntilIdle(Activity activity, long maxMillis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + maxMillis;
        for (int step = 0; step < 2000; step++) {
            looper.idle();
            if (serveOne(activity.getWindow().getDecorView())) continue;
            Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end) return;
            looper.idleFor(Duration.ofMillis(Math.max(1, next.toMillis() - SystemClock.uptimeMillis())));
        }
    }

    /** Answers one pending script, or else serves one pending load; false when nothing was pending. */
    private static boolean serveOne(View root) {
        List<WebView> webViews = new ArrayList<>();
        collect(root, webViews);
        for (WebView web : webViews) {
            ShadowWebView shadow = shadowOf(web);
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            if (callback != null) {
                ReflectionHelpers.setField(shadow, "lastEvaluatedJavascriptCallback", null);
                String[] page = PAGES.get(web);
                boolean whole = String.valueOf(shadow.getLastEvaluatedJavascript()).contains("documentElement");
                callback.onReceiveValue(page == null || page[2] == null ? "null" : json(whole ? page[1] : page[2]));
                return true;
            }
        }
        for (WebView web : webViews) {
            ShadowWebView shadow = shadowOf(web);
            String url = shadow.getLastLoadedUrl();
            if (url != null) {
                ReflectionHelpers.setField(shadow, "lastUrl", null);
                String[] page = fetch(url);
                PAGES.put(web, page);
                WebViewClient client = shadow.getWebViewClient() != null ? shadow.getWebViewClient() : new WebViewClient();
                client.onPageStarted(web, url, null);
                if (page[2] == null) client.onReceivedError(web, WebViewClient.ERROR_CONNECT, page[1], url);
                client.onPageFinished(web, page[0]);
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Fetches a page, following redirects: {final URL, document, body}; on failure {url, error text, null}. */
    static String[] fetch(String url) {
        try {
            for (int hop = 0; hop < 5; hop++) {
                HttpURLConnection con = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
                con.setInstanceFollowRedirects(false);
                int code = con.getResponseCode();
                if (code / 100 == 3) {
                    url = new URL(new URL(url), con.getHeaderField("Location")).toString();
                    con.disconnect();
                    continue;
                }
                String text;
                try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
                    text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (String.valueOf(con.getContentType()).startsWith("image/")) text = "<img src=\"" + url + "\">";
                String lower = text.toLowerCase();
                int start = lower.indexOf("<body"), stop = lower.lastIndexOf("</body>");
                String body = start >= 0 && stop > start ? text.substring(start, stop + 7)
                        : "<body>" + text.replaceAll("(?is)<!doctype[^>]*>|</?html[^>]*>|<head>.*?</head>", "") + "</body>";
                String document = lower.contains("<html") ? text.substring(lower.indexOf("<html")) : "<html><head></head>" + body + "</html>";
                return new String[]{url, document, body};
            }
            return new String[]{url, "too many redirects", null};
        } catch (IOException e) {
            return new String[]{url, e.toString(), null};
        }
    }

    /** A JSON string literal as a real WebView returns it. */
    static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == 0x7f || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04X", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
