/*
 * Shows a feedback survey screen that logs its opening and ignores the Back key, so it closes only
 * through its two buttons. The send button writes the four checkbox states and the typed comment
 * into UserInterviewPref under interview id 3, flags them for the server and finishes. The close
 * button logs a dismissal event and finishes without saving anything.
 */
package com.meldeza.pf.activity.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.pref.UserInterviewPref;

@Deprecated
public class FeedbackInterviewActivity extends Activity {

    /**
     * Left empty without calling super, so Back has no effect and the user must choose send or
     * close.
     */
    @Override
    public void onBackPressed() {
        // запретить работать кнопке Back
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().sendUserActionLog("FeedbackInterviewActivity", "Open", "Activity", "");

        setContentView(R.layout.activity_feedback_interview);

        Button sendButton = (Button) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(view -> {
            UserInterviewPref pref = new UserInterviewPref(this);
            pref.setInterviewId(3);
            pref.setBoolParameter("checkbox1", ((CheckBox) findViewById(R.id.checkbox1)).isChecked());
            pref.setBoolParameter("checkbox2", ((CheckBox) findViewById(R.id.checkbox2)).isChecked());
            pref.setBoolParameter("checkbox3", ((CheckBox) findViewById(R.id.checkbox3)).isChecked());
            pref.setBoolParameter("checkbox4", ((CheckBox) findViewById(R.id.checkbox4)).isChecked());
            pref.setUserComment(((TextView) findViewById(R.id.message)).getText().toString());
            // This only marks the saved answers as pending upload; nothing is sent from this
            // handler.
            pref.setNeedSendToServer(true);
            finish();
        });

        // Closing writes nothing to the preferences and logs UserClose, so a dismissal can be told
        // apart from a submission.
        findViewById(R.id.btn_close).setOnClickListener(view -> {
            App.getInstance().sendUserActionLog("FeedbackInterviewActivity", "UserClose", "Activity", "");
            finish();
        });

    }

}
