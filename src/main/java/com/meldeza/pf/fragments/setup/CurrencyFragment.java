/*
 * Shows a setup screen listing the available currencies and reports the tapped one on the
 * application bus as a "StartSetup.SetCurrency" event that carries the currency id. onAttach
 * stores the context, onFragmentCreate builds the toolbar configuration, cfgToolbarByFragment
 * applies it, and onCreateView builds the list and its click handler.
 */
package com.meldeza.pf.fragments.setup;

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
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.fragments.FragmentWithToolbar;

public class CurrencyFragment extends FragmentWithToolbar {

    /**
     * Read by onFragmentCreate and onCreateView, which therefore depend on onAttach having run
     * first.
     */
    private Context mContext;

    private ToolbarConfig toolbarConfigDefault;

    @Override
    protected String getFragmentName() {
        return "Setup.CurrencyFragment";
    }

    public CurrencyFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);

        // default config
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);

        // The navigation button shows the app icon and the left title is the set-currency string;
        // the config is kept and reapplied by cfgToolbarByFragment.
        ToolbarImage navIcon2 = new ToolbarImage(mContext);
        navIcon2.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfigDefault.setNavButton(navIcon2);

        String title = mContext.getString(R.string.settings_simple_set_currency);
        toolbarConfigDefault.addLeftElement(new ToolbarText(mContext, title));

    }


    @Override
    protected void cfgToolbarByFragment(Toolbar widget, long duration) {
        widget.config(toolbarConfigDefault, duration);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ListView listView = new ListView(mContext);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter loads its currency list once, when it is created here.
        listView.setAdapter(new CurrencyListAdapter(getContext()));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

                UI.safeClick(() -> {
                    // The currency is taken from the adapter by position, because the adapter
                    // returns 0 as the id of every row, so the id argument cannot tell rows apart.
                    Currency currency = (Currency) parent.getAdapter().getItem(position);

                    // Only the currency id goes into BusParam0; no other arguments are added.
                    BusEvent e = new BusEvent("StartSetup.SetCurrency", "BusParam0", currency.getId());
                    AppBus.send(e);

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
