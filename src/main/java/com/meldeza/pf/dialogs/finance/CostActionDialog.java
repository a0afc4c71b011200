/*
 * Shows a dialog of actions for one Cost: its icon, name and group header, plus edit, delete,
 * hide/restore/visible, open-report and transfer-out buttons. The constructor binds the views and
 * picks the hide/restore mode from the cost's hidden status. For some statuses it also loads the
 * people linked to the cost. Group and person data arrive through rxSubscribe and are applied on
 * the main thread. Clicks on plain views and on CostActionPanel buttons both land in
 * onActionBtnClick, keyed by view id, and each choice is handed to dismissAndPost with
 * closeDuration before reaching Callback with an action constant or a person id.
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
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CostActionDialog extends DialogEx implements CostActionPanel.OnBtnClickListener, View.OnClickListener {
    /**
     * Action codes sent to Callback.onAction; they differ from CostGroupActionDialog's, where
     * RESTORE is 4 rather than 5.
     */
    public static final int EDIT = 1;
    public static final int DELETE = 2;
    public static final int HIDE = 3;
    public static final int VISIBLE = 4;
    public static final int RESTORE = 5;
    public static final int OPEN_REPORT = 6;

    private MainContentController controller;
    public interface Callback {
        void onAction(int actionId, UUID costId);
        void onPersonSelect(Cost cost, UUID personId);
    }

    /**
     * This is a fallback only; the constructor replaces it with the anim_duration_default resource
     * before any click can use it.
     */
    private int closeDuration = 300;

    private TextView costGroupName;
    private ImageView costGroupIcon;
    private TextView costName;
    private ImageView costIcon;
    private ActionPanelBtn btnHideRestore;
    private ActionPanelBtn btnEdit;
    private ActionPanelBtn btnDelete;
    private ActionPanelBtn btnOpenReport;
    private CostActionPanel actionPanel;

    private Cost cost;
    private UUID personId;
    private Callback listener;

    /**
     * Set by the hidden-status switch to HIDE, RESTORE or VISIBLE; it stays 0 when the cost is
     * null or its status matches no case, and that 0 is then what the hide/restore button reports.
     */
    private int hideRestoreAction = 0;

    public CostActionDialog(@NonNull final Context context, MainContentController controller, final Cost cost, Callback listener) {
        super(context, R.style.BaseDialogTheme);
        closeDuration = context.getResources().getInteger(R.integer.anim_duration_default);
        this.controller = controller;
        this.cost = cost;
        this.listener = listener;

        setContentView(R.layout.dialog_action_cost);

        actionPanel = (CostActionPanel) findViewById(R.id.action_panel);
        actionPanel.setOnBtnClickListener(this);

        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_open_report).setOnClickListener(this);
        findViewById(R.id.btn_hide_restore).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_create_transact_out).setOnClickListener(this);

        costGroupIcon = (ImageView) findViewById(R.id.cost_group_icon);
        costGroupName = (TextView) findViewById(R.id.cost_group_name);
        costIcon = (ImageView) findViewById(R.id.cost_icon);
        costName = (TextView) findViewById(R.id.cost_name);
        btnHideRestore = (ActionPanelBtn) findViewById(R.id.btn_hide_restore);
        btnEdit = (ActionPanelBtn) findViewById(R.id.btn_edit);
        btnDelete = (ActionPanelBtn) findViewById(R.id.btn_delete);
        btnOpenReport = (ActionPanelBtn) findViewById(R.id.btn_open_report);

        btnHideRestore.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnOpenReport.setOnClickListener(this);

        final Typeface f = App.getRegularTypeface();

        costGroupName.setTypeface(f);
        costName.setTypeface(f);
        Utils.setTypeface(this, R.id.comment, f);
        Utils.setTypeface(this, R.id.btn_create_tran_out_label, f);
        // With a null cost only the view wiring and typefaces above run; no labels are filled and
        // nothing is loaded.
        if (cost != null) {

            // Each case sets the shared button's icon, its label and the code it will report. Only
            // the HIDE and VISIBLE cases go on to load person costs, so otherwise the single-user
            // and multi-user layouts are left as inflated.
            switch (cost.getHiddenStatus()) {
                case "":
                    btnHideRestore.setImageResource(R.drawable.ic_action_hide);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_hide));
                    hideRestoreAction = HIDE;
                    loadPersonCosts();
                    break;

                // In this state the edit and delete buttons are disabled, while restore and open
                // report stay enabled.
                case "D":
                    btnHideRestore.setImageResource(R.drawable.ic_action_restore);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_restore));
                    hideRestoreAction = RESTORE;
                    btnEdit.setEnabled(false);
                    btnDelete.setEnabled(false);

                    break;

                case "X":
                    btnHideRestore.setImageResource(R.drawable.ic_action_visible);
                    btnHideRestore.setText(getContext().getString(R.string.btn_action_visible));
                    hideRestoreAction = VISIBLE;
                    loadPersonCosts();
                    break;

            }

            costIcon.setImageResource(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
            costName.setText(cost.getName());

            // Costs outside any group hide the group icon; the group name text is left untouched.
            if (cost.getCostGroupId().equals(CostHelper.NOGROUP_ID)) {
                costGroupIcon.setVisibility(View.GONE);
            } else {
                // The group lookup runs on a new thread and its result is observed on the main
                // thread, because onSuccess writes to views; the subscription is registered
                // through rxSubscribe.
                rxSubscribe(
                    controller.getCostGroup(cost.getCostGroupId())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SuccessSubscriber<CostGroup>(OnErrorAction.Abort) {
                            @Override
                            public void onSuccess(CostGroup costGroup) {
                                costGroupIcon.setImageResource(CostHelper.getInstance().getGroupIconById(costGroup.getIconId()).getResId());
                                costGroupName.setText(costGroup.getName());
                            }
                        })
                );
            }
        }
    }

    /**
     * Fetches the person/cost model for this cost and switches between the single-user and
     * multi-user layouts. It reads cost.getId(), so it is only called from inside the non-null
     * cost branch.
     */
    private void loadPersonCosts() {
        rxSubscribe(new CostModule(controller).getChoosePersonCostModel(cost.getId())
            .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SuccessSubscriber<CostModule.ChoosePersonCostModel>(OnErrorAction.Abort) {
                @Override
                public void onSuccess(CostModule.ChoosePersonCostModel model) {
                    // With exactly one person, the transfer-out button acts for that person, so
                    // their id is kept in personId. Any other count, including zero, fills the
                    // panel with person buttons instead and leaves personId unset.
                    if (model.getPersonCount() == 1) {
                        personId = model.getPerson1Id();
                        findViewById(R.id.single_user_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.multi_user_layout).setVisibility(View.GONE);
                    } else {
                        actionPanel.setPersonCosts(model.getPersons(), model.getPersonCosts());
                        findViewById(R.id.single_user_layout).setVisibility(View.GONE);
                        findViewById(R.id.multi_user_layout).setVisibility(View.VISIBLE);
                    }
                }
        }));
    }

    @Override
    public void onPersonBntClick(final Person person) {
        // A person picked in the panel closes the dialog and reports the cost with that person's
        // id.
        dismissAndPost(() -> {
            listener.onPersonSelect(cost, person.getId());
        }, closeDuration);
    }

    @Override
    public void onClick(View view) {
        // Routes direct view clicks into the same id switch the panel uses, so an id handled there
        // works from either source.
        onActionBtnClick(view.getId());
    }

    @Override
    public void onActionBtnClick(int actionId) {
        switch (actionId) {
        // btn_adjust_plan reports the same EDIT code as btn_edit.
        case R.id.btn_edit:
        case R.id.btn_adjust_plan:
            dismissAndPost(() -> {
                    listener.onAction(EDIT, cost.getId());
                }, closeDuration);
            break;

        case R.id.btn_delete:
            dismissAndPost(() -> {
                    listener.onAction(DELETE, cost.getId());
                }, closeDuration);
            break;

        case R.id.btn_hide_restore:
            dismissAndPost(() -> {
                    // Reports whichever code the constructor chose, for example RESTORE (5) when
                    // the status case set it.
                    listener.onAction(hideRestoreAction, cost.getId());
                }, closeDuration);
            break;

        case  R.id.btn_open_report:
            dismissAndPost(() -> {
                    listener.onAction(OPEN_REPORT, cost.getId());
                }, closeDuration);
            break;

        case R.id.btn_create_transact_out:
            // Unlike the other cases, this one is wrapped in btnClick before dismissing. It
            // reports personId, which holds a value only after loadPersonCosts saw exactly one
            // person.
            btnClick(() -> {
                dismissAndPost(() -> {
                    listener.onPersonSelect(cost, personId);
                }, closeDuration);
            });
            break;
        }
    }
}
