/*
 * A menu row that inflates an icon-and-label layout, sets the label to the app's regular typeface,
 * and keeps only the icon for later changes.
 */
package com.meldeza.pf.ui.menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class CurrencyMenuItem extends FrameLayout {
    private ImageView icon;

    public CurrencyMenuItem(Context context) {
        super(context);

        View.inflate(context, R.layout.menu_item_currency, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setTypeface(App.getRegularTypeface());

        // Kept as a field so setImageResource can swap the icon after construction. The label is
        // not kept, so its text comes from the layout alone.
        icon = (ImageView) findViewById(R.id.icon);
    }

    public CurrencyMenuItem(Context context, int id) {
        this(context);
        // The id is set after inflation and applies to this row, not to the inflated children.
        setId(id);
    }

    public void setImageResource(int resId) {
        icon.setImageResource(resId);
    }
}
