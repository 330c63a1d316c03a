/*
 * Downloads an RSS feed, collects the title and description of each item, and shows them in a
 * list. onCreate attaches an empty adapter and hands it to loadFeedItems. loadFeedItems parses the
 * feed in the task's background method into two parallel lists, which the post-execute method then
 * copies into the adapter.
 */
package net.ralverex.trackit;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.ralverex.trackit.includes.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class activity_xml extends AppCompatActivity {
    XmlPullParser xpp;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unused_xml_test);

        // Each string added to this adapter becomes its own row in text1, so titles and
        // descriptions appear as alternating rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_2, android.R.id.text1);
        final ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        loadFeedItems(adapter);
    }

    public void loadFeedItems(ArrayAdapter<String> adapter) {
        utils.BackgroundTask task = new utils.BackgroundTask(this) {
            final List<String> titles = new ArrayList<>();
            final List<String> descriptions = new ArrayList<>();

            @Override
            public void doInBackground() {
                // Code to perform in background thread
                try (InputStream in = new URL("https://www.nhc.noaa.gov/rss_examples/index-at-20130605.xml").openConnection().getInputStream()) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(false);
                    xpp = factory.newPullParser();
                    xpp.setInput(in, "UTF_8");

                    String title, description;

                    // The outer loop walks every parser event; when an item starts, the inner loop
                    // consumes events up to that item's closing tag.
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
                            title = null;
                            description = null;
                            // The loop ends only at an END_TAG named "item", so title and
                            // description tags elsewhere in the feed are never read.
                            while (xpp.getEventType() != XmlPullParser.END_TAG || !xpp.getName().equals("item")) {
                                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("title")) {
                                    // next moves onto the text event inside the tag, and getText
                                    // returns that text.
                                    xpp.next();
                                    title = xpp.getText();
                                }
                                if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("description")) {
                                    xpp.next();
                                    // Strips the CDATA markers only in their exact form with a
                                    // space inside, "<![CDATA[ " and " ]]>".
                                    description = xpp.getText().replaceAll("<!\\[CDATA\\[ ", "").replaceAll(" ]]>", "");
                                }
                                xpp.next();
                            }
                            // Each item adds one entry to both lists, with null for a missing
                            // title or description, so an index i pairs that item's title and
                            // description.
                            titles.add(title);
                            descriptions.add(description);
                        }
                        xpp.next();
                    }
                } catch (XmlPullParserException | IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onPostExecute() {
                // Code to execute on UI thread after background processing completes
                for (int i = 0; i < descriptions.size(); i++) {
                    adapter.add(titles.get(i));
                    adapter.add(descriptions.get(i));
                }
            }
        };
        task.execute();
    }
}
