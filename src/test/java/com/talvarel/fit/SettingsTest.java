/*
 * Exercises the settings tab, index 4, of MainActivity for the leader account. Each profile row
 * opens an AlertDialog whose positive button sends the new value to the test server. The tests
 * check the dialog's success or error view, the server record, the shown text and Global. The
 * open, edit and pick helpers drive these dialogs through Robolectric shadows, idling the main
 * looper so a dialog exists before it is read. Further tests cover the BMI after weight and height
 * edits, gender and step goal, the contact actions, logout, and a dialog answered after its
 * activity is destroyed.
 */
package com.talvarel.fit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quavonix.jam.kesehatan.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {
    /**
     * Logs in with the given code and switches MainActivity to the settings tab, index 4.
     */
    static Activity settings(String email, String code) throws Exception {
        Activity main = launchLoggedIn(email, code);
        HealthTest.tab(main, 4);
        return main;
    }

    /**
     * Idling the main looper after the click lets the dialog be built and shown before it is taken
     * as the latest dialog.
     */
    static AlertDialog open(Activity main, int item) {
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types a value into an edit dialog and sends it; the dialog once it has its answer. */
    static AlertDialog edit(Activity main, int item, String value) throws Exception {
        AlertDialog dialog = open(main, item);
        ((EditText) dialog.findViewById(R.id.editDialogText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The negative button becomes enabled again once the request is over, so waiting on it
        // waits for the server's answer.
        idleUntil(() -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        return dialog;
    }

    /**
     * Reads one key of the leader's server record. optString returns an empty string for an absent
     * key.
     */
    static String profile(String key) throws Exception {
        return server.users.getJSONObject("siti@example.com").optString(key);
    }

    @Test
    public void showsProfileAndEditsEachTextField() throws Exception {
        Activity main = settings("siti@example.com", "123456");
        assertEquals("Perempuan", text(main, R.id.textview_jenis));
        assertEquals("W100", text(main, R.id.textview_imei));
        assertEquals("K7", text(main, R.id.textview_kloter));

        // The four arrays are parallel: index i pairs a settings row, the view showing its value,
        // the server key and the value typed.
        int[] items = {R.id.setting_nama, R.id.setting_lahir, R.id.setting_account_no, R.id.setting_paspor, R.id.setting_kloter, R.id.setting_porsi};
        int[] shown = {R.id.textview_nama, R.id.textview_lahir, R.id.textview_account_no, R.id.textview_paspor, R.id.textview_kloter, R.id.textview_porsi};
        String[] keys = {"name", "birth_date", "account_no", "passport", "kloter", "porsi"};
        String[] values = {"Siti A. Rahma", "1961-06-02", "ACC 2", "Y 456", "K8", "P-100"};
        for (int i = 0; i < items.length; i++) {
            AlertDialog dialog = edit(main, items[i], values[i]);
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.successDialogEditText).getVisibility());
            assertEquals(values[i], profile(keys[i]));
            assertEquals(values[i], text(main, shown[i]));
        }
    }

    @Test
    public void editAnsweredAfterTheActivityIsGoneDoesNotCrash() throws Exception {
        launchLoggedIn("siti@example.com", "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HealthTest.tab(controller.get(), 4);
        // The dialog is answered and then dismissed with back. A null result from
        // waiterCrashAfterDestroy means nothing crashed after the activity was destroyed, and the
        // server still received the new name.
        assertNull(waiterCrashAfterDestroy(controller, () -> {
            AlertDialog dialog = open(controller.get(), R.id.setting_nama);
            ((EditText) dialog.findViewById(R.id.editDialogText)).setText("Siti Baru");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog.onBackPressed();
        }));
        assertEquals("Siti Baru", profile("name"));
    }

    @Test
    public void failedEditShowsErrorAndKeepsOldValue() throws Exception {
        Activity main = settings("siti@example.com", "123456");
        // With the server stopped the edit fails: the error view shows, the send button stays
        // enabled, and Global.nama and the shown name keep the old value.
        server.stop();
        AlertDialog dialog = edit(main, R.id.setting_nama, "Nama Baru");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorDialogEditText).getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("Siti Aminah", Global.nama);
        assertEquals("Siti Aminah", text(main, R.id.textview_nama));
        // Restarts the server that this test stopped.
        serve();
    }

    @Test
    public void weightAndHeightShowNewBmiAndHeightOfOneIsNotSent() throws Exception {
        Activity main = settings("siti@example.com", "123456");
        edit(main, R.id.setting_berat, "70");
        assertEquals("27.3", text(main, R.id.textview_bmi));
        // With weight 70, a height of 175 gives 70 / 1.75² = 70 / 3.0625 ≈ 22.86, which is shown
        // as 22.9.
        edit(main, R.id.setting_tinggi, "175");
        assertEquals("22.9", text(main, R.id.textview_bmi));
        assertEquals("175", text(main, R.id.textview_tinggi));

        // A height of 1 closes the dialog at once, and the server still holds 175, so no request
        // was sent.
        AlertDialog dialog = open(main, R.id.setting_tinggi);
        ((EditText) dialog.findViewById(R.id.editDialogText)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("175", profile("height"));
    }

    /** Turns the dialog's picker to an index, as a user's scroll does. */
    static void pick(AlertDialog dialog, int index) {
        // setValueInternal is NumberPicker's private setter. Passing true makes it notify the
        // value-change listener as a scroll does, which the public setValue does not.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, shadowOf(dialog).getView(), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, index), ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    @Test
    public void genderGoalAndRepetitionsUpdateTheGoal() throws Exception {
        Activity main = settings("siti@example.com", "123456");
        AlertDialog gender = open(main, R.id.setting_jenis);
        // Item 0 of the gender list sets 'L', shown as "Laki-laki".
        shadowOf(gender).clickOnItem(0);
        assertEquals('L', Global.gender);
        assertEquals("Laki-laki", text(main, R.id.textview_jenis));

        AlertDialog goal = open(main, R.id.setting_target);
        // Picker index 10 makes the per-repetition goal 1100, shown in textview_target.
        // Global.stepGoal becomes 2200, or 2 × 1100. Rep index 2 later gives 3 × 1100 = 3300.
        pick(goal, 10);
        goal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2200, Global.stepGoal);
        assertEquals("1100", text(main, R.id.textview_target));

        AlertDialog rep = open(main, R.id.setting_repetisi);
        pick(rep, 2);
        rep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3300, Global.stepGoal);
        // The three values are saved in the background, so the test waits until the server record
        // holds all of them as strings.
        idleUntil(() -> profile("gender").equals("L") && profile("goal").equals("1100") && profile("repetition").equals("3"));
    }

    @Test
    public void contactDialsOpensWhatsAppAndChat() throws Exception {
        Activity main = settings("siti@example.com", "123456");
        AlertDialog contact = open(main, R.id.setting_contact_us);
        contact.findViewById(R.id.contact_call_btn).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart drops the "tel:" scheme, leaving just the number from the string
        // resource.
        assertEquals(main.getString(R.string.setting_contact_call_number), dial.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.contact_wa_btn).performClick();
        Intent wa = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("com.whatsapp", wa.getPackage());

        contact.findViewById(R.id.contact_chat_btn).performClick();
        Activity chat = next(main);
        assertTrue(chat instanceof ZopimChatActivity);
        // The chat screen's first content child shows the name, email and phone, each on its own
        // line.
        assertEquals("Siti Aminah\nsiti@example.com\n0811",
                ((TextView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void logoutClearsLoginAndRegimenAndGoesToLogin() throws Exception {
        // The leader's record gets a regimen date of today(-10) before logout. A different account
        // then signs in on the same login screen.
        server.users.getJSONObject("siti@example.com").put("regimen_date", today(-10));
        Activity main = settings("siti@example.com", "123456");
        main.findViewById(R.id.setting_logout).performClick();
        LoginActivity login = (LoginActivity) next(main);
        assertTrue(main.isFinishing());
        assertEquals("", Global.nama);
        assertFalse(Global.readPrefs(RuntimeEnvironment.getApplication()));

        ((EditText) login.findViewById(R.id.editTextUser)).setText("ahmad@example.com");
        login.findViewById(R.id.buttonSendCode).performClick();
        idleUntil(() -> shown(login, R.id.editTextKode));
        ((EditText) login.findViewById(R.id.editTextKode)).setText(server.outbox.get("ahmad@example.com"));
        login.findViewById(R.id.buttonSignIn).performClick();
        Activity ahmad = next(login);
        assertTrue(shown(ahmad, R.id.regimen));
        // The new account sees the regimen view, and its stepGoal equals stepPerRepGoal × repGoal
        // rather than a value carried over from before logout.
        assertEquals(Global.stepPerRepGoal * Global.repGoal, Global.stepGoal);
    }

    @Test
    public void crashHandlerIsTheApplication() {
        // The default uncaught exception handler is the SHLApp application.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SHLApp);
    }
}
