/*
 * A menu section header: it inflates a single-label layout in the app's medium typeface and takes
 * the title either as a string or as a string resource resolved through the context.
 */
package com.meldeza.pf.ui.menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class SectionLabelMenuItem extends FrameLayout {
    private TextView label;

    public SectionLabelMenuItem(Context context) {
        super(context);
        View.inflate(context, R.layout.menu_item_section_label, this);

        label = (TextView) findViewById(R.id.label);
        label.setTypeface(App.getMediumTypeface());
    }

    public SectionLabelMenuItem(Context context, String title) {
        this(context);
        label.setText(title);
    }

    public SectionLabelMenuItem(Context context, int titleResId) {
        // The resource id is turned into text by context.getString before delegating; an unknown
        // id throws Resources.NotFoundException.
        this(context, context.getString(titleResId));
    }
}
