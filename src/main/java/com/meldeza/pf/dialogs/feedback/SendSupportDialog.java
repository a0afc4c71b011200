/*
 * Asks the user for an email address, hands it to the caller's listener when the send button is
 * tapped, then closes.
 */
package com.meldeza.pf.dialogs.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class SendSupportDialog extends Dialog implements View.OnClickListener {
    private OnSendBntClickListener listener;
    private TextView emailTv;

    public SendSupportDialog(@NonNull Context context, OnSendBntClickListener listener) {
        super(context, R.style.AlertDialogTheme);
        this.listener = listener;
        Window window = getWindow();
        if (window != null) {
            // Resize mode keeps the send button visible above the soft keyboard while the email is
            // typed.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_to_support);
        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        emailTv = (TextView) findViewById(R.id.email);

        Utils.setTypeface(this, R.id.title, App.getMediumTypeface());
        Typeface typefaceRegular = App.getRegularTypeface();
        btnSend.setTypeface(typefaceRegular);
        emailTv.setTypeface(typefaceRegular);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup wnd = (ViewGroup) findViewById(R.id.window);
            Utils.setChangingLayoutTransition(wnd);
        }
        // Focus starts on the email field so the user can type at once.
        emailTv.requestFocus();
    }

    /**
     * Only btn_send is registered, so every click here is a send. An empty field does nothing and
     * leaves the dialog open; whitespace-only text is not empty and is passed on.
     */
    @Override public void onClick(View v) {
        if (!emailTv.getText().toString().equals("")) {
            UI.safeClick(() -> {
                // The text is read again here, when UI.safeClick runs the action.
                listener.onClick(emailTv.getText().toString());
                dismiss();
            });
        }
    }

    public interface OnSendBntClickListener {
        void onClick(String email);
    }
}
