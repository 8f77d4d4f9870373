package com.solrolor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.ui.auth.PhoneSignInActivity;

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

    @Test
    public void telegramSignsInOnceTheBotConfirmsTheKey() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.telegram_login).performClick();
        TelegramAuth telegram = next(login, TelegramAuth.class);
        waitFor(() -> shadowOf(telegram).peekNextStartedActivity() != null);
        Intent botLink = shadowOf(telegram).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, botLink.getAction());

        telegram.findViewById(R.id.telegram_confirm).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(!telegram.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        server.confirmTelegram(botLink.getData().getQueryParameter("start"), PHONE);
        telegram.findViewById(R.id.telegram_confirm).performClick();
        waitFor(telegram::isFinishing);
        returnResult(login, telegram);
        assertTrue(login.isFinishing());
        assertEquals("+" + PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    Intent smsRequest;

    /** The FirebaseUI stand-in's screen, a phone number field and a button, that sms_login opens. */
    PhoneSignInActivity smsScreen(Login login) {
        login.findViewById(R.id.sms_login).performClick();
        smsRequest = shadowOf(login).getNextStartedActivity();
        assertEquals(PhoneSignInActivity.class.getName(),
                login.getPackageManager().resolveActivity(smsRequest, 0).activityInfo.name);
        return Robolectric.buildActivity(PhoneSignInActivity.class, new Intent(smsRequest)).setup().get();
    }

    void returnSmsResult(Login login, PhoneSignInActivity sms) {
        shadowOf(login).receiveResult(smsRequest, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
    }

    @Test
    public void smsSignInClosesLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        PhoneSignInActivity sms = smsScreen(login);
        ViewGroup form = (ViewGroup) ((ViewGroup) sms.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("+" + PHONE);
        form.getChildAt(1).performClick();
        waitFor(sms::isFinishing);
        returnSmsResult(login, sms);
        assertTrue(login.isFinishing());
        assertEquals("+" + PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void cancelledSmsSignInClosesLoginWithNoUser() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        PhoneSignInActivity sms = smsScreen(login);
        sms.onBackPressed();
        returnSmsResult(login, sms);
        assertTrue(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void logoutSignsOutAndOpensLogin() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(main, Login.class);
    }
}
