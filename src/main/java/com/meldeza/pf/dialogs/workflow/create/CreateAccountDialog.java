/*
 * Guides the user through creating an account in three steps on one ViewPager: pick an owner from
 * a person list, pick an account type from a grid, then set currency and starting balance. Each
 * step's click handler stores its choice in a field (owner, then account) and advances the pager
 * with setCurrentItem, so later steps read what earlier ones set. Choosing the trailing "new type"
 * entry in the grid opens the overlay create view instead, and its listener builds the account
 * from a typed name and icon. The amount step hands the finished account to the controller and
 * dismisses. Views and listeners are wired once in onCreate, while list contents are rebuilt in
 * onUserHasFocus.
 */
package com.meldeza.pf.dialogs.workflow.create;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.AccountType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.tokens.AccountEditToken;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.workflow.PersonListAdapter;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.adapters.ViewPageAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class CreateAccountDialog extends DialogEx {

	private MainContentController controller;

	private ToolbarConfig toolbarConfig;

	private ToolbarListener toolbarListener;
	private TextView comment;
	private TextView page_num;
	private ViewPagerEx pager;
	private ViewPageAdapter viewPageAdapter = new ViewPageAdapter();
	private ListView personListView;
	private GridView accountTypeListView;
	private CreateNewItemSetAmount createNewItemSetAmount;
	private CreateNewItemTypeView createNewItemView;
	/**
	 * Built on page 1 or by the create view and completed on page 2; both setCurrentItem(2) calls
	 * come right after it is assigned, so the amount callback never sees it unset.
	 */
	private Account account;
	/**
	 * Set on page 0; the type grid and the create view read its id, so they depend on a person
	 * having been chosen first.
	 */
	private Person owner;
	private AccountType accountType;

	public CreateAccountDialog(@NonNull Context context, MainContentController controller) {
		super(context, R.style.BaseDialogTheme);
		this.controller = controller;

		// Built here but applied in onCreate, once the toolbar view exists.
		toolbarConfig = new ToolbarConfig();
		toolbarConfig.setStatusBarColor(context.getResources().getColor(R.color.statusBarColor));
		toolbarConfig.setBackgroundColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setDividerColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setTextColor(context.getResources().getColor(R.color.regularTextColor));

		toolbarConfig.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));

		toolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.dialog_create_item_add_account_title)));
		// Routes the toolbar back arrow through onBackPressed, so it closes the overlay, steps
		// back a page or dismisses, exactly like the system back key.
		toolbarListener = new ToolbarListener() {
			@Override
			public void onBtnPressed(ToolbarButton button) {
				String action = button.getAction();
				switch (action) {
				case "Public.ToolbarAction.Back":
					onBackPressed();
					break;
				}
			}
		};
		toolbarConfig.setToolbarListener(toolbarListener);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_workflow_create);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(toolbarConfig);

		comment = (TextView) findViewById(R.id.comment);
		page_num = (TextView) findViewById(R.id.page_num);

		Typeface t = App.getRegularTypeface();
		comment.setTypeface(t);
		page_num.setTypeface(t);

		pager = (ViewPagerEx) findViewById(R.id.pager);
		// Swiping is turned off so pages change only through setCurrentItem in the click handlers
		// and onBackPressed, keeping the owner, type, balance order.
		pager.setPagingEnabled(false);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageNum) {
				setPageComment(pageNum);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// page 0 personListView
		personListView = new ListView(getContext());
		personListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				UI.btnClick(() -> {
					owner = (Person) parent.getAdapter().getItem(position);
					pager.setCurrentItem(1);
				});
			}
		});
		viewPageAdapter.addPage(personListView);

		// page 1 select
		accountTypeListView = new GridView(getContext());
		accountTypeListView.setNumColumns(4);
		accountTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				UI.btnClick(() -> {
					accountType = (AccountType) parent.getAdapter().getItem(position);
					// UNKNOWN_ID marks the synthetic entry appended in onUserHasFocus; it opens
					// the create view and leaves account as it was.
					if (accountType.getId().equals(ItemEx.UNKNOWN_ID)) {
						openCreateItemView();
					} else {
						account = Account.fromAccountType(accountType, owner.getId(), controller.getDefaultCurrency());
						pager.setCurrentItem(2);
						createNewItemSetAmount.reqFocusToAmount();
					}
				});
			}
		});

		viewPageAdapter.addPage(accountTypeListView);

		// page 2 set balance
		createNewItemSetAmount = new CreateNewItemSetAmount(getContext());
		createNewItemSetAmount.setWindow(getWindow());
		createNewItemSetAmount.setWidgetLabels(getContext().getString(R.string.edit_item_account_currency), getContext().getString(R.string.edit_item_account_balance));
		createNewItemSetAmount.setItemCurrency(controller.getDefaultCurrency());
		createNewItemSetAmount.setCallback(new CreateNewItemSetAmount.Callback() {
			@Override
			public void onComplete(int curId, BigDecimal amount) {
				// Only the currency id is taken from this page; the amount goes into the token
				// next to the account rather than onto it.
				account.setCurId(curId);
				controller.addAccount(new AccountEditToken(account, amount));
				dismiss();
			}
		});

		viewPageAdapter.addPage(createNewItemSetAmount);
		// setPageComment reads the page count from this adapter, so all three pages are added
		// first; page 0 then passes 1 and 3 to the format string.
		pager.setAdapter(viewPageAdapter);
		setPageComment(0);

		createNewItemView = (CreateNewItemTypeView) findViewById(R.id.create_item_view);
		createNewItemView.setIcons(AccountHelper.getInstance().getIconsByGroup());

		createNewItemView.setOnCreateListener(new CreateNewItemTypeView.OnCreateListener() {
			@Override
			public void onCreate(String newItemName, int newItemIcon) {
				// Named and iconed from the create view, starting from a zero balance, with the
				// owner taken from page 0.
				account = new Account(null, newItemName, owner.getId(), null, controller.getDefaultCurrency(), newItemIcon, BigDecimal.ZERO, 0, 1, -1);
				pager.setCurrentItem(2);
				createNewItemSetAmount.reqFocusToAmount();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// Order matters: an open create view is closed first, then the pager steps back one page,
		// and only on page 0 does the dialog's default back handling run.
		int curPage = pager.getCurrentItem();

		if (createNewItemView.isOpen())
			createNewItemView.close();
		else if (curPage > 0) {
			pager.setCurrentItem(curPage - 1);
		} else
			super.onBackPressed();
	}

	private void setPageComment(int newPageNum) {
		comment.setText(getPageCommentString(newPageNum));
		// The zero-based index is shown one-based: on the balance page, index 2 passes 3 and the
		// count 3.
		page_num.setText(getContext().getString(R.string.workflow_page_num, newPageNum + 1, viewPageAdapter.getCount()));
	}

	private String getPageCommentString(int newPageNum) {
		switch (newPageNum) {
		case 0:
			return getContext().getString(R.string.workflow_create_account_set_owner);
		case 1:
			return getContext().getString(R.string.workflow_create_account_select_type);
		case 2:
			return getContext().getString(R.string.workflow_create_account_set_balance);
		}

		// Indexes outside 0 to 2 get an empty comment.
		return "";
	}

	private void openCreateItemView() {
		createNewItemView.open();
	}

	@Override
	protected void onUserHasFocus() {
		super.onUserHasFocus();
		// Persons are loaded on a new thread, sorted by getSort1 ascending, collected into one
		// list and handed to the list view on the main thread, where view access must happen.
		controller.getActivePersons().subscribeOn(Schedulers.newThread()).sorted(new Func2<Person, Person, Integer>() {
			@Override
			public Integer call(Person oldItem, Person newItem) {
				// Three-way comparison without subtraction; for sort values 5 and 2 it returns 1,
				// so the person with 2 comes first.
				return oldItem.getSort1() > newItem.getSort1() ? 1 : (oldItem.getSort1() < newItem.getSort1() ? -1 : 0);
			}
		}).toList().toSingle().observeOn(AndroidSchedulers.mainThread()).subscribe(new SuccessSubscriber<List<Person>>(OnErrorAction.Abort) {
			@Override
			public void onSuccess(List<Person> persons) {
				PersonListAdapter adapter = new PersonListAdapter(CreateAccountDialog.this.getContext(), persons);
				personListView.setAdapter(adapter);
			}
		});

		// страница выбора типа счёта
		{
			List<AccountType> accountTypes = new ArrayList<>();
			accountTypes.addAll(AccountHelper.getInstance().getAccountTypes());
			// Appended after the real types, so the sentinel shows last in the grid; a fresh
			// adapter replaces the previous one each time focus returns.
			accountTypes.add(new AccountType(ItemEx.UNKNOWN_ID, getContext().getString(R.string.new_item_type_common), -1, Integer.MAX_VALUE, ""));

			ItemTypeAdapter itemTypeAdapter = new ItemTypeAdapter<AccountType>(getContext(), accountTypes) {
				@Override
				int getIconRes(int iconId) {
					return AccountHelper.getInstance().getIconById(iconId).getResId();
				}
			};
			accountTypeListView.setAdapter(itemTypeAdapter);
		}
	}
}
