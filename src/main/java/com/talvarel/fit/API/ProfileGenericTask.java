/*
 * Updates one profile field and reports the server's success flag through the lock object. The
 * field's endpoint name is passed in as data_type. The value is URL-encoded before it is placed in
 * the path. onPostExecute sets lockObj.success only when the reply parses as JSON, and it signals
 * completion on both the error and non-error branch.
 */
package com.talvarel.fit.API;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGenericTask extends BaseAPITask {
    public ProfileGenericTask(APITaskObject lockObj, String data_type, String value) {
        super(lockObj);
        // data_type picks the path segment, so "weight" would give profile/weight/<token>/<encoded
        // value>. URLEncoder uses form encoding, so a space in the value is sent as "+".
        urlString = baseURL + "profile/" + data_type + "/" + generateToken() + "/" + URLEncoder.encode(value);
        Log.e("FITNESS", "ProfileGenericTask " + data_type);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileGenericTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileGenericTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileGenericTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
