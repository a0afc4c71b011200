/*
 * Guides the user through three pages to add an income: pick an owner from the person list, pick
 * an income type or ask for a new one, then enter currency and monthly amount. Choices accumulate
 * in owner, incomeType and income, each page reading what the previous one stored. This holds
 * because swiping is disabled and pages advance only from click handlers. onUserHasFocus fills
 * both lists, the persons asynchronously. The final callback wraps the income and a new monthly
 * calendar in an IncomeEditToken, hands it to the controller and closes the dialog.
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

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.IncomeType;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.finance.Income;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.tokens.IncomeEditToken;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.workflow.PersonListAdapter;
import com.meldeza.pf.helpers.IncomeHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.adapters.ViewPageAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CreateIncomeDialog extends DialogEx
{
	private ViewPageAdapter viewPageAdapter = new ViewPageAdapter();
	
	private ViewPagerEx pager;
	private TextView comment;
	private TextView page_num;
	private ListView personListView;
	private GridView incomeTypeListView;
	private CreateNewItemSetAmount createNewItemSetAmount;
	/**
	 * Taken from the dialog layout rather than the pager, so the page label counts three pages.
	 */
	private CreateNewItemTypeView createNewItemView;
	
	private MainContentController controller;
	private ToolbarConfig toolbarConfig;
	private ToolbarListener toolbarListener;
	
	/**
	 * Set on page 0 and read by both income-building paths for its id.
	 */
	private Person owner;
	private IncomeType incomeType;
	/**
	 * Built either from a chosen type or by the create view, then completed on page 2 with
	 * currency and amount.
	 */
	private Income income;
	
	public CreateIncomeDialog(@NonNull Context context, MainContentController controller)
	{
		super(context, R.style.BaseDialogTheme);
		
		this.controller = controller;
		
		// Init toolbar
		toolbarConfig = new ToolbarConfig();
		toolbarConfig.setStatusBarColor(context.getResources().getColor(R.color.statusBarColor));
		toolbarConfig.setBackgroundColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setDividerColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setTextColor(context.getResources().getColor(R.color.regularTextColor));
		// Navigation button and title
		toolbarConfig.setNavButton(new ToolbarImageButton(context,
		                                                  "Public.ToolbarAction.Back",
		                                                  R.drawable.ic_btn_back_regular));
		toolbarConfig.addLeftElement(new ToolbarText(context,
		                                             context.getString(R.string.dialog_create_item_add_income_title)));
		
		// Setting up event listener
		toolbarListener = (button) -> {
			// Only the back action is handled, delegating to onBackPressed so the toolbar arrow
			// and the system key behave alike.
			switch (button.getAction()) {
			case "Public.ToolbarAction.Back":
				onBackPressed();
				break;
			}
		};
		toolbarConfig.setToolbarListener(toolbarListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_workflow_create);
		
		// Init toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(toolbarConfig);
		
		comment = (TextView) findViewById(R.id.comment);
		page_num = (TextView) findViewById(R.id.page_num);
		
		Typeface regular = App.getRegularTypeface();
		comment.setTypeface(regular);
		page_num.setTypeface(regular);
		
		pager = (ViewPagerEx) findViewById(R.id.pager);
		// Disable scroll
		pager.setPagingEnabled(false);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * Set comment text
			 */
			public void onPageSelected(int i)
			{
				setPageComment(i);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Init page LIST 1 ---------------------------------------------------------------------------------------------
		personListView = new ListView(getContext());
		personListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int i, long l)
			{
				UI.btnClick(() -> {
					// Re-selecting after a back step simply overwrites the previous owner.
					owner = (Person) adapter.getAdapter().getItem(i);
					pager.setCurrentItem(1);
				});
			}
		});
		viewPageAdapter.addPage(personListView);
		// Init page LIST 2 ---------------------------------------------------------------------------------------------
		incomeTypeListView = new GridView(getContext());
		incomeTypeListView.setNumColumns(4);
		incomeTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int i, long l)
			{
				UI.btnClick(() -> {
					incomeType = (IncomeType) adapter.getAdapter().getItem(i);
					
					// The sentinel appended in onUserHasFocus carries UNKNOWN_ID; every other
					// entry is a real type.
					if (incomeType.getId().equals(ItemEx.UNKNOWN_ID)) {
						// User want to add a new income (custom name)
						// Switch to the page of new item creation
						openCreateItemView();
					} else {
						// Create income from the existing type
						income = Income.fromIncomeType(incomeType,
						                               owner.getId(),
						                               controller.getDefaultCurrency());
						// Switch to the next page
						pager.setCurrentItem(2);
						// Focus is requested after the switch so the amount field on the
						// now-visible page receives it.
						createNewItemSetAmount.reqFocusToAmount();
					}
				});
			}
		});
		viewPageAdapter.addPage(incomeTypeListView);
		// Init page SET AMOUNT -----------------------------------------------------------------------------------------
		createNewItemSetAmount = new CreateNewItemSetAmount(getContext());
		createNewItemSetAmount.setWindow(getWindow());
		createNewItemSetAmount.setWidgetLabels(getContext().getString(R.string.edit_item_income_currency),
		                                       getContext().getString(R.string.edit_item_calendar_amount_per_month));
		// The default currency is preselected; the user may change it, and the chosen id arrives
		// in onComplete.
		createNewItemSetAmount.setItemCurrency(controller.getDefaultCurrency());
		createNewItemSetAmount.setCallback(new CreateNewItemSetAmount.Callback() {
			@Override
			public void onComplete(int curId, BigDecimal amount)
			{
				// The currency picked on the page replaces the default that the income was created
				// with.
				income.setCurId(curId);
				// Create calendar
				Calendar calendar = Calendar.emptyEveryMonthCalendar(income,
				                                                     curId,
				                                                     Date.today().firstDayOfMonth());
				// The calendar starts on the first day of the current month whatever today's day
				// is, and the monthly amount is applied after creation.
				calendar.setAmount(amount);
				// Add the new income
				controller.addIncome(new IncomeEditToken(income,
				                                         calendar));
				dismiss();
			}
		});
		// Page indexes follow insertion order: persons 0, income types 1, amount 2.
		viewPageAdapter.addPage(createNewItemSetAmount);
		// Final set up of view pager
		pager.setAdapter(viewPageAdapter);
		// Set initial page comment
		setPageComment(0);
		
		// Init page CREATE NEW ITEM ------------------------------------------------------------------------------------
		createNewItemView = (CreateNewItemTypeView) findViewById(R.id.create_item_view);
		// Icons are set once here because this dialog only ever creates income items.
		createNewItemView.setIcons(IncomeHelper.getInstance().getIcons());
		// Unlike a type click, this does not add anything yet: it builds the income from the
		// custom name and icon, then sends the user to the amount page to finish.
		createNewItemView.setOnCreateListener(new CreateNewItemTypeView.OnCreateListener() {
			@Override
			public void onCreate(String name, int icon)
			{
				// Create new income with custom name and requested icon for the owner
				income = new Income(null,
				                    name,
				                    owner.getId(),
				                    null,
				                    controller.getDefaultCurrency(),
				                    icon,
				                    -1);
				// Switch to the next page
				pager.setCurrentItem(2);
				// Same ordering as the type click: switch the page first, then focus the amount
				// field.
				createNewItemSetAmount.reqFocusToAmount();
			}
		});
	}
	
	/**
	 * Each call rebuilds both list adapters. Persons are fetched on a new thread, ordered by
	 * ascending getSort1 (a three-way comparison, so p1 with 3 against p2 with 1 yields 1 and p1
	 * goes after), collected into one list and delivered on the main thread.
	 */
	@Override
	protected void onUserHasFocus()
	{
		// Show persons list
		controller.getActivePersons()
		          .subscribeOn(Schedulers.newThread())
		          .sorted((p1, p2) -> p1.getSort1() > p2.getSort1() ? 1 : (p1.getSort1() < p2.getSort1() ? -1 : 0))
		          .toList()
		          .toSingle()
		          .observeOn(AndroidSchedulers.mainThread())
		          .subscribe(new SuccessSubscriber<List<Person>>(OnErrorAction.Abort) {
			          
			          // Runs on the main thread because of observeOn, so setting the adapter on
			          // the view is allowed here.
			          @Override
			          public void onSuccess(List<Person> personList)
			          {
				          final PersonListAdapter adapter = new PersonListAdapter(getContext(), personList);
				          personListView.setAdapter(adapter);
			          }
		          });
		
		// Show income types
		List<IncomeType> incomes = new ArrayList<>();
		// Types are copied into a new list so the sentinel goes only into this adapter's data.
		incomes.addAll(IncomeHelper.getInstance().getIncomeTypes());
		// Sentinel placed last; its UNKNOWN_ID tells the click handler to open the create view.
		incomes.add(new IncomeType(ItemEx.UNKNOWN_ID,
		                           getContext().getString(R.string.new_item_type_common),
		                           -1,
		                           Integer.MAX_VALUE));
		ItemTypeAdapter adapter = new ItemTypeAdapter<IncomeType>(getContext(), incomes) {
			@Override
			int getIconRes(int iconId)
			{
				// Icon ids resolve to drawable resources through IncomeHelper for each grid cell.
				return IncomeHelper.getInstance().getIconById(iconId).getResId();
			}
		};
		incomeTypeListView.setAdapter(adapter);
	}
	
	/**
	 * An open create view closes first, then the pager steps back one page, and only page 0 closes
	 * the dialog. Stored choices stay set and are overwritten by the next selection.
	 */
	@Override
	public void onBackPressed()
	{
		final int currentPage = pager.getCurrentItem();
		if (createNewItemView.isOpen()) {
			createNewItemView.close();
		} else if (currentPage > 0) {
			pager.setCurrentItem(currentPage - 1);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Updates the comment and the page label only; the toolbar title stays fixed for this dialog.
	 * For page index 2, the label gets 3 of 3.
	 */
	private void setPageComment(int page)
	{
		comment.setText(getPageCommentString(page));
		page_num.setText(getContext().getString(R.string.workflow_page_num, (page + 1), viewPageAdapter.getCount()));
	}
	
	/**
	 * One comment per page index 0 to 2, which are the only pages the adapter holds.
	 */
	private String getPageCommentString(int page)
	{
		switch (page) {
		case 0:
			return getContext().getString(R.string.workflow_create_income_set_owner);
		case 1:
			return getContext().getString(R.string.workflow_create_income_select_type);
		case 2:
			return getContext().getString(R.string.workflow_create_income_set_mth_amount);
		default:
			return "";
		}
	}
	
	private void openCreateItemView()
	{
		createNewItemView.open();
	}
}
