/*
 * Single-page start preview. It inflates the go-to-settings layout and applies the regular
 * typeface to its two texts and its button. Pressing the button finishes the preview through
 * UI.btnClick, which posts StartSetup.Run.
 */
package com.meldeza.pf.activity.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class BaseSetupPreviewPage1 extends BaseSetupPreview implements View.OnClickListener {

    public BaseSetupPreviewPage1(Context context) {
        this(context, null);
    }

    public BaseSetupPreviewPage1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSetupPreviewPage1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMode = 1;

        // Inflates into this view itself, so the findViewById calls below look up this preview's
        // own children.
        inflate(context, R.layout.setup_start_go_settings, this);

        // кнопка и шрифты текстов
        final Button btnNext = (Button) findViewById(R.id.next);
        btnNext.setOnClickListener(this);
        final Typeface regTypeface = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.text1, regTypeface);
        Utils.setTypeface(this, R.id.text2, regTypeface);
        btnNext.setTypeface(regTypeface);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // The click goes through UI.btnClick, which then runs finishPreview, rather than
                // calling finishPreview directly.
                UI.btnClick(this::finishPreview);
                break;
        }
    }

    @Override
    public int getStatusBarColor() {
        // Same colour the activity sets for the status bar on a fresh start in onCreate.
        return getResources().getColor(R.color.setupPage1StatusBarColor);
    }
}
