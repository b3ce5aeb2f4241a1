/*
 * Posts the user's goal to profile/goal and copies the server's JSON success flag into
 * lockObj.success. If the reply is not valid JSON, the flag keeps its previous value. signalDone
 * runs on both the error and non-error branch, so a thread waiting on the lock object is released
 * either way.
 */
package com.talvarel.fit.API;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGoalTask extends BaseAPITask {
    public ProfileGoalTask(APITaskObject lockObj, String goal) {
        super(lockObj);
        // The goal text is concatenated as given, without URL encoding.
        urlString = baseURL + "profile/goal/" + generateToken() + "/" + goal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileGoalTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileGoalTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileGoalTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
