package com.meldeza.pf.ui.workplace.transaction;

import com.meldeza.pf.app.Transaction;

/**
 * 用于返回
 * Transaction
 */
public interface TransactionViewCallback {
    /**
     * 当保存、更新呈现内容时的事件
     */
    void onSave(Transaction t);
}
