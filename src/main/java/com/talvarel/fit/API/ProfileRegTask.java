/*
 * Registers the device by encrypting phone, email, watch id, a secret and the current time into
 * one query-style string. That string becomes the last path segment of profile/reg. Unlike the
 * other profile tasks, no token is used. The reply's success flag is copied into both
 * lockObj.success and Global.isRegSuccess, and then waiters are signalled.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRegTask extends BaseAPITask {
    public ProfileRegTask(APITaskObject lockObj, String email, String userPhone, String userWatch) {
        super(lockObj);
        String param;
        String encrypt = "";
        try {
            // The millisecond timestamp in session makes the plaintext differ between calls, even
            // when phone, email and watch are the same.
            param = String.format("phone=%s&email=%s&watch=%s&secret=%s&session=%d", userPhone, email,
                    userWatch, "YOUR_SECRET_HERE", System.currentTimeMillis());
            encrypt = getCryptoInstance().encrypt(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        urlString = baseURL + "profile/reg/" + encrypt;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileReg Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "PROFILE REG EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
                Global.isRegSuccess = lockObj.success;
            }
        }
        else {
            Log.e("FITNESS", "Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }
        lockObj.signalDone();

    }
}
