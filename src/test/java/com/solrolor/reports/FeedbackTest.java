/*
 * Checks the feedback form, the feedback processing list, the menu flags and the storage-days
 * setting against the stub backend. main signs in and launches MainActivity. send fills
 * FeedbackActivity as a user would and returns the toast that one tap produced, so each assertion
 * can name the message it expects. Screens reached from menus are built with next, and Volley
 * answers are awaited with waitFor.
 */
package com.solrolor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTestBase {

    /**
     * ALERTS is the type label sent for spinner position 1; FILL is the toast for missing required
     * fields.
     */
    static final String ALERTS = "Не приходят оповещения", FILL = "Заполните все необходимые поля";
    /**
     * The form's fields, in the order send's arguments fill them.
     */
    static final int[] FIELDS = {R.id.schoolNumber, R.id.pupilName, R.id.className, R.id.emailText, R.id.feedback_text};

    ActivityController<MainActivity> controller;

    MainActivity main() {
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static void pick(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position, false);
        // Idling runs the selection callback, which shows or hides fields according to the chosen
        // type.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the type, fills school, pupil, class, email and text, taps send; the toast it gave, if any. */
    static String send(Activity feedback, int type, String... fields) {
        pick(feedback, R.id.spinner, type);
        // Only as many fields as are given get set, and the rest keep their old text, so callers
        // pass empty strings to clear them.
        for (int i = 0; i < fields.length; i++) ((TextView) feedback.findViewById(FIELDS[i])).setText(fields[i]);
        // Resetting first makes the result null when the tap shows no toast, instead of returning
        // an older one.
        ShadowToast.reset();
        feedback.findViewById(R.id.send_feedback).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void remoteFlagsShowHiddenMenuItems() throws Exception {
        // The first flag unlocks feedback processing and the second report processing;
        // ReportTest's false, true shows only the report item.
        server.setMenuFlags(PHONE, true, true);
        MainActivity main = main();
        // menu stays null until the options menu exists, and the items turn visible only once the
        // flags are fetched.
        waitFor(() -> main.menu != null && main.menu.findItem(R.id.feedback_processing).isVisible()
                && main.menu.findItem(R.id.report_processing).isVisible());
    }

    @Test
    public void feedbackFromMenuReachesServerAndCloses() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.feedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        // Send stays hidden until a type is picked.
        assertFalse(feedback.findViewById(R.id.send_feedback).isShown());
        pick(feedback, R.id.spinner, 1);
        assertTrue(feedback.findViewById(R.id.emailText).isShown());
        // Type 1 asks for an email and hides the free text.
        assertFalse(feedback.findViewById(R.id.feedback_text).isShown());
        send(feedback, 1, "17", "Иванов Иван", "5А", "parent@example.com");
        waitFor(feedback::isFinishing);
        assertEquals("Обратная связь отправлена успешно, мы обязательно сообщим о результате",
                ShadowToast.getTextOfLatestToast());
        // The sent body holds the phone without its plus, the messaging token, the type label,
        // empty text for this type, and the filled fields.
        assertEquals(Map.of("feedback_phone", PHONE, "feedback_token", FirebaseMessaging.getInstance().getToken().getResult(),
                "feedback_type", ALERTS, "feedback_text", "", "school_number", "17", "pupil_name", "Иванов Иван",
                "email", "parent@example.com", "class_name", "5А"), server.received("feedback/").get(0));
    }

    @Test
    public void incompleteFormsInvalidEmailAndNoUserSendNothing() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Without a signed-in user, the form refuses before it checks any field.
        assertEquals("Невозможно отправить обратную связь. Необходимо авторизоваться с номером телефона",
                send(feedback, 2, "17", "", "", "", "Нет событий"));
        signIn();
        // Type 1 needs an email: an empty one gives FILL, a malformed one the email toast.
        assertEquals(FILL, send(feedback, 1, "17", "Иванов Иван", "5А", ""));
        assertEquals("Укажите корректный email", send(feedback, 1, "17", "Иванов Иван", "5А", "parent@"));
        // Type 2 still needs a school number.
        assertEquals(FILL, send(feedback, 2, "", "", "", "", "Нет событий"));
        // For type 2, school and text are enough; pupil, class and email may stay empty.
        send(feedback, 2, "17", "", "", "", "Нет событий");
        waitFor(feedback::isFinishing);
        // Only the last attempt reached the server.
        assertEquals(1, server.received("feedback/").size());
        assertEquals("Другое", server.received("feedback/").get(0).get("feedback_type"));
    }

    @Test
    public void failedSendKeepsScreenAndInput() throws Exception {
        signIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With the server stopped, the send fails at the network level.
        server.stop();
        send(feedback, 2, "17", "", "", "", "Нет событий");
        waitFor(() -> "Ошибка отправки обратной связи, попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the screen stays open and keeps the typed text for another try.
        assertFalse(feedback.isFinishing());
        assertEquals("Нет событий", ((TextView) feedback.findViewById(R.id.feedback_text)).getText().toString());
    }

    @Test
    public void processingListsFeedbackTheServerHolds() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.feedback);
        FeedbackActivity feedback = next(main, FeedbackActivity.class);
        send(feedback, 2, "17", "", "", "", "Нет событий");
        waitFor(feedback::isFinishing);
        shadowOf(main).clickMenuItem(R.id.feedback_processing);
        ListView list = next(main, FeedbackProcessingActivity.class).findViewById(R.id.feedbackListView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The label is the school number, a dash, then the type label.
        assertEquals("17 - Другое", list.getAdapter().getItem(0));
    }

    @Test
    public void processingFailureGivesToast() throws Exception {
        signIn();
        server.stop();
        // setup() resumes the screen, so the fetch starts at once and its failure produces the
        // toast.
        Robolectric.buildActivity(FeedbackProcessingActivity.class).setup();
        waitFor(() -> "Ошибка получения обратной связи".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chosenStorageDaysPruneAndFetch() throws Exception {
        MainActivity main = main();
        waitFor(() -> !server.received("endpoint/").isEmpty());
        server.addEvent(PHONE, "17", "Иван вошёл в школу", LocalDateTime.now().minusDays(2));
        controller.pause().resume();
        ListView list = main.findViewById(R.id.eventList);
        // A two-day-old event is kept under the default 7 days.
        waitFor(() -> ((ListItem) list.getAdapter().getItem(0)).text.equals("Иван вошёл в школу"));
        shadowOf(main).clickMenuItem(R.id.settings);
        Settings settings = next(main, Settings.class);
        // Position 0 is the 1-day choice, as the next assertion proves.
        pick(settings, R.id.storage_days, 0);
        assertEquals(1, new Settings().getStorageDays(context));
        controller.pause().resume();
        // This is read right after resume, without waiting, because the local prune of the
        // two-day-old row happens before any answer arrives.
        assertEquals("У вас пока нет событий", ((ListItem) list.getAdapter().getItem(0)).text);
        // The next fetch asks the server for 1 day.
        waitFor(() -> server.received("events/").stream().anyMatch(p -> "1".equals(p.get("days"))));
    }
}
