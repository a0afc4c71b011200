/*
 * Checks the user's PIN before the main screen opens. When the PIN field reports a complete entry,
 * onComplete asks SecurityPlugin whether it is correct. A correct PIN resets the stored
 * MainActivity stop time to 0 and opens MainActivity as a fresh task. A wrong PIN clears the field
 * and shows a toast, and after three failures the screen closes.
 */
package com.meldeza.pf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.plugins.SecurityPlugin;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.PinCodeEditText;

public class PasswordActivity extends Activity implements PinCodeEditText.OnCompleteListener {

    private final int MAX_ATTEMPT_COUNT = 3;
    /**
     * Counts from 1, so after failures it reads 2, 3, 4. The check 4 > 3 closes the screen on the
     * third wrong PIN.
     */
    private int usrTryNum = 1;

    private PasswordActivity me;
    private PinCodeEditText text;
    private MainContentController controller;
    /**
     * Created with the shared controller in onCreate; it checks the PIN in onComplete.
     */
    private SecurityPlugin securityModule;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        controller = App.getInstance().getController();
        securityModule = new SecurityPlugin(controller);
        ActivityHelper.setWindowOrientation(this);

        setContentView(R.layout.activity_pwd_check);
        Keyboard keyboard = (Keyboard) findViewById(R.id.keyboard);
        keyboard.setWindow(getWindow());
        text = (PinCodeEditText) findViewById(R.id.text);
        text.setOnCompleteListener(this);
        text.requestFocus();
    }

    @Override
    public void onComplete(PinCodeEditText text, String pin) {
        boolean isOk = securityModule.isCorrectPwd(pin);
        if (isOk) {
            AppPreferences pref = new AppPreferences(this);
            // The stored MainActivity stop time is reset to 0 before MainActivity opens.
            pref.setMainActivityOnStop(0L);

            Intent intent = new Intent(me, MainActivity.class);
            // Clearing the task removes this screen, so back from MainActivity does not return to
            // the PIN prompt.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.default_fade_in, R.anim.default_no_anim);
        }
        else {
            this.text.setValue("");
            Toast.makeText(me, me.getString(R.string.pwd_incorrect), Toast.LENGTH_SHORT).show();
            usrTryNum++;

            if (usrTryNum > MAX_ATTEMPT_COUNT){
                finish();
            }

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
