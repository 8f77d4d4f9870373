/*
 * Resolves the launcher activity from the package's launch intent and builds it under Robolectric
 * with that same intent. Before building, it points the app at a fresh StubBackend. It then pumps
 * the main looper for about two seconds, reports the resumed screen and any screen it opened, and
 * stops the server.
 */
package com.solrolor.reports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: starts the stub backend, points the app at it and launches the manifest's
 * launcher activity under Robolectric as Android's launcher would, printing the app's log
 * (README: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        // Routes android.util.Log output to the console, which is how the app's log gets printed.
        ShadowLog.stream = System.out;
        StubBackend server = new StubBackend(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so the launched activity's first request already uses
        // the stub's URL.
        context.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, 0).edit()
                .putString("server_url", server.start()).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Takes the class name from the launch intent's component, so no screen is hard-coded
        // here.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible, as a real launch would.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // 100 rounds of 20 ms, about 2 s. Each idle runs posted main-thread work, while the sleep
        // gives Volley's network threads time to answer.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // peek leaves the started intent queued; it is null when the screen started nothing.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println(activity.getLocalClassName() + " is resumed"
                + (next == null ? "" : "; it opened " + next.getComponent().getShortClassName()));
        server.stop();
    }
}
