package com.meldeza.pf.dialogs.help;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.meldeza.pf.R;

/**
 * Plain dialog whose only content is a full-window frame tinted semi-transparent black (alpha
 * 0x55), shown over whatever is behind it.
 */
@Deprecated
public class AccountHelpDialog extends Dialog {

    public AccountHelpDialog(@NonNull Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tap outside the dialog's bounds cancels it.
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's bounds go to the windows
            // behind it instead of being held by this dialog; FLAG_WATCH_OUTSIDE_TOUCH still
            // reports them to this dialog as ACTION_OUTSIDE so it can cancel.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        FrameLayout layout = new FrameLayout(getContext());
        layout.setBackgroundColor(Color.parseColor("#55000000"));

        setContentView(layout);
    }
}
