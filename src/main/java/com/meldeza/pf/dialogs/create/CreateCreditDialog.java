/*
 * Lets the user add a credit either by picking a predefined credit type or by making a custom one
 * from a name and an icon. Unlike the account and income dialogs, it reports the choice through
 * its own Callback, and the controller only supplies the list of types. onCreate builds an
 * ItemListView inside the layout's frame with a title, button label and credit icons. It then
 * loads the types on a new thread and shows them on the main thread through an inline ItemAdapter.
 * Either choice dismisses the dialog, and back is passed to the list view first.
 */
package com.meldeza.pf.dialogs.create;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.CreditType;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CreditHelper;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateCreditDialog extends DialogEx {

    private MainContentController controller;

    private ItemListView<CreditType> listView;

    /**
     * Optional; call setCallback before the user chooses, or a choice only dismisses.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public CreateCreditDialog(Context context, MainContentController controller) {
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
        // getWindow can return null, so the soft input mode is set only when a window exists.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        Context context = getContext();
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
        listView = new ItemListView<>(context);
        listView.setTitle(context.getString(R.string.dialog_create_item_add_credit_title));
        listView.setCreateBtnLabel(context.getString(R.string.dialog_create_item_add_credit));
        // Unlike the account dialog, this uses the flat icon list and does not set forced create.
        listView.setIcons(CreditHelper.getInstance().getIcons());
        listView.setCallback(new ItemListView.ItemListViewCallback<CreditType>() {
            @Override
            public void onSelect(CreditType object) {
                // With no callback set, the choice is dropped and the dialog still dismisses.
                if (callback != null) {
                    callback.onCreate(object);
                }
                dismiss();
            }

            @Override
            public void onCreate(String name, int iconId) {
                if (callback != null) {
                    callback.onCreate(name, iconId);
                }
                dismiss();
            }
        });
        frame.addView(listView);

        // The subscription is kept in a local and then registered through rxSubscribe, as the
        // other dialogs do inline. toList and toSingle turn the stream of types into one list
        // delivered once.
        Subscription s = controller.getCreditTypes()
                .toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<CreditType>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<CreditType> creditTypes) {
                        // An inline subclass supplies the icon and name lookups; resource 0 is
                        // never inflated, because ItemAdapter inflates its own row layout.
                        ItemAdapter adapter = new ItemAdapter<CreditType>(CreateCreditDialog.this.getContext(), 0, creditTypes) {
                            @Override
                            protected int getIconResId(CreditType Item) {
                                // The icon comes from CreditHelper by the type's stored icon id.
                                return CreditHelper.getInstance().getIconById(Item.getIconId()).getResId();
                            }

                            @Override
                            protected String getName(CreditType Item) {
                                return Item.getName();
                            }
                        };
                        listView.setItemsAdapter(adapter);
                    }
                });
        rxSubscribe(s);
    }

    /**
     * The first method receives a predefined type; the second receives a custom name and icon id.
     */
    public interface Callback {
        void onCreate(CreditType Item);

        void onCreate(String name, int iconId);
    }
}
