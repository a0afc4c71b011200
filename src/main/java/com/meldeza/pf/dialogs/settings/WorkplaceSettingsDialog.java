/*
 * Shows four switches that control whether hidden account, income, cost and credit items are
 * displayed. On creation each switch is loaded from a SettingsModule built over the given
 * MainContentController. Each toggle then writes the new value back through that module and
 * broadcasts a bus event naming the item type, so other parts of the app can react without a
 * reference to this dialog. Typefaces for the title and labels are applied after the switches are
 * wired.
 */
package com.meldeza.pf.dialogs.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.abs.DialogEx;

public class WorkplaceSettingsDialog
    extends DialogEx
    implements CompoundButton.OnCheckedChangeListener {
  private Switch sw_visible_account;
  private Switch sw_visible_income;
  private Switch sw_visible_cost;
  private Switch sw_visible_credit;

  /**
   * Wraps the controller passed to the constructor; every read in onCreate and every write in
   * onCheckedChanged goes through this one instance.
   */
  private SettingsModule settingsModule;

  public WorkplaceSettingsDialog(@NonNull Context context,
                                 MainContentController data) {
    super(context, R.style.BaseDialogTheme);
    settingsModule = new SettingsModule(data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_workplace_settings);

    // Each switch gets its stored state before the listener is attached, so loading the saved
    // value does not fire onCheckedChanged and send an event for a change the user never made.
    sw_visible_account = (Switch) findViewById(R.id.sw_visible_account);
    sw_visible_account.setChecked(settingsModule.isVisibleHiddenAccountIcons());
    sw_visible_account.setOnCheckedChangeListener(this);

    sw_visible_income = (Switch) findViewById(R.id.sw_visible_income);
    sw_visible_income.setChecked(settingsModule.isVisibleHiddenIncomeIcons());
    sw_visible_income.setOnCheckedChangeListener(this);

    sw_visible_cost = (Switch) findViewById(R.id.sw_visible_cost);
    sw_visible_cost.setChecked(settingsModule.isVisibleHiddenCostIcons());
    sw_visible_cost.setOnCheckedChangeListener(this);

    sw_visible_credit = (Switch) findViewById(R.id.sw_visible_credit);
    sw_visible_credit.setChecked(settingsModule.isVisibleHiddenCreditIcons());
    sw_visible_credit.setOnCheckedChangeListener(this);

    Utils.setTypeface(this, R.id.dialog_name_label, App.getMediumTypeface());
    Typeface typeface = App.getRegularTypeface();
    Utils.setTypeface(this, R.id.label, typeface);
    Utils.setTypeface(this, R.id.label1, typeface);
    Utils.setTypeface(this, R.id.label2, typeface);
    Utils.setTypeface(this, R.id.label3, typeface);
    Utils.setTypeface(this, R.id.label4, typeface);
  }

  /**
   * Persists the toggle, then announces it. The event name carries the new state, and the
   * BusParamItemType argument names the kind of item it applies to. For example, switching income
   * off stores false via setVisibleHiddenIncomeIcons and sends SetInvisibleHiddenItems with
   * BusParamItemType set to Income. Ids other than the four switches fall through with no action.
   */
  @Override
  public void onCheckedChanged(CompoundButton compoundButton,
                               boolean isChecked) {
    BusEvent e;
    switch (compoundButton.getId()) {
      case R.id.sw_visible_income:
        settingsModule.setVisibleHiddenIncomeIcons(isChecked);
        e = BusEvent.obtain(
            isChecked ? "SetVisibleHiddenItems" : "SetInvisibleHiddenItems");
        e.addArg("BusParamItemType", "Income");
        AppBus.send(e);
        break;
      case R.id.sw_visible_account:
        settingsModule.setVisibleHiddenAccountIcons(isChecked);
        e = BusEvent.obtain(
            isChecked ? "SetVisibleHiddenItems" : "SetInvisibleHiddenItems");
        e.addArg("BusParamItemType", "Account");
        AppBus.send(e);
        break;
      case R.id.sw_visible_cost:
        settingsModule.setVisibleHiddenCostIcons(isChecked);
        e = BusEvent.obtain(
            isChecked ? "SetVisibleHiddenItems" : "SetInvisibleHiddenItems");
        e.addArg("BusParamItemType", "Cost");
        AppBus.send(e);
        break;
      case R.id.sw_visible_credit:
        settingsModule.setVisibleHiddenCreditIcons(isChecked);
        e = BusEvent.obtain(
            isChecked ? "SetVisibleHiddenItems" : "SetInvisibleHiddenItems");
        e.addArg("BusParamItemType", "Credit");
        AppBus.send(e);
        break;
    }
  }
}
