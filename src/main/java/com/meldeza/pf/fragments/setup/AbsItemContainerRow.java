/*
 * Base row that shows one item as name, description, amount and icon, using the regular font and a
 * separate currency font for the amount. setItem stores the item and then asks the subclass to
 * fill the views through the setters. getItem returns the item for click handling.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

/**
 * Строка в контейнере сотрудника.
 * Содержит информацию (имя и значение))_по одному счету, доходу или расходу.
 */
abstract class AbsItemContainerRow<I> extends FrameLayout {

    private I item;

    private TextView name;
    private TextView description;
    private TextView amount;
    private ImageView icon;

    AbsItemContainerRow(@NonNull Context context) {
        super(context);

        inflate(context, R.layout.container0_finance_items_row, this);

        name = (TextView) findViewById(R.id.name);
        description = (TextView) findViewById(R.id.description);
        amount = (TextView) findViewById(R.id.amount);
        icon = (ImageView) findViewById (R.id.icon);

        Typeface regularTypeface = App.getRegularTypeface();
        name.setTypeface(regularTypeface);
        description.setTypeface(regularTypeface);
        amount.setTypeface(App.getCurrencyTypeface());
    }

    void setItem(@NonNull I item) {
        this.item = item;
        // The item is stored before cfgRowByItem runs, so subclass code and later getItem calls
        // see the same object.
        cfgRowByItem(item);
    }

    /**
     * Called on every setItem; subclasses set the visible texts and the icon here from the item.
     */
    protected abstract void cfgRowByItem(I item);

    public void setName(String value) {
        name.setText(value);
    }

    public void setDescription (String value) {
        description.setText(value);
    }

    public void setAmount (String value) {
        amount.setText(value);
    }

    public void setIcon(@DrawableRes int res) {
        icon.setImageResource(res);
    }

    I getItem() {
        return item;
    }
}
