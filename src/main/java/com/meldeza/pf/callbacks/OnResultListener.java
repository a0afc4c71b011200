/*
 * Typed callback: onSuccess gets the result; onFailure gets the input and a message.
 */
package com.meldeza.pf.callbacks;

public interface OnResultListener<I> {
  void onSuccess(I result);

  void onFailure(I input, String message);
}
