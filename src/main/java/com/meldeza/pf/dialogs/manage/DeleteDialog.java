/*
 * Asks the user to confirm deleting an item of any type I, showing caller-supplied text with
 * delete and cancel buttons. The item and the listener are held from construction. Pressing delete
 * hands the item back through Listener.onDelete and then dismisses, while cancel only dismisses.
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

public class DeleteDialog<I> extends Dialog implements View.OnClickListener {

    public interface Listener<A> {
        void onDelete(A obj);
    }

    private I obj;
    private Listener<I> listener;

    /**
     * The layout is set and views are looked up here rather than in onCreate, so the text and
     * click handlers are in place as soon as the dialog is constructed.
     */
    public DeleteDialog(Context c, String text, I obj, Listener<I> listener) {
        super(c, R.style.AlertDialogTheme);
        setContentView(R.layout.dialog_delete_item);
        this.obj = obj;
        this.listener = listener;

        TextView text1 = (TextView) findViewById(R.id.text1);
        text1.setText(text);

        Button delBtn = (Button) findViewById(R.id.btn_delete);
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
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_delete:
                    // The listener runs before dismiss, so it is called while the dialog is still
                    // open. The listener must be non-null or this click throws.
                    listener.onDelete(obj);
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
            }
        });
    }
}
