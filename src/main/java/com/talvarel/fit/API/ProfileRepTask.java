/*
 * Sends a rep value to profile/rep with the session token and stores the reply's JSON success flag
 * in lockObj.success. A reply that is not a JSON object leaves the flag untouched. A transport
 * error recorded in lockObj.caught is only logged, and signalDone then wakes the waiting caller.
 */
package com.talvarel.fit.API;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRepTask extends BaseAPITask {
    public ProfileRepTask(APITaskObject lockObj, String rep) {
        super(lockObj);
        // rep is placed in the path without URL encoding.
        urlString = baseURL + "profile/rep/" + generateToken() + "/" + rep;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileRepTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileRepTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileRepTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
