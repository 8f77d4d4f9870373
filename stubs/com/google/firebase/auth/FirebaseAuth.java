// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth, not served by a public registry),
// with only the members the app calls. A custom token is JWT-shaped, as the stub backend mints it: the
// phone_number of its payload becomes the signed-in user's phone. The user is kept for the process.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            currentUser = new FirebaseUser(new JSONObject(payload).getString("phone_number"));
            return Tasks.forResult(new AuthResult() {});
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
