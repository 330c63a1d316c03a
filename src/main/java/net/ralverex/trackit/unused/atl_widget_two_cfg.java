/*
 * Configuration screen for one widget instance, keyed by the data Uri of the intent that opens it.
 * onCreate reads the stored image URL and image file name for that key from the private
 * "AtlanticWidgetTWO" preferences, shows the saved image if the file decodes, and puts a fixed
 * image URL in the text field. The OK button sets urlString to that same fixed URL and finishes.
 * onStop then writes urlString under the Uri key and, on the first configuration only, also writes
 * a new random file name under the Uri key plus "f". mData is set in onCreate and read again in
 * onStop, so the two share that key.
 */
package net.ralverex.trackit.unused;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Random;

import net.ralverex.trackit.R;

public class atl_widget_two_cfg extends Activity {
    /**
     * Same preferences file name as the PREFS_NAME constant in atl_widget_two.
     */
    private static final String PREFS_NAME = "AtlanticWidgetTWO";
    private Button OkButton;
    private ImageView imgPreview;
    private EditText champUrl;
    private Uri mData;
    private String urlString;
    /**
     * Stays true until onCreate finds a stored file name; onStop generates a file name only while
     * it is true.
     */
    private boolean firstConfatl = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unused_widget_cfg_atl);
        // The launching intent must carry a data Uri, because its string form is the preference
        // key here and in onStop.
        mData = getIntent().getData();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Starts as the stored URL, or empty if none; onStop writes it back as is unless OK has
        // been pressed.
        urlString = settings.getString(mData.toString(), "");

        String filename = settings.getString(mData.toString() + "f", "");
        // An empty stored name means this Uri has never been saved, so this is the first
        // configuration.
        if (!filename.equals("")) {
            firstConfatl = false;
        }

        champUrl = findViewById(R.id.EditText01);
        imgPreview = findViewById(R.id.ImageView01);

        // decodeFile returns null when the file is missing or cannot be decoded, and the preview
        // is then left as the layout set it.
        Bitmap b = BitmapFactory.decodeFile("/data/data/net.ralverex.trackit/files/" + filename);
        if (b != null) {
            imgPreview.setImageBitmap(b);
        }
        // The OK handler stores this same literal rather than whatever is typed in the field.
        champUrl.setText("http://www.widget-images.example/storm/DROID/atl/outlook/two_atl_2d0.png");
        setTitle(getTitle());


        OkButton = findViewById(R.id.Button01);
        OkButton.setOnClickListener(listenerClick);
    }

    @Override
    protected void onStop() {

        super.onStop();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editeur = settings.edit();
        // Runs on every stop, not just after OK, so leaving without OK re-saves the value read in
        // onCreate.
        editeur.putString(mData.toString(), urlString);
        //si c'est la première fois qu'on ajoute le widget

        if (firstConfatl) {
            // nextInt(9999) gives 0 to 9998, so for example 42 becomes "42.png"; later stops skip
            // this and keep the name.
            Random generator = new Random(System.currentTimeMillis());
            int random = generator.nextInt(9999);
            String filename = String.valueOf(random) + ".png";
            editeur.putString(mData.toString() + "f", filename);
        }
        editeur.apply();
    }

    private final View.OnClickListener listenerClick = new View.OnClickListener() {
        public void onClick(View v) {
            // finish() leads to onStop, which is where this URL is actually saved.
            urlString = "http://www.widget-images.example/storm/DROID/atl/outlook/two_atl_2d0.png";
            finish();
        }
    };

    public void onResume() {
        super.onResume();
    }

}
