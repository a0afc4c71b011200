package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnFailureListener (the Google Sign-In stand-in's tasks).
 * Called members only.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
