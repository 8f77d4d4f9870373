/*
 * Keeps one process-wide Volley RequestQueue that the activities share. getInstance creates the
 * manager on its first call and returns that same instance on every later call, whatever context
 * is passed.
 */
package com.solrolor.reports;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private RequestQueue requestQueue;
    private static Context appContext;

    private RequestQueueManager(Context context) {
        appContext = context.getApplicationContext();
        // appContext must be set first, because getRequestQueue builds the queue from it.
        requestQueue = getRequestQueue();
    }

    /**
     * synchronized so that concurrent first calls create only one instance. Only the first
     * caller's application context is kept.
     */
    public static synchronized RequestQueueManager getInstance(Context context){
        if (null == instance)
            instance = new RequestQueueManager(context);
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue(){
        // Creates the queue lazily. In practice the constructor has already created it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext
                    .getApplicationContext());
        }
        return requestQueue;
    }
}
