/*
 * Shows a list of incomes, ordered by owner, and returns the tapped one to a caller. It follows
 * the same sequence as its credit counterpart. The layout is built with its content hidden. On
 * user focus an income model is loaded off the main thread, sorted and bound to an inner adapter,
 * and the content fades in. When the model holds more than one person, a filter panel narrows the
 * visible rows. A tap reports the row's owner and income through Callback and dismisses the
 * dialog.
 */
package com.meldeza.pf.dialogs.finance.income;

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
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.IncomeModule;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonIncomeListDialog extends DialogEx implements PersonFilterPanel.Callback
{
    private IncomeModule incomeModule;
    private ListView incomeListView;
    private IncomeListAdapter incomeListAdapter;
    private PersonFilterPanel personFilterPanel;

    private View content;

    /**
     * Handed to the income module when loading; if setCurId is not called first, -1 is used.
     */
    private int curId = -1;

    private Callback callback;

    public PersonIncomeListDialog(@NonNull Context context, MainContentController controller, Callback callback)
    {
        super(context, R.style.BaseDialogTheme);

        this.callback = callback;

        incomeModule = new IncomeModule(controller);
    }

    public void setCurId(int curId)
    {
        this.curId = curId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_person_income_list);

        content = findViewById(R.id.shadow_item_container);
        // Kept invisible until onUserHasFocus has bound the rows and started the fade.
        content.setVisibility(View.INVISIBLE);

        personFilterPanel = (PersonFilterPanel)findViewById(R.id.person_filter);
        personFilterPanel.setCallback(this);

        incomeListView = (ListView)findViewById(R.id.income_list);
        incomeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Looked up through the adapter, so the position matches the filtered rows that
                // are on screen.
                final IncomeModule.IncomeRow incomeRow = (IncomeModule.IncomeRow)parent.getAdapter().getItem(position);
                UI.btnClick(() -> {
                    // The selection is reported first, then the dialog closes.
                    callback.onPersonIncomeSelect(incomeRow.getOwner(), incomeRow.getIncome());
                    dismiss();
                });
            }
        });
    }

    @Override
    protected void onUserHasFocus()
    {
        // After a 300 ms delay, loads on a new thread and observes on the main thread so that view
        // updates in onSuccess run on the UI thread. Errors go to SuccessSubscriber with
        // OnErrorAction.Abort.
        Utils.postDelayed(() -> incomeModule.getIncomeListDialogModel(curId).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<IncomeModule.IncomeListDialogModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(IncomeModule.IncomeListDialogModel incomeListDialogModel)
                    {
                        cfgIncomeList(incomeListDialogModel);

                        ObjectAnimator animator = ObjectAnimator.ofFloat(content, View.ALPHA, 0f, 1f);
                        animator.setDuration(150);
                        animator.addListener(new OnAnimationStartListener()
                        {
                            @Override
                            public void onAnimationStart(Animator animation)
                            {
                                // Made visible as the 150 ms fade begins at alpha 0, avoiding a
                                // flash before the fade.
                                content.setVisibility(View.VISIBLE);
                            }
                        });
                        animator.start();
                    }
                }), 300);
    }

    private void cfgIncomeList(IncomeModule.IncomeListDialogModel income)
    {
        final Set<Person> persons = income.getPersons();
        // A filter is pointless for a single person, so for one or zero persons the filter layout
        // is hidden entirely.
        if (persons.size() > 1)
            personFilterPanel.setPersons(persons);
        else
            findViewById(R.id.person_filter_layout).setVisibility(View.GONE);

        List<IncomeModule.IncomeRow> incomeRows = income.getIncomeRows();

        // Sort key is owner sort1 times 10000 plus income sort1, compared with Long.compare. For
        // example, owner 3 with income 7 gives 30007, which sorts after owner 2 with income 900 at
        // 20900. Grouping by owner holds while income sort1 stays under 10000.
        Collections.sort(incomeRows, (o1, o2) -> Long.compare((o1.getOwner().getSort1() * 10000) + o1.getIncome().getSort1(),
                (o2.getOwner().getSort1() * 10000) + o2.getIncome().getSort1()));

        incomeListAdapter = new IncomeListAdapter(getContext(), incomeRows);
        incomeListView.setAdapter(incomeListAdapter);
    }

    @Override
    public void onFilter(Person person)
    {
        // Passing null shows all rows; otherwise rows are filtered by the person's id inside
        // AnimationHelper's content fade.
        AnimationHelper.fadeReplaceContent(incomeListView,
                () -> incomeListAdapter.filterByPerson(person != null ? person.getId() : null));
    }

    private static class IncomeListAdapter extends BaseAdapter
    {
        private Context context;
        private Typeface tf;

        /**
         * incomeRows holds every sorted row; visibleIncomeRows points either to it or to a
         * filtered list and drives count, items and views.
         */
        private List<IncomeModule.IncomeRow> incomeRows, visibleIncomeRows;

        IncomeListAdapter(Context context, List<IncomeModule.IncomeRow> incomeRows)
        {
            this.context = context;

            tf = App.getRegularTypeface();

            this.incomeRows = incomeRows;
            this.visibleIncomeRows = incomeRows;
        }

        void filterByPerson(UUID personId)
        {
            // A null id resets to the full list; any other id keeps the rows whose owner id equals
            // it.
            visibleIncomeRows = personId == null ? incomeRows :
                    ListFilter.findAll(incomeRows, cr -> cr.getOwner().getId().equals(personId));

            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Treats a missing list as empty.
            return visibleIncomeRows == null ? 0 : visibleIncomeRows.size();
        }

        @Override
        public IncomeModule.IncomeRow getItem(int position)
        {
            return visibleIncomeRows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are unused here; 0 is returned for every position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            convertView = View.inflate(context, R.layout.row_dialog_person_income_list, null);

            TextView nameView = (TextView)convertView.findViewById(R.id.name);
            TextView ownerNameView = (TextView)convertView.findViewById(R.id.owner_name);
            ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);

            nameView.setTypeface(tf);
            ownerNameView.setTypeface(tf);

            IncomeModule.IncomeRow incomeRow = getItem(position);
            Person owner = incomeRow.getOwner();
            Income income = incomeRow.getIncome();

            nameView.setText(income.getDisplayName());
            ownerNameView.setText(owner.getName());

            // Resolves the income's icon id to a drawable resource through the IncomeHelper
            // singleton.
            int iconResId = IncomeHelper.getInstance().getIconById(income.getIconId()).getResId();
            iconView.setImageResource(iconResId);

            return convertView;
        }
    }

    /**
     * Receives the owner and income of the row the user tapped.
     */
    public interface Callback
    {
        void onPersonIncomeSelect(Person owner, Income income);
    }
}
