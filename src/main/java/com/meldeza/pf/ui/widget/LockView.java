/*
 * A clickable overlay that inflates a lock frame with a header and a message, sets the header to
 * the app's medium typeface and the message to the regular one, and lets callers change only the
 * message through setText.
 */
package com.meldeza.pf.ui.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class LockView extends FrameLayout {
    private TextView textView;

    public LockView(@NonNull Context context) {
        this(context, null);
    }

    public LockView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A clickable view consumes the touches it gets, so taps on the overlay do not reach the
        // views beneath it.
        setClickable(true);

        inflate(context, R.layout.widget_lock_frame_with_message, this);
        // Only the message view is kept; the header's text comes from the layout.
        textView = (TextView) findViewById(R.id.text);
        Utils.setTypeface(this, R.id.header, App.getMediumTypeface());
        textView.setTypeface(App.getRegularTypeface());
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
