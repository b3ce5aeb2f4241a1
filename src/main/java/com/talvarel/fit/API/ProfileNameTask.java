/*
 * Sets the user's name via profile/name and reports whether the server answered with success:
 * true. The name is URL-encoded so that spaces and non-ASCII letters can travel in the path. The
 * reply handling matches the other profile tasks and ends in signalDone.
 */
package com.talvarel.fit.API;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNameTask extends BaseAPITask {
    public ProfileNameTask(APITaskObject lockObj, String name) {
        super(lockObj);
        // Because URLEncoder uses form encoding, two words separated by a space are sent joined by
        // "+", and accented letters are sent as percent-escaped UTF-8 bytes.
        urlString = baseURL + "profile/name/" + generateToken() + "/" + URLEncoder.encode(name);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileNameTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileNameTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileNameTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
