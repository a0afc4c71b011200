/*
 * Offers three choices for one item: hide, delete or cancel. The constructor fills the prompt
 * text, wires all three buttons to this dialog, and styles the header and hide button with the
 * medium typeface and the rest with the regular one. onClick maps the clicked view id to
 * Listener.onHide or Listener.onDelete with the stored item, then dismisses. Cancel dismisses
 * without calling the listener.
 */
package com.meldeza.pf.dialogs.manage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class DeleteOrHideItemDialog<I> extends Dialog implements View.OnClickListener {

    /**
     * Callers must implement both methods since either button may fire. Only one is called per
     * click, and each call is followed by dismissal.
     */
    public interface Listener<A> {
        void onDelete(A obj);
        void onHide(A obj);
    }

    private I obj;
    private Listener<I> listener;

    public DeleteOrHideItemDialog(Context c, String text, I obj, Listener<I> listener) {
        super(c, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_delete_finance_item);
        this.obj = obj;
        this.listener = listener;

        TextView text1 = (TextView) findViewById(R.id.text1);
        text1.setText(text);

        Button hideBtn = (Button) findViewById(R.id.btn_hide_icon);
        Button delBtn = (Button) findViewById(R.id.btn_delete_icon);
        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);

        hideBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        Typeface tf = App.getMediumTypeface();
        hideBtn.setTypeface(tf);
        Utils.setTypeface(this, R.id.header, tf);
        tf = App.getRegularTypeface();
        text1.setTypeface(tf);
        delBtn.setTypeface(tf);
        cancelBtn.setTypeface(tf);
    }

    @Override
    public void onClick(View v) {
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_hide_icon:
                    listener.onHide(obj);
                    dismiss();
                    break;
                case R.id.btn_delete_icon:
                    listener.onDelete(obj);
                    dismiss();
                    break;
                // An id matched by no case falls through the switch and leaves the dialog open.
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });
    }
}
