package com.talvarel.fcm;

import android.content.Context;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ContentDeviceTask;

/**
 * Hands the push token to the API (content/device), so the server can reach this device.
 */
public class FirebaseIIDService
{
    public static void sendRegistrationToServer(Context context, String token)
    {
        new ContentDeviceTask(new APITaskObject(0), token).go();
    }
}
