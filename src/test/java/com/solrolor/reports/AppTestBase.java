/*
 * Gives each test a fresh StubBackend, whose URL is stored as server_url before any screen starts,
 * and a signed-out FirebaseAuth. A test is therefore signed in only after it calls signIn. The
 * static helpers do what Android does between screens: waitFor pumps the main looper while Volley
 * answers arrive, next builds the screen another one started, and returnResult delivers a finished
 * screen's result. A typical test signs in if needed, builds a screen, then alternates waitFor and
 * next.
 */
package com.solrolor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import backend.StubBackend;
import com.google.firebase.auth.FirebaseAuth;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub backend for each test, points the app at it, and joins screens as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The phone that signIn's token carries, written without its plus sign; tests key the stub's
     * users by it.
     */
    static final String PHONE = "79001234567";

    StubBackend server;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new StubBackend(0);
        context = RuntimeEnvironment.getApplication();
        // commit() makes the URL readable before the test builds any screen.
        context.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, 0).edit()
                .putString("server_url", server.start()).commit();
        // Each test thus starts signed out, whatever earlier tests did.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as the stub backend's custom token for PHONE would. */
    void signIn() {
        // The phone goes in with a leading plus, as the phone_number claim.
        String payload = "{\"phone_number\":\"+" + PHONE + "\"}";
        // Three dot-separated parts, in the layout of a JWT; the middle one is the URL-safe,
        // unwrapped, unpadded Base64 of payload. The returned task is not awaited.
        FirebaseAuth.getInstance().signInWithCustomToken("e30." + Base64.encodeToString(payload.getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".x");
    }

    /** Runs the main looper, where Volley answers, until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms, about 10 s. The condition is checked first, so one that already
        // holds returns without idling.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // When time runs out, this fails the test with a plain assertion error.
        assertTrue(condition.getAsBoolean());
    }

    /** The screen that the given one started, created and resumed with the same intent. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so two calls reach two
        // different started screens. If nothing was started, the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The same intent is reused so extras such as report_uuid reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity to, Activity finished) {
        // The finished screen's intent is passed as the one that started it, together with the
        // code and data it set.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
