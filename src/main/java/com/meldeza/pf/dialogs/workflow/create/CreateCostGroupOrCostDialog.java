/*
 * Runs a two-page picker that adds either a cost group or a cost without a group through the
 * controller. Page 0 holds the two choice buttons. A choice fills the shared grid on page 1 with
 * the existing elements plus a trailing "new" entry, records the choice in itemType, and moves to
 * page 1. Picking an existing element calls the controller and closes the dialog, while the "new"
 * entry opens the separate create view, whose result is routed by itemType. Swiping is disabled,
 * so pages change only through setCurrentItem and back presses.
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
import android.widget.TextView;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroupElement;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.dialogs.create.CreateCostOrCostGroupInterface;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.ui.adapters.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreateCostGroupOrCostDialog extends DialogEx
{
	private ViewPageAdapter viewPageAdapter = new ViewPageAdapter();
	
	private ViewPagerEx pager;
	private TextView comment;
	private TextView page_num;
	private GridView elementListView;
	/**
	 * Looked up in the dialog layout rather than added to the pager, so viewPageAdapter counts
	 * only two pages and the page label never includes it.
	 */
	private CreateNewItemTypeView createNewItemView;
	
	private ToolbarText toolbarText;
	
	private MainContentController controller;
	private ToolbarConfig toolbarConfig;
	private ToolbarListener toolbarListener;
	
	/**
	 * Written before the pager moves to page 1, so the title, the comment and the create listener
	 * all read the latest choice.
	 */
	private int itemType = 0; // 0=group, 1=cost without group
	
	public CreateCostGroupOrCostDialog(@NonNull Context context, MainContentController controller)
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
		// Kept as a field so setPageCommentAndTitle can swap the title text when the page or
		// itemType changes.
		toolbarText = new ToolbarText(context, context.getString(R.string.dialog_create_item_add_cost_group_title));
		toolbarConfig.addLeftElement(toolbarText);
		// Setting up event listener
		toolbarListener = (button) -> {
			// Only the back action is handled and other actions are ignored; routing it through
			// onBackPressed makes the toolbar arrow follow the same step-back rules as the system
			// key.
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
		// Each programmatic page change refreshes the title, comment and page label; the scroll
		// callbacks have nothing to do.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * Set comment text and title
			 */
			public void onPageSelected(int i)
			{
				setPageCommentAndTitle(i);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		// Init page VIEW ---------------------------------------------------------------------------------------------
		CreateCostGroupOrCostView view1 = new CreateCostGroupOrCostView(getContext());
		// These callbacks use elementListView and createNewItemView, which are assigned further
		// down; this works because they run only after a button click, once onCreate has finished.
		view1.setCallback(new CreateCostOrCostGroupInterface()
		{
			@Override
			public void createCostGroup()
			{
				// User wants to create a new group
				List<CostGroupElement> costGroups = new ArrayList<>();
				// The helper's groups go into a fresh list so the sentinel added next appears only
				// in this adapter's data.
				costGroups.addAll(CostHelper.getInstance().getCostGroupElements());
				// Sentinel entry with UNKNOWN_ID and the common "new item" label, placed last; the
				// click handler recognises it by that id.
				costGroups.add(new CostGroupElement(ItemEx.UNKNOWN_ID, getContext()
						.getString(R.string.new_item_type_common), -1, Integer.MAX_VALUE));
				ItemTypeAdapter adapter = new ItemTypeAdapter<CostGroupElement>(getContext(), costGroups) {
					@Override
					int getIconRes(int iconId)
					{
						// Group icon ids resolve through getGroupIconById, while the cost branch
						// below uses getCostIconById.
						return CostHelper.getInstance().getGroupIconById(iconId).getResId();
					}
				};
				
				// itemType is set before the page switch at the end of this method, so
				// onPageSelected(1) already shows the group title and the l1 comment.
				itemType = 0;
				elementListView.setAdapter(adapter);
				elementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int i, long l)
					{
						UI.btnClick(() -> {
							CostGroupElement costGroup = (CostGroupElement) adapter.getAdapter().getItem(i);
							if (costGroup.getId().equals(ItemEx.UNKNOWN_ID)) {
								// User want to add a new group (custom name)
								// Switch to the page of new item creation
								createNewItemView.setIcons(CostHelper.getInstance().getGroupIcons());
								openCreateItemView();
							} else {
								// Add existing group
								controller.addCostGroup(costGroup);
								dismiss();
							}
						});
					}
				});
				
				// Switch to the second page
				pager.setCurrentItem(1);
			}
			
			@Override
			public void createCostNoGroup()
			{
				// User wants to create a new parent cost
				List<CostElement> costs = new ArrayList<>();
				// Only costs filed under NOGROUP_ID are offered, since this branch adds costs
				// without a group.
				costs.addAll(CostHelper.getInstance().getCostElementsByGroup(CostHelper.NOGROUP_ID));
				// Same sentinel pattern as for groups, identified later only by UNKNOWN_ID.
				costs.add(new CostElement(ItemEx.UNKNOWN_ID,
				                          getContext().getString(R.string.new_item_type_common),
				                          null,
				                          -1,
				                          0,
				                          Integer.MAX_VALUE));
				ItemTypeAdapter adapter = new ItemTypeAdapter<CostElement>(getContext(), costs) {
					@Override
					int getIconRes(int iconId)
					{
						return CostHelper.getInstance().getCostIconById(iconId).getResId();
					}
				};
				
				// With itemType 1, the create listener adds a custom item as a cost under
				// NOGROUP_ID instead of as a group.
				itemType = 1;
				elementListView.setAdapter(adapter);
				elementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view, int i, long l)
					{
						UI.btnClick(() -> {
							CostElement element = (CostElement) adapter.getAdapter().getItem(i);
							if (element.getId().equals(ItemEx.UNKNOWN_ID)) {
								// User want to add a new parent cost (custom name)
								// Switch to the page of new item creation
								createNewItemView.setIcons(CostHelper.getInstance().getCostIconsByGroup());
								openCreateItemView();
							} else {
								// Add existing cost
								controller.addCost(CostHelper.NOGROUP_ID, element);
								dismiss();
							}
						});
					}
				});
				
				// Switch to the second page
				pager.setCurrentItem(1);
			}
		});
		// The order of addPage calls fixes the page indexes: the choice view is page 0 and the
		// grid, added next, is page 1.
		viewPageAdapter.addPage(view1);
		// Init page LIST ---------------------------------------------------------------------------------------------
		elementListView = new GridView(getContext());
		// The grid starts empty and gets its adapter only when one of the two choices is made.
		elementListView.setNumColumns(4);
		viewPageAdapter.addPage(elementListView);
		// Final set up of view pager
		pager.setAdapter(viewPageAdapter);
		// Set initial page comment
		setPageCommentAndTitle(0);
		
		// Init page CREATE NEW ITEM ----------------------------------------------------------------------------------
		createNewItemView = (CreateNewItemTypeView) findViewById(R.id.create_item_view);
		// Reached only through the sentinel entry; itemType decides whether the name and icon
		// become a group or an ungrouped cost, and the dialog closes either way.
		createNewItemView.setOnCreateListener(new CreateNewItemTypeView.OnCreateListener() {
			@Override
			public void onCreate(String name, int icon)
			{
				if (itemType == 0) {
					controller.addCostGroup(name, icon);
				} else {
					controller.addCost(CostHelper.NOGROUP_ID, name, icon);
				}
				dismiss();
			}
		});
	}
	
	@Override
	protected void onUserHasFocus() {}
	
	/**
	 * Back steps are layered: an open create view closes first, then the pager steps back one
	 * page, and only on page 0 does the dialog itself close. For example, on page 1 with the
	 * create view open, three presses close the view, return to page 0, then dismiss.
	 */
	@Override
	public void onBackPressed()
	{
		final int currentPage = pager.getCurrentItem();
		if (createNewItemView.isOpen()) {
			createNewItemView.close();
		} else if (currentPage > 0) {
			// Moving back fires onPageSelected, which restores the page 0 title and comment.
			pager.setCurrentItem(currentPage - 1);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Fills the comment, the "page x of n" label and the toolbar title for the given page index.
	 */
	private void setPageCommentAndTitle(int page)
	{
		comment.setText(getPageCommentString(page));
		// Page index is zero-based, so page 1 of this two-page adapter shows the values 2 and 2.
		page_num.setText(getContext().getString(R.string.workflow_page_num, (page + 1), viewPageAdapter.getCount()));
		int titleId = R.string.dialog_create_item_add_cost_group_title;
		// Page 0 always shows the group title, whatever itemType holds from an earlier choice.
		if (page == 0) {
			toolbarText.setText(getContext().getString(titleId));
		}
		if (page == 1) {
			toolbarText.setText(getContext().getString(itemType == 0 ?
					                                           R.string.dialog_create_item_add_cost_group_title :
					                                           R.string.dialog_create_item_add_cost_title));
		}
	}
	
	/**
	 * Only indexes 0 and 1 exist in this dialog; on page 1 the text depends on itemType.
	 */
	private String getPageCommentString(int page)
	{
		switch (page) {
		case 0:
			return getContext().getString(R.string.workflow_create_costgroup_or_cost_select_level);
		case 1:
			return getContext().getString((itemType == 0 ?
					R.string.workflow_create_costgroup_or_cost_select_type_l1 :
					R.string.workflow_create_costgroup_or_cost_select_type_l2));
		default:
			return "";
		}
	}
	
	private void openCreateItemView()
	{
		createNewItemView.open();
	}
}
