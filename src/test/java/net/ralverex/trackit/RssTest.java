package net.ralverex.trackit;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the RSS list. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    /** Job 11: each feed item gives its title then its description (CDATA read as text), in feed order. */
    @Test
    public void listsTitlesAndDescriptionsOfFeedItems() {
        activity_xml a = Screens.start(activity_xml.class);
        ListAdapter list = ((ListView) a.findViewById(R.id.list_view)).getAdapter();
        Screens.waitFor(() -> list.getCount() > 0);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItem(i));
        assertEquals(List.of("Hurricane Arlo Public Advisory", "Arlo moves northwest at 10 mph.",
                "Tropical Storm Bina Public Advisory", "Bina strengthens slightly over open waters."), rows);
    }
}
