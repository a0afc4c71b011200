/*
 * Displays a list of finance document rows in a RecyclerView, with one inflated row per entry.
 * Each row shows the account's name and icon, the account owner's name and round photo, and the
 * document total. setFinDocumentList replaces the adapter's own list and redraws everything.
 * onBindViewHolder then fills a holder through setContent, which keeps that row's document so a
 * tap can pass it to the callback registered with setCallback.
 */
package com.meldeza.pf.activity.finance.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.app.finance.FinanceDocument;
import com.meldeza.pf.data.models.finance.FinanceDocumentRow;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.images.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class BillListAdapter extends RecyclerView.Adapter<BillListAdapter.DocumentRowViewHolder> {
    /**
     * The adapter's own list, filled by copying the caller's elements in setFinDocumentList, so
     * later additions or removals in the caller's list do not appear until that method is called
     * again.
     */
    private final List<FinanceDocumentRow> docRows = new ArrayList<>();
    private ListRowCallback callback;

    /**
     * A tap on a row calls the callback's onListRowPressed with the row's document.
     */
    public void setCallback(ListRowCallback callback) {
        this.callback = callback;
    }

    @Override
    public DocumentRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new DocumentRowViewHolder(inflater.inflate(R.layout.row_finance_document_bill_list,
                parent, false));
    }

    @Override
    public void onBindViewHolder(DocumentRowViewHolder holder, int position) {
        holder.setContent(docRows.get(position));
    }

    @Override
    public int getItemCount() {
        return docRows.size();
    }

    public void setFinDocumentList(List<FinanceDocumentRow> docRows) {
        // Clearing and then adding replaces the contents outright, and notifyDataSetChanged
        // redraws every row because the old and new positions are not matched up.
        this.docRows.clear();
        this.docRows.addAll(docRows);
        notifyDataSetChanged();
    }

    public interface ListRowCallback {
        void onListRowPressed(FinanceDocument doc);
        void onListRowLongPressed(FinanceDocument doc);
    }

    class DocumentRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Document of the row this holder is currently bound to; each rebind overwrites it, so a
         * click always reports the row on screen.
         */
        private FinanceDocument financeDocument;
        private TextView name1, name2, amount;
        private ImageView photo, icon;

        DocumentRowViewHolder(View docView) {
            super(docView);
            name1 = (TextView) docView.findViewById(R.id.name1);
            name2 = (TextView) docView.findViewById(R.id.name2);
            photo = (ImageView) docView.findViewById(R.id.photo);
            icon = (ImageView) docView.findViewById(R.id.icon);
            amount = (TextView) docView.findViewById(R.id.amount);

            // Typefaces are set once when the holder is created, not on every bind.
            Typeface regularTypeface = App.getRegularTypeface();
            name1.setTypeface(regularTypeface);
            name2.setTypeface(regularTypeface);
            amount.setTypeface(regularTypeface);

            // The whole row view is the click target, and onClick sends the stored document to the
            // callback.
            docView.setOnClickListener(this);
        }

        void setContent(FinanceDocumentRow documentRow) {
            financeDocument = documentRow.getFinanceDocument();
            Account account = documentRow.getAccount();
            Person accountOwner = documentRow.getAccountOwner();

            name1.setText(account.getDisplayName());
            name2.setText(accountOwner.getName());

            // The account only stores an icon id, so the drawable resource is looked up through
            // the account helper on every bind.
            icon.setImageResource(AccountHelper.getInstance().getIconById(account.getIconId()).getResId());

            photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(accountOwner.getPhotoUri()));
            // toPlainString prints the total as plain digits without exponent notation.
            amount.setText(financeDocument.getTotal().toPlainString());
        }

        @Override
        public void onClick(View view) {
            callback.onListRowPressed(financeDocument);
        }

    }

}
