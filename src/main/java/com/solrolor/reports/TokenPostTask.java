/*
 * Posts the token, the phone number, a device name and a fixed version string to the base URL's
 * endpoint/ path, on the AsyncTask background thread. execute takes the token and then the phone
 * number. The result is always an empty string and onPostExecute does nothing, so the outcome
 * shows up only in the log.
 */
package com.solrolor.reports;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

// Class for sending POST request to our
// server to save user token
class TokenPostTask extends AsyncTask<String, Void, String> {

    private final String baseUrl;

    TokenPostTask(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Avoids repeating the maker's name. Maker "Acme" with model "Acme X1" gives "Acme X1", and
     * with model "X1" it also gives "Acme X1".
     */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    protected String doInBackground(String... args) {
        Log.d("Winter_PostToken ", "Try to send token");
        // With fewer than two arguments, nothing is sent.
        if (args.length < 2) {
            Log.d("Winter_PostToken ", "Error in params");
            return "";
        }
        String token = args[0];
        String phone = args[1];
        String device = deviceName();
        // Remove plus from phone
        if (phone.charAt(0) == '+') {
            phone = phone.replace("+", "");
        }

        try {
            URL url = new URL(baseUrl + "endpoint/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            Log.d("Winter_PostToken ", "Connection opened");

            try {
                // Set out content
                connection.setDoOutput(true);
                Log.d("Winter_PostToken ", "Set output");
                // Post url-encoded
                try {
                    connection.setRequestMethod("POST");
                    Log.d("Winter_PostToken ", "Set POST method");
                    // Produces a body such as "token=<token>&phone=123&device=Acme
                    // X1&version=3.20". The values are inserted exactly as they are.
                    String postData = "token=" + token + "&phone=" + phone + "&device=" + device + "&version=3.20";
                    try {
                        PrintWriter out = new PrintWriter( connection.getOutputStream() );
                        Log.d("Winter_PostToken ", "Get output stream");
                        out.print( postData );
                        Log.d("Winter_PostToken ", "Send POST");
                        // Closing the writer flushes the body before getResponseCode waits for the
                        // reply.
                        out.close();
                        Log.d("Winter_PostToken ", "Close output");

                        Log.d("Winter_PostToken ", "Try to get response");
                        // If reading the response fails, the code stays 0 and is logged as a bad
                        // response.
                        int responseCode = 0;
                        String responseMessage = "";
                        try {
                            responseCode = connection.getResponseCode();
                            Log.d("Winter_PostToken ", "Response code received");
                            responseMessage = connection.getResponseMessage();
                            Log.d("Winter_PostToken ", "Response msg received");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d("Winter_PostToken ", "Response status - " + Integer.toString(responseCode));
                        if (responseCode != 200)
                        {
                            Log.d("Winter_PostToken ", "Bad response for  " + device);
                        }
                        Log.d("Winter_PostToken ", "Response msg- " + responseMessage);

                    } catch (IOException e) {
                        e.printStackTrace();
                        connection.disconnect();
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path after the connection opens, including after the disconnect
                // calls in the inner catches.
                connection.disconnect();
            }

        } catch (IOException e) {
            // Reached when the URL is malformed or the connection cannot be opened. Nothing is
            // sent in that case.
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected void onPostExecute(String feed) {
    }
}
