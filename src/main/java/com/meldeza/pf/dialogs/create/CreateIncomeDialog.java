/*
 * Lets the user add an income either by picking a predefined income type or by making a custom one
 * from a name and an icon. onCreate builds an ItemListView inside the layout's frame with a title,
 * button label and income icons. It then loads the types from the controller on a new thread and
 * shows them on the main thread through an inline ItemAdapter. Either choice goes to the
 * controller, which creates the income, and then the dialog dismisses. Back is passed to the list
 * view first, which can keep the dialog open.
 */
package com.meldeza.pf.dialogs.create;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateIncomeDialog extends DialogEx {

    private MainContentController controller;

    private ItemListView<IncomeType> listView;

    public CreateIncomeDialog(Context context, MainContentController controller) {
        super(context, R.style.BaseDialogTheme);
        this.controller = controller;
    }

    @Override
    public void onBackPressed() {
        // The dialog closes only when tryToClose returns true; otherwise it stays open.
        if (listView.tryToClose()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_item_from_list);
        // ADJUST_NOTHING stops the keyboard from resizing the list; getWindow is not null-checked
        // here.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Context context = getContext();
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
        listView = new ItemListView<>(context);
        listView.setTitle(context.getString(R.string.dialog_create_item_add_income_title));
        listView.setCreateBtnLabel(context.getString(R.string.dialog_create_item_add_income));
        listView.setIcons(IncomeHelper.getInstance().getIcons());
        listView.setCallback(new ItemListView.ItemListViewCallback<IncomeType>() {
            @Override
            public void onSelect(IncomeType object) {
                // A predefined type goes to the controller as is.
                controller.createIncome(object);
                dismiss();
            }

            @Override
            public void onCreate(String name, int iconId) {
                // A custom entry passes only the typed name and the chosen icon id.
                controller.createIncome(name, iconId);
                dismiss();
            }
        });
        frame.addView(listView);

        // toList and toSingle gather every income type into one list delivered once; the result
        // arrives on the main thread, and rxSubscribe registers the subscription.
        rxSubscribe(controller.getIncomeTypes()
                .toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<IncomeType>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<IncomeType> incomeTypes) {
                        // Resource 0 is never inflated, because ItemAdapter inflates its own row
                        // layout.
                        ItemAdapter adapter = new ItemAdapter<IncomeType>(CreateIncomeDialog.this.getContext(), 0, incomeTypes) {
                            @Override
                            protected int getIconResId(IncomeType Item) {
                                // The icon comes from IncomeHelper by the type's stored icon id.
                                return IncomeHelper.getInstance().getIconById(Item.getIconId()).getResId();
                            }

                            @Override
                            protected String getName(IncomeType Item) {
                                return Item.getName();
                            }
                        };
                        listView.setItemsAdapter(adapter);
                    }
                }));
    }
}
