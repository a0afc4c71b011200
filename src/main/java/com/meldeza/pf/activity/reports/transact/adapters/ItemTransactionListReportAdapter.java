/*
 * Renders transaction report rows, grouped by date, using one of three row layouts and bindings
 * chosen by `contentRowType`. The adapter gives its base class each row's date and id. The base
 * class then asks it for a content holder, which the switch in `getContentRowHolder` picks from
 * the row-type value current at that moment. Each holder binds a `TransactionListReportRow` in
 * `setContent` and keeps the row's `Transaction`, so row presses and long presses can forward it
 * to the shared `ListRowCallback`. The account-style holder also reads the adapter's `accountId`
 * to decide whether a transfer row counts as incoming or outgoing.
 */
package com.meldeza.pf.activity.reports.transact.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.data.models.reports.TransactionListReportRow;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.ui.adapters.AbsGroupByDateAdapter;

import java.math.BigDecimal;
import java.text.Format;
import java.util.UUID;

public class ItemTransactionListReportAdapter extends AbsGroupByDateAdapter<TransactionListReportRow> {
    /**
     * Values for `setContentRowType`; any value other than the cost or account constant falls
     * through to the default holder in `getContentRowHolder`.
     */
    public static final int DEFAULT_CONTENT_ROW = 1;
    public static final int COST_CONTENT_ROW = 2;
    public static final int ACCOUNT_CONTENT_ROW = 3;

    /**
     * Read only when a holder is created, so changing it after holders exist leaves those holders
     * with their old binding class.
     */
    private int contentRowType = DEFAULT_CONTENT_ROW;

    /**
     * May be null; every holder checks it before forwarding a press, so presses are then ignored.
     */
    private ListRowCallback callback;
    /**
     * Compared only in `AccountContentRowHolder` for outgoing transfer rows; if it was never set,
     * `equals(null)` is false and every such row is shown as outgoing.
     */
    private UUID accountId;

    public ItemTransactionListReportAdapter(ListRowCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ContentRowHolder<TransactionListReportRow> getContentRowHolder(LayoutInflater inflater, ViewGroup parent) {
        // The account and default holders inflate the same layout and differ only in how
        // `setContent` fills it; the cost holder needs the layout with extra account and owner
        // views.
        switch (contentRowType) {
            case COST_CONTENT_ROW:
                return new CostContentRowHolder(inflater.inflate(R.layout.row_report_item_transaction_list_with_owner, parent, false));
            case ACCOUNT_CONTENT_ROW:
                return new AccountContentRowHolder(inflater.inflate(R.layout.row_report_item_transaction_list_v1, parent, false));
            case DEFAULT_CONTENT_ROW:
            default:
                return new DefaultContentRowHolder(inflater.inflate(R.layout.row_report_item_transaction_list_v1, parent, false));
        }
    }

    public void setContentRowType(int contentRowType) {
        this.contentRowType = contentRowType;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }

    @Override
    protected Date getContentRowDate(TransactionListReportRow item) {
        // This is the date the base class groups rows by.
        return item.getDate();
    }

    @Override
    protected Object getId(TransactionListReportRow row) {
        // This is the per-row identifier handed to the base class.
        return row.getId();
    }

    /**
     * Shows the account side of a transaction, with the amount in its own currency and, when that
     * is not the default currency, a second line with the default-currency amount.
     */
    private final class DefaultContentRowHolder extends ContentRowHolder<TransactionListReportRow>
            implements View.OnClickListener, View.OnLongClickListener {

        private final int amountColorPositive;
        private final int amountColorNegative;

        private ImageView itemIcon;
        private ImageView itemOwnerPhoto;

        private TextView itemNameLine1;
        private TextView itemNameLine2;
        private TextView itemNameSingle;

        private View comment;
        private TextView commentText;

        private TextView amount;
        private TextView currency;
        private TextView amountDefault;

        /**
         * Captured once when the holder is built, so a later change of default currency is not
         * seen by holders that already exist.
         */
        private int defCurId = App.getDefaultCurrencyId();
        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        /**
         * Set on each bind; a press that arrives before the first `setContent` forwards null to
         * the callback.
         */
        private Transaction transaction;

        DefaultContentRowHolder(View v) {
            super(v);

            // Colours are resolved once per holder rather than on every bind.
            amountColorPositive = v.getContext().getResources().getColor(R.color.positiveValueTextColor);
            amountColorNegative = v.getContext().getResources().getColor(R.color.negativeValueTextColor);

            itemIcon = (ImageView) v.findViewById(R.id.item_icon);
            itemOwnerPhoto = (ImageView) v.findViewById(R.id.item_owner_photo);

            itemNameLine1 = (TextView) v.findViewById(R.id.item_name_line1);
            itemNameLine2 = (TextView) v.findViewById(R.id.item_name_line2);
            itemNameSingle = (TextView) v.findViewById(R.id.item_name_single);

            comment = v.findViewById(R.id.comment);
            commentText = (TextView) v.findViewById(R.id.comment_text);

            amount = (TextView) v.findViewById(R.id.amount);
            currency = (TextView) v.findViewById(R.id.currency);
            amountDefault = (TextView) v.findViewById(R.id.amountDefault);

            // The whole row view is the click target, so both listeners receive the row view, not
            // an inner child.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            currency.setTypeface(App.getCurrencyTypeface());
            final Typeface font = App.getRegularTypeface();
            amount.setTypeface(font);
            amountDefault.setTypeface(font);
            itemNameLine1.setTypeface(font);
            itemNameLine2.setTypeface(font);
            itemNameSingle.setTypeface(font);
            commentText.setTypeface(font);
        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onListRowPressed(transaction);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (callback != null) {
                callback.onListRowLongPressed(transaction);
            }
            // Returning true marks the long press as handled, so it does not also produce a normal
            // click.
            return true;
        }

        @Override
        protected void setContent(TransactionListReportRow row) {
            // Stored first so the click handlers always refer to the transaction currently shown.
            transaction = row.getTransaction();

            final Account account = row.getAccount();
            // Only the single-line name is used here; the two-line fields are set to empty so they
            // show nothing from an earlier bind.
            setItemName("", "", account.getDisplayName());
            // The account owner is dereferenced without a check, so this binding requires a row
            // whose owner is set.
            itemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(row.getAccountOwner().getPhotoUri()));
            itemIcon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());

            String sign;
            int _color, _curId;
            BigDecimal _amount;
            // Direction 1 means money leaves: minus sign, negative colour, and the in-side
            // currency and amount; any other direction takes the out side with a plus sign. For
            // example, direction 1 with in-currency USD, an in-amount of 10 and a default currency
            // of EUR gives the main text "-10", a USD symbol, and "-" plus the default amount
            // below.
            if (transaction.getDirection() == 1) {
                sign = "-";
                _color = amountColorNegative;
                _curId = transaction.getCurInId();
                _amount = transaction.getAmountIn();
            } else {
                sign = "+";
                _color = amountColorPositive;
                _curId = transaction.getCurOutId();
                _amount = transaction.getAmountOut();
            }

            amount.setTextColor(_color);
            currency.setTextColor(_color);
            amountDefault.setTextColor(_color);

            String v;
            // When the side's currency is the default, one line is shown and it uses
            // `getAmountDefault` instead of `_amount`. Visibility is set in both branches because
            // a holder bound to a foreign-currency row earlier would otherwise keep showing the
            // extra views.
            if (_curId == defCurId) {
                currency.setVisibility(View.GONE);
                amountDefault.setVisibility(View.GONE);
                v = sign + amountFormat.format(transaction.getAmountDefault());
                amount.setText(v);
            } else {
                currency.setVisibility(View.VISIBLE);
                amountDefault.setVisibility(View.VISIBLE);
                v = sign + amountFormat.format(_amount);
                amount.setText(v);
                currency.setText((Currency.get(_curId)).getSymbol());
                v = sign + amountFormat.format(transaction.getAmountDefault());
                amountDefault.setText(v);
            }

            // A null comment is treated like an empty one, and the comment block is hidden in both
            // cases.
            final String commentText = Utils.ifNull(transaction.getComment(), "");
            if (!commentText.equals("")) {
                this.commentText.setText(commentText);
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }
        }

        /**
         * Writes all three name fields together so that one call fully replaces the name,
         * whichever layout variant of the name is in use.
         */
        private void setItemName(final String line1, final String line2, final String name) {
            itemNameLine1.setText(line1);
            itemNameLine2.setText(line2);
            itemNameSingle.setText(name);
        }
    }

    /**
     * Shows a row with both account and item-owner photos and a single amount in the default
     * currency, whose sign comes from the value itself rather than from the transaction direction.
     */
    private final class CostContentRowHolder extends ContentRowHolder<TransactionListReportRow>
            implements View.OnClickListener, View.OnLongClickListener {
        private ImageView accountIcon;
        private ImageView accountOwnerPhoto;

        private ImageView direction;
        private ImageView ownerPhoto;

        private TextView itemNameLine1;
        private TextView itemNameLine2;
        private TextView itemNameSingle;

        private View comment;
        private TextView commentText;

        private TextView amount;
        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        private int defCurId = App.getDefaultCurrencyId();

        private Transaction transaction;

        CostContentRowHolder(View v) {
            super(v);

            accountIcon = (ImageView) v.findViewById(R.id.account_icon);
            accountOwnerPhoto = (ImageView) v.findViewById(R.id.account_owner_photo);

            direction = (ImageView) v.findViewById(R.id.direction);
            ownerPhoto = (ImageView) v.findViewById(R.id.owner_photo);

            itemNameLine1 = (TextView) v.findViewById(R.id.item_name_line1);
            itemNameLine2 = (TextView) v.findViewById(R.id.item_name_line2);
            itemNameSingle = (TextView) v.findViewById(R.id.item_name_single);

            comment = v.findViewById(R.id.comment);
            commentText = (TextView) v.findViewById(R.id.comment_text);

            amount = (TextView) v.findViewById(R.id.amount);

            // Set once at construction; `setContent` never changes the colour, so every amount
            // this holder shows uses the negative colour.
            amount.setTextColor(v.getContext().getResources().getColor(R.color.negativeValueTextColor));

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            final Typeface font = App.getRegularTypeface();
            amount.setTypeface(font);
            itemNameLine1.setTypeface(font);
            itemNameLine2.setTypeface(font);
            itemNameSingle.setTypeface(font);
            commentText.setTypeface(font);
        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onListRowPressed(transaction);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (callback != null) {
                callback.onListRowLongPressed(transaction);
            }
            return true;
        }

        @Override
        protected void setContent(TransactionListReportRow row) {
            transaction = row.getTransaction();
            // Must be non-null, because `compareTo` is called on it below.
            BigDecimal amountDef = transaction.getAmountDefault();

            accountIcon.setImageResource(AccountHelper.getInstance().getIconById(row.getAccount().getIconId()).getResId());
            accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(row.getAccountOwner().getPhotoUri()));

            setItemName("", "", row.getAccount().getDisplayName());

            ownerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(row.getItemOwner().getPhotoUri()));
            // The direction icon is the same drawable for every row this holder binds.
            this.direction.setImageResource(R.drawable.tran_row_in);

            final String v;
            // A positive default amount is shown as a minus with the value, and zero or negative
            // as a plus with the value negated. For example, 25 becomes "-25", -8 becomes "+8",
            // and 0 becomes "+" followed by zero.
            if (amountDef.compareTo(BigDecimal.ZERO) > 0) {
                v = "-" + amountFormat.format(amountDef);
            } else {
                v = "+" + amountFormat.format(amountDef.negate());
            }
            amount.setText(v);

            // Same null-as-empty rule as the other holders; both branches set visibility so a
            // reused view does not keep an old comment shown.
            final String comment = Utils.ifNull(transaction.getComment(), "");
            if (!comment.equals("")) {
                this.commentText.setText(comment);
                this.comment.setVisibility(View.VISIBLE);
            } else {
                this.comment.setVisibility(View.GONE);
            }
        }

        private void setItemName(final String line1, final String line2, final String singleName) {
            itemNameLine1.setText(line1);
            itemNameLine2.setText(line2);
            itemNameSingle.setText(singleName);
        }
    }

    /**
     * Shows the counterpart of each transaction of one account: the income, cost, credit or other
     * account involved. The amount is always in the default currency, and the currency and
     * second-amount views are hidden.
     */
    private final class AccountContentRowHolder extends ContentRowHolder<TransactionListReportRow>
            implements View.OnClickListener, View.OnLongClickListener {
        private final int amountColorPositive;
        private final int amountColorNegative;
        private final int amountColorDefault;

        private final String incomeLabel;
        private final String costLabel;
        private final String creditLabel;

        private ImageView itemIcon;
        private ImageView itemOwnerPhoto;

        private TextView itemNameLine1;
        private TextView itemNameLine2;
        private TextView itemNameSingle;

        private View comment;
        private TextView commentText;

        private TextView amount;
        private TextView currency;
        private TextView amountDefault;

        private Transaction transaction;

        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        AccountContentRowHolder(View v) {
            super(v);

            final Context context = v.getContext();
            // The fallback colour for a row whose item type matches no case below.
            amountColorDefault = context.getResources().getColor(R.color.regularTextColor);
            amountColorPositive = context.getResources().getColor(R.color.positiveValueTextColor);
            amountColorNegative = context.getResources().getColor(R.color.negativeValueTextColor);

            // Labels are loaded once per holder and used as second name lines for income, cost
            // without a group, and credit rows.
            incomeLabel = context.getString(R.string.income);
            costLabel = context.getString(R.string.cost);
            creditLabel = context.getString(R.string.credit);

            itemIcon = (ImageView) v.findViewById(R.id.item_icon);
            itemOwnerPhoto = (ImageView) v.findViewById(R.id.item_owner_photo);

            itemNameLine1 = (TextView) v.findViewById(R.id.item_name_line1);
            itemNameLine2 = (TextView) v.findViewById(R.id.item_name_line2);
            itemNameSingle = (TextView) v.findViewById(R.id.item_name_single);

            comment = v.findViewById(R.id.comment);
            commentText = (TextView) v.findViewById(R.id.comment_text);

            amount = (TextView) v.findViewById(R.id.amount);
            amountDefault = (TextView) v.findViewById(R.id.amountDefault);
            currency = (TextView) v.findViewById(R.id.currency);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            final Typeface font = App.getRegularTypeface();
            amount.setTypeface(font);
            itemNameLine1.setTypeface(font);
            itemNameLine2.setTypeface(font);
            itemNameSingle.setTypeface(font);
            commentText.setTypeface(font);
            currency.setTypeface(App.getCurrencyTypeface());
        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onListRowPressed(transaction);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (callback != null) {
                callback.onListRowLongPressed(transaction);
            }
            return true;
        }

        @Override
        protected void setContent(TransactionListReportRow row) {
            // These defaults survive when the item type matches no case, giving an unsigned amount
            // in the regular colour.
            int _color = amountColorDefault;
            String sign = "";

            transaction = row.getTransaction();

            // Direction 1 is the outgoing side, where the item may be another account (2), a cost
            // (3) or a credit (4). Other types set no name or icon, so those views keep their
            // previous content.
            if (transaction.getDirection() == 1) {
                String ownerPhotoUri = "";

                FinanceItem item = row.getItem();
                switch (item.getItemType()) {
                    case 2:
                        // For a transfer whose item is the account being reported on, the row
                        // shows the other party, `row.getAccount()`, as incoming (+, positive
                        // colour) with its owner. Otherwise the item is the receiving account,
                        // shown as outgoing (-, negative colour).
                        if (item.getId().equals(accountId)) {
                            // Owners are null-checked only in this case; a missing owner yields an
                            // empty URI for the image cache.
                            ownerPhotoUri = row.getAccountOwner() != null ? row.getAccountOwner().getPhotoUri() : "";
                            item = row.getAccount();
                            sign = "+";
                            _color = amountColorPositive;
                        } else {
                            ownerPhotoUri = row.getItemOwner() != null ? row.getItemOwner().getPhotoUri() : "";
                            sign = "-";
                            _color = amountColorNegative;
                        }

                        setItemName("", "", item.getDisplayName());
                        itemIcon.setImageResource(AccountHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;

                    case 3:
                        ownerPhotoUri = row.getItemOwner().getPhotoUri();
                        sign = "-";
                        _color = amountColorNegative;
                        final CostGroup costGroup = row.getCostGroup();
                        // The cost name goes on line one, and its group name, or the generic cost
                        // label when there is no group, goes on line two.
                        setItemName(row.getCost().getName(), costGroup == null ? costLabel : costGroup.getName(), "");
                        itemIcon.setImageResource(CostHelper.getInstance().getCostIconById(row.getCost().getIconId()).getResId());
                        break;

                    case 4:
                        // Unlike the transfer case, the item owner is not null-checked here or in
                        // the cost case.
                        ownerPhotoUri = row.getItemOwner().getPhotoUri();
                        sign = "-";
                        _color = amountColorNegative;
                        setItemName(item.getName(), creditLabel, "");
                        itemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                }
                // Placed after the switch so every outgoing case sets the photo through the same
                // call, including the empty URI left by an unmatched type.
                itemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(ownerPhotoUri));

            } else {
                // The incoming side handles income (1) and credit (4) items; any other type leaves
                // name and icon untouched, but the sign and colour below still apply.
                FinanceItem item = row.getItem();
                switch (item.getItemType()) {
                    case 1:
                        setItemName(item.getName(), incomeLabel, "");
                        itemIcon.setImageResource(IncomeHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;

                    case 4:
                        setItemName(item.getName(), creditLabel, "");
                        itemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                }
                // Every incoming row gets a plus sign and the positive colour, whatever its item
                // type.
                sign = "+";
                _color = amountColorPositive;

                itemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(row.getItemOwner().getPhotoUri()));
            }

            // Always formats the default-currency amount, so rows in a foreign currency show only
            // their converted value.
            final String amountStr = sign + amountFormat.format(transaction.getAmountDefault());
            amount.setText(amountStr);
            amount.setTextColor(_color);

            amountDefault.setVisibility(View.GONE);
            currency.setVisibility(View.GONE);

            // Same comment handling as the other holders: null or empty hides the block.
            final String commentText = Utils.ifNull(transaction.getComment(), "");
            if (!commentText.equals("")) {
                this.commentText.setText(commentText);
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }
        }

        private void setItemName(final String line1, final String line2, final String name) {
            itemNameLine1.setText(line1);
            itemNameLine2.setText(line2);
            itemNameSingle.setText(name);
        }
    }

    /**
     * Receives the `Transaction` of the pressed row, which is null if the row had not been bound
     * yet.
     */
    public interface ListRowCallback {
        void onListRowPressed(Transaction data);

        void onListRowLongPressed(Transaction data);
    }
}
