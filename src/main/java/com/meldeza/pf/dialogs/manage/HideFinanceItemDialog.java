/*
 * Confirms hiding a single item. The caller's text appears in the prompt, the hide button passes
 * the stored item to Listener.onHide before dismissing, and cancel just dismisses. Everything is
 * wired in the constructor, so no onCreate override is needed.
 */
package com.meldeza.pf.dialogs.manage;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class HideFinanceItemDialog<I> extends Dialog implements View.OnClickListener {

    public interface Listener<A> {
        void onHide(A obj);
    }

    private I obj;
    private Listener<I> listener;

    public HideFinanceItemDialog(Context c, String text, I obj, Listener<I> listener) {
        super(c, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_hide_finance_item);
        this.obj = obj;
        this.listener = listener;

        TextView text1 = (TextView) findViewById(R.id.text1);
        text1.setText(text);

        // The hide button is held in a variable named delBtn. It gets the medium typeface, setting
        // it apart from the regular-weight prompt and cancel button.
        Button delBtn = (Button) findViewById(R.id.btn_hide);
        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);

        delBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        delBtn.setTypeface(App.getMediumTypeface());
        Typeface tf = App.getRegularTypeface();
        text1.setTypeface(tf);
        cancelBtn.setTypeface(tf);
    }

    @Override
    public void onClick(View v) {
        // The whole switch runs inside the action given to UI.btnClick, so the id is checked only
        // when that action is invoked.
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_hide:
                    listener.onHide(obj);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });
    }
}
