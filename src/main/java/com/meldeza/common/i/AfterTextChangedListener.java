package com.meldeza.common.i;

import android.text.TextWatcher;

/**
 * @see android.text.TextWatcher
 */
public abstract class AfterTextChangedListener implements TextWatcher {
    /**
     * Before and on change do nothing here, so subclasses implement only afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
