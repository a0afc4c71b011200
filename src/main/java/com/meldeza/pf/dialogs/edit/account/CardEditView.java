/*
 * Shows a card account in the edit dialog. Bank, currency, balance and credit limit are read-only
 * rows, and a tap on any of them becomes an adjustment request on the callback; two switches
 * report their changes through the same callback. onViewCreated binds the views and listeners once
 * the card layout is inflated. cfgViewByAccount then locks the name and attaches the switch
 * listeners, and the setters only push outside values into those widgets.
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

class CardEditView extends AccountEditView implements CompoundButton.OnCheckedChangeListener {
  private TextView balanceTextView;
  private TextView creditLimitTextView;
  private TextView currencyTextView;
  private TextView bankNameTextView;
  private Switch includeInBalance;
  private Switch showWithCredit;

  CardEditView(Context context) {
    super(context);
  }

  @Override
  protected View onViewCreate(Context context) {
    return inflate(context, R.layout.edit_account_card, null);
  }

  @Override
  protected void onViewCreated() {
    super.onViewCreated();
    // These fields stay null until onViewCreated runs, so the setters below must not be called
    // earlier.
    this.bankNameTextView = (TextView) findViewById(R.id.bank);
    this.currencyTextView = (TextView) findViewById(R.id.currency);
    this.balanceTextView = (TextView) findViewById(R.id.balance);
    this.creditLimitTextView = (TextView) findViewById(R.id.credit_limit);
    this.includeInBalance = (Switch) findViewById(R.id.include_in_balance);
    this.showWithCredit = (Switch) findViewById(R.id.show_with_credit);

    // Bank and currency are clickable across their whole row layouts, while balance and credit
    // limit are clickable on the value text itself; onClick matches exactly these ids.
    this.balanceTextView.setOnClickListener(this);
    this.creditLimitTextView.setOnClickListener(this);
    this.findViewById(R.id.currency_layout).setOnClickListener(this);
    this.findViewById(R.id.bank_layout).setOnClickListener(this);

    Typeface tf = App.getRegularTypeface();
    bankNameTextView.setTypeface(tf);
    currencyTextView.setTypeface(tf);
    balanceTextView.setTypeface(tf);
    creditLimitTextView.setTypeface(tf);

    Utils.setTypeface(this, R.id.bank_label, tf);
    Utils.setTypeface(this, R.id.currency_label, tf);
    Utils.setTypeface(this, R.id.balance_label, tf);
    Utils.setTypeface(this, R.id.credit_limit_label, tf);
    // Labels get the same typeface through a helper that looks them up by id on this view.
    Utils.setTypeface(this, R.id.include_in_balance_label, tf);
    Utils.setTypeface(this, R.id.show_with_credit_label, tf);
  }

  @Override
  public String getBalanceLabel() {
    return getContext().getString(R.string.edit_item_account_balance);
  }

  @Override
  public void cfgViewByAccount(Account account, Person person, BigDecimal balance) {
    super.cfgViewByAccount(account, person, balance);
    // Card names are fixed here, whereas the custom view allows renaming.
    setNameCanChange(false);
    // Switch listeners are attached only after the base configuration, so on a first call any
    // checked state set during it does not reach the callback.
    this.includeInBalance.setOnCheckedChangeListener(this);
    this.showWithCredit.setOnCheckedChangeListener(this);
  }

  @Override
  public void setBankName(String bankName) {
    bankNameTextView.setText(bankName);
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
    // Uses the same inherited balanceFormat as the balance row, so both amounts are formatted
    // alike.
    creditLimitTextView.setText(balanceFormat.format(limit));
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
    this.showWithCredit.setChecked(showWithCreditLimit);
  }

  @Override
  public void onClick(View v) {
    // The base handler sees every click first; each request below is dropped silently when no
    // callback is set.
    super.onClick(v);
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
      case R.id.credit_limit:
        if (callback != null) {
          callback.reqAdjustCreditLimit();
        }
        break;
      case R.id.bank_layout:
        if (callback != null) {
          callback.reqAdjustBank();
        }
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Maps the two switches to their own callback methods; any other id falls through and is
    // ignored.
    switch (buttonView.getId()) {
      case R.id.include_in_balance:
        if (callback != null) {
          callback.onIncludeInBalanceChanged(isChecked);
        }
        break;
      case R.id.show_with_credit:
        if (callback != null) {
          callback.onShowWithCreditChanged(isChecked);
        }
        break;
    }
  }
}
