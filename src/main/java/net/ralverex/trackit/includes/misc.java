package net.ralverex.trackit.includes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * Small view, text and language helpers shared by the screens.
 */
public class misc {

    public static boolean viewIsVis(View _view) {
        return _view.getVisibility() == View.VISIBLE;
    }

    /**
     * Applies the manual language ("manualLang" "true", "lang" code) the way the splash does.
     * Without a manual choice nothing changes.
     */
    public static void setLang(Context _context) {
        SharedPreferences sp = _context.getSharedPreferences("saved_information", Context.MODE_PRIVATE);
        if (sp.getString("manualLang", "false").equals("true")) {
            String lang = sp.getString("lang", "en");
            setLocale(_context, new Locale(lang, lang.toUpperCase()));
        }
    }

    /**
     * Makes the locale the default and the one the context's resources use.
     */
    public static void setLocale(Context _context, Locale _locale) {
        Locale.setDefault(_locale);
        Resources res = _context.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.locale = _locale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    public static String html2text(String _html) {
        return Html.fromHtml(_html).toString();
    }

    /**
     * A menu title with the icon drawn before the text.
     */
    public static CharSequence menuIconWithText(Drawable _icon, String _title) {
        _icon.setBounds(0, 0, _icon.getIntrinsicWidth(), _icon.getIntrinsicHeight());
        SpannableString text = new SpannableString("    " + _title);
        text.setSpan(new ImageSpan(_icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * On pause: the progress overlay is shown so the screen comes back behind it, the storm panel
     * is closed and the loading text hidden until onResume sets the "updating" text.
     */
    public static void doPause(View _progressLayout, View _webPanel, TextView _loadingText) {
        _progressLayout.setVisibility(View.VISIBLE);
        _webPanel.setVisibility(View.GONE);
        _loadingText.setVisibility(View.GONE);
    }

    public static void setLoadingText(TextView _textView, String _text) {
        _textView.setText(_text);
        _textView.setVisibility(View.VISIBLE);
    }

    public static void showAds(View _adView, boolean _show) {
        _adView.setVisibility(_show ? View.VISIBLE : View.GONE);
    }
}
