/*
 * Shows finance item icons, grouped by Group, in an ElementIconGrid. It reports the picked
 * position to a listener and then closes. One constructor takes a ready group map; the other wraps
 * a flat list under a single group, so the grid always receives a map. The map reaches the grid
 * only in onCreate.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.ui.grid.ElementIconGrid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElementIconsDialog extends Dialog implements ElementIconGrid.OnIconSelectListener {

    private DialogListener dialogListener;

    private Map<Group, List<FinanceItemIcon>> iconMap;

    public ElementIconsDialog(Context context, Map<Group, List<FinanceItemIcon>> iconMap, DialogListener dialogListener) {
        super(context, R.style.BaseDialogTheme);
        this.dialogListener = dialogListener;
        this.iconMap = iconMap;
    }

    public ElementIconsDialog(Context context, List<FinanceItemIcon> iconList, DialogListener dialogListener) {
        super(context, R.style.BaseDialogTheme);
        this.dialogListener = dialogListener;
        // The flat list goes under one Group with id 1 and an empty name, which is then the map's
        // only key.
        Map<Group, List<FinanceItemIcon>> iconMap = new HashMap<>();
        iconMap.put(new Group(1, ""), iconList);
        this.iconMap = iconMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_elemet_icons);

        ElementIconGrid grid = (ElementIconGrid) findViewById(R.id.grid);
        grid.setIcons(iconMap);
        grid.setOnIconSelectListener(this);

        Typeface mediumTF = App.getMediumTypeface();
        TextView header_text = (TextView) findViewById(R.id.header_text);
        header_text.setTypeface(mediumTF);
    }

    public interface DialogListener {

        void onSelect(int position);
    }

    /**
     * Called back by the grid. The position is passed on unchanged, and the dialog closes whether
     * or not a listener is set.
     */
    @Override
    public void onSelect(int position) {
        if (dialogListener != null) {
            dialogListener.onSelect(position);
        }
        dismiss();
    }
}
