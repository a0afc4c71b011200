/*
 * Shows a list of credits, ordered by owner, and hands the one the user taps back to a caller. The
 * content starts invisible while the layout is built. Once the dialog gains user focus, it loads a
 * credit model off the main thread, sorts the rows, binds them to an inner adapter and fades the
 * content in. A person filter panel, shown only when the model holds more than one person, narrows
 * the adapter's visible rows through onFilter. Tapping a row reports its owner and credit through
 * Callback and then closes the dialog.
 */
package com.meldeza.pf.dialogs.finance.credit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CreditModule;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonCreditListDialog extends DialogEx implements PersonFilterPanel.Callback
{
    private CreditModule      creditModule;
    private ListView          creditListView;
    private CreditListAdapter creditListAdapter;
    private PersonFilterPanel personFilterPanel;

    private View              content;

    /**
     * Passed to the credit module when the list loads. Call setCurId before the dialog gains
     * focus, or the default -1 is passed as is.
     */
    private int               curId = -1;

    private Callback          callback;

    public PersonCreditListDialog(@NonNull Context context, MainContentController controller, Callback callback)
    {
        super(context, R.style.BaseDialogTheme);

        this.callback = callback;

        // Built from the given controller, so each dialog instance gets its own module.
        creditModule = new CreditModule(controller);
    }

    public void setCurId(int curId)
    {
        this.curId = curId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_person_credit_list);

        content = findViewById(R.id.shadow_item_container);
        // Hidden until the loaded list is bound, so no empty list is shown; the fade in
        // onUserHasFocus makes it visible again.
        content.setVisibility(View.INVISIBLE);

        personFilterPanel = (PersonFilterPanel)findViewById(R.id.person_filter);
        personFilterPanel.setCallback(this);

        creditListView = (ListView)findViewById(R.id.credit_list);
        creditListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row is read from the adapter, so the position refers to the currently
                // visible rows, which may be filtered, not to the full list.
                final CreditModule.CreditRow creditRow = (CreditModule.CreditRow)parent.getAdapter()
                        .getItem(position);
                UI.btnClick(() -> {
                    // The callback runs before dismiss, so the caller receives the selection while
                    // the dialog is still showing.
                    callback.onPersonCreditSelect(creditRow.getOwner(), creditRow.getCredit());
                    dismiss();
                });
            }
        });
    }

    @Override
    protected void onUserHasFocus()
    {
        // Waits 300 ms, loads the model on a new thread and delivers it on the main thread,
        // because cfgCreditList and the animator touch views. Each focus event schedules a fresh
        // load.
        Utils.postDelayed(() -> creditModule.getCreditListDialogModel(curId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CreditModule.CreditListDialogModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CreditModule.CreditListDialogModel creditListDialogModel)
                    {
                        cfgCreditList(creditListDialogModel);

                        // Fades the content's alpha from 0 to 1 over 150 ms.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(content, View.ALPHA, 0f, 1f);
                        animator.setDuration(150);
                        animator.addListener(new OnAnimationStartListener() {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Visibility is switched on only when the animation starts, with
                                // alpha already at 0, so the content never appears at full opacity
                                // before fading.
                                content.setVisibility(View.VISIBLE);
                            }
                        });
                        animator.start();
                    }
                }), 300);
    }

    private void cfgCreditList(CreditModule.CreditListDialogModel clDialogModel)
    {
        final Set<Person> persons = clDialogModel.getPersons();
        // The filter is offered only for two or more persons; with zero or one person its whole
        // layout is removed.
        if (persons.size() > 1)
            personFilterPanel.setPersons(persons);
        else
            findViewById(R.id.person_filter_layout).setVisibility(View.GONE);

        List<CreditModule.CreditRow> creditRows = clDialogModel.getCreditRows();

        // Orders rows by owner sort1 times 10000 plus credit sort1. For example, owner 1 with
        // credit 30 gives 10030 and owner 2 with credit 5 gives 20005, so all of owner 1's credits
        // come first. Rows stay grouped by owner only while credit sort1 is below 10000. The
        // model's own list is sorted in place.
        Collections.sort(creditRows, (o1, o2) -> ((o1.getOwner().getSort1() * 10000) + o1.getCredit().getSort1()) <
                                                  ((o2.getOwner().getSort1() * 10000) + o2.getCredit().getSort1()) ? -1 :
                                                 ((o1.getOwner().getSort1() * 10000) + o1.getCredit().getSort1()) >
                                                  ((o2.getOwner().getSort1() * 10000) + o2.getCredit().getSort1()) ? 1 : 0);

        creditListAdapter = new CreditListAdapter(getContext(), creditRows);
        creditListView.setAdapter(creditListAdapter);
    }

    @Override
    public void onFilter(Person person)
    {
        // A null person clears the filter and shows every row. The filter call is passed to
        // AnimationHelper as the step that replaces the list's content during its fade.
        AnimationHelper.fadeReplaceContent(creditListView,
                                           () -> creditListAdapter.filterByPerson(person != null ? person.getId() : null));
    }

    private static class CreditListAdapter extends BaseAdapter
    {
        private Context context;
        private Typeface tf;

        /**
         * creditRows is the full sorted list. visibleCrditRows is either that same list or the
         * result of ListFilter.findAll, and every accessor reads it.
         */
        private List<CreditModule.CreditRow> creditRows, visibleCrditRows;

        CreditListAdapter(Context context, List<CreditModule.CreditRow> creditRows)
        {
            this.context = context;

            tf = App.getRegularTypeface();

            this.creditRows = creditRows;
            this.visibleCrditRows = creditRows;
        }

        void filterByPerson(UUID personId)
        {
            // A null id restores the full list without filtering; otherwise only rows whose owner
            // id equals personId are kept.
            visibleCrditRows = personId == null ? creditRows :
                               ListFilter.findAll(creditRows, cr -> cr.getOwner().getId().equals(personId));

            // Tells the ListView to redraw from the new visible rows.
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Returns 0 rather than failing if no list has been set.
            return visibleCrditRows == null ? 0 : visibleCrditRows.size();
        }

        @Override
        public CreditModule.CreditRow getItem(int position)
        {
            return visibleCrditRows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            convertView = View.inflate(context, R.layout.row_dialog_person_credit_list, null);

            TextView nameView = (TextView)convertView.findViewById(R.id.name);
            TextView ownerNameView = (TextView)convertView.findViewById(R.id.owner_name);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);

            nameView.setTypeface(tf);
            ownerNameView.setTypeface(tf);

            CreditModule.CreditRow creditRow = getItem(position);
            Person owner = creditRow.getOwner();
            Credit credit = creditRow.getCredit();

            nameView.setText(credit.getDisplayName());
            ownerNameView.setText(owner.getName());

            // Maps the credit's icon id to a drawable through the CreditHelper singleton.
            int iconResId = CreditHelper.getInstance().getIconById(credit.getIconId()).getResId();
            iconView.setImageResource(iconResId);

            return convertView;
        }
    }

    /**
     * Implemented by the caller to receive the owner and credit of the tapped row.
     */
    public interface Callback
    {
        void onPersonCreditSelect(Person owner, Credit credit);
    }
}
