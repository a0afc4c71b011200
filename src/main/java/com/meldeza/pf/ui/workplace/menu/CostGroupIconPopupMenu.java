/*
 * Shows a popup of actions for one cost group and reports the tapped one through the inherited
 * callback as a PopupViewAction named edit, delete, hide, visible or restore, with a payload of
 * the item type as a string and the uuid. The hidden status passed to the constructor decides
 * which buttons stay visible, while setItem supplies the payload and should be called before any
 * tap. Each tap builds a runnable that UI.btnClick receives instead of the callback being called
 * directly.
 */
package com.meldeza.pf.ui.workplace.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.dialogs.popup.PopupView;
import com.meldeza.pf.dialogs.popup.PopupViewAction;

public class CostGroupIconPopupMenu extends PopupView implements View.OnClickListener {

    /**
     * Sent as the first payload element through String.valueOf; stays 0 until setItem runs.
     */
    private int itemType;

    /**
     * Second payload element; null until setItem runs.
     */
    private String uuid;

    public CostGroupIconPopupMenu(final Context context, @ItemAttr.HiddenStatus String hiddenStatus) {
        super(context);
        inflate(getContext(), R.layout.popup_menu_cost_group, this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_hide).setOnClickListener(this);
        findViewById(R.id.btn_visible).setOnClickListener(this);
        findViewById(R.id.btn_restore).setOnClickListener(this);

        //set font
        Typeface typeface = App.getRegularTypeface();
        // All five labels share the app's regular typeface.
        Utils.setTypeface(this, R.id.label1, typeface);
        Utils.setTypeface(this, R.id.label2, typeface);
        Utils.setTypeface(this, R.id.label3, typeface);
        Utils.setTypeface(this, R.id.label4, typeface);
        Utils.setTypeface(this, R.id.label5, typeface);

        //set visible
        switch (hiddenStatus) {
            case "":
                findViewById(R.id.btn_visible).setVisibility(GONE);
                findViewById(R.id.btn_restore).setVisibility(GONE);
                break;
            case "X":
                findViewById(R.id.btn_hide).setVisibility(GONE);
                findViewById(R.id.btn_restore).setVisibility(GONE);
                break;
            case "D":
                findViewById(R.id.btn_edit).setVisibility(GONE);
                findViewById(R.id.btn_hide).setVisibility(GONE);
                findViewById(R.id.btn_visible).setVisibility(GONE);
                findViewById(R.id.btn_delete).setVisibility(GONE);
                break;
        }
    }

    /**
     * Only stores the values; the runnables read these fields when they run, so the latest setItem
     * call before that decides the payload.
     */
    public void setItem(int itemType, String uuid) {
        this.itemType = itemType;
        this.uuid = uuid;
    }


    @Override
    public void onClick(View v) {
        // Stays null for a view id not matched below, so such a click sends nothing.
        Runnable runnable = null;
        final int id = v.getId();
        switch (id) {
            case R.id.btn_edit:
                // The callback null check sits inside run, so it is made when the runnable
                // executes, not when the button is tapped.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAction(new PopupViewAction("edit", new String[]{String.valueOf(itemType), uuid}));
                        }
                    }
                };
                break;

            case R.id.btn_delete:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAction(new PopupViewAction("delete", new String[]{String.valueOf(itemType), uuid}));
                        }
                    }
                };
                break;

            case R.id.btn_hide:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAction(new PopupViewAction("hide", new String[]{String.valueOf(itemType), uuid}));
                        }
                    }
                };
                break;

            case R.id.btn_restore:
                runnable = new Runnable() {
                    @Override
                    public void run() {

                        if (callback != null) {
                            callback.onAction(new PopupViewAction("restore", new String[]{String.valueOf(itemType), uuid}));
                        }
                    }
                };
                break;

            case R.id.btn_visible:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAction(new PopupViewAction("visible", new String[]{String.valueOf(itemType), uuid}));
                        }
                    }
                };
                break;

        }
        if (runnable != null) {
            // The chosen action is handed to UI.btnClick rather than run in this method.
            UI.btnClick(runnable);
        }

    }

}
