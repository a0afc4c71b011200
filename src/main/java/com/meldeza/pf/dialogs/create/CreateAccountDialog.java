/*
 * Lets the user add an account either by picking a predefined account type or by making a custom
 * one from a name and an icon. onCreate builds an ItemListView inside the layout's frame and sets
 * its title, button label, forced-create flag and grouped icons. It then loads the account types
 * from the controller away from the main thread and fills the list through ItemAccountTypeAdapter.
 * Either choice goes to the controller, which creates the account, and then the dialog dismisses.
 * Back is passed to the list view first.
 */
package com.meldeza.pf.dialogs.create;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.rx.SuccessSubscriber;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateAccountDialog extends DialogEx {

    private MainContentController controller;

    private ItemListView<AccountType> listView;

    public CreateAccountDialog(Context context, MainContentController controller) {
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
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Context context = getContext();
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
        listView = new ItemListView<>(context);
        listView.setTitle(context.getString(R.string.dialog_create_item_add_account_title));
        listView.setCreateBtnLabel(context.getString(R.string.dialog_create_item_add_account));
        listView.setForceCreate(true);
        listView.setIcons(AccountHelper.getInstance().getIconsByGroup());
        listView.setCallback(new ItemListView.ItemListViewCallback<AccountType>() {
            @Override
            public void onSelect(AccountType object) {
                // A predefined type goes to the controller as is.
                controller.createAccount(object);
                dismiss();
            }

            @Override
            public void onCreate(String name, int iconId) {
                // A custom entry passes only the typed name and the chosen icon id.
                controller.createAccount(name, iconId);
                dismiss();
            }
        });
        frame.addView(listView);

        // toList gathers every emitted type into one list, and toSingle delivers it once. The work
        // runs on a new thread, and the result arrives on the main thread, where views may be
        // touched; rxSubscribe registers the subscription with DialogEx.
        rxSubscribe(controller.getAccountTypes()
                .toList()
                .toSingle()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<List<AccountType>>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(List<AccountType> accountTypes) {
                        // Resource 0 is never inflated, because this adapter's getView inflates
                        // its own row layout.
                        ItemAccountTypeAdapter adapter = new ItemAccountTypeAdapter(CreateAccountDialog.this.getContext(), 0, accountTypes);
                        listView.setItemsAdapter(adapter);
                    }
                }));
    }
}
