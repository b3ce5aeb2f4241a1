/*
 * Drives the login screen end to end against the test server: asking for a code by email, signing
 * in with that code, registering, and starting with a login that was already saved. Each test
 * builds a LoginActivity under Robolectric, types into its fields and clicks its buttons. It then
 * waits with idleUntil until the loading panel hides or a target view appears. Finally it checks
 * the views, the shared Global state, and the server's user records or mailed codes. Tests that
 * stop the server call serve() again so the server runs for later tests. The askCode and register
 * helpers are static so other test classes can share them.
 */
package com.talvarel.fit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavonix.jam.kesehatan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    @Test
    public void startWhenLoggedInOpensMainWithProfileTeamPositionAndSendsToken() throws Exception {
        // The code given matches this account, so start skips the login screen and lands on
        // MainActivity with profile, team and location already filled in.
        Activity main = launchLoggedIn("siti@example.com", "123456");
        assertTrue(main instanceof MainActivity);
        assertEquals("Siti Aminah", Global.nama);
        assertEquals(1, Global.teamStatus);
        assertEquals("Budi", Global.teamMembers.get(0).name);
        // The delta of 1e-6 allows for floating-point rounding in the stored latitude.
        assertEquals(21.4225, Global.location.latitude, 1e-6);
        // The device token reaches the server in the background, so the test waits for the record
        // to gain a "device" key before comparing it with the Firebase token.
        idleUntil(() -> server.users.getJSONObject("siti@example.com").has("device"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.users.getJSONObject("siti@example.com").getString("device"));
    }

    @Test
    public void startWithEmptyGendersOpensMain() throws Exception {
        // An empty gender on both records must map to 'U'. It is checked from both sides: as the
        // leader, through the member list, and as the member, through leaderUser.
        server.users.getJSONObject("siti@example.com").put("gender", "");
        server.users.getJSONObject("budi@example.com").put("gender", "");
        assertTrue(launchLoggedIn("siti@example.com", "123456") instanceof MainActivity);
        assertEquals('U', Global.gender);
        assertEquals('U', Global.teamMembers.get(0).gender);
        assertTrue(launchLoggedIn("budi@example.com", "654321") instanceof MainActivity);
        assertEquals('U', Global.leaderUser.gender);
    }

    @Test
    public void startWithCodeNoLongerValidGoesToLogin() throws Exception {
        // "000000" is not this account's code, so start falls back to the login screen and
        // Global.email is left as an empty string.
        assertTrue(launchLoggedIn("siti@example.com", "000000") instanceof LoginActivity);
        assertEquals("", Global.email);
    }

    /**
     * Opens a fresh login screen, submits the email for a code and waits until the request is
     * over, whether it succeeded or failed. Callers then read the outcome from the views.
     */
    static LoginActivity askCode(String email) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUser)).setText(email);
        login.findViewById(R.id.buttonSendCode).performClick();
        idleUntil(() -> !shown(login, R.id.loadingPanel));
        return login;
    }

    @Test
    public void askCodeByEmailShowsCodeStepAndChangeGoesBack() throws Exception {
        LoginActivity login = askCode("siti@example.com");
        assertTrue(shown(login, R.id.editTextKode));
        assertTrue(shown(login, R.id.buttonSignIn));
        // The server's outbox holds the mailed code, which is six characters long.
        assertEquals(6, server.outbox.get("siti@example.com").length());

        // Change goes back to the email step, hides the code field and empties the email field.
        login.findViewById(R.id.buttonChange).performClick();
        assertTrue(shown(login, R.id.buttonSendCode));
        assertFalse(shown(login, R.id.editTextKode));
        assertEquals("", text(login, R.id.editTextUser));
    }

    @Test
    public void askCodeErrors() throws Exception {
        // A malformed address fails before any request, so the outbox stays empty. A well-formed
        // but unknown address fails at the server, and the send button is enabled again for a
        // retry.
        LoginActivity login = askCode("not-an-email");
        assertEquals(login.getString(R.string.message_invalid_email), text(login, R.id.errorUsernameText));
        assertTrue(server.outbox.isEmpty());

        login = askCode("nobody@example.com");
        assertEquals(login.getString(R.string.message_send_code_failed), text(login, R.id.errorUsernameText));
        assertTrue(login.findViewById(R.id.buttonSendCode).isEnabled());
    }

    @Test
    public void askCodeAgainAfterUnreachableServerSucceeds() throws Exception {
        // The first request fails with the server stopped. After serve() a second click on the
        // same screen must reach the code step, so the failure left no stuck state.
        server.stop();
        LoginActivity login = askCode("siti@example.com");
        assertEquals(login.getString(R.string.message_send_code_failed), text(login, R.id.errorUsernameText));
        serve();
        login.findViewById(R.id.buttonSendCode).performClick();
        idleUntil(() -> !shown(login, R.id.loadingPanel));
        assertTrue(shown(login, R.id.editTextKode));
    }

    @Test
    public void codeSentBeforeItsWaiterWaitsStillShowsCodeStep() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUser)).setText("siti@example.com");
        // While the test holds emailTaskObj's lock, code that synchronizes on it cannot proceed.
        // The click and the request's success both happen inside the lock, so the code step must
        // still appear once it is released. This covers a result signalled before its waiter
        // waits.
        synchronized (login.emailTaskObj) {
            login.findViewById(R.id.buttonSendCode).performClick();
            idleUntil(() -> Global.isSendCodeSuccess);
        }
        idleUntil(() -> shown(login, R.id.editTextKode));
    }

    @Test
    public void signInWithMailedCodeSavesLoginAndOpensMain() throws Exception {
        LoginActivity login = askCode("budi@example.com");
        ((EditText) login.findViewById(R.id.editTextKode)).setText(server.outbox.get("budi@example.com"));
        login.findViewById(R.id.buttonSignIn).performClick();
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(Global.isTeamMember);
        assertEquals("Siti Aminah", Global.leaderUser.name);
        assertEquals(21.42, Global.location.latitude, 1e-6);
        // Clearing Global.email before readPrefs shows that the email comes back from saved
        // preferences, not from memory.
        Global.email = "";
        assertTrue(Global.readPrefs(RuntimeEnvironment.getApplication()));
        assertEquals("budi@example.com", Global.email);
        idleUntil(() -> server.users.getJSONObject("budi@example.com").has("device"));
    }

    @Test
    public void signInWithWrongCodeShowsInvalidCode() throws Exception {
        LoginActivity login = askCode("budi@example.com");
        ((EditText) login.findViewById(R.id.editTextKode)).setText("000000");
        login.findViewById(R.id.buttonSignIn).performClick();
        idleUntil(() -> shown(login, R.id.errorCodeText));
        assertEquals(login.getString(R.string.message_invalid_code), text(login, R.id.errorCodeText));
        // After a wrong code the sign-in button is usable again, and readPrefs returns false
        // because no login was saved.
        assertTrue(login.findViewById(R.id.buttonSignIn).isEnabled());
        assertFalse(Global.readPrefs(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void signInWithServerDownShowsConnectionError() throws Exception {
        LoginActivity login = askCode("budi@example.com");
        ((EditText) login.findViewById(R.id.editTextKode)).setText(server.outbox.get("budi@example.com"));
        server.stop();
        login.findViewById(R.id.buttonSignIn).performClick();
        idleUntil(() -> shown(login, R.id.errorCodeText));
        assertEquals(login.getString(R.string.message_error_connection), text(login, R.id.errorCodeText));
        assertFalse(Global.readPrefs(RuntimeEnvironment.getApplication()));
        // Restarts the server that this test stopped.
        serve();
    }

    /**
     * Fills the email, phone and watch id fields, clicks register and waits for the loading panel
     * to hide.
     */
    static void register(LoginActivity login, String email, String phone, String watch) throws Exception {
        ((EditText) login.findViewById(R.id.editTextRegisEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextRegisPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.editTextRegisJamId)).setText(watch);
        login.findViewById(R.id.buttonRegis).performClick();
        idleUntil(() -> !shown(login, R.id.loadingPanel));
    }

    @Test
    public void registerShowsEachFieldErrorAndTheResult() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView toRegis = login.findViewById(R.id.textViewSwitchToRegis);
        ((Spanned) toRegis.getText()).getSpans(0, toRegis.length(), ClickableSpan.class)[0].onClick(toRegis);
        assertTrue(shown(login, R.id.regisPanel));
        assertFalse(shown(login, R.id.loginPanel));

        // A bad email with an empty phone and an empty watch id shows all three field errors at
        // once.
        register(login, "bad", "", "");
        assertTrue(shown(login, R.id.textViewRegisEmailError));
        assertTrue(shown(login, R.id.textViewRegisPhoneError));
        assertEquals(login.getString(R.string.message_invalid_watch), text(login, R.id.textViewRegisWatchError));

        // A valid request shows the good result, and the server stores the watch id under "imei".
        register(login, "rina@example.com", "0815", "W300");
        assertTrue(shown(login, R.id.textViewRegResultGood));
        assertEquals("W300", server.users.getJSONObject("rina@example.com").getString("imei"));

        // A second registration with the same phone number ends with the bad-parameter message.
        register(login, "other@example.com", "0815", "W301");
        assertEquals(login.getString(R.string.message_error_bad_reg_param), text(login, R.id.textViewRegResultBad));

        TextView toLogin = login.findViewById(R.id.textViewSwitchToLogin);
        ((Spanned) toLogin.getText()).getSpans(0, toLogin.length(), ClickableSpan.class)[0].onClick(toLogin);
        assertTrue(shown(login, R.id.loginPanel));
        // Switching back to login hides the earlier bad result.
        assertFalse(shown(login, R.id.textViewRegResultBad));
    }
}
