/*
 * Asks the user to confirm leaving the app and calls the listener's onExit on confirmation.
 * Opening the dialog and each button press are recorded through App's user action log. The layout,
 * views, handlers and fonts are all set up in the constructor rather than in onCreate.
 */
package com.meldeza.pf.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class ExitApplicationDialog extends Dialog implements View.OnClickListener {

    private Listener listener;

    public ExitApplicationDialog(Context context, Listener listener) {
        super(context, R.style.AlertDialogTheme);
        // Content is set in the constructor, so the findViewById calls below find their views
        // before the dialog is shown.
        setContentView(R.layout.dialog_exit_application);
        this.listener = listener;

        TextView tv = (TextView) findViewById(R.id.text1);
        Button btnExit = (Button) findViewById(R.id.btn_exit);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnExit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        Typeface mTypefaceMedium = App.getMediumTypeface();
        tv.setTypeface(mTypefaceMedium);
        btnExit.setTypeface(mTypefaceMedium);

        Typeface mTypefaceRegular = App.getRegularTypeface();
        tv.setTypeface(mTypefaceRegular);
        btnCancel.setTypeface(mTypefaceRegular);
    }

    @Override
    public void show() {
        super.show();
        // The open event is logged after super.show, once for every show call, not once per
        // instance.
        App.getInstance().sendUserActionLog("ExitApplicationDialog", "open", "", "");
    }

    @Override
    public void onClick(View v) {
        // The switch runs inside the runnable given to UI.btnClick. Ids other than the two buttons
        // match no case and do nothing.
        UI.btnClick(() -> {
            switch (v.getId()) {
                case R.id.btn_exit:
                    // listener must be non-null here. onExit runs before the log entry and the
                    // dismiss.
                    listener.onExit();
                    App.getInstance().sendUserActionLog("ExitApplicationDialog", "onClick", "btnExit", "");
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    App.getInstance().sendUserActionLog("ExitApplicationDialog", "onClick", "btnCancel", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u043c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443");
                    dismiss();
                    break;
            }
        });
    }

    public interface Listener {

        void onExit();
    }
}
