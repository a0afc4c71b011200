/*
 * A bottom message with one text line and an OK button. The static create methods build the view
 * and set its text from a string or a resource id, and OK runs the inherited close animation,
 * which dismisses the hosting dialog.
 */
package com.meldeza.pf.dialogs.bottom.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.bottom.BottomDialogMessageView;

public class InfoMessageView extends BottomDialogMessageView implements View.OnClickListener {

    private TextView text;

    public InfoMessageView(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        // The base constructor calls this, so the layout and the text field are ready before any
        // setMessage call.
        super.onCreate();
        // The layout is inflated straight into this view, so findViewById below searches its
        // children.
        inflate(getContext(), R.layout.msg_information, this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        text = (TextView) findViewById(R.id.text);
        Utils.setTypeface(this, R.id.btn_ok, App.getMediumTypeface());
        Typeface typeface = App.getRegularTypeface();
        text.setTypeface(typeface);
    }

    public void setMessage(String msg) {
        text.setText(msg);
    }


    /**
     * msgId is a string resource resolved through the view's context.
     */
    public void setMessage(int msgId) {
        setMessage(getContext().getString(msgId));
    }

    public static InfoMessageView create(Context context, int msgId) {
        InfoMessageView view = new InfoMessageView(context);
        view.setMessage(msgId);
        return view;
    }

    public static InfoMessageView create(Context context, String msg) {
        InfoMessageView view = new InfoMessageView(context);
        view.setMessage(msg);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Calling close() instead of dismissing plays the slide-out before the dialog goes
                // away.
                close();
                break;
            default:
                break;
        }
    }

}
