/*
 * Asks for an email address and sends a report for the given data type to it through the web
 * client. onCreate fills the field with the stored email; a send click builds the request with
 * ReportsPlugin on a new thread, posts it with rxSendRequest and handles the response on the main
 * thread. Success saves the email, tells the listener and closes; failure reports the error,
 * re-enables the inputs and closes. isRunning is true during the send and makes onKey swallow the
 * back key.
 */
package com.meldeza.pf.dialogs.reports;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.sws.WebClient;
import com.meldeza.sws.common.ServerResponse;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendSimpleExcelReportDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    private TextView email;
    private OnOkBntClickListener listener;
    private boolean isRunning;
    private Button btnSend;
    private int dataType;
    private MainContentController controller;
    private SettingsModule settingsModule;

    public SendSimpleExcelReportDialog(@NonNull Context context, MainContentController controller, int dataType, OnOkBntClickListener listener) {
        super(context, R.style.AlertDialogTheme);
        this.controller = controller;
        this.settingsModule = new SettingsModule(controller);
        this.listener = listener;
        this.dataType = dataType;

        Window window = this.getWindow();
        // Resizing the window for the soft keyboard keeps the field and button in view while
        // typing.
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.setOnKeyListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_send_simple_excel_report);

        btnSend = (Button) findViewById(R.id.btn_ok);
        btnSend.setOnClickListener(SendSimpleExcelReportDialog.this);

        email = (TextView) findViewById(R.id.email);

        Typeface mediumTypeface = App.getMediumTypeface();
        Utils.setTypeface(this, R.id.title, mediumTypeface);
        btnSend.setTypeface(mediumTypeface);

        Typeface regularTypeface = App.getRegularTypeface();
        email.setTypeface(regularTypeface);
        Utils.setTypeface(this, R.id.text1, regularTypeface);
        Utils.setTypeface(this, R.id.text2, regularTypeface);

        // Layout change animations are only enabled from API level 16 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Utils.setChangingLayoutTransition((ViewGroup) findViewById(R.id.window));
        }

        email.setText(settingsModule.getUserEmailSync());
        email.requestFocus();
    }

    @Override
    public void onClick(View view) {

        // Only the send button is registered for clicks; an empty address makes the click do
        // nothing.
        final String userEmail = email.getText().toString();
        if (!userEmail.equals("")) {

            UI.safeClick(() -> {
                // Disables the inputs and shows the progress layout so a second request cannot be
                // started from the form.
                email.setEnabled(false);
                btnSend.setEnabled(false);
                isRunning = true;
                findViewById(R.id.process_layout).setVisibility(View.VISIBLE);

                ReportsPlugin plugin = new ReportsPlugin(controller);

                WebClient webServerClient = App.getWebServerClient();
                try {
                    // A failure to set the public key is only reported; the request is still sent.
                    String publicKey = getContext().getString(R.string.sync_server_public_key);
                    webServerClient.setPublicKey(publicKey);
                } catch (Exception e) {
                    App.sendCrashReport(e, OnErrorAction.OnlyReport);
                }
                // The report data is built off the main thread, flatMap then sends it with 60000
                // passed to rxSendRequest, and the callbacks return to the main thread so they can
                // touch views.
                plugin.getSimpleExcelReportData(dataType, userEmail)
                        .subscribeOn(Schedulers.newThread())
                        .flatMap(request -> webServerClient.rxSendRequest(request, 60000))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<ServerResponse>(OnErrorAction.OnlyReport) {

                            @Override
                            public void onError(Throwable e) {
                                // super.onError runs first so the OnlyReport error handling
                                // happens before the dialog closes.
                                super.onError(e);

                                isRunning = false;
                                email.setEnabled(true);
                                btnSend.setEnabled(true);
                                SendSimpleExcelReportDialog.this.dismiss();
                            }

                            @Override
                            public void onSuccess(ServerResponse response) {

                                isRunning = false;

                                App.SystemLog(response.getContent());

                                // The address is stored only after a successful send, so a failed
                                // attempt keeps the previously stored email.
                                settingsModule.setUserEmailSync(userEmail);

                                if (listener != null) listener.onClick(userEmail);

                                SendSimpleExcelReportDialog.this.dismiss();
                            }
                        });
            });
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
        // Consumes only the back key's release while a send is running; since Dialog acts on back
        // at key up, this stops a cancel mid-request, and all other keys keep default handling.
        boolean was_back_pressed = event.getAction() == KeyEvent.ACTION_UP & i == KeyEvent.KEYCODE_BACK;
        return isRunning & was_back_pressed;
    }

    /**
     * Called with the address once the report has been sent.
     */
    public interface OnOkBntClickListener {
        void onClick(String email);
    }
}
