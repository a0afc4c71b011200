/*
 * Shows a dialog listing accounts with their owners so the user can pick one, optionally limited
 * to one currency and with one account left out. Once the dialog has focus, the account model is
 * loaded on a background thread. It is then handed to cfgAccountList on the main thread, which
 * filters, sorts and binds the rows to AccountListAdapter before the list fades in. The person
 * filter panel calls back into onFilter, which changes the adapter's visible subset. Tapping a row
 * reports the owner, the account and the default switch's state through Callback, then closes the
 * dialog.
 */
package com.meldeza.pf.dialogs.finance.account;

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
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.AccountModule;
import com.meldeza.pf.data.models.main.PersonAccountsModel;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.AnimationHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.widget.panels.PersonFilterPanel;

import java.text.Format;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

//---------------------------------------------------------------------------------------------------------------------
public class PersonaAccountListDialog extends DialogEx implements PersonFilterPanel.Callback {

    private View content;
    private PersonFilterPanel personFilterPanel;
    private ListView accountListView;

    /**
     * Currency id to limit the list to; -1, the default, keeps rows of every currency (see the
     * filter in cfgAccountList).
     */
    private int curId = -1;
    private Switch swSetIsDefault;
    /**
     * Only the initial state of the default switch; when a row is picked, the switch itself is
     * read, not this field.
     */
    private boolean setIsDefault;

    private Callback callback;
    private AccountListAdapter accountListAdapter;
    /**
     * When not null, this account is removed from the model before any rows are listed.
     */
    private UUID exAccountId;
    private AccountModule accountModule;

    //-----------------------------------------------------------------------------------------------------------------
    public PersonaAccountListDialog(@NonNull Context context, MainContentController controller, UUID exAccountId, boolean setIsDefault,
            Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.callback = callback;
        this.exAccountId = exAccountId;
        accountModule = new AccountModule(controller);
        this.setIsDefault = setIsDefault;
    }

    /**
     * Takes effect only if called before the model arrives after focus, since cfgAccountList reads
     * curId once when it builds the adapter.
     */
    public void setCurId(int curId) {
        this.curId = curId;
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_person_account_list);

        content = findViewById(R.id.shadow_item_container);
        // Kept invisible until the data arrives; the fade-in started in onUserHasFocus makes it
        // visible.
        content.setVisibility(View.INVISIBLE);

        personFilterPanel = (PersonFilterPanel) findViewById(R.id.person_filter);
        personFilterPanel.setCallback(this);

        accountListView = (ListView) findViewById(R.id.account_list);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read from the adapter, so the position refers to the rows currently
                // visible under the person filter.
                final PersonAccountsModel.AccountRow row = (PersonAccountsModel.AccountRow) parent.getAdapter().getItem(position);
                UI.btnClick(() -> {
                    // The switch is read at click time, so a toggle by the user overrides the
                    // initial setIsDefault.
                    callback.onPersonAccountSelect(row.getOwner(), row.getAccount(), swSetIsDefault.isChecked());
                    dismiss();
                });
            }
        });

        swSetIsDefault = (Switch) findViewById(R.id.btn_default);
        swSetIsDefault.setChecked(setIsDefault);

        // TYPEFACE //
        Utils.setTypeface(this, R.id.btn_default_label, App.getRegularTypeface());
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onUserHasFocus() {
        // Waits 300 ms, then fetches the model on a new thread and delivers it on the main thread,
        // because cfgAccountList touches views.
        Utils.postDelayed(() -> accountModule
            .getPersonAccountModel()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SuccessSubscriber<PersonAccountsModel>(OnErrorAction.Abort) {
                @Override
                public void onSuccess(PersonAccountsModel model) {
                    PersonaAccountListDialog.this.cfgAccountList(model);
                    // Alpha runs from 0 to 1 over 150 ms; visibility is switched on when the
                    // animation starts, so the content appears while still fully transparent.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(content, View.ALPHA, 0.0f, 1.0f);
                    animator.setDuration(150);
                    animator.addListener(new OnAnimationStartListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            content.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();
                }
            }), 300);
    }

    //-----------------------------------------------------------------------------------------------------------------
    private void cfgAccountList(final PersonAccountsModel model) {

        final Set<Person> persons = model.getPersons();

        // The removal happens before the rows are read below, so the excluded account never
        // reaches the adapter.
        if (exAccountId != null) {
            model.remove(exAccountId);
        }

        // With zero or one person there is nothing to filter by, so the whole filter layout is
        // hidden instead.
        if (persons.size() > 1) {
            personFilterPanel.setPersons(persons);
        } else {
            View filter = findViewById(R.id.person_filter_layout);
            filter.setVisibility(View.GONE);
        }

        // Keeps rows in the chosen currency, or every row when curId is -1; the non-short-circuit
        // | evaluates both operands but gives the same result as ||.
        List<PersonAccountsModel.AccountRow> allAccoutns = ListFilter.findAll(model.getAccountRows(), input ->
            (input.getAccount().getCurId() == curId)
                | (curId == -1)
        );

        // Orders by the combined key owner.sort1 * 10000 + account.sort1. For example, owner 1
        // with account 30 gives 10030 and comes before owner 2 with account 5, which gives 20005.
        // Rows stay grouped by owner only while account sort values lie in 0..9999.
        Collections.sort(allAccoutns, (rowA, rowB) -> {
            if ((rowA.getOwner().getSort1() * 10000) + rowA.getAccount().getSort1()
                < (rowB.getOwner().getSort1() * 10000) + rowB.getAccount().getSort1()) {
                return -1;
            }
            if ((rowA.getOwner().getSort1() * 10000) + rowA.getAccount().getSort1()
                > (rowB.getOwner().getSort1() * 10000) + rowB.getAccount().getSort1()) {
                return 1;
            }
            return 0;
        });

        // A new adapter is built each time, so the person filter starts out cleared.
        accountListAdapter = new AccountListAdapter(getContext(), allAccoutns);
        accountListView.setAdapter(accountListAdapter);
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public void onFilter(final Person person) {

        // A null person maps to a null id, which makes the adapter show every row; the swap runs
        // through AnimationHelper's fade.
        AnimationHelper.fadeReplaceContent(accountListView, () ->
            accountListAdapter.filterByPerson(person != null ? person.getId() : null));
    }

    //---------------------------------------------------------------------------------------------------------------------
    private static class AccountListAdapter extends BaseAdapter {

        private Context context;
        private Typeface tf;
        private Typeface curTf;
        private Format numFormat;

        /**
         * The full, already sorted rows; visibleAccountRows is either this same list or a filtered
         * copy of it.
         */
        private List<PersonAccountsModel.AccountRow> accountRows;
        private List<PersonAccountsModel.AccountRow> visibleAccountRows;

        //-----------------------------------------------------------------------------------------------------------------
        AccountListAdapter(Context context, List<PersonAccountsModel.AccountRow> accountRows) {
            this.context = context;
            this.tf = App.getRegularTypeface();
            this.curTf = App.getCurrencyTypeface();
            numFormat = FormatHelper.get("BaseCurrencyFormat");
            this.accountRows = accountRows;
            visibleAccountRows = accountRows;
        }

        //-----------------------------------------------------------------------------------------------------------------
        void filterByPerson(final UUID personId) {
            // Always filters from the full list, so filters don't stack: picking person A and then
            // person B shows B's rows, not an empty list.
            visibleAccountRows = (personId == null) ? this.accountRows :
                ListFilter.findAll(accountRows, input -> input.getOwner().getId().equals(personId));
            notifyDataSetChanged();
        }

        //-----------------------------------------------------------------------------------------------------------------
        @Override
        public int getCount() { return (visibleAccountRows == null) ? 0 : visibleAccountRows.size(); }

        //-----------------------------------------------------------------------------------------------------------------
        @Override
        public PersonAccountsModel.AccountRow getItem(int position) { return visibleAccountRows.get(position); }

        //-----------------------------------------------------------------------------------------------------------------
        @Override
        public long getItemId(int position) { return 0; }

        //-----------------------------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Builds a fresh row view on each call, then sets its fonts and fills it from the row
            // at position.
            View view = View.inflate(context, R.layout.row_dialog_person_account_list, null);

            TextView name = (TextView) view.findViewById(R.id.name);
            TextView ownerName = (TextView) view.findViewById(R.id.owner_name);
            TextView amount = (TextView) view.findViewById(R.id.amount);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            name.setTypeface(tf);
            ownerName.setTypeface(tf);
            amount.setTypeface(tf);
            currency.setTypeface(curTf);

            PersonAccountsModel.AccountRow accountModel = getItem(position);
            Person owner = accountModel.getOwner();
            Account account = accountModel.getAccount();

            name.setText(account.getDisplayName());
            ownerName.setText(owner.getName());
            // The balance is formatted with the shared BaseCurrencyFormat, and the symbol comes
            // from the account's currency id.
            amount.setText(numFormat.format(account.getCurBalance().getValue(0)));
            currency.setText(Currency.get(account.getCurId()).getSymbol());
            icon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());

            return view;
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    public interface Callback {
        /**
         * setDefault carries the state of the switch at the moment the row was tapped.
         */
        void onPersonAccountSelect(Person owner, Account account, boolean setDefault);
    }

}
