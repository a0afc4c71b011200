package com.meldeza.pf.data.tokens;

import com.meldeza.pf.app.finance.Account;

import java.math.BigDecimal;

public final class AccountEditToken {
  private Account    account;
  private BigDecimal balance;

  /**
   * The balance is the one the user entered for the account on the active app date. AccountModule
   * stores it as the AccountBalance of that month, or books the difference as a correction.
   */
  public AccountEditToken(Account account, BigDecimal balance) {
    this.account = account;
    this.balance = balance;
  }

  public Account getAccount() {
    return account;
  }

  public BigDecimal getBalance() {
    return balance;
  }

}
