// Stand-in for Firebase Messaging's RemoteMessage (the push service can't be reached here): the data
// map that the push host hands in.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Keeps the given map as is; Firebase builds it from a Bundle.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
