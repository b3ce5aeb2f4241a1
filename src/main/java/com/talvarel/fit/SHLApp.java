/*
 * Registers the application as the default handler for uncaught exceptions on every thread and
 * initialises the chat SDK at startup. A crash is logged with its full stack trace under the
 * FITNESS tag before the process is ended.
 */
package com.talvarel.fit;

import android.app.Application;
import android.util.Log;

import com.zopim.android.sdk.api.ZopimChat;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SHLApp extends Application implements Thread.UncaughtExceptionHandler {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(this);

        ZopimChat.init("YOUR_ZOPIM_ACCOUNT_KEY");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        Log.d("FITNESS", "Unhandled exception: " + stackTrace.toString());
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
