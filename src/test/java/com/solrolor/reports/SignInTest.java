package com.solrolor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    @Test
    public void incomingCallSignsInAndMainListsTheUsersEvents() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Login login = next(main, Login.class);
        login.findViewById(R.id.call_login).performClick();
        Call call = next(login, Call.class);
        ((TextView) call.findViewById(R.id.phone_number)).setText("9001234567");
        call.findViewById(R.id.call).performClick();
        waitFor(() -> shadowOf(call).peekNextStartedActivity() != null);
        EnterCode enterCode = next(call, EnterCode.class);
        ((TextView) enterCode.findViewById(R.id.confirmation_code)).setText(server.codeFor(PHONE));
        waitFor(enterCode::isFinishing);
        returnResult(call, enterCode);
        returnResult(login, call);
        assertTrue(login.isFinishing());
        assertEquals("+" + PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        controller.pause().resume();
        waitFor(() -> !server.received("endpoint/").isEmpty());
        server.addEvent(PHONE, "17", "Иван вошёл в школу", LocalDateTime.now());
        controller.pause().resume();
        ListView list = main.findViewById(R.id.eventList);
        waitFor(() -> list.getAdapter().getCount() == 1 && !((ListItem) list.getAdapter().getItem(0)).text.startsWith("У вас"));
        assertEquals("Иван вошёл в школу", ((ListItem) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void invalidNumberShowsErrorAndSendsNothing() {
        Call call = Robolectric.buildActivity(Call.class).setup().get();
        ((TextView) call.findViewById(R.id.phone_number)).setText("900123");
        call.findViewById(R.id.call).performClick();
        assertEquals(call.getString(R.string.fui_invalid_phone_number), ((TextInputLayout) call.findViewById(R.id.phone_layout)).getError());
        assertTrue(server.received("phone_reg/request/").isEmpty());
    }

    @Test
    public void wrongCodeGivesToastAndNoUser() throws Exception {
        Call call = Robolectric.buildActivity(Call.class).setup().get();
        ((TextView) call.findViewById(R.id.phone_number)).setText("9001234567");
        call.findViewById(R.id.call).performClick();
        waitFor(() -> shadowOf(call).peekNextStartedActivity() != null);
        EnterCode enterCode = next(call, EnterCode.class);
        String wrong = server.codeFor(PHONE).equals("1111") ? "2222" : "1111";
        ((TextView) enterCode.findViewById(R.id.confirmation_code)).setText(wrong);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(!enterCode.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
