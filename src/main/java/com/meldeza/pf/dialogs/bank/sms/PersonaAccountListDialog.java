/*
 * Dialog that lists accounts ordered by owner, lets the user narrow the list to one person, and
 * returns the tapped account through Callback. The values from setCurId and setExAccountId are
 * read only when data arrives, which is after the first window focus. onUserHasFocus loads a
 * PersonAccountsModel off the main thread, cfgAccountList filters and sorts its rows into an
 * AccountListAdapter, and then the content fades in. After that the filter panel calls onFilter,
 * which swaps the adapter's visible rows without reloading.
 */
package com.meldeza.pf.dialogs.bank.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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

public class PersonaAccountListDialog extends DialogEx implements PersonFilterPanel.Callback {
    private PersonFilterPanel personFilterPanel;
    private ListView accountListView;
    private View content;
    private AccountListAdapter accountListAdapter;

    private AccountModule accountModule;
    /**
     * Account removed from the model before the list is built; null removes nothing.
     */
    private UUID exAccountId;
    private Callback callback;
    /**
     * Currency id that listed accounts must have. The default of -1 keeps accounts of every
     * currency.
     */
    private int curId = -1;

    public PersonaAccountListDialog(@NonNull Context context, MainContentController controller, Callback callback) {
        super(context, R.style.BaseDialogTheme);
        this.callback = callback;
        accountModule = new AccountModule(controller);
    }

    public void setCurId(int curId) {
        this.curId = curId;
    }

    public void setExAccountId(UUID exAccountId) {
        this.exAccountId = exAccountId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sms_person_account_list);
        content = findViewById(R.id.shadow_item_container);
        // The content stays invisible until the loaded list is ready and the fade-in starts.
        content.setVisibility(View.INVISIBLE);
        personFilterPanel = (PersonFilterPanel) findViewById(R.id.person_filter);
        personFilterPanel.setCallback(this);
        accountListView = (ListView) findViewById(R.id.account_list);
        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PersonAccountsModel.AccountRow row = (PersonAccountsModel.AccountRow) parent.getAdapter().getItem(position);
                // The selected account is passed to the callback before the dialog is dismissed.
                UI.btnClick(() -> {
                    callback.onPersonAccountSelect(row.getAccount());
                    dismiss();
                });
            }
        });
    }

    @Override
    protected void onUserHasFocus() {
        // Loading waits for the first focus plus a delay argument of 300 passed to
        // Utils.postDelayed. The model is built on a new thread and delivered on the main thread,
        // where views may be changed.
        Utils.postDelayed(() -> accountModule.getPersonAccountModel()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<PersonAccountsModel>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(PersonAccountsModel dataModel) {
                        cfgAccountList(dataModel);
                        ObjectAnimator contentShow = ObjectAnimator.ofFloat(content, View.ALPHA, 0f, 1f);
                        contentShow.setDuration(150);
                        contentShow.addListener(new OnAnimationStartListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Visibility is switched when the animation starts, so the view
                                // appears while its alpha is still 0.
                                content.setVisibility(View.VISIBLE);
                            }
                        });
                        contentShow.start();
                    }
                }), 300);
    }

    private void cfgAccountList(PersonAccountsModel dataModel) {
        // The persons are read before the excluded account is removed from the model.
        Set<Person> persons = dataModel.getPersons();
        if (exAccountId != null) {
            dataModel.remove(exAccountId);
        }

        // The person filter is shown only when there are two or more persons. With one or none,
        // the whole filter layout is hidden and every row stays visible.
        if (persons.size() > 1) {
            personFilterPanel.setPersons(persons);
        } else {
            findViewById(R.id.person_filter_layout).setVisibility(View.GONE);
        }
        // Keeps rows whose account currency equals curId, or all rows when curId is -1.
        List<PersonAccountsModel.AccountRow> accountRows = ListFilter.findAll(dataModel.getAccountRows(),
                row -> row.getAccount().getCurId() == curId | curId == -1);

        // Order by owner first, then by account within the owner
        Collections.sort(accountRows, (row1, row2) -> {
            // The key is the owner's sort value times 10000 plus the account's sort value. Owner 1
            // with account 9999 gives 19999, which sorts before owner 2 with account 35 at 20035.
            // Rows stay grouped by owner only while account sort values stay between 0 and 9999.
            int sortRow1 = row1.getOwner().getSort1() * 10000 + row1.getAccount().getSort1();
            int sortRow2 = row2.getOwner().getSort1() * 10000 + row2.getAccount().getSort1();
            if (sortRow1 < sortRow2) {
                return -1;
            }
            return (sortRow1 == sortRow2) ? 0 : 1;
        });

        accountListAdapter = new AccountListAdapter(getContext(), accountRows);
        accountListView.setAdapter(accountListAdapter);
    }

    public interface Callback {
        void onPersonAccountSelect(Account account);
    }

    @Override
    public void onFilter(Person person) {
        // A null person clears the filter and shows every row; otherwise only rows owned by that
        // person's id remain. The swap runs through AnimationHelper.fadeReplaceContent on the list
        // view.
        AnimationHelper.fadeReplaceContent(accountListView, () -> {
            accountListAdapter.filterByPerson((person != null) ? person.getId() : null);
        });
    }

    private static class AccountListAdapter extends BaseAdapter {
        /**
         * Full sorted list from cfgAccountList. visibleAccountRows is either this same list or the
         * result of ListFilter.findAll on it.
         */
        private List<PersonAccountsModel.AccountRow> accountRows;
        private List<PersonAccountsModel.AccountRow> visibleAccountRows;
        private Context context;
        private Typeface tf;
        private Typeface curTf;
        private Format numFormat;

        AccountListAdapter(Context context, List<PersonAccountsModel.AccountRow> rows) {
            this.context = context;
            tf = App.getRegularTypeface();
            curTf = App.getCurrencyTypeface();
            numFormat = FormatHelper.get("BaseCurrencyFormat");
            this.accountRows = rows;
            visibleAccountRows = rows;
        }

        void filterByPerson(UUID personId) {
            if (personId == null) {
                visibleAccountRows = accountRows;
            } else {
                visibleAccountRows = ListFilter.findAll(accountRows, row -> row.getOwner().getId().equals(personId));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows when no list has been set.
            return (visibleAccountRows == null) ? 0 : visibleAccountRows.size();
        }

        @Override
        public PersonAccountsModel.AccountRow getItem(int position) {
            return visibleAccountRows.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the click handler reads the item by position rather than
            // by id.
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View acView = View.inflate(context, R.layout.row_dialog_person_account_list, null);
            TextView tvName = (TextView) acView.findViewById(R.id.name);
            TextView tvPersonName = (TextView) acView.findViewById(R.id.owner_name);
            TextView tvAmount = (TextView) acView.findViewById(R.id.amount);
            TextView tvCurrency = (TextView) acView.findViewById(R.id.currency);
            ImageView ivIcon = (ImageView) acView.findViewById(R.id.icon);

            tvName.setTypeface(tf);
            tvPersonName.setTypeface(tf);
            tvAmount.setTypeface(tf);
            tvCurrency.setTypeface(curTf);

            PersonAccountsModel.AccountRow accountRow = getItem(position);

            Person person = accountRow.getOwner();
            Account account = accountRow.getAccount();

            tvName.setText(account.getDisplayName());
            tvPersonName.setText(person.getName());
            // The balance is read with getValue(0) and formatted with the shared
            // BaseCurrencyFormat. The symbol is looked up from the account's currency id.
            tvAmount.setText(numFormat.format(account.getCurBalance().getValue(0)));
            tvCurrency.setText(Currency.get(account.getCurId()).getSymbol());
            ivIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());
            return acView;
        }
    }
}
