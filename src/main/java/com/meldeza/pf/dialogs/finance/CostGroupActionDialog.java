/*
 * Shows a cost group's icon and name with edit, delete and hide/restore buttons. A press goes
 * through btnClick and dismissAndPost, then reports an action code with the group's id to
 * Callback. The header is filled only when a group is given.
 */
package com.meldeza.pf.dialogs.finance;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CostHelper;

import java.util.UUID;

public class CostGroupActionDialog extends DialogEx implements View.OnClickListener {
    /**
     * Action codes for Callback.onAction; their values do not line up with CostActionDialog's,
     * where 4 means VISIBLE.
     */
    public static final int EDIT = 1;
    public static final int DELETE = 2;
    public static final int HIDE = 3;
    public static final int RESTORE = 4;

    private MainContentController controller;
    private CostGroup costGroup;
    private Callback listener;

    public interface Callback {
        void onAction(int actionId, UUID costId);
    }

    /**
     * Replaced in the constructor by the anim_duration_default resource.
     */
    private int closeDuration = 300;

    private ImageView costGroupIcon;
    private TextView costGroupName;

    public CostGroupActionDialog(@NonNull Context context, MainContentController controller, CostGroup costGroup, Callback listener) {
        super(context, R.style.BaseDialogTheme);
        closeDuration = context.getResources().getInteger(R.integer.anim_duration_default);
        this.controller = controller;
        this.costGroup = costGroup;
        this.listener = listener;

        setContentView(R.layout.dialog_action_cost_group);

        costGroupIcon = (ImageView) findViewById(R.id.cost_group_icon);
        costGroupName = (TextView) findViewById(R.id.cost_group_name);

        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_hide_restore).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        final Typeface f = App.getRegularTypeface();

        costGroupName.setTypeface(f);
        Utils.setTypeface(this, R.id.group_label, f);
        Utils.setTypeface(this, R.id.btn_label1, f);
        Utils.setTypeface(this, R.id.btn_label2, f);
        Utils.setTypeface(this, R.id.btn_label3, f);

        // A null group leaves the icon and name as the layout inflates them.
        if (costGroup != null) {
            costGroupIcon.setImageResource(CostHelper.getInstance().getGroupIconById(costGroup.getIconId()).getResId());
            costGroupName.setText(costGroup.getName());
        }
    }

    @Override
    public void onClick(View view) {
        // Each press is wrapped in btnClick, and the Callback call is handed to dismissAndPost
        // with closeDuration rather than made directly in the click.
        switch (view.getId()) {
            case R.id.btn_edit:
                btnClick(() -> {
                    dismissAndPost(() -> listener.onAction(EDIT, costGroup.getId()), closeDuration);
                });
                break;

            case R.id.btn_delete:
                btnClick(() -> {
                    dismissAndPost(() -> listener.onAction(DELETE, costGroup.getId()), closeDuration);
                });
                break;

            case R.id.btn_hide_restore:
                btnClick(() -> {
                    // The hide/restore button always reports HIDE, whatever state the group is in.
                    dismissAndPost(() -> listener.onAction(HIDE, costGroup.getId()), closeDuration);
                });
                break;
        }
    }
}
