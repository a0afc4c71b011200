/*
 * Renders transaction report rows in a list adapter, using either a compact layout or a from/to
 * layout. The adapter gives its base class each row's date and id, and creates a row holder whose
 * kind depends on contentRowType at the time the holder is created. Each holder's setContent
 * treats direction 1 as a withdrawal and any other value as a deposit. It then fills names, icons,
 * owner photos and a signed, coloured amount from the row's account, item, cost and owner data.
 * Clicks and long clicks hand the holder's last bound Transaction to the optional ListRowCallback.
 */
package com.meldeza.pf.activity.reports.transact.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.app.costs.CostGroup;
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

public class TransactionListReportAdapter extends AbsGroupByDateAdapter<TransactionListReportRow> {
    /**
     * Values accepted by setContentRowType; only SIMPLE_CONTENT_ROW is compared against, so
     * ADVANCED_CONTENT_ROW works the same as any other non-simple value.
     */
    public static final int SIMPLE_CONTENT_ROW = 1;
    public static final int ADVANCED_CONTENT_ROW = 2;

    /**
     * Read only in getContentRowHolder, so changing it affects holders created afterwards; holders
     * that already exist keep the layout they were inflated with.
     */
    private int contentRowType = SIMPLE_CONTENT_ROW;
    /**
     * May be null; both holder classes check it before every click dispatch, so a null callback
     * makes taps do nothing.
     */
    private ListRowCallback callback;

    public TransactionListReportAdapter(ListRowCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Date getContentRowDate(TransactionListReportRow contentItem) {
        return contentItem.getDate();
    }

    @Override
    protected Object getId(TransactionListReportRow contentItem) {
        return contentItem.getId();
    }

    @Override
    protected ContentRowHolder<TransactionListReportRow> getContentRowHolder(LayoutInflater inflater, ViewGroup parent) {
        if (contentRowType != SIMPLE_CONTENT_ROW) {
            // Advanced
            return new AdvancedContentRowHolder(inflater.inflate(R.layout.row_report_transaction_list_advanced, parent, false));
        } else {
            // Simple
            return new SimpleContentRowHolder(inflater.inflate(R.layout.row_report_transaction_list_simple, parent, false));
        }
    }

    /**
     * Stores the value without checking it against the two constants.
     */
    public void setContentRowType(int contentRowType) {
        this.contentRowType = contentRowType;
    }

    public int getContentRowType() {
        return contentRowType;
    }

    /**
     * Receives the Transaction of the row the user touched, or null if the holder has not been
     * bound yet.
     */
    public interface ListRowCallback {
        void onListRowPressed(Transaction transaction);
        void onListRowLongPressed(Transaction transaction);
    }

    /**
     * Compact row showing the account icon and owner photo, a direction arrow, the counterpart
     * item and the amount.
     */
    private final class SimpleContentRowHolder extends ContentRowHolder<TransactionListReportRow> implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Replaced on each setContent call so the click handlers report the row currently shown by
         * this holder.
         */
        private Transaction transaction;

        /**
         * Looked up once per holder so binding a row does no further format lookups.
         */
        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
        private final int amountColorDefault;
        private final int amountColorPositive;
        private final int amountColorNegative;
        private final String costStr;
        private final String incomeStr;
        private final String creditStr;

        private ImageView accountIcon;
        private ImageView accountOwnerPhoto;
        private ImageView direction;
        private ImageView itemIcon;
        private ImageView itemOwnerPhoto;
        private TextView itemNameLine1;
        private TextView itemNameLine2;
        private TextView itemNameSingle;
        private View comment;
        private TextView commentText;
        private TextView amount;

        SimpleContentRowHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext();
            // Colours and label strings are resolved once per holder, so setContent only reuses
            // these fields.
            amountColorDefault = context.getResources().getColor(R.color.regularTextColor);
            amountColorPositive  = context.getResources().getColor(R.color.positiveValueTextColor);
            amountColorNegative = context.getResources().getColor(R.color.negativeValueTextColor);
            costStr = context.getString(R.string.cost);
            incomeStr = context.getString(R.string.income);
            creditStr = context.getString(R.string.credit);

            accountIcon = (ImageView)itemView.findViewById(R.id.account_icon);
            accountOwnerPhoto = (ImageView)itemView.findViewById(R.id.account_owner_photo);
            direction = (ImageView)itemView.findViewById(R.id.direction);
            itemIcon = (ImageView)itemView.findViewById(R.id.item_icon);
            itemOwnerPhoto = (ImageView)itemView.findViewById(R.id.item_owner_photo);
            itemNameLine1 = (TextView)itemView.findViewById(R.id.item_name_line1);
            itemNameLine2 = (TextView)itemView.findViewById(R.id.item_name_line2);
            itemNameSingle = (TextView)itemView.findViewById(R.id.item_name_single);
            comment = itemView.findViewById(R.id.comment);
            commentText = (TextView)itemView.findViewById(R.id.comment_text);
            amount = (TextView)itemView.findViewById(R.id.amount);

            // The whole row view is the touch target for both click kinds.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            Typeface regularTypeface = App.getRegularTypeface();
            amount.setTypeface(regularTypeface);
            itemNameLine1.setTypeface(regularTypeface);
            itemNameLine2.setTypeface(regularTypeface);
            itemNameSingle.setTypeface(regularTypeface);
            commentText.setTypeface(regularTypeface);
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

            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click for it.
            return true;
        }

        @Override
        protected void setContent(TransactionListReportRow contentItem) {
            // Starting values: for an account-to-account withdrawal (item type 2) nothing below
            // changes them, so the amount shows with no sign in the regular text colour.
            int amountColor = amountColorDefault;
            String sign = "";

            transaction = contentItem.getTransaction();
            // This local BigDecimal shadows the amount TextView field, which is why the view is
            // reached through this.amount further down.
            BigDecimal amount = transaction.getAmountDefault();

            accountIcon.setImageResource(AccountHelper.getInstance().getIconById(contentItem.getAccount().getIconId()).getResId());
            // When the row has no account owner, an empty URI is passed to the image cache instead
            // of null.
            String imageUri = (contentItem.getAccountOwner() != null ? contentItem.getAccountOwner().getPhotoUri() : "");
            accountOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(imageUri));

            if (transaction.getDirection() == 1) {// withdraw
                direction.setImageResource(R.drawable.tran_row_out);

                FinanceItem item = contentItem.getItem();
                // Writes the transaction's parent object type and id to the app log on every
                // withdrawal bind.
                App.SystemLog("debug", "transaction: " + transaction.getParObjType() + ", id: " + transaction.getParObjId());

                switch (item.getItemType()) {
                    case 2:// account
                        setItemName("", "", item.getDisplayName());
                        itemIcon.setImageResource(AccountHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                    case 3:// cost
                        CostGroup costGroup = contentItem.getCostGroup();
                        // Cost name goes on the first line and its group name on the second; with
                        // no cost group the generic cost label is shown instead.
                        setItemName(contentItem.getCost().getName(), (costGroup == null ? costStr : costGroup.getName()), "");
                        itemIcon.setImageResource(CostHelper.getInstance().getCostIconById(contentItem.getCost().getIconId()).getResId());

                        // A positive cost amount shows as an expense: 25.00 becomes "-" plus the
                        // formatted 25.00 in the negative colour. A zero or negative amount is
                        // treated as a refund: -25.00 is negated to 25.00 and shown with "+" in
                        // the positive colour, and zero shows as "+" with zero.
                        if (amount.compareTo(BigDecimal.ZERO) > 0) {
                            sign = "-";
                            amountColor = amountColorNegative;
                        } else {
                            sign = "+";
                            amountColor = amountColorPositive;
                            amount = amount.negate();
                        }

                        break;
                    case 4:// credit
                        setItemName(item.getName(), creditStr, "");
                        itemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());

                        // Credit withdrawals always get "-" and the negative colour, and the
                        // amount is formatted as stored without any check of its sign.
                        sign = "-";
                        amountColor = amountColorNegative;
                        break;
                }

                imageUri = (contentItem.getItemOwner() != null ? contentItem.getItemOwner().getPhotoUri() : "");
                itemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(imageUri));
            } else {// deposit
                direction.setImageResource(R.drawable.tran_row_in);

                FinanceItem item = contentItem.getItem();
                switch (item.getItemType()) {
                    case 1:// income
                        setItemName(item.getName(), incomeStr, "");
                        itemIcon.setImageResource(IncomeHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                    case 4:// credit
                        setItemName(item.getName(), creditStr, "");
                        itemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                }

                // Every deposit, whatever the item type, is shown with "+" in the positive colour;
                // the amount is not negated.
                sign = "+";
                amountColor = amountColorPositive;

                imageUri = (contentItem.getItemOwner() != null ? contentItem.getItemOwner().getPhotoUri() : "");
                itemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(imageUri));
            }

            // The sign is plain text placed before whatever the shared currency format produces
            // for the value.
            String amountStr = sign + amountFormat.format(amount);
            this.amount.setText(amountStr);
            this.amount.setTextColor(amountColor);

            String commentStr = transaction.getComment();

            // A null or empty comment hides the whole comment container with GONE, so it takes up
            // no space in the row.
            if ((commentStr != null) && (!commentStr.equals(""))) {
                commentText.setText(commentStr);
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }
        }

        /**
         * Every call sets all three views. Callers pass empty strings for the form they do not
         * use, which clears text left from an earlier bind.
         */
        private void setItemName(String line1, String line2, String single) {
            itemNameLine1.setText(line1);
            itemNameLine2.setText(line2);
            itemNameSingle.setText(single);
        }
    }

    /**
     * Two-sided row: for a withdrawal the account is on the from side and the item on the to side;
     * for a deposit the item is on the from side and the account on the to side.
     */
    private final class AdvancedContentRowHolder extends ContentRowHolder<TransactionListReportRow> implements View.OnClickListener, View.OnLongClickListener {
        private Transaction transaction;

        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");
        private final int amountColorDefault;
        private final int amountColorPositive;
        private final int amountColorNegative;
        /**
         * Fallback second line for a cost that has no cost group.
         */
        private final String costLabel;

        private ImageView fromItemIcon;
        private ImageView fromItemOwnerPhoto;
        private TextView fromNameLine1;
        private TextView fromNameLine2;
        private TextView fromNameSingle;
        private ImageView toItemIcon;
        private ImageView toItemOwnerPhoto;
        private TextView toNameLine1;
        private TextView toNameLine2;
        private TextView toNameSingle;
        private View comment;
        private TextView commentText;
        private TextView amount;

        AdvancedContentRowHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext();
            amountColorDefault = context.getResources().getColor(R.color.regularTextColor);
            amountColorPositive  = context.getResources().getColor(R.color.positiveValueTextColor);
            amountColorNegative = context.getResources().getColor(R.color.negativeValueTextColor);
            costLabel = context.getString(R.string.cost);

            fromItemIcon = (ImageView)itemView.findViewById(R.id.from_item_icon);
            fromItemOwnerPhoto = (ImageView)itemView.findViewById(R.id.from_owner_photo);
            fromNameLine1 = (TextView)itemView.findViewById(R.id.from_item_name_line1);
            fromNameLine2 = (TextView)itemView.findViewById(R.id.from_item_name_line2);
            fromNameSingle = (TextView)itemView.findViewById(R.id.from_item_name_single);
            toItemIcon = (ImageView)itemView.findViewById(R.id.to_item_icon);
            toItemOwnerPhoto = (ImageView)itemView.findViewById(R.id.to_owner_photo);
            toNameLine1 = (TextView)itemView.findViewById(R.id.to_item_name_line1);
            toNameLine2 = (TextView)itemView.findViewById(R.id.to_item_name_line2);
            toNameSingle = (TextView)itemView.findViewById(R.id.to_item_name_single);
            comment = itemView.findViewById(R.id.comment);
            commentText = (TextView)itemView.findViewById(R.id.comment_text);
            amount = (TextView)itemView.findViewById(R.id.amount);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            Typeface regularTypeface = App.getRegularTypeface();
            amount.setTypeface(regularTypeface);
            fromNameLine1.setTypeface(regularTypeface);
            fromNameLine2.setTypeface(regularTypeface);
            fromNameSingle.setTypeface(regularTypeface);
            toNameLine1.setTypeface(regularTypeface);
            toNameLine2.setTypeface(regularTypeface);
            toNameSingle.setTypeface(regularTypeface);
            commentText.setTypeface(regularTypeface);
        }

        @Override
        protected void setContent(TransactionListReportRow contentItem) {
            int amountColor = amountColorDefault;
            String sign = "";

            // Unlike the compact holder, this one never negates the amount; it is formatted
            // exactly as stored in the transaction.
            transaction = contentItem.getTransaction();

            if (transaction.getDirection() == 1) {// withdraw
                // The source account's display name uses the single-line form, with both line
                // fields cleared.
                setFromItemName("", "", contentItem.getAccount().getDisplayName());
                fromItemIcon.setImageResource(AccountHelper.getInstance().getIconById(contentItem.getAccount().getIconId()).getResId());
                String imageUri = contentItem.getAccountOwner() != null ? contentItem.getAccountOwner().getPhotoUri() : "";
                fromItemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(imageUri));

                FinanceItem item = contentItem.getItem();
                switch (item.getItemType()) {
                    case 2:// account
                        setToItemName("", "", item.getDisplayName());
                        toItemIcon.setImageResource(AccountHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                    case 3:// cost
                        CostGroup costGroup = contentItem.getCostGroup();
                        // Cost rows always get "-" and the negative colour here, whatever the
                        // amount's sign, which differs from the compact holder's refund handling.
                        setToItemName(contentItem.getCost().getName(), (costGroup == null ? costLabel : costGroup.getName()), "");
                        toItemIcon.setImageResource(CostHelper.getInstance().getCostIconById(contentItem.getCost().getIconId()).getResId());

                        sign = "-";
                        amountColor = amountColorNegative;
                        break;
                    case 4:// credit
                        // Credit names are shown in the single-line form here, while the compact
                        // holder uses two lines with a credit label.
                        setToItemName("", "", item.getName());
                        toItemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());

                        sign = "-";
                        amountColor = amountColorNegative;
                        break;
                }

                // The item owner's photo belongs to the to side for withdrawals; a missing owner
                // gives an empty URI.
                imageUri = contentItem.getItemOwner() != null ? contentItem.getItemOwner().getPhotoUri() : "";
                toItemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(imageUri));
            } else {// deposit
                // For deposits the receiving account fills the to side, mirroring the withdrawal
                // branch above.
                setToItemName("", "", contentItem.getAccount().getDisplayName());
                toItemIcon.setImageResource(AccountHelper.getInstance().getIconById(contentItem.getAccount().getIconId()).getResId());
                String accountImageUri = contentItem.getAccountOwner() != null ? contentItem.getAccountOwner().getPhotoUri() : "";
                toItemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(accountImageUri));

                FinanceItem item = contentItem.getItem();
                // Only income (1) and credit (4) items set the from side; any other type leaves
                // the from name and icon views unchanged.
                switch (item.getItemType()) {
                    case 1:// income
                        setFromItemName("", "", item.getName());
                        fromItemIcon.setImageResource(IncomeHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                    case 4:// credit
                        setFromItemName("", "", item.getName());
                        fromItemIcon.setImageResource(CreditHelper.getInstance().getIconById(item.getIconId()).getResId());
                        break;
                }

                sign = "+";
                amountColor = amountColorPositive;

                // The item owner is shown on the from side here, because the item is the source of
                // a deposit.
                String itemImageUri = contentItem.getItemOwner() != null ? contentItem.getItemOwner().getPhotoUri() : "";
                fromItemOwnerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(itemImageUri));
            }

            // The transaction's default amount is formatted directly; the sign string only depends
            // on direction and item type.
            String amountStr = sign + amountFormat.format(transaction.getAmountDefault());
            amount.setText(amountStr);
            amount.setTextColor(amountColor);

            String commentStr = transaction.getComment();

            // A null or empty comment hides the whole comment container, matching the compact
            // holder.
            if ((commentStr != null) && (!commentStr.equals(""))) {
                commentText.setText(commentStr);
                comment.setVisibility(View.VISIBLE);
            } else {
                comment.setVisibility(View.GONE);
            }
        }

        /**
         * Each of the three from-side text views is overwritten on every call, including the ones
         * passed empty strings.
         */
        private void setFromItemName(String line1, String line2, String single) {
            fromNameLine1.setText(line1);
            fromNameLine2.setText(line2);
            fromNameSingle.setText(single);
        }

        private void setToItemName(String line1, String line2, String single) {
            toNameLine1.setText(line1);
            toNameLine2.setText(line2);
            toNameSingle.setText(single);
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

            // Consumes the long press so no normal click follows it.
            return true;
        }
    }
}
