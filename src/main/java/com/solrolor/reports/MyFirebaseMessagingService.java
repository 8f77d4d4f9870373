/*
 * Handles push messages and the device's messaging token. A data message with an event uuid not
 * yet in the local event table is acknowledged to the server with a GMT receipt time, shown as a
 * notification, and announced by an EVENT_UPDATE local broadcast so a visible MainActivity
 * refetches. The service itself never inserts the event; storing happens in MainActivity's fetch.
 * Token helpers save nonempty tokens to shared preferences, read them back with an empty-string
 * default, and post refreshed tokens with the user's phone number.
 */
package com.solrolor.reports;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Preference file and key where the messaging token is kept; getStoredToken, saveToken and
     * MainActivity's fetch all use them.
     */
    public static final String PREFS_NAME = "SaggSettingsFile";
    public static final String PREF_TOKEN = "_";
    public static final String EVENT_UPDATE = "com.solrolor.in.MyFirebaseMessagingService.EVENT_UPDATE";

    /**
     * Returns the same task so callers can attach their own listeners; this success listener saves
     * any non-empty token and logs a warning for an empty one.
     */
    public static Task<String> fetchToken(final Context context){
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();

        tokenTask.addOnSuccessListener(token -> {
            if (!TextUtils.isEmpty(token)) {
                Log.d("Winter_MessagingService", "retrieve token successful");

                saveToken(context, token);
            } else {
                Log.w("Winter_MessagingService", "token should not be null...");
            }
        });

        return tokenTask;
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    public static String getStoredToken(final Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_TOKEN, "");
    }

    static void saveToken(final Context context, final String token){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_TOKEN, token);

        editor.apply();
    }

    /**
     * POSTs event_uuid and receive_datetime as form fields. The receive time is taken when this
     * method runs, in GMT, formatted as "dd.MM.yyyy HH:mm:ss", the same date form
     * convertEventDateTime parses. Success or failure is only logged.
     */
    private void sendAck(final String event_id){
        Log.d("Winter_MessagingService", "Send Ack " + event_id);

        final String receive_datetime;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // GMT makes the reported time independent of the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        receive_datetime = sdf.format(new Date());

        String ackUrl = new ReportUrlBuilder(getApplicationContext()).baseUrl() + "ack/";

        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                ackUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("Winter_MessagingService", "Successfully ack");
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.d("Winter_MessagingService", "Error in ack");
                    }
                }
        )
        {
            // Volley sends these parameters as the form-encoded POST body.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String,String> params = new HashMap<String, String>();

                params.put("event_uuid", event_id);
                params.put("receive_datetime", receive_datetime);
                return params;
            }
        };

        RequestQueueManager.getInstance(getApplicationContext()).addToRequestQueue(postRequest);
        Log.d("Winter_MessagingService", "Send Ack job");
    }

    /**
     * With no signed-in user nothing is posted; onNewToken still saves the token locally.
     */
    private void sendTokenToServer(final String token){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) return;

        new TokenPostTask(new ReportUrlBuilder(getApplicationContext()).baseUrl()).execute(token, user.getPhoneNumber());
    }

    /**
     * The event uuid is the notification tag with a fixed id of 0, so each event gets its own
     * notification and the same uuid replaces the earlier one. Tapping it opens MainActivity with
     * its parent stack.
     */
    private void showNotification(String msgId, String msgText){

        String channelId = "Все уведомления";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("Вход/выход");
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msgText);

        mBuilder.setStyle(style);
        mBuilder.setContentText(msgText);

        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        int flags;
        // API 31 and later require an explicit mutability flag, so the immutable one is used
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }else{
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flags);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            // Channels are required from API 26; creating a channel again with the same id does
            // not add a second one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = channelId;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            mNotificationManager.notify(msgId,
                    0,
                    mBuilder.build()
            );
        }
    }

    /**
     * Messages with no data, or with a missing or empty event uuid, are ignored. A uuid already in
     * the event table ends here with no ack or notification. Otherwise, and also when the query
     * returns a null cursor, the event is acknowledged, shown and broadcast.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        if (data.isEmpty()){
            return;
        }
        Log.d("Winter_MessagingService", "We have data in msg.");

        String text = data.get("text");
        String id = data.get("event_uuid");

        Log.d("Winter_MessagingService", "We have text in data " + text);
        Log.d("Winter_MessagingService", "We have id in data " + id);

        if (id == null || id.equals("")){
            return;
        }

        SQLiteDatabase db;
        Cursor cursor;

        EventDbHelper dbHelper = new EventDbHelper(this.getApplicationContext());
        String[] projection = {
                "event_uuid"
        };

        String selection = "event_uuid = ?";
        String[] selectionArgs = { id };

        db = dbHelper.getReadableDatabase();

        cursor = db.query(
                "event",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                "event_datetime DESC"
        );

        if (cursor != null){
            // Already stored, so the event was seen before: cursor and helper are closed and
            // nothing more is done.
            if (cursor.getCount() > 0){
                Log.d("Winter_MessagingService", "We have this event");
                cursor.close();
                dbHelper.close();
                return;
            }else{
                Log.d("Winter_MessagingService", "This is new event");
            }
            // Ack first, then the notification, then the broadcast that makes a visible
            // MainActivity refetch.
            sendAck(id);
            showNotification(id, text);
            broadcastEventUpdate();
            cursor.close();
        }else{
            Log.d("Winter_MessagingService", "Cursor is null");
            sendAck(id);
            showNotification(id, text);
            broadcastEventUpdate();
        }
        dbHelper.close();
    }

    /**
     * Posts the new token to the server when a user is signed in, and always stores it locally for
     * later fetches.
     */
    @Override
    public void onNewToken(String token){
        Log.d("Winter_MessagingService", "Refreshed token");

        sendTokenToServer(token);
        saveToken(getApplicationContext(), token);
    }

    /**
     * A local broadcast reaches only receivers in this process; MainActivity listens only between
     * onStart and onStop, so a broadcast sent while it is stopped reaches no receiver.
     */
    public void broadcastEventUpdate(){
        Intent intent = new Intent(EVENT_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
