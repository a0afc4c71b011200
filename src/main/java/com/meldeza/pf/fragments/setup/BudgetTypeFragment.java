/*
 * Shows a setup screen where the user picks a budget type from a list and reports the choice on
 * the application bus as a "StartSetup.BudgetSelected" event. onAttach stores the context, and
 * onFragmentCreate builds the toolbar configuration that cfgToolbarByFragment later applies.
 * onCreateView builds the list with a BudgetTypeListAdapter, whose item ids are role ids. A click
 * either sends the event at once or first opens a dialog that collects family member counts.
 */
package com.meldeza.pf.fragments.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImage;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.setup.ChooseFamilyMembersDialog;
import com.meldeza.pf.fragments.FragmentWithToolbar;

public class BudgetTypeFragment extends FragmentWithToolbar {

    /**
     * Set in onAttach and read by onFragmentCreate and onCreateView, so both rely on the fragment
     * having been attached first.
     */
    private Context mContext;

    private MainContentController controller;

    private ToolbarConfig toolbarConfigDefault;

    @Override
    protected String getFragmentName() {
        return "Setup.BudgetTypeFragment";
    }

    public BudgetTypeFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);

        controller = App.getInstance().getController();

        // default config
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);

        // The navigation button shows the app icon and the left title is the budget-type string;
        // this config is built once per creation and reused on every toolbar update.
        ToolbarImage navIcon2 = new ToolbarImage(mContext);
        navIcon2.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfigDefault.setNavButton(navIcon2);

        String title = mContext.getString(R.string.settings_simple_set_budget_type);
        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, title));

    }


    @Override
    protected void cfgToolbarByFragment(Toolbar widget, long duration) {
        // Applies the configuration prepared in onFragmentCreate and passes the animation duration
        // through unchanged.
        widget.config(toolbarConfigDefault, duration);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ListView listView = new ListView(mContext);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter's getItemId returns the row's role id, which the click handler below relies
        // on.
        listView.setAdapter(new BudgetTypeListAdapter(getContext()));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("SwitchIntDef")
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

                UI.safeClick(() -> {
                    // the item id is the budget role id
                    int roleId = (int) id;
                    // The branch is chosen by the click's id argument, not its position; an id
                    // outside 1 to 4 sends nothing.
                    switch (roleId) {
                        // Role id 1 is paired in the adapter with the family budget entry. Its
                        // event is sent only when the dialog's callback fires, with BusParam0
                        // holding the adults value and BusParam1 the child value, so no event is
                        // sent if the dialog never calls back.
                        case 1:
                            (new ChooseFamilyMembersDialog(getContext(), roleId, (adults, child) -> {
                                BusEvent e = new BusEvent("StartSetup.BudgetSelected", "BusParam0", adults);
                                e.addArg("BusParam1", child);

                                AppBus.send(e);
                            })).show();
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // Here BusParam0 carries the role id itself and BusParam1 is -1, so
                            // the same event name gives BusParam0 a different meaning per branch;
                            // e.g. tapping the couple row (id 4) sends BusParam0 = 4, BusParam1 =
                            // -1.
                            BusEvent e = new BusEvent("StartSetup.BudgetSelected", "BusParam0", roleId);
                            e.addArg("BusParam1", -1);

                            AppBus.send(e);
                            break;
                    }


                });

            }
        });


        return listView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


}
