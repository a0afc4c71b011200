package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth is not on the class path).
 * silentSignIn succeeds with the account whose e-mail is GoogleSignIn.accountEmail, and fails when
 * that setting is null or empty. signOut forgets nothing: the next silentSignIn succeeds again.
 * Called members only.
 */
public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.signedInAccount();
    }

    /**
     * The interactive sign-in screen's intent, as Play services names it. No activity answers it
     * here.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
