/*
 * Generic account edit view showing currency, balance, an include-in-balance switch and an
 * optional free-text description. cfgViewByAccount picks the currency and balance label texts and
 * the description row's visibility from the account type id, so getBalanceLabel reflects the last
 * configured account. Description edits, taps on currency or balance, and switch changes are all
 * forwarded to the callback. The bank name, credit limit and show-with-credit setters do nothing.
 */
package com.meldeza.pf.dialogs.edit.account;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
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

public class DefaultEditView extends AccountEditView implements CompoundButton.OnCheckedChangeListener {
  /**
   * Set only by cfgViewByAccount, so getBalanceLabel returns null until an account has been
   * configured.
   */
  private String accountBalanceLabel;

  private TextView balanceTextView;
  private TextView currencyTextView;
  private TextView descriptionTextView;
  private Switch includeInBalance;

  public DefaultEditView(Context context) {
    super(context);
  }

  @Override
  protected View onViewCreate(Context context) {
    return inflate(context, R.layout.edit_account_default, null);
  }

  @Override
  protected void onViewCreated() {
    super.onViewCreated();
    // Fields are null until this method runs, and the setters dereference them.
    this.currencyTextView = (TextView) findViewById(R.id.currency);
    this.balanceTextView = (TextView) findViewById(R.id.balance);
    this.descriptionTextView = (TextView) findViewById(R.id.description);
    this.includeInBalance = (Switch) findViewById(R.id.include_in_balance);

    this.balanceTextView.setOnClickListener(this);
    this.findViewById(R.id.currency_layout).setOnClickListener(this);

    Typeface tf = App.getRegularTypeface();
    currencyTextView.setTypeface(tf);
    balanceTextView.setTypeface(tf);
    descriptionTextView.setTypeface(tf);

    Utils.setTypeface(this, R.id.currency_label, tf);
    Utils.setTypeface(this, R.id.balance_label, tf);
    Utils.setTypeface(this, R.id.include_in_balance_label, tf);

    // Each completed text change is sent to the callback as the whole description string; edits
    // made while no callback is set are not reported.
    descriptionTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
      }

      @Override
      public void afterTextChanged(Editable s) {
        if (callback != null) {
          callback.onDescriptionChanged(s.toString());
        }
      }
    });
  }

  @Override
  public String getBalanceLabel() {
    return accountBalanceLabel;
  }

  @Override
  public void cfgViewByAccount(Account account, Person person, BigDecimal balance) {
    super.cfgViewByAccount(account, person, balance);
    // Default accounts cannot be renamed here.
    setNameCanChange(false);
    // Attached after the base configuration, so a checked state set during a first call is not
    // reported.
    this.includeInBalance.setOnCheckedChangeListener(this);

    TextView currencyLabel = (TextView) findViewById(R.id.currency_label);

    // Labels depend on the account type id
    switch (account.getAccountTypeId().toString()) {
      // The id is compared by its string form. Id ...001 gets pocket wording for both labels, and
      // ...011 gets the pocket currency label with the plain balance label. Every other id gets
      // plain wording for both.
      case "00000000-0000-0000-0000-000000000001":
        currencyLabel.setText(getContext().getString(R.string.edit_item_account_currency_pocket));
        accountBalanceLabel = getContext().getString(R.string.edit_item_account_balance_pocket);
        break;
      case "00000000-0000-0000-0000-000000000011":
        currencyLabel.setText(getContext().getString(R.string.edit_item_account_currency_pocket));
        accountBalanceLabel = getContext().getString(R.string.edit_item_account_balance);
        break;
      default:
        currencyLabel.setText(getContext().getString(R.string.edit_item_account_currency));
        accountBalanceLabel = getContext().getString(R.string.edit_item_account_balance);
        break;
    }

    // The description row is shown for three type ids, ...006, ...007 and ...011, and hidden for
    // all others; GONE also removes its space from the layout.
    View descriptionLayout = findViewById(R.id.description_layout);
    boolean typeDescriptionNeeded =
        (account.getAccountTypeId().toString().equals("00000000-0000-0000-0000-000000000006")
            |
            account.getAccountTypeId().toString().equals("00000000-0000-0000-0000-000000000007")
        );
    boolean otherTypeDescriptionNeeded = (account.getAccountTypeId().toString().equals("00000000-0000-0000-0000-000000000011"));
    if (typeDescriptionNeeded | otherTypeDescriptionNeeded) {
      descriptionLayout.setVisibility(View.VISIBLE);
    }
    else {
      descriptionLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void setBankName(String bankName) {
    // Nothing to do here
  }

  @Override
  public void setCurrency(Currency currency) {
    currencyTextView.setText(currency.getIso_code());
  }

  @Override
  public void setBalance(BigDecimal balance) {
    // Formatted with the inherited balanceFormat, the same formatter the other account views use.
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
  public void setDescription(String description) {
    // Setting the text also fires the watcher added in onViewCreated, so the callback receives
    // this value as a description change.
    descriptionTextView.setText(Utils.ifNull(description, ""));
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // After the base handler, taps on the currency row and the balance become adjustment requests
    // when a callback is set.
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
