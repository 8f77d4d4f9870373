// Stand-in for Firebase Messaging's FirebaseMessaging (the push service can't be reached here): one
// random messaging token for this install, handed out as an already completed Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Completes at once, unlike Firebase's asynchronous fetch; the token also changes every
     * process start.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
