package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnSuccessListener (the Google Sign-In stand-in's tasks).
 * Called members only.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
