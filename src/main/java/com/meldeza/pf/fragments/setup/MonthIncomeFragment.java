/*
 * Collects a monthly income amount during setup and applies it as a simple budget configuration.
 * onAttach stores the context that onFragmentCreate needs to build the toolbar configuration with
 * an icon and the incomes title, and cfgToolbarByFragment applies that stored configuration.
 * onViewCreated wires the complete button, the custom keyboard and the amount field. Pressing
 * complete reads the entered amount, logs a user action with it and passes it to
 * ConfigBudgetPlugin.cfgSimpleConfig through the shared controller.
 */
package com.meldeza.pf.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldeza.common.Utils;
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
import com.meldeza.pf.data.controller.plugins.ConfigBudgetPlugin;
import com.meldeza.pf.fragments.FragmentWithToolbar;
import com.meldeza.pf.ui.inputs.Keyboard;
import com.meldeza.pf.ui.widget.edit.CalcNumText;

import java.math.BigDecimal;

public class MonthIncomeFragment extends FragmentWithToolbar implements View.OnClickListener {

    /**
     * Assigned only in onViewCreated and read in complete, so complete works only once the view
     * has been created.
     */
    private CalcNumText incomeAmount;
    private MainContentController controller;
    private Context mContext;
    /**
     * Built once in onFragmentCreate and reused unchanged every time cfgToolbarByFragment runs, so
     * both the icon and the title are set only there.
     */
    private ToolbarConfig toolbarConfigDefault;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onFragmentCreate(@Nullable Bundle savedInstanceState) {
        super.onFragmentCreate(savedInstanceState);
        controller = App.getInstance().getController();
        // Relies on mContext, which is set in onAttach; if this ran before attach, the factory and
        // the toolbar elements would receive a null context.
        toolbarConfigDefault = ToolbarConfigFactory.get(mContext, ToolbarStyle.DEFAULT);
        ToolbarImage img = new ToolbarImage(mContext);
        img.setImageResource(R.drawable.ic_personal_finance);
        toolbarConfigDefault.setNavButton(img);
        ToolbarText text = new ToolbarText(mContext, mContext.getString(R.string.settings_simple_cfg_incomes));
        toolbarConfigDefault.addLeftElement(text);
    }

    @Override
    protected void cfgToolbarByFragment(Toolbar toolbar, long duration) {
        toolbar.config(toolbarConfigDefault, duration);
    }

    @Override
    protected String getFragmentName() {
        return "Setup.MonthIncomeFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing a null parent means the inflated view is not attached here and gets no layout
        // params from the container; the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_setup_month_incomes, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //инициализация кнопки
        Button complete = (Button) view.findViewById(R.id.btn_complete);
        complete.setOnClickListener(this);
        //клавиатура
        Keyboard keyboard = (Keyboard) view.findViewById(R.id.keyboard);
        // The keyboard is given the host activity's window, which getActivity provides while the
        // fragment is attached.
        keyboard.setWindow(getActivity().getWindow());
        //инициализация суммы
        incomeAmount = (CalcNumText) view.findViewById(R.id.income_amount);
        //шрифты
        complete.setTypeface(App.getMediumTypeface());
        Utils.setTypeface(view, R.id.prompt, App.getRegularTypeface());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_complete:
                // The click is routed through UI.btnClick with complete as a method reference
                // instead of calling complete directly.
                UI.btnClick(this::complete);
                return;
        }
    }

    private void complete() {
        // The value is used by toPlainString below without a null check, so a null amount would
        // throw before anything is logged or configured.
        BigDecimal income = incomeAmount.getValue();

        App.getInstance().sendUserActionLog("SetupIncomeFragmentSimple", "onClick", "complete",
                "Окончание настройки. Доходы: " + income.toPlainString());
        // A new plugin instance is created on each press around the shared controller, and it
        // receives the same BigDecimal that was logged.
        new ConfigBudgetPlugin(controller).cfgSimpleConfig(income);
    }
}
