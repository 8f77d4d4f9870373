/*
 * Drives MainActivity against the stub backend to check event handling. It covers token
 * registration at endpoint/, the events/ fetch with its token, last_msg and days fields, local
 * storage and pruning, push messages through MyFirebaseMessagingService, and the start-up prompts.
 * start signs in, launches the screen and waits for registration and the first fetch. resume
 * triggers another fetch and waits until fetchingEvents clears. rows reads the visible list,
 * lastFetch returns the last events/ body, and addEvents spaces new events one second apart.
 */
package com.solrolor.reports;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class EventsTest extends AppTestBase {

    ActivityController<MainActivity> controller;
    MainActivity main;
    /**
     * One instant per test, so every event time and its order are relative to the same moment.
     */
    final LocalDateTime now = LocalDateTime.now();

    SharedPreferences prefs() {
        return context.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, 0);
    }

    /** Signed in, MainActivity launched, registered and its first fetch answered. */
    void start() throws Exception {
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits until registration has reached the server and the first fetch has finished, so
        // later checks start from a settled screen.
        waitFor(() -> !server.received("endpoint/").isEmpty() && !main.fetchingEvents);
    }

    void resume() throws Exception {
        // pause then resume fires onResume again, which starts a fetch.
        controller.pause().resume();
        waitFor(() -> !main.fetchingEvents);
    }

    List<String> rows() {
        ListView list = main.findViewById(R.id.eventList);
        List<String> rows = new ArrayList<>();
        // Each adapter item is a ListItem whose text is the shown line, including the empty-list
        // placeholder row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((ListItem) list.getAdapter().getItem(i)).text);
        return rows;
    }

    Map<String, String> lastFetch() {
        List<Map<String, String>> all = server.received("events/");
        // Throws IndexOutOfBoundsException when no fetch was received.
        return all.get(all.size() - 1);
    }

    MyFirebaseMessagingService service() {
        // A created service, as the system would have it before delivering a message or token.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @Test
    public void listShowsStoredEventsNewestFirstAndPrunesPastStorageDays() throws Exception {
        // 30 days keeps the 10-day-old event, so the first check sees all three.
        prefs().edit().putInt("storage_days", 30).commit();
        start();
        // An empty list shows one placeholder row rather than no rows.
        assertEquals(List.of("У вас пока нет событий"), rows());
        server.addEvent(PHONE, "17", "in", now.minusHours(2));
        server.addEvent(PHONE, "17", "old", now.minusDays(10));
        server.addEvent(PHONE, "17", "out", now.minusHours(1));
        resume();
        // Newest first by event time: out at one hour ago, in at two hours, old at ten days.
        assertEquals(List.of("out", "in", "old"), rows());
        prefs().edit().putInt("storage_days", 7).commit();
        // With 7 days, the 10-day-old row is pruned on resume, leaving the two recent ones.
        resume();
        assertEquals(List.of("out", "in"), rows());
    }

    @Test
    public void fetchRunsOnResumeRefreshAndBroadcastAndAfterAFailure() throws Exception {
        start();
        String a = server.addEvent(PHONE, "17", "a", now.minusMinutes(5));
        resume();
        // The first fetch after start found no events, so last_msg is still empty and days is the
        // default 7.
        assertEquals(Map.of("token", MyFirebaseMessagingService.getStoredToken(context), "last_msg", "", "days", "7"), lastFetch());
        // The local event table stores the event time as yyyy-MM-dd HH:mm:ss under the event's
        // uuid.
        assertEquals(now.minusMinutes(5).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                DatabaseUtils.stringForQuery(new EventDbHelper(context).getReadableDatabase(),
                        "SELECT event_datetime FROM event WHERE event_uuid=?", new String[] {a}));
        server.addEvent(PHONE, "17", "b", now);
        // The refresh listener is read from the SwipeRefreshLayout's mListener field, so calling
        // it acts like a user's pull.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(main.findViewById(R.id.swiperefresh), "mListener");
        pull.onRefresh();
        waitFor(() -> rows().equals(List.of("b", "a")));
        // last_msg now names a, the newest event known before this fetch.
        assertEquals(a, lastFetch().get("last_msg"));

        server.stop();
        pull.onRefresh();
        // The failed fetch must still clear fetchingEvents for this wait to end.
        waitFor(() -> !main.fetchingEvents);
        // Whatever URL the restarted server reports is stored, so the next fetch reaches it.
        prefs().edit().putString("server_url", server.start()).commit();
        server.addEvent(PHONE, "17", "c", now.plusSeconds(1));
        // A local EVENT_UPDATE broadcast is the third trigger; c appearing shows that fetching
        // works again after the failure.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MyFirebaseMessagingService.EVENT_UPDATE));
        waitFor(() -> rows().equals(List.of("c", "b", "a")));
    }

    @Test
    public void pushOfNewEventAcksNotifiesAndOpenMainFetches() throws Exception {
        start();
        String id = server.addEvent(PHONE, "17", "Иван вошёл в школу", now);
        // A data message with the event's uuid and text, as the service receives it.
        service().onMessageReceived(new RemoteMessage(Map.of("event_uuid", id, "text", "Иван вошёл в школу")));
        // The notification is posted with the uuid as tag and 0 as id.
        assertNotNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id, 0));
        // Exactly one ack arrives, and the open MainActivity fetches the new event into its list.
        waitFor(() -> server.received("ack/").size() == 1 && rows().equals(List.of("Иван вошёл в школу")));
        assertEquals(id, server.received("ack/").get(0).get("event_uuid"));
        // receive_datetime is day.month.year with a 24-hour time, unlike the event table's
        // year-first order.
        assertTrue(server.received("ack/").get(0).get("receive_datetime").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void pushOfKnownIdOrWithoutIdDoesNothing() throws Exception {
        start();
        String id = server.addEvent(PHONE, "17", "a", now);
        resume();
        int fetches = server.received("events/").size();
        // One message carries a uuid that was already fetched, the other carries no uuid at all.
        service().onMessageReceived(new RemoteMessage(Map.of("event_uuid", id, "text", "a")));
        service().onMessageReceived(new RemoteMessage(Map.of("text", "b")));
        // Nothing is expected to happen, so the test idles a fixed 0.5 s (25 rounds of 20 ms)
        // instead of waiting on a condition.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        // Neither message triggered a fetch or an ack.
        assertEquals(fetches, server.received("events/").size());
        assertTrue(server.received("ack/").isEmpty());
    }

    @Test
    public void startUpAndNewTokenRegisterTheDevice() throws Exception {
        // These Build values decide the device field sent at registration.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 8");
        start();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, MyFirebaseMessagingService.getStoredToken(context));
        // The registration body holds the token, the phone without its plus, the manufacturer and
        // model joined by a space, and the app version.
        assertEquals(Map.of("token", token, "phone", PHONE, "device", "Xiaomi Redmi Note 8", "version", "3.20"),
                server.received("endpoint/").get(0));
        // A new token is both stored and registered again, as a second endpoint/ request.
        service().onNewToken("fresh");
        waitFor(() -> server.received("endpoint/").size() == 2);
        assertEquals("fresh", server.received("endpoint/").get(1).get("token"));
        assertEquals("fresh", MyFirebaseMessagingService.getStoredToken(context));
    }

    /**
     * Sets a manufacturer and registers that maker's auto-start screen with the package manager.
     * It also clears MainActivity's static autoStartChecked, which otherwise stays set across
     * activity instances, so the offer is made again.
     */
    ComponentName xiaomi() {
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(screen);
        ReflectionHelpers.setStaticField(MainActivity.class, "autoStartChecked", false);
        return screen;
    }

    /**
     * Taps the positive button, then idles so the work the click posts runs.
     */
    static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A seconds offset shared across addEvents calls, so each event is one second later than the
     * one before and no two share a time.
     */
    int added;

    void addEvents(int count) throws Exception {
        for (int i = 0; i < count; i++) server.addEvent(PHONE, "17", "e", now.plusSeconds(added++));
        // The resume fetches the new batch.
        resume();
    }

    @Test
    public void startUpChecksPlayServicesAsksNotificationsOffersAutoStartAndReview() throws Exception {
        ComponentName screen = xiaomi();
        start();
        // The start-up check leaves a fragment attached under this tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SupportLifecycleFragmentImpl"));
        // Notification permission is requested when it is not granted.
        assertEquals(POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        clickOk(ShadowDialog.getLatestDialog());
        // OK on the auto-start dialog opens the registered auto-start screen.
        assertEquals(screen, shadowOf(main).getNextStartedActivity().getComponent());
        addEvents(9);
        // After 9 events, no service has been started yet.
        assertNull(shadowOf(main.getApplication()).peekNextStartedService());
        addEvents(1);
        // The 10th event starts the in-app review service, so the review is offered at exactly ten
        // events.
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE",
                shadowOf(main.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void startUpAsksNothingAlreadySettled() throws Exception {
        xiaomi();
        // With the permission already granted, no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        start();
        assertNull(shadowOf(main).getLastRequestedPermission());
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second MainActivity adds no dialog; the one counted is still from start().
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        clickOk(ShadowDialog.getLatestDialog());
        // Even with the static flag cleared, a third instance shows no dialog, so the earlier OK
        // is remembered beyond that flag.
        ReflectionHelpers.setStaticField(MainActivity.class, "autoStartChecked", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
