// Stand-in for FirebaseUI Auth's AuthUI (a sign-in service, not rebuilt here): the built Intent opens
// PhoneSignInActivity, this stand-in's own screen where a phone number is entered.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {

    public static final String SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public Intent build() {
            return new Intent(SIGN_IN);
        }
    }

    public static class IdpConfig {

        public static class PhoneBuilder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
