/*
 * Shows a modal dialog where the user types an unlock code and confirms it with a single button.
 * The constructor stores the callback and sets the window to resize for the soft keyboard.
 * onCreate inflates the layout, applies the app fonts and focuses the code field. A button tap
 * passes the typed text to the callback and closes the dialog, but only when the field is not
 * empty.
 */
package com.meldeza.pf.dialogs.utils;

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

/**
 * Диалог ввода кода разблокировки.
 */
public class EnterUnlockCodeDialog extends Dialog implements View.OnClickListener {

    /**
     * Лиснер нажатия кнопки ок.
     */
    private OnOkBntClickListener listener;

    /**
     * Поле ввода кода.
     */
    private TextView codeTv;

    /**
     * Конструктор.
     *
     * @param context  {@link Context}
     * @param listener {@link OnOkBntClickListener}
     */
    public EnterUnlockCodeDialog(@NonNull Context context, OnOkBntClickListener listener) {
        super(context, R.style.AlertDialogTheme);
        this.listener = listener;

        // The soft-input mode is set here, before the dialog is shown, so the keyboard resizes the
        // layout instead of covering the OK button; the null check skips this when there is no
        // window.
        Window w = getWindow();
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_unlock_code);

        Button saveBtn = (Button) findViewById(R.id.btn_ok);
        saveBtn.setOnClickListener(this);
        // codeTv is assigned only here, so onClick relies on onCreate having run first.
        codeTv = (TextView) findViewById(R.id.code);

        Utils.setTypeface(this, R.id.title, App.getMediumTypeface());
        Typeface regFont = App.getRegularTypeface();
        saveBtn.setTypeface(regFont);
        codeTv.setTypeface(regFont);

        // The layout transition is applied only on API 16 and above; older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Utils.setChangingLayoutTransition((ViewGroup) findViewById(R.id.window));
        }
        codeTv.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // An empty field is ignored: no callback fires and the dialog stays open. Text made only
        // of spaces is not empty and passes.
        if (!codeTv.getText().toString().equals("")) {
            // The listener is called before dismiss and is not null-checked, so it must be
            // supplied to the constructor.
            UI.safeClick(() -> {
                listener.onClick(codeTv.getText().toString());
                dismiss();
            });
        }
    }

    //Интерфейс
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Обработчик клика на кнопку ок.
     */
    public interface OnOkBntClickListener {

        /**
         * клик.
         */
        void onClick(String code);

    }

}
