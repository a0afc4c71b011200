/*
 * Lets the user add a cost element to a cost group, or to the ungrouped set when the group is
 * null, from a single-page grid. The grid lists the group's existing elements plus a trailing "new
 * type" entry. Choosing an existing element passes it to the controller and dismisses, while the
 * trailing entry opens the overlay create view. That view's listener adds a new element from the
 * typed name and icon and dismisses as well. The grid's adapter is rebuilt in onUserHasFocus, and
 * listeners are wired once in onCreate.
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
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.ui.adapters.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class CreateCostDialog extends DialogEx {

	private MainContentController controller;

	private ToolbarConfig toolbarConfig;

	private ToolbarListener toolbarListener;
	private TextView comment;
	private TextView page_num;
	private ViewPagerEx pager;
	private ViewPageAdapter viewPageAdapter = new ViewPageAdapter();
	private GridView costTypeListView;
	private CreateNewItemTypeView createNewItemView;
	/**
	 * May be null; every use maps null to CostHelper.NOGROUP_ID.
	 */
	private CostGroup costGroup;

	public CreateCostDialog(@NonNull Context context, MainContentController controller, CostGroup costGroup) {
		super(context, R.style.BaseDialogTheme);
		this.controller = controller;
		this.costGroup = costGroup;

		toolbarConfig = new ToolbarConfig();
		toolbarConfig.setStatusBarColor(context.getResources().getColor(R.color.statusBarColor));
		toolbarConfig.setBackgroundColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setDividerColor(context.getResources().getColor(R.color.toolbarColor));
		toolbarConfig.setTextColor(context.getResources().getColor(R.color.regularTextColor));

		toolbarConfig.setNavButton(new ToolbarImageButton(context, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));

		toolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.dialog_create_item_add_cost_title)));
		// The back arrow shares onBackPressed with the system back key.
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
		// Only one page is added below, so with swiping off the pager simply holds the grid.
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

		// страница выбора типа расхода
		costTypeListView = new GridView(getContext());
		costTypeListView.setNumColumns(4);
		costTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				UI.btnClick(() -> {
					CostElement costElement = (CostElement) parent.getAdapter().getItem(position);
					// UNKNOWN_ID marks the synthetic entry added in onUserHasFocus; it opens the
					// create view instead of adding anything.
					if (costElement.getId().equals(ItemEx.UNKNOWN_ID))
						openCreateItemView();
					else {
						// The controller receives the group's getId() here, while the grid was
						// filled using getGroupElementId(); both fall back to NOGROUP_ID when no
						// group was given.
						controller.addCost(costGroup == null ? CostHelper.NOGROUP_ID : costGroup.getId(), costElement);
						dismiss();
					}
				});
			}
		});

		viewPageAdapter.addPage(costTypeListView);

		pager.setAdapter(viewPageAdapter);
		// In this dialog setPageComment writes only the comment text; page_num is never set.
		setPageComment(0);

		createNewItemView = (CreateNewItemTypeView) findViewById(R.id.create_item_view);
		createNewItemView.setIcons(CostHelper.getInstance().getCostIconsByGroup());

		createNewItemView.setOnCreateListener(new CreateNewItemTypeView.OnCreateListener() {
			@Override
			public void onCreate(String newItemName, int newItemIcon) {
				// The new element goes to the same group id an existing pick would, built from the
				// create view's name and icon.
				controller.addCost(costGroup == null ? CostHelper.NOGROUP_ID : costGroup.getId(), newItemName, newItemIcon);
				dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {

		// With a single page curPage stays 0, so back either closes an open create view or falls
		// through to the default handling.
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
	}

	private String getPageCommentString(int newPageNum) {
		switch (newPageNum) {
		case 0:
			return getContext().getString(R.string.workflow_create_cost_select_type);
		}
		// Any index other than 0 gets an empty comment.
		return "";
	}

	private void openCreateItemView() {
		createNewItemView.open();
	}

	@Override
	protected void onUserHasFocus() {

		// страница выбора типа расхода
		List<CostElement> costElements = new ArrayList<>();
		// Elements come from CostHelper for the group's element id, or NOGROUP_ID without a group,
		// and are copied into a new list so the sentinel can be appended.
		costElements.addAll(CostHelper.getInstance().getCostElementsByGroup(costGroup == null ? CostHelper.NOGROUP_ID : costGroup.getGroupElementId()));
		// Appended last, the sentinel shows after all real elements; a fresh adapter replaces the
		// old one each time focus returns.
		costElements.add(new CostElement(ItemEx.UNKNOWN_ID, getContext().getString(R.string.new_item_type_common), null, -1, 0, Integer.MAX_VALUE));

		ItemTypeAdapter itemTypeAdapter = new ItemTypeAdapter<CostElement>(getContext(), costElements) {
			@Override
			int getIconRes(int iconId) {
				return CostHelper.getInstance().getCostIconById(iconId).getResId();
			}
		};
		costTypeListView.setAdapter(itemTypeAdapter);
	}
}
