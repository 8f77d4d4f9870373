/*
 * Builds server URLs as the base URL, then an action path, then phone and token query parameters.
 * The three action methods differ only in their path, and all of them need a signed-in user.
 */
package com.solrolor.reports;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

class ReportUrlBuilder {

    private final Context context;

    ReportUrlBuilder(Context context) {
        this.context = context;
    }

    String cleanUrl() {
        return buildUrl("report/clean/");
    }

    String newUrl() {
        return buildUrl("report/new/");
    }

    String reportUrl() {
        return buildUrl("report/");
    }

    String buildUrl(String action) {
        String url = baseUrl() + action;
        // Append query parameters
        String token = MyFirebaseMessagingService.getStoredToken(context);
        // Requires a signed-in user with a non-empty phone number. A leading plus is removed, so
        // "+123" becomes "123".
        String phone = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
        // Remove plus from phone
        if (phone.charAt(0) == '+') {
            phone = phone.replace("+", "");
        }
        // For "report/" this gives "<base>report/?phone=123&token=<token>", which ReportView
        // extends with "&uuid=...".
        url = String.format(url + "?phone=%1$s&token=%2$s", phone, token);
        return url;
    }

    String baseUrl() {
        // The server_url setting points the app at another server.
        String url = context.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("server_url", "https://server.example/");
        return url;
    }
}
