/*
 * Confirms restoring a single item of type I. The constructor sets the layout, text, click
 * handlers and typefaces. Restore calls Listener.onRestore with the stored item and then
 * dismisses, and cancel only dismisses.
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

public class RestoreDialog<I> extends Dialog implements View.OnClickListener {

    public interface Listener<A> {
        void onRestore(A obj);
    }

    /**
     * The item and the listener are set once in the constructor and have no setters, so each
     * dialog instance restores exactly one item.
     */
    private I obj;
    private Listener<I> listener;

    public RestoreDialog(Context c, String text, I obj, Listener<I> listener) {
        super(c, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_restore_item);
        this.obj = obj;
        this.listener = listener;

        TextView text1 = (TextView) findViewById(R.id.text1);
        text1.setText(text);

        Button btnRestore = (Button) findViewById(R.id.btn_restore);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnRestore.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnRestore.setTypeface(App.getMediumTypeface());
        Typeface tf = App.getRegularTypeface();
        text1.setTypeface(tf);
        btnCancel.setTypeface(tf);
    }

    @Override
    public void onClick(View v) {
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_restore:
                    // The listener is called first, so a listener that throws leaves the dialog
                    // open because dismiss is never reached.
                    listener.onRestore(obj);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });
    }
}
