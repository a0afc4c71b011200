/*
 * Edit view for a custom account that shows only currency, balance and an include-in-balance
 * switch; the bank name, description, credit limit and show-with-credit setters do nothing. Taps
 * on the currency row or the balance value become adjustment requests on the callback. The switch
 * reports its state through the same callback once cfgViewByAccount has attached its listener.
 * Unlike the card view, the account name stays editable.
 */
package com.meldeza.pf.dialogs.edit.account;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;

import java.math.BigDecimal;

public class CustomEditView extends AccountEditView implements CompoundButton.OnCheckedChangeListener {
  private TextView balanceTextView;
  private TextView currencyTextView;
  private Switch includeInBalance;

  public CustomEditView(Context context) {
    super(context);
  }

  @Override
  protected View onViewCreate(Context context) {
    return inflate(context, R.layout.edit_account_custom, null);
  }

  @Override
  protected void onViewCreated() {
    super.onViewCreated();
    // Fields are null until this method runs, so the setters must not be called before the view is
    // created.
    this.currencyTextView = (TextView) findViewById(R.id.currency);
    this.balanceTextView = (TextView) findViewById(R.id.balance);
    this.includeInBalance = (Switch) findViewById(R.id.include_in_balance);

    // Currency is clickable across its row layout but balance only on its value text; onClick
    // matches these two ids.
    this.balanceTextView.setOnClickListener(this);
    this.findViewById(R.id.currency_layout).setOnClickListener(this);

    Typeface tf = App.getRegularTypeface();
    currencyTextView.setTypeface(tf);
    balanceTextView.setTypeface(tf);

    Utils.setTypeface(this, R.id.currency_label, tf);
    Utils.setTypeface(this, R.id.balance_label, tf);
    Utils.setTypeface(this, R.id.include_in_balance_label, tf);
  }

  @Override
  public String getBalanceLabel() {
    return getContext().getString(R.string.edit_item_account_balance);
  }

  @Override
  public void cfgViewByAccount(Account account, Person person, BigDecimal balance) {
    super.cfgViewByAccount(account, person, balance);
    // Custom accounts may be renamed, unlike card and default accounts.
    setNameCanChange(true);
    // Attached after the base configuration, so a checked state set during a first call is not
    // reported to the callback.
    this.includeInBalance.setOnCheckedChangeListener(this);
  }

  @Override
  public void setBankName(String bankName) {
    // Nothing to do here
  }

  @Override
  public void setDescription(String description) {
    // Not supported
  }

  @Override
  public void setCurrency(Currency currency) {
    currencyTextView.setText(currency.getIso_code());
  }

  @Override
  public void setBalance(BigDecimal balance) {
    balanceTextView.setText(balanceFormat.format(balance));
  }

  @Override
  public void setCreditLimit(BigDecimal limit) {
    // Not supported
  }

  @Override
  public void setIncludeInBalance(boolean includeInBalance) {
    this.includeInBalance.setChecked(includeInBalance);
  }

  @Override
  public void setIncludeInBalanceEnable(boolean enable) {
    this.includeInBalance.setEnabled(enable);
  }

  @Override
  public void setShowWithCreditLimit(boolean showWithCreditLimit) {
    // Not supported
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // After the base handler, only currency and balance taps are forwarded, and only when a
    // callback is set.
    switch (v.getId()) {
      case R.id.currency_layout:
        if (callback != null) {
          callback.reqAdjustCurrency();
        }
        break;
      case R.id.balance:
        if (callback != null) {
          callback.reqAdjustBalance();
        }
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only the include-in-balance switch is mapped; other ids are ignored.
    switch (buttonView.getId()) {
      case R.id.include_in_balance:
        if (callback != null) {
          callback.onIncludeInBalanceChanged(isChecked);
        }
        break;
    }
  }
}
