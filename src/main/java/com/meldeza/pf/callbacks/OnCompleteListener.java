/*
 * Callback reporting that an operation finished, or failed with a message.
 */
package com.meldeza.pf.callbacks;

/**
 * Слушатель завершения чего-либо
 */
public interface OnCompleteListener {
  public void onComplete();

  public void onFailure(String message);

}
