/*
 * Lists parsed bank SMS rows in a RecyclerView using three kinds of row holder. getItemViewType
 * picks the full holder when a row has a finance document and the unknown holder when it has none,
 * and onCreateViewHolder inflates the matching layout. The full holder shows the SMS, its total,
 * and the account and item sides of the operation. It switches between an edit mode, with buttons
 * and tappable account and item blocks, and a read-only mode, where tapping the row opens the
 * document or transaction. All user actions go out through the SmsRowCallback passed to the
 * constructor, while setBankSmsList, remBankSms and updBankSms change the list and notify the
 * view.
 */
package com.meldeza.pf.activity.finance.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.bank.BankSmsEntry;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.Credit;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.models.banksms.BankSmsRow;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SmsListAdapter extends RecyclerView.Adapter<SmsListAdapter.SmsEntryHolder> {
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder maps each one to a layout and
     * holder class.
     */
    private static final int SMS_NORMAL = 1;
    private static final int SMS_UNKNOWN = 2;
    /**
     * Adapter-owned rows, changed only through setBankSmsList, remBankSms and updBankSms so that
     * each change is followed by the matching notify call.
     */
    private final List<BankSmsRow> smsList = new ArrayList<>();
    /**
     * Used by the holders to read string resources for labels and validation messages.
     */
    private Context context;
    private SmsRowCallback callback;

    public SmsListAdapter(Context context, SmsRowCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Receives every row action from both the full and the unknown holders.
     */
    public interface SmsRowCallback {
        void onBntClosePressed(BankSmsEntry smsEntry);

        void onAccountPressed(BankSmsEntry smsEntry);

        void onItemPressed(Account account, BankSmsEntry smsEntry);

        void onCheckFinDocument(boolean result, String messageText);

        void reqCreateTransaction(BankSmsEntry smsEntry);

        void reqEditTransaction(UUID tranId);

        void redEditFinDocument(BankSmsEntry smsEntry);

        void onSendReqToSupport(BankSmsEntry smsEntry);

        void onRowPressed(UUID docId);
    }

    /**
     * Shared base so onBindViewHolder can bind any of the three row kinds through one setContent
     * call.
     */
    abstract static class SmsEntryHolder extends RecyclerView.ViewHolder {
        SmsEntryHolder(View smsView) {
            super(smsView);
        }

        abstract void setContent(BankSmsRow bankSmsRow);

    }

    class SmsEntryHolderWithData extends SmsEntryHolder implements View.OnClickListener {
        /**
         * Formats as day.month.four-digit year followed by 24-hour time. Each holder builds its
         * own formatter instances.
         */
        private final Format timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        /**
         * Groups thousands and always shows two decimals; for example, 1234567.5 becomes
         * 1,234,567.50 under a locale that uses a comma for grouping and a dot for decimals.
         */
        private final Format amountFormat = new DecimalFormat("###,###,###,##0.00");
        /**
         * Id of the bound row's finance item, or null when none is chosen; the action button
         * refuses to create a transaction while it is null.
         */
        private UUID itemId;
        private TextView message, sender, dateTime, name1, name2, operation, amount;
        private ImageView accountIcon, accountOwnerPhoto, itemIcon, itemOwnerPhoto;
        private Button btnAction, btnCloseSms;
        private TextView itemName1, itemName2;
        /**
         * smsEntry, document, tranId and account hold the state from the last setContent, and
         * onClick and isEditRow read them, so they always describe the row currently shown.
         */
        private BankSmsEntry smsEntry;
        private FinanceDocument document;
        private UUID tranId;
        private Account account;
        private View btnLayout, rowLayout, accountLayout, itemLayout;

        SmsEntryHolderWithData(View smsView) {
            super(smsView);
            message = (TextView) smsView.findViewById(R.id.message);
            sender = (TextView) smsView.findViewById(R.id.sender);
            dateTime = (TextView) smsView.findViewById(R.id.date_time);
            name1 = (TextView) smsView.findViewById(R.id.name1);
            name2 = (TextView) smsView.findViewById(R.id.name2);
            operation = (TextView) smsView.findViewById(R.id.operation);
            amount = (TextView) smsView.findViewById(R.id.amount);
            accountIcon = (ImageView) smsView.findViewById(R.id.account_icon);
            accountOwnerPhoto = (ImageView) smsView.findViewById(R.id.account_owner_photo);
            itemName1 = (TextView) smsView.findViewById(R.id.obj_name1);
            itemName2 = (TextView) smsView.findViewById(R.id.obj_name2);
            itemIcon = (ImageView) smsView.findViewById(R.id.item_icon);
            itemOwnerPhoto = (ImageView) smsView.findViewById(R.id.item_owner_photo);
            btnAction = (Button) smsView.findViewById(R.id.btn_action);
            btnCloseSms = (Button) smsView.findViewById(R.id.btn_close);
            btnLayout = smsView.findViewById(R.id.btn_layout);
            rowLayout = smsView.findViewById(R.id.item_row);
            accountLayout = smsView.findViewById(R.id.account_layout);
            itemLayout = smsView.findViewById(R.id.item_layout);

            Typeface boldTypeface = App.getMediumTypeface();
            sender.setTypeface(boldTypeface);
            btnAction.setTypeface(boldTypeface);

            Typeface regularTypeface = App.getRegularTypeface();
            message.setTypeface(regularTypeface);
            dateTime.setTypeface(regularTypeface);
            name1.setTypeface(regularTypeface);
            name2.setTypeface(regularTypeface);
            itemName1.setTypeface(regularTypeface);
            itemName2.setTypeface(regularTypeface);
            operation.setTypeface(regularTypeface);
            amount.setTypeface(regularTypeface);
            btnCloseSms.setTypeface(regularTypeface);
            Utils.setTypeface(smsView, R.id.label1, regularTypeface);
            Utils.setTypeface(smsView, R.id.label2, regularTypeface);

            btnCloseSms.setOnClickListener(this);
            btnAction.setOnClickListener(this);
        }

        /**
         * True only when the document type is not 4 and no transaction id exists. For example,
         * type 2 with a null tranId gives true, and type 4 or any non-null tranId gives false. The
         * | operator evaluates both sides, giving the same result as ||. document must be
         * non-null, which holds because this holder is only created for rows whose document is
         * present.
         */
        boolean isEditRow() {
            return !((document.getDocType() == 4) | (tranId != null));
        }

        @Override
        void setContent(BankSmsRow bankSmsRow) {
            // Stored before any view is filled so that later clicks and isEditRow refer to this
            // row.
            smsEntry = bankSmsRow.getSmsEntry();
            document = bankSmsRow.getFinDocument();
            tranId = bankSmsRow.getTransactionId();

            sender.setText(smsEntry.getSender());
            dateTime.setText(timestampFormat.format(new Date(smsEntry.getTimestamp())));
            message.setText(smsEntry.getText());

            // The null check guards the total, although getItemViewType only sends rows with a
            // document to this holder.
            amount.setText(bankSmsRow.getFinDocument() != null ?
                    amountFormat.format(bankSmsRow.getFinDocument().getTotal()) : "");

            // The local variable shadows the field, but the field is set in both branches so a
            // recycled holder never keeps the previous row's account, which validation in onClick
            // depends on.
            Account account = bankSmsRow.getAccount();
            if (account != null) {
                accountIcon.setImageResource(AccountHelper.getInstance()
                        .getIconById(account.getIconId()).getResId());
                name1.setText(account.getDisplayName());
                this.account = account;
            } else {
                this.account = null;
                accountIcon.setImageResource(R.drawable.icon_default);
                name1.setText(context.getString(R.string.sms_unknown_account));
            }

            // Both branches set the photo and name so that values from a previously bound row are
            // cleared.
            Person accountOwner = bankSmsRow.getAccountOwner();
            if (accountOwner != null) {
                accountOwnerPhoto.setImageBitmap(
                        ImageCache.getInstance().getRoundBitmap(accountOwner.getPhotoUri()));
                name2.setText(accountOwner.getName());
            } else {
                accountOwnerPhoto.setImageResource(R.drawable.icon_photo_empty_white_full);
                name2.setText("");
            }

            FinanceItem item = bankSmsRow.getItem();
            if (item != null) {
                // The item type selects the concrete class to cast to: 1 is Income, 2 is Account
                // and 4 is Credit, each showing its icon, display name and the row's item owner.
                itemId = item.getId();

                switch (item.getItemType()) {
                    case 1:
                        Income income = (Income) item;
                        itemIcon.setImageResource(IncomeHelper.getInstance()
                                .getIconById(income.getIconId()).getResId());
                        itemName1.setText(income.getDisplayName());
                        Person incomeOwner = bankSmsRow.getItemOwner();
                        itemName2.setText(incomeOwner != null ? incomeOwner.getName() : "");
                        break;
                    case 2:
                        Account itemAcc = (Account) item;
                        itemIcon.setImageResource(AccountHelper.getInstance()
                                .getIconById(itemAcc.getIconId()).getResId());
                        itemName1.setText(itemAcc.getDisplayName());
                        Person itemAccOwner = bankSmsRow.getItemOwner();
                        itemName2.setText(itemAccOwner != null ?
                                itemAccOwner.getName() : "");
                        break;
                    case 3:
                        // Type 3 takes the cost and cost group from the row rather than from the
                        // item itself, and expects the row's cost to be non-null here.
                        Cost cost = bankSmsRow.getCost();
                        CostGroup costGroup = bankSmsRow.getCostGroup();
                        itemIcon.setImageResource(CostHelper.getInstance()
                                .getCostIconById(cost.getIconId()).getResId());
                        itemName1.setText(cost.getName());
                        itemName2.setText(costGroup != null ? costGroup.getName() : "");
                        break;
                    case 4:
                        Credit credit = (Credit) item;
                        itemIcon.setImageResource(CreditHelper.getInstance()
                                .getIconById(credit.getIconId()).getResId());
                        itemName1.setText(credit.getDisplayName());
                        Person creditOwner = bankSmsRow.getItemOwner();
                        itemName2.setText(creditOwner != null ? creditOwner.getName() : "");
                        break;
                }
            } else {
                // With no item, itemId is cleared so the action button reports a missing item.
                // Rows of item type 3 can still show a cost and group that are carried on the row
                // without an item.
                itemId = null;
                if (bankSmsRow.getItemType() != 3) {
                    itemName1.setText("");
                    itemName2.setText("");
                    itemIcon.setImageResource(R.drawable.icon_default);
                } else {
                    Cost cost = bankSmsRow.getCost();
                    if (cost != null) {
                        itemName1.setText(cost.getName());
                        itemIcon.setImageResource(CostHelper.getInstance()
                                .getCostIconById(cost.getIconId()).getResId());
                    } else {
                        itemName1.setText("");
                        itemIcon.setImageResource(R.drawable.icon_default);
                    }
                    CostGroup costGroup = bankSmsRow.getCostGroup();
                    itemName2.setText(costGroup != null ? costGroup.getName() : "");
                }
            }

            // The item owner's photo is set whatever the item type, falling back to the
            // empty-photo drawable.
            Person itemOwner = bankSmsRow.getItemOwner();
            if (itemOwner != null) {
                itemOwnerPhoto.setImageBitmap(ImageCache.getInstance()
                        .getRoundBitmap(itemOwner.getPhotoUri()));
            } else {
                itemOwnerPhoto.setImageResource(R.drawable.icon_photo_empty_white_full);
            }

            String strVal;
            View iLayout;
            // The operation code picks the label resource and whether the item block is shown.
            // Code 7, the multi-expense label, hides it, and every other code, including unknown
            // ones, shows it.
            switch (smsEntry.getOperation()) {
                case 1:
                    strVal = context.getString(R.string.sms_operation_type_expense);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    strVal = context.getString(R.string.sms_operation_type_income);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    strVal = context.getString(R.string.sms_operation_type_credit_out);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    strVal = context.getString(R.string.sms_operation_type_account_in);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    strVal = context.getString(R.string.sms_operation_type_account_out);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    strVal = context.getString(R.string.sms_operation_type_multi_expense);
                    itemLayout.setVisibility(View.GONE);
                    break;
                default:
                    strVal = context.getString(R.string.sms_operation_type_indefinite);
                    iLayout = itemLayout;
                    iLayout.setVisibility(View.VISIBLE);
            }
            operation.setText(strVal);

            // Edit mode shows the buttons and makes the account and item blocks tappable while the
            // row itself is not. Read-only mode does the reverse. Both branches set every listener
            // because holders are reused across rows in different modes.
            if (isEditRow()) {
                btnLayout.setVisibility(View.VISIBLE);
                accountLayout.setOnClickListener(this);
                itemLayout.setOnClickListener(this);
                // setOnClickListener(null) does not clear the clickable flag, so
                // setClickable(false) follows each removal. Setting a listener makes the view
                // clickable again.
                rowLayout.setOnClickListener(null);
                rowLayout.setClickable(false);
            } else {
                btnLayout.setVisibility(View.GONE);
                accountLayout.setOnClickListener(null);
                accountLayout.setClickable(false);
                itemLayout.setOnClickListener(null);
                itemLayout.setClickable(false);
                rowLayout.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_action:
                    // Validation checks the account before the item, so with both missing only the
                    // no-account message is sent. onCheckFinDocument always receives the result,
                    // and reqCreateTransaction is called only when both are present.
                    UI.btnClick(() -> {

                        boolean validated = true;
                        String message = "";
                        if (account == null) {
                            validated = false;
                            message = context.getString(R.string.sms_validation_no_account);
                        } else if (itemId == null) {
                            validated = false;
                            message = context.getString(R.string.sms_validation_no_item);
                        }

                        callback.onCheckFinDocument(validated, message);
                        if (validated) {
                            callback.reqCreateTransaction(smsEntry);
                        }
                    });
                    break;
                case R.id.btn_close:
                    // Closing passes the bound SMS entry to the callback with no validation.
                    UI.btnClick(() -> callback.onBntClosePressed(smsEntry));
                    break;
                case R.id.account_layout:
                    UI.safeClick(() -> {
                        // The mode is checked again when the click runs, in addition to the
                        // listener being attached only in edit mode.
                        if (isEditRow()) {
                            callback.onAccountPressed(smsEntry);
                        }
                    });
                    break;
                case R.id.item_layout:
                    UI.safeClick(() -> {
                        // An item can only be picked once an account is set; otherwise the
                        // no-account message is reported and nothing else happens.
                        if (account == null) {
                            callback.onCheckFinDocument(false,
                                    context.getString(R.string.sms_validation_no_account));
                            return;
                        }
                        if (isEditRow()) {
                            callback.onItemPressed(account, smsEntry);
                        }
                    });
                    break;
                // Reachable only in read-only mode. Document type 4 opens the document by id,
                // otherwise an existing transaction is opened for editing, and with neither
                // nothing happens.
                case R.id.item_row:
                    if (document.getDocType() == 4) {
                        callback.onRowPressed(document.getId());
                    } else if (tranId != null) {
                        callback.reqEditTransaction(tranId);
                    }
                    break;
            }
        }
    }

    /**
     * Holder for rows without a finance document. It shows only the raw SMS and offers sending it
     * to support or closing it.
     */
    class SmsEntryHolderUnknown extends SmsEntryHolder implements View.OnClickListener {
        private final Format timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        private TextView message, sender, dateTime;
        private Button btnAction, btnCloseSms;
        private BankSmsEntry smsEntry;

        SmsEntryHolderUnknown(View smsView) {
            super(smsView);
            message = (TextView) smsView.findViewById(R.id.message);
            sender = (TextView) smsView.findViewById(R.id.sender);
            dateTime = (TextView) smsView.findViewById(R.id.date_time);
            btnAction = (Button) smsView.findViewById(R.id.btn_action);
            btnCloseSms = (Button) smsView.findViewById(R.id.btn_close);

            Typeface boldTypeface = App.getMediumTypeface();
            sender.setTypeface(boldTypeface);
            btnAction.setTypeface(boldTypeface);

            Typeface regularTypeface = App.getRegularTypeface();
            message.setTypeface(regularTypeface);
            dateTime.setTypeface(regularTypeface);
            btnCloseSms.setTypeface(regularTypeface);
            Utils.setTypeface(smsView, R.id.label1, regularTypeface);

            btnCloseSms.setOnClickListener(this);
            btnAction.setOnClickListener(this);

        }

        @Override
        void setContent(BankSmsRow bankSmsRow) {
            smsEntry = bankSmsRow.getSmsEntry();
            sender.setText(smsEntry.getSender());
            dateTime.setText(timestampFormat.format(new Date(smsEntry.getTimestamp())));
            message.setText(smsEntry.getText());
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_action:
                    UI.btnClick(() -> {
                        // The callback is checked for null before each call in this holder.
                        if (callback != null) {
                            callback.onSendReqToSupport(smsEntry);
                        }
                    });
                    break;
                case R.id.btn_close:
                    UI.btnClick(() -> {
                        if (callback != null) {
                            callback.onBntClosePressed(smsEntry);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Fallback for view types other than the two known ones; it binds nothing.
     */
    static class SmsEntryHolderEmpty extends SmsEntryHolder {
        SmsEntryHolderEmpty(View smsView) {
            super(smsView);
        }

        @Override
        void setContent(BankSmsRow bankSmsRow) {
        }


    }

    @Override
    public void onBindViewHolder(SmsEntryHolder holder, int position) {
        holder.setContent(smsList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // The row type depends only on whether a finance document is present, so the full holder
        // can rely on a non-null document.
        return smsList.get(position).getFinDocument() == null ? SMS_UNKNOWN : SMS_NORMAL;
    }

    @Override
    public int getItemCount() {
        return smsList.size();
    }

    @Override
    public SmsEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case SMS_NORMAL:
                return new SmsEntryHolderWithData(inflater.inflate(R.layout.row_bank_sms_list,
                        parent, false));
            case SMS_UNKNOWN:
                return new SmsEntryHolderUnknown(inflater.inflate(R.layout.row_bank_sms_list_unknown,
                        parent, false));
        }
        // Reached for any view type besides SMS_NORMAL and SMS_UNKNOWN.
        return new SmsEntryHolderEmpty(inflater.inflate(R.layout.row_bank_sms_list_empty, parent, false));
    }

    /**
     * Replaces all rows and redraws the whole list.
     */
    public void setBankSmsList(List<BankSmsRow> smsList) {
        this.smsList.clear();
        this.smsList.addAll(smsList);
        notifyDataSetChanged();
    }

    /**
     * Removes the first row whose SMS entry id equals the given entry's id and reports its
     * position. For example, a match on the third row leaves i at 2 and calls
     * notifyItemRemoved(2). With no match, nothing is notified.
     */
    public void remBankSms(BankSmsEntry bankSmsEntry) {
        Iterator<BankSmsRow> it = this.smsList.iterator();
        int i = -1;
        int found = -1;
        while(it.hasNext()) {
            i++;
            BankSmsRow row = it.next();
            if (row.getSmsEntry().getId().equals(bankSmsEntry.getId())) {
                it.remove();
                found = i;
                break;
            }
        }
        if (found >= 0) {
            notifyItemRemoved(found);
        }
    }

    /**
     * Swaps in the new row at the same index by removing the old one and inserting the new one
     * where it was, then notifyItemChanged rebinds only that position. A row whose SMS id is not
     * already listed is not added.
     */
    public void updBankSms(BankSmsRow bankSmsRow) {
        Iterator<BankSmsRow> it = this.smsList.iterator();
        int i = -1;
        int found = -1;
        while(it.hasNext()) {
            i++;
            BankSmsRow row = it.next();
            if (row.getSmsEntry().getId().equals(bankSmsRow.getSmsEntry().getId())) {
                it.remove();
                found = i;
                break;
            }
        }
        if (found >= 0) {
            this.smsList.add(found, bankSmsRow);
            notifyItemChanged(found);
        }
    }
}
