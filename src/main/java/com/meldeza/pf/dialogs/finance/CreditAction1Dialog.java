/*
 * Offers two credit choices for one credit id, paying or getting credit, in a transparent-themed
 * dialog. A press goes through btnClick and dismissAndPost, then reports a numeric choice with the
 * id to Callback.
 */
package com.meldeza.pf.dialogs.finance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.abs.DialogEx;

import java.util.UUID;

public class CreditAction1Dialog extends DialogEx implements View.OnClickListener {
    public interface Callback {
        void onSelectAction(int actionId, UUID creditId);
    }

    /**
     * Fallback only; replaced in the constructor by the anim_duration_default resource.
     */
    private int closeDuration = 300;

    private Callback listener;
    private UUID creditId;

    public CreditAction1Dialog(@NonNull final Context context, UUID creditId, Callback listener) {
        super(context, R.style.TransparentDialogTheme);
        closeDuration = context.getResources().getInteger(R.integer.anim_duration_default);
        this.creditId = creditId;
        this.listener = listener;

        setContentView(R.layout.dialog_action_credit1);

        findViewById(R.id.btn_pay_credit).setOnClickListener(this);
        findViewById(R.id.btn_get_credit).setOnClickListener(this);

        Typeface f = App.getRegularTypeface();
        Utils.setTypeface(this, R.id.label1, f);
        Utils.setTypeface(this, R.id.label2, f);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Pay reports action 1 and get reports action 2. These literals are the only codes
            // this dialog sends, so receivers must match on them.
            case R.id.btn_pay_credit:
            	btnClick(() -> {
                    dismissAndPost(() -> {
                        listener.onSelectAction(1, creditId);
                    }, closeDuration);
                });

                break;

            case R.id.btn_get_credit:
            	btnClick(() -> {
                    dismissAndPost(() -> {
                        listener.onSelectAction(2, creditId);
                    }, closeDuration);
                });
                break;
        }
    }
}
