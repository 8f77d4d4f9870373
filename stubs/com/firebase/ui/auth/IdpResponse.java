// Stand-in for FirebaseUI Auth's IdpResponse (a sign-in service, not rebuilt here): present only in
// the result of a finished PhoneSignInActivity, null when the user backed out.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_PHONE = "phone_number";

    public static IdpResponse fromResultIntent(Intent data) {
        return data != null && data.hasExtra(EXTRA_PHONE) ? new IdpResponse() : null;
    }
}
