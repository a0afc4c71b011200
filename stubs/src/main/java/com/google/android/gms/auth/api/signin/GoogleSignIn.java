package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth is not on the class path): a
 * signed-in account whose e-mail is a setting.
 *
 * Setting: the static field accountEmail, initialised from the system property
 * "google.signin.email" (default "user@localhost"). The start and the tests may set either. A null
 * or empty e-mail means no account is signed in: silentSignIn and getSignedInAccountFromIntent
 * then fail and getLastSignedInAccount returns null. Called members only.
 */
public final class GoogleSignIn {

    public static volatile String accountEmail = System.getProperty("google.signin.email", "user@localhost");

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = accountEmail;
        return (email == null || email.isEmpty()) ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return signedInAccount();
    }

    static Task<GoogleSignInAccount> signedInAccount() {
        String email = accountEmail;
        if (email == null || email.isEmpty()) {
            return Task.forException(new IllegalStateException("Sign-in stand-in: no account (google.signin.email is empty)"));
        }
        return Task.forResult(new GoogleSignInAccount(email));
    }
}
