/*
 * Drives a login screen with three flows: request an emailed code, sign in with that code, or
 * register a new account. Each flow shows a loading panel, starts a background thread that blocks
 * on an APITaskObject, and then starts the matching API task. When the object is done, the waiter
 * switches to the UI thread and reads the outcome from Global flags or from the task object.
 * Sign-in uses three such waiters that share a static counter, and only the waiter that brings the
 * counter to MAX_TASK finishes the flow. On success it saves prefs, sends the Firebase token and
 * opens MainActivity. The lifecycle methods record this activity in Global.activeActivity while it
 * is in front.
 */
package com.talvarel.fit;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talvarel.fcm.FirebaseIIDService;
import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ContentEmailTask;
import com.talvarel.fit.API.ContentStartTask;
import com.talvarel.fit.API.ProfileRegTask;
import com.talvarel.fit.API.TeamListTask;
import com.talvarel.fit.API.TraccarTask;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavonix.jam.kesehatan.R;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Waits off the UI thread for the registration task's object, then shows the result. On
     * success it clears the form and shows the good message. On failure lockObj.caught chooses
     * between a bad-parameter message (null) and a connection error (anything caught).
     */
    private class ProfileRegApiWaiter implements Runnable {
        APITaskObject lockObj;

        public ProfileRegApiWaiter(APITaskObject obj) {
            lockObj = obj;
        }
        @Override
        public void run() {
            // wait() must be called while holding the monitor of the same object, or it throws
            // IllegalMonitorStateException. A signal sent before this thread reaches wait() is
            // kept by lockObj until awaitDone.
            synchronized (lockObj) {
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This runs on a worker thread, so every view change is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        if (Global.isRegSuccess) {
                            ((EditText)findViewById(R.id.editTextRegisEmail)).setText("", TextView.BufferType.EDITABLE);
                            ((EditText)findViewById(R.id.editTextRegisPhone)).setText("", TextView.BufferType.EDITABLE);
                            ((EditText)findViewById(R.id.editTextRegisJamId)).setText("", TextView.BufferType.EDITABLE);
                            findViewById(R.id.textViewRegResultGood).setVisibility(View.VISIBLE);
                            findViewById(R.id.textViewRegResultBad).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.textViewRegResultGood).setVisibility(View.GONE);
                            TextView result = (TextView) findViewById(R.id.textViewRegResultBad);
                            result.setVisibility(View.VISIBLE);
                            if (lockObj.caught == null) {
                                result.setText(R.string.message_error_bad_reg_param);
                            } else {
                                result.setText(R.string.message_error_connection);
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Waits for the send-code task. It then either reveals the code entry controls or restores the
     * email field with a failure message.
     */
    private class ContentEmailApiWaiter implements Runnable {
        APITaskObject lockObj;

        public ContentEmailApiWaiter(APITaskObject obj) {
            lockObj = obj;
        }

        @Override
        public void run() {
            synchronized (lockObj) {
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                        // Global.isSendCodeSuccess is cleared before the task starts in onClick,
                        // so here it reflects only this request.
                        if (Global.isSendCodeSuccess) {
                            // Open panel for code entry
                            ((EditText) findViewById(R.id.editTextKode)).setText("", TextView.BufferType.EDITABLE);
                            Button signInButton = (Button) findViewById(R.id.buttonSignIn);
                            signInButton.setVisibility(View.VISIBLE);
                            signInButton.setEnabled(true);
                            findViewById(R.id.buttonSendCode).setVisibility(View.GONE);
                            findViewById(R.id.buttonChange).setVisibility(View.VISIBLE);
                            findViewById(R.id.editTextKode).setVisibility(View.VISIBLE);
                        } else {
                            // Restore email address panel, show network error
                            TextView txtView = ((TextView) findViewById(R.id.errorUsernameText));
                            txtView.setVisibility(View.VISIBLE);
                            txtView.setText(R.string.message_send_code_failed);
                            // Re-enables what onClick disabled so the user can correct the address
                            // and try again.
                            findViewById(R.id.buttonSendCode).setEnabled(true);
                            findViewById(R.id.editTextUser).setEnabled(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * One instance runs per sign-in task object: content start, team list and traccar. All three
     * instances count into finishedTaskCount.
     */
    public class ContentStartApiWaiter implements Runnable {
        APITaskObject lockObj;

        public ContentStartApiWaiter(APITaskObject obj) {
            lockObj = obj;
        }
        @Override
        public void run() {
            // The monitor on lockObj is released before counting, so the shared lock below is
            // never held together with a task lock.
            synchronized (lockObj) {
                try {
                    lockObj.awaitDone();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // All waiters count under one lock, so two that wake together both count.
            int finished;
            synchronized (LoginActivity.class) {
                finished = ++finishedTaskCount;
            }

            Log.e("FITNESS", String.format("ContentStartApiWaiter %s %s %c", Global.phone, Global.nama, Global.gender));
            // Only the waiter for startTaskObj records the sign-in result and handles the traccar
            // step.
            if (lockObj.id == CONTENT_START_TASK) {
                contentStartResult = ContentStartTask.resultOf(lockObj);

                // start traccarTask when ContentStartTask has finished
                if (Global.imei.isEmpty()) {
                    traccarTaskObj.signalDone();
                } else {
                    new TraccarTask(traccarTaskObj).go();
                    Log.d("FITNESS", "TraccarTask Started");
                }
            }

            // MAX_TASK is 3 and sign-in starts three waiters, so counts 1 and 2 do nothing and
            // only the third finisher runs the UI step. For example, if the traccar waiter wakes
            // last, it moves the count from 2 to 3 and finishes the flow.
            if (finished >= MAX_TASK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // contentStartResult is read here rather than from lockObj, because the
                        // finishing waiter may belong to a different task than content start.
                        if (contentStartResult == ContentStartTask.RES_NO_ERROR) {
                            // Prefs are written before the token is sent and the activity
                            // switches, so MainActivity starts with the saved login.
                            Global.writePrefs(LoginActivity.this);

                            FirebaseIIDService.sendRegistrationToServer(getApplicationContext() ,FirebaseInstanceId.getInstance().getToken());

                            goToMainActivity();

                        } else {
                            // Invalid user or code gets its own message, and any other non-success
                            // result is reported as a connection error. Every control disabled by
                            // sign-in is then re-enabled.
                            TextView error = (TextView) findViewById(R.id.errorCodeText);
                            error.setVisibility(View.VISIBLE);
                            if (contentStartResult == ContentStartTask.RES_INVALID_USER_OR_CODE)
                                error.setText(R.string.message_invalid_code);
                            else
                                error.setText(R.string.message_error_connection);

                            findViewById(R.id.editTextKode).setEnabled(true);
                            findViewById(R.id.errorUsernameText).setVisibility(View.INVISIBLE);
                            findViewById(R.id.buttonSendCode).setEnabled(true);
                            findViewById(R.id.buttonChange).setEnabled(true);
                            findViewById(R.id.buttonSignIn).setEnabled(true);

                            findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each task has its own object, tagged with an id that the waiters compare against.
     */
    APITaskObject emailTaskObj = new APITaskObject(EMAIL_TASK);
    APITaskObject startTaskObj = new APITaskObject(CONTENT_START_TASK);
    APITaskObject teamTaskObj = new APITaskObject(TEAM_INFO_TASK);
    APITaskObject traccarTaskObj = new APITaskObject(TRACCAR_TASK);
    APITaskObject regTaskObj = new APITaskObject(REG_TASK);

    /**
     * Shared by all sign-in waiters and updated under the class lock. onClick resets it to 0
     * before starting each sign-in.
     */
    private static int finishedTaskCount = 0;
    private static int EMAIL_TASK = 1;
    private static int CONTENT_START_TASK = 2;
    private static int TEAM_INFO_TASK = 3;
    private static int TRACCAR_TASK = 4;
    private static int REG_TASK = 5;
    /**
     * 2 + 1 = 3, which matches the three ContentStartApiWaiter threads started per sign-in.
     */
    private static int MAX_TASK = CONTENT_START_TASK + 1;
    /**
     * Written by the content-start waiter thread and read later on the UI thread.
     */
    int contentStartResult = ContentStartTask.RES_NO_ERROR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.title_login);
        }

        findViewById(R.id.buttonSendCode).setOnClickListener(this);
        findViewById(R.id.buttonSignIn).setOnClickListener(this);
        findViewById(R.id.buttonChange).setOnClickListener(this);
        findViewById(R.id.buttonRegis).setOnClickListener(this);

        String loginHaveAccount = getResources().getString(R.string.login_have_account);
        String loginNoAccount = getResources().getString(R.string.login_no_account);
        String loginHaveAccountSpan = getResources().getString(R.string.login_have_account_span);
        String loginNoAccountSpan = getResources().getString(R.string.login_no_account_span);

        SpannableStringBuilder ssHaveAccount = new SpannableStringBuilder(loginHaveAccount);
        SpannableStringBuilder ssNoAccount = new SpannableStringBuilder(loginNoAccount);

        // Taps on the span are routed into the activity's own onClick with the switch view, so the
        // switch cases below handle panel changes.
        ClickableSpan clickableAlreadyHaveAccount = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LoginActivity.this.onClick(findViewById(R.id.textViewSwitchToLogin));
            } @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        };

        ClickableSpan clickableNotYetHaveAccount = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LoginActivity.this.onClick(findViewById(R.id.textViewSwitchToRegis));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setFakeBoldText(true);
                ds.setColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        };

        // The span covers the first occurrence of the span text. That text must occur in the full
        // string, because indexOf would return -1 and setSpan would throw.
        ssHaveAccount.setSpan(clickableAlreadyHaveAccount, loginHaveAccount.indexOf(loginHaveAccountSpan), loginHaveAccount.indexOf(loginHaveAccountSpan)+loginHaveAccountSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssNoAccount.setSpan(clickableNotYetHaveAccount, loginNoAccount.indexOf(loginNoAccountSpan), loginNoAccount.indexOf(loginNoAccountSpan)+loginNoAccountSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = (TextView) findViewById(R.id.textViewSwitchToLogin);
        // A transparent highlight hides the tap highlight on the link.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(ssHaveAccount);
        // LinkMovementMethod is what lets a ClickableSpan inside a TextView receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = (TextView) findViewById(R.id.textViewSwitchToRegis);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(ssNoAccount);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.buttonSendCode: {
                EditText emailAddress = (EditText) (findViewById(R.id.editTextUser));
                String str = emailAddress.getText().toString();
                // An empty address fails before the pattern is tried, and either failure only
                // shows the error with no request sent.
                if (TextUtils.isEmpty(str) || !Patterns.EMAIL_ADDRESS.matcher(str).matches()) {
                    TextView usernameErrorTextView =  (TextView) findViewById(R.id.errorUsernameText);
                    usernameErrorTextView.setVisibility(View.VISIBLE);
                    usernameErrorTextView.setText(R.string.message_invalid_email);
                } else {
                    Global.email = str;
                    Global.code = "NADA";
                    emailAddress.setEnabled(false);
                    findViewById(R.id.errorUsernameText).setVisibility(View.INVISIBLE);
                    findViewById(R.id.editTextUser).setEnabled(false);
                    findViewById(R.id.buttonSendCode).setEnabled(false);
                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

                    // Cleared before the waiter starts, so a failed request cannot inherit an
                    // earlier success.
                    Global.isSendCodeSuccess = false;
                    ContentEmailApiWaiter waiter = new ContentEmailApiWaiter(emailTaskObj);
                    new Thread(waiter, "apiWaiter").start();
                    new ContentEmailTask(emailTaskObj).go();
                }
                break;
            }
            case R.id.buttonSignIn: {
                EditText code = (EditText) findViewById(R.id.editTextKode);
                // Both code and email are read from the fields at tap time, and every control is
                // disabled until the final waiter re-enables it or leaves the screen.
                Global.code = code.getText().toString();
                code.setEnabled(false);
                EditText email = (EditText) findViewById(R.id.editTextUser);
                Global.email = email.getText().toString();
                email.setEnabled(false);
                findViewById(R.id.errorUsernameText).setVisibility(View.INVISIBLE);
                findViewById(R.id.errorCodeText).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonSendCode).setEnabled(false);
                findViewById(R.id.buttonChange).setEnabled(false);
                findViewById(R.id.buttonSignIn).setEnabled(false);
                findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                // Reset before any waiter thread starts, so counts from an earlier attempt cannot
                // reach MAX_TASK early.
                finishedTaskCount = 0;
                ContentStartApiWaiter waiter = new ContentStartApiWaiter(startTaskObj);
                new Thread(waiter, "apiWaiter").start();
                waiter = new ContentStartApiWaiter(teamTaskObj);
                new Thread(waiter, "apiWaiter").start();
                waiter = new ContentStartApiWaiter(traccarTaskObj);
                new Thread(waiter, "apiWaiter").start();
                // Only two tasks start here. The traccar task is started later by the
                // content-start waiter.
                new ContentStartTask(startTaskObj).go();
                new TeamListTask(teamTaskObj).go();
                break;
            }
            case R.id.textViewSwitchToLogin: {
                findViewById(R.id.regisPanel).setVisibility(View.GONE);
                findViewById(R.id.loginPanel).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewRegResultBad).setVisibility(View.GONE);
                findViewById(R.id.textViewRegResultGood).setVisibility(View.GONE);
                break;
            }
            case R.id.textViewSwitchToRegis: {
                findViewById(R.id.loginPanel).setVisibility(View.GONE);
                findViewById(R.id.regisPanel).setVisibility(View.VISIBLE);
                break;
            }
            case R.id.buttonChange: {
                // Returns to the email step: the address is cleared and re-enabled, and the code
                // entry controls are hidden.
                EditText email = (EditText) findViewById(R.id.editTextUser);
                email.setEnabled(true);
                email.setText("");
                Button sendCodeBtn = (Button) findViewById(R.id.buttonSendCode);
                sendCodeBtn.setEnabled(true);
                sendCodeBtn.setVisibility(View.VISIBLE);
                findViewById(R.id.buttonChange).setVisibility(View.GONE);
                findViewById(R.id.buttonSignIn).setVisibility(View.GONE);
                findViewById(R.id.editTextKode).setVisibility(View.GONE);
                break;
            }
            case R.id.buttonRegis: {
                findViewById(R.id.textViewRegisEmailError).setVisibility(View.INVISIBLE);
                findViewById(R.id.textViewRegisPhoneError).setVisibility(View.INVISIBLE);
                findViewById(R.id.textViewRegisWatchError).setVisibility(View.INVISIBLE);
                // All three fields are checked independently, so every error shows at once. For
                // example, an empty phone and an empty watch id give errorCount 2 and no request.
                int errorCount = 0;
                String email = ((EditText) findViewById(R.id.editTextRegisEmail)).getText().toString();
                if (TextUtils.isEmpty(email) || (!Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                    ++errorCount;
                    TextView error = (TextView) findViewById(R.id.textViewRegisEmailError);
                    error.setVisibility(View.VISIBLE);
                    error.setText(R.string.message_invalid_email);
                }
                String phone = ((EditText) findViewById(R.id.editTextRegisPhone)).getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ++errorCount;
                    TextView error = (TextView) findViewById(R.id.textViewRegisPhoneError);
                    error.setVisibility(View.VISIBLE);
                    error.setText(R.string.message_invalid_phone);
                }
                String jamId = ((EditText) findViewById(R.id.editTextRegisJamId)).getText().toString();
                if (TextUtils.isEmpty(jamId)) {
                    ++errorCount;
                    TextView error = (TextView) findViewById(R.id.textViewRegisWatchError);
                    error.setVisibility(View.VISIBLE);
                    error.setText(R.string.message_invalid_watch);
                }

                if (errorCount == 0) {
                    findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    // Cleared before the task runs, so the waiter reports only this registration's
                    // outcome.
                    Global.isRegSuccess = false;
                    ProfileRegApiWaiter waiter = new ProfileRegApiWaiter(regTaskObj);
                    new Thread(waiter, "apiWaiter").start();
                    new ProfileRegTask(regTaskObj, email, phone, jamId).go();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume register this activity, and onStop and onPause clear it only if it
        // is still the registered one.
        Global.activeActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The identity check keeps a newer activity that has already registered itself from being
        // cleared.
        if (Global.activeActivity == this) {
            Global.activeActivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Global.activeActivity == this) {
            Global.activeActivity = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.activeActivity = this;
    }

    void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish removes the login screen, so Back from MainActivity does not return here.
        finish();
    }
}
