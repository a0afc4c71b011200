/*
 * Groups the finance items of one person under that person's round photo, with one row per item,
 * and forwards row taps to a callback. Subclasses supply the row type through createItemRow.
 * addItem, updItem and delItem keep the row list and an id-keyed map in step. The container shows
 * itself when an item is added and hides when its last row is removed.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.images.ImageCache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Контейнер для сотрудников.
 * Содержит счета, доходы, расходы сотрудника.
 */
abstract class AbsItemContainer<I extends FinanceItem> extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    private ContainerCallback<I> callback;

    private ImageView photo;
    private ViewGroup list;

    /**
     * Maps each item's id, as a UUID string, to its row. Keys must match what getItemRow, updItem
     * and delItem build from the same id.
     */
    private Map<String, AbsItemContainerRow<I>> itemRowsMap;

    AbsItemContainer(@NonNull Context context, @NonNull ContainerCallback<I> callback) {
        super(context);

        this.callback = callback;

        inflate(context, R.layout.container0_finance_items_frame, this);

        photo = (ImageView) findViewById(R.id.photo);
        list = (ViewGroup) findViewById(R.id.list);

        Utils.setTypeface(this, R.id.no_items, App.getRegularTypeface());

        itemRowsMap = new HashMap<>();
    }

    void setPerson(Person person) {
        photo.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
    }

    AbsItemContainerRow<I> getItemRow(@NonNull UUID objectId) {
        return itemRowsMap.get(objectId.toString());
    }

    void addItem(@NonNull I item) {
        AbsItemContainerRow<I> row = createItemRow(getContext());
        row.setItem(item);

        row.setOnClickListener(this);
        row.setOnLongClickListener(this);

        list.addView(row);

        itemRowsMap.put(item.getId().toString(), row);

        // A container that was hidden while empty becomes visible with its first item.
        setVisibility(VISIBLE);
    }

    @SuppressWarnings("unchecked")
    void updItem(@NonNull I item) {
        AbsItemContainerRow<I> row = itemRowsMap.get(item.getId().toString());
        // Items with no row in this container are ignored.
        if (row != null)
            row.setItem(item);
    }

    void delItem(@NonNull I item) {
        AbsItemContainerRow<I> row = itemRowsMap.get(item.getId().toString());
        if (row != null) {
            list.removeView(row);
            itemRowsMap.remove(item.getId().toString());
        }

        // Checked even when no row matched, so an empty container is hidden either way.
        if (list.getChildCount() == 0)
            setVisibility(GONE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View view) {
        // The cast holds because this listener is only registered on rows made by addItem.
        AbsItemContainerRow<I> row = (AbsItemContainerRow<I>) view;
        callback.onRowClick(row.getItem());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onLongClick(View view) {
        AbsItemContainerRow<I> row = (AbsItemContainerRow<I>) view;
        callback.onRowLongClick(row.getItem());
        // Returning true marks the long press as consumed, so a click is not also delivered for
        // it.
        return true;
    }

    abstract AbsItemContainerRow<I> createItemRow(Context context);

    interface ContainerCallback<I> {
        void onRowClick(I item);

        void onRowLongClick(I item);
    }
}
