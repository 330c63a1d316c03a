package net.ralverex.trackit.includes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A horizontal row holding one line of band or product buttons on the satellite screen. The
 * screen's click listeners keep one button checked across the rows.
 */
public class RecursiveRadioGroup extends LinearLayout {

    public RecursiveRadioGroup(Context _context) {
        super(_context);
        setOrientation(HORIZONTAL);
    }
}
