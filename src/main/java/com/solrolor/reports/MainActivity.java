/*
 * The main screen shows events stored in a local SQLite table as a swipe-to-refresh list, pulls
 * newer events from the server, and requires a signed-in Firebase user. onResume sends a
 * signed-out user to the login screen. For a signed-in user it redraws the list, starts an event
 * fetch and runs startSession, which gets the messaging token, posts it with the phone number and
 * requests the remote menu settings. Fetched events are written to the event table and redrawn
 * through loadEventList. Local broadcasts, registered only between onStart and onStop, trigger
 * refetches or reveal hidden menu items, and the fetchingEvents flag guards against overlapping
 * fetches and drives the refresh spinner.
 */
package com.solrolor.reports;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnkil.print.PrintConfig;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Action strings for local broadcasts sent by fetchRemoteMenuConfig; each has its own receiver
     * that makes one hidden menu item visible.
     */
    static final String FEEDBACK_PROCESSING_UPDATE = "com.solrolor.in.MainActivity.FEEDBACK_PROCESSING_UPDATE";
    static final String REPORT_PROCESSING_UPDATE = "com.solrolor.in.MainActivity.REPORT_PROCESSING_UPDATE";

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so these receivers
     * only react while the activity is visible.
     */
    BroadcastReceiver eventUpdateReceiver;
    /**
     * Set in onCreateOptionsMenu; the two menu-item receivers look up their items through it.
     */
    Menu menu;
    BroadcastReceiver feedbackProcessingReceiver;
    BroadcastReceiver reportProcessingReceiver;

    SwipeRefreshLayout swipeRefresh;
    /**
     * Per-instance flag so the review flow is requested at most once per activity instance, and
     * only after the list has reached ten events.
     */
    private Boolean reviewPromptEnabled = true;
    ReviewManager reviewManager;
    /**
     * Static, so it outlives activity recreation: the auto-start check in startSession runs once
     * per process.
     */
    private static boolean autoStartChecked = false;

    /**
     * Expects the stored "yyyy-MM-dd HH:mm:ss" form and returns only hour and minutes, e.g. a
     * value whose time part is "14:07:30" gives "14:07". A null value, a value without a space, or
     * a value with too few dash or colon parts throws inside the try and yields "--:--".
     */
    private String formatEventTime(String event_datetime){
        String date_str;
        try{
            String[] dateAndTime = event_datetime.split(" ");
            String eventDate = dateAndTime[0];
            String eventTime = dateAndTime[1];
            String yearStr = eventDate.split("-")[0];
            String monthStr = eventDate.split("-")[1];
            String dayStr = eventDate.split("-")[2];
            String hourStr = eventTime.split(":")[0];
            String minutesStr = eventTime.split(":")[1];
            String secondStr = eventTime.split(":")[2];
            // Only hour and minutes are used, but the year, month, day and seconds parts are still
            // indexed above, so a value lacking any of them falls into the catch.
            date_str = String.format("%s:%s", hourStr, minutesStr);
        }catch (Exception ex){
            date_str = "--:--";
        }
        return date_str;
    }

    /**
     * Set true once a fetch is queued and cleared in both response callbacks; fetchEvents returns
     * early while it is true.
     */
    Boolean fetchingEvents = false;

    /**
     * Runs only with a signed-in user. It GETs the settings endpoint, and for each flag that is
     * present and true it broadcasts the matching local intent so the receivers from onCreate show
     * that menu item. An error response, missing or false flags, or a network error leave the menu
     * as it is.
     */
    private void fetchRemoteMenuConfig(){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MainActivity.this);
            final Intent intent_feedback_processing = new Intent(FEEDBACK_PROCESSING_UPDATE);
            final Intent intent_report_processing = new Intent(REPORT_PROCESSING_UPDATE);

            Log.d("Winter_MainActivity", "Try to fetch remote menu config");
            String url = new ReportUrlBuilder(getApplicationContext()).buildUrl("endpoint/settings/");
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Winter_MainActivity", "Successfully fetch remote menu config " + response.toString());
                            try {
                                // An error flag stops processing before either menu flag is read.
                                if (response.has("error") && response.getBoolean("error")){
                                    Log.d("Winter_MainActivity", "Successfully fetch remote menu config has error");
                                    return;
                                }

                                if (response.has("is_school_support") && response.getBoolean("is_school_support")){
                                    Log.d("Winter_MainActivity", "is school support");
                                    manager.sendBroadcast(intent_feedback_processing);
                                }

                                if (response.has("is_report_face") && response.getBoolean("is_report_face")){
                                    manager.sendBroadcast(intent_report_processing);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.d("Winter_MainActivity", "Error in fetch remote menu config");
                            Log.d("Winter_MainActivity", error.toString());
                        }
                    }
            );

            RequestQueueManager.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Posts the messaging token together with the signed-in user's phone number; with no user
     * nothing is sent.
     */
    private void sendPhoneToServer(final String token){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) return;

        String current_phone = user.getPhoneNumber();

        Log.d("Winter_MainActivity", "current phone - " + current_phone);
        new TokenPostTask(new ReportUrlBuilder(getApplicationContext()).baseUrl()).execute(token, current_phone);
    }

    /**
     * Signs out of Firebase, then opens the login screen so the activity is not used without a
     * user.
     */
    private void signOut(){
        FirebaseAuth.getInstance().signOut();
        openLoginScreen();
    }

    /**
     * Rebuilds the list from the local event table. It first deletes rows older than the
     * storage-days setting, then reads the rest newest first into the adapter. If the list view is
     * not in the current layout, it sets activity_main as the content and calls itself again, and
     * the second call finds the view. Each call also checks the notification permission and may
     * start the in-app review flow.
     */
    private void loadEventList(){
        requestNotificationPermission();

        ListView listView = findViewById(R.id.eventList);

        if (listView != null){
            // Kept in a field so fetchEvents can toggle the spinner; until the first successful
            // loadEventList it is null and the null checks there skip it.
            swipeRefresh = findViewById(R.id.swiperefresh);

            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            Log.i("Winter_MainActivity", "onRefresh called from SwipeRefreshLayout");
                            fetchEvents();
                        }
                    }
            );


            String[] projection = {"_id", "text", "event_datetime"};

            EventDbHelper dbHelper = new EventDbHelper(this.getApplicationContext());

            int events_in_list_count = 0;

            Log.d("Winter_MainActivity", "--- Delete old events: ---");
            SQLiteDatabase db_delete_old = dbHelper.getWritableDatabase();

            Calendar finalDate = Calendar.getInstance();
            finalDate.setTime(new Date());

            // Cutoff is now minus the storage days, e.g. with 7 days a row stamped eight days ago
            // is deleted. The text comparison below orders correctly because the zero-padded
            // "yyyy-MM-dd HH:mm:ss" form sorts in time order.
            finalDate.add(Calendar.DATE, -(new Settings().getStorageDays(getApplicationContext())));
            String dateStr = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", finalDate.getTime());

            Log.d("Winter_MainActivity", "delete rows older " + dateStr);

            int deleted_rows_count = db_delete_old.delete(
                    "event",
                    "event_datetime<'" + dateStr + "'",
                    null
            );

            Log.d("Winter_MainActivity", "deleted rows count = " + deleted_rows_count);

            // Column indices below follow the projection: 0 is _id, 1 is text, 2 is
            // event_datetime.
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(
                    "event",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    "event_datetime DESC"
            );

            ArrayList<ListItem> itemsList = new ArrayList<ListItem>();

            if (cursor != null){
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(1);
                        String event_datetime = cursor.getString(2);
                        String date_str = formatEventTime(event_datetime);

                        itemsList.add(new ListItem(name, date_str));
                        // Counts only real rows, so the placeholder added below never counts
                        // toward the review threshold.
                        events_in_list_count++;

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }else{
                Log.d("Winter_MainActivity", "Cursor is null");
            }

            // A single placeholder item with an empty time stands in when no events are stored.
            if (itemsList.isEmpty()){
                itemsList.add(new ListItem("У вас пока нет событий", ""));
            }

            dbHelper.close();

            listView.setAdapter(new ItemAdapter(this, itemsList));

            // The flag is cleared before the asynchronous request, so later reloads in this
            // instance never ask again, even if this request fails.
            if (events_in_list_count >= 10 && reviewPromptEnabled) {
                reviewPromptEnabled = false;

                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                request.addOnCompleteListener(request_review_info -> {
                    // A failed request just skips the review prompt.
                    if (request_review_info.isSuccessful()) {
                        ReviewInfo reviewInfo = request_review_info.getResult();
                        Log.d("Winter_MainActivity", "launchReviewFlow");

                        reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                    }
                });
            }
        }else{
            Log.d("Winter_MainActivity", "ListView not found");

            // Loading the layout here lets the recursive call below find the list view.
            setContentView(R.layout.activity_main);

            loadEventList();
        }

    }

    /**
     * Returns at once if confirmation is already stored. Otherwise it picks a vendor-specific
     * auto-start settings screen by Build.MANUFACTURER, compared case-insensitively. If that
     * screen resolves, it shows a dialog whose OK button stores the confirmation and opens the
     * screen. When nothing resolves, no confirmation is stored and the check runs again in the
     * next process. Any exception stores the confirmation, so a failing check is not retried.
     */
    protected void requestAutoStartPermission() {
        SharedPreferences prefs = getSharedPreferences("SaggPrefsFile-3.20", MODE_PRIVATE);
        boolean isCompleted = prefs.getBoolean("chinaCheckConfirmation", false);

        if (isCompleted){
            return;
        }

        final Intent intent = new Intent();
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
            } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list.size() > 0) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage("Пожалуйста, убедитесь, что для приложения Вход/выход разрешен автозапуск");
                // Not cancelable, so the only way out is OK, which records the confirmation.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        markChinaCheckConfirmed();
                        startActivity(intent);
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        } catch (Exception e) {
            markChinaCheckConfirmed();
        }
    }

    /**
     * Only on API 33 and later, where posting notifications needs a runtime permission; asks with
     * request code 0 when it has not been granted.
     */
    public void requestNotificationPermission(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Check the SDK version and whether the permission has already been granted or denied.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d("Winter_MainActivity", "We have notify permission");
            } else {
                Log.d("Winter_MainActivity", "We don't have notify permission");
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    /**
     * Turns the server form "dd.MM.yyyy HH:mm:ss" into the stored "yyyy-MM-dd HH:mm:ss" by
     * reversing the three date parts, with the time passed through unchanged. Unlike
     * formatEventTime there is no fallback: a value without a space or with fewer than three dot
     * parts throws ArrayIndexOutOfBoundsException.
     */
    String convertEventDateTime(String event_datetime){
        String[] dateAndTime = event_datetime.split(" ");
        String eventDate = dateAndTime[0];
        String eventTime = dateAndTime[1];

        // The dot is escaped because split takes a regular expression.
        String[] dateParts = eventDate.split("\\.");

        String year = dateParts[2];
        String month = dateParts[1];
        String day = dateParts[0];
        String new_event_datetime = year + "-" + month + "-" + day + " " + eventTime;

        return new_event_datetime;
    }

    /**
     * Stores the flag read by requestAutoStartPermission; apply writes it asynchronously.
     */
    void markChinaCheckConfirmed(){
        SharedPreferences.Editor editor = getSharedPreferences("SaggPrefsFile-3.20", MODE_PRIVATE).edit();
        editor.putBoolean("chinaCheckConfirmation", true);
        editor.apply();
    }

    /**
     * Asks for new events only: it reads the uuid of the newest stored event and sends it with the
     * stored token and the storage days. Each returned event is inserted into the event table and
     * the list is reloaded. Both callbacks clear the in-progress flag and the spinner.
     */
    void fetchEvents() {
        if (fetchingEvents){
            Log.d("Winter_MainActivity", "Fetch events is already active");
            return;
        }

        Log.d("Winter_MainActivity", "Fetch new events");

        String token = MyFirebaseMessagingService.getStoredToken(getApplicationContext());

        // Stays empty when the table has no rows, so the request then carries an empty last_msg.
        String last_msg = "";

        EventDbHelper dbHelper = new EventDbHelper(this.getApplicationContext());
        String[] projection = {
                "event_uuid"
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Sorted newest first so moveToFirst yields the uuid of the latest event.
        Cursor cursor = db.query(
                "event",
                projection,
                null,
                null,
                null,
                null,
                "event_datetime DESC"
        );

        if (cursor != null){
            if (cursor.moveToFirst()) {
                last_msg = cursor.getString(0);
            }
            cursor.close();
        }else{
            Log.d("Winter_MainActivity", "Cursor is null");
        }
        dbHelper.close();

        // The token comes from getStoredToken, so it is an empty string if none has been saved
        // yet.
        String url = new ReportUrlBuilder(getApplicationContext()).baseUrl() + "events/?token=" + token + "&last_msg=" + last_msg + "&days=" + (new Settings().getStorageDays(getApplicationContext()));

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Winter_MainActivity", "Successfully fetch events");

                        try {
                            Log.d("Winter_MainActivity", response.toString());
                            if (response.has("events")) {
                                JSONArray events = response.getJSONArray("events");

                                if (events.length() > 0){
                                    Context context = getApplicationContext();
                                    EventDbHelper dbHelper = new EventDbHelper(context);

                                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                                    // One ContentValues is reused; each pass overwrites the same
                                    // three keys, so each insert carries only the current event's
                                    // values.
                                    ContentValues values = new ContentValues();

                                    Log.d("Winter_MainActivity", "We have " + String.valueOf(events.length()) + " events");

                                    for (int i = 0; i < events.length(); i++) {
                                        // Each array element is read as text and parsed into its
                                        // own object before its fields are read.
                                        JSONObject event = new JSONObject(events.getString(i));
                                        String event_datetime_in_server_format = event.getString("datetime");
                                        String new_event_datetime = convertEventDateTime(event_datetime_in_server_format);

                                        values.put("text", event.getString("text"));
                                        values.put("event_datetime", new_event_datetime);
                                        values.put("event_uuid", event.getString("event_id"));

                                        // insert returns -1 when a row cannot be written; that is
                                        // only logged and the loop goes on.
                                        long newRowId = db.insert("event", null, values);
                                        Log.d("Winter_MainActivity", String.format("We put new data in db. %d", newRowId));
                                    }

                                    db.close();
                                    // Reloading after the inserts redraws the list with the new
                                    // rows and applies the age cutoff again.
                                    loadEventList();
                                }
                            }else{
                                Log.d("Winter_MainActivity", "No events in response");
                            }
                        } catch (JSONException e) {
                            Log.e("Winter_MainActivity", e.toString());
                        }

                        // Reached after success or a JSONException, so the flag and spinner are
                        // reset in both cases.
                        fetchingEvents = false;
                        if (swipeRefresh != null){
                            swipeRefresh.setRefreshing(false);
                        }
                   }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("Winter_MainActivity", "Error in fetch events");
                        Log.d("Winter_MainActivity", error.toString());
                        fetchingEvents = false;
                        if (swipeRefresh != null){
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );

        RequestQueueManager.getInstance(this).addToRequestQueue(request);
        // Marks the fetch as in progress and shows the spinner until one of the callbacks clears
        // them.
        fetchingEvents = true;
        if (swipeRefresh != null){
            swipeRefresh.setRefreshing(true);
        }
    }

    /**
     * Token work is asynchronous: only after a successful token fetch are the phone number and
     * token posted and the menu settings requested. The auto-start check runs once per process.
     * The list is reloaded right away, whatever the token outcome.
     */
    protected void startSession() {
        MyFirebaseMessagingService.fetchToken(getApplicationContext()).addOnCompleteListener(task -> {
            // Without a token there is nothing to send
            if (!task.isSuccessful()) {
                return;
            }
            String token = task.getResult();
            Log.v("Winter_MainActivity", "Token received");
            sendPhoneToServer(token);
            fetchRemoteMenuConfig();
        });

        if (!autoStartChecked){
            requestAutoStartPermission();
            autoStartChecked = true;
        }

        loadEventList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prompts the user to install or update Google Play services when needed; repeated in
        // onResume.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // The review manager is created once here and used by loadEventList when the review
        // threshold is reached.
        reviewManager = ReviewManagerFactory.create(this);

        PrintConfig.initDefault(
                getAssets(),   // AssetManager
                "fonts/material-icon-font.ttf" // path to font
        );

        // Fired by the messaging service's EVENT_UPDATE broadcast for a new event; refetching
        // pulls that event into the local table.
        eventUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Winter_MainActivity", intent.getClass().toString());
                Log.d("Winter_MainActivity", "BroadCast Receiver update list");
                fetchEvents();
            }
        };

        // Reveals the feedback processing item, which stays hidden until the server settings
        // report support.
        feedbackProcessingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MenuItem item = menu.findItem(R.id.feedback_processing);

                item.setVisible(true);
            }
        };

        reportProcessingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MenuItem item = menu.findItem(R.id.report_processing);

                item.setVisible(true);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so the menu-item receivers can look up and reveal their items.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen or signs out and returns true; any other item goes to
        // the superclass.
        switch(item.getItemId())
        {
            case R.id.logout:
                signOut();
                return true;
            case R.id.settings:
                Intent settings_intent = new Intent(this, Settings.class);
                startActivity(settings_intent);
                return true;
            case R.id.feedback:
                Intent feedback_intent = new Intent(this, FeedbackActivity.class);
                startActivity(feedback_intent);
                return true;
            case R.id.feedback_processing:
                Intent feedback_processing_intent = new Intent(this, FeedbackProcessingActivity.class);
                startActivity(feedback_processing_intent);
                return true;
            case R.id.report_processing:
                Intent report_processing_intent = new Intent(this, ReportList.class);
                startActivity(report_processing_intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears all notifications, then sends a signed-out user to login and returns. For a signed-in
     * user it reloads the list, starts a fetch and calls startSession, which reloads the list once
     * more.
     */
    @Override
    protected void onResume(){
        super.onResume();

        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // Cancel all notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Log.d("Winter_MainActivity", "No user");
            openLoginScreen();
            return;
        }else{
            Log.d("Winter_MainActivity", "Has user");
            loadEventList();
            fetchEvents();
        }

        startSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(eventUpdateReceiver,new IntentFilter(MyFirebaseMessagingService.EVENT_UPDATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(feedbackProcessingReceiver, new IntentFilter(FEEDBACK_PROCESSING_UPDATE));
        LocalBroadcastManager.getInstance(this).registerReceiver(reportProcessingReceiver, new IntentFilter(REPORT_PROCESSING_UPDATE));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedbackProcessingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportProcessingReceiver);
        super.onStop();
    }

    /**
     * Starts the login screen with request code 1.
     */
    protected void openLoginScreen(){
        Log.d("Winter_MainActivity", "We don't have a phone number");
        Intent login_intent = new Intent(this, Login.class);
        startActivityForResult(login_intent, 1);
    }
}
