/*
 * Sends the user's gender to the server's profile/gender endpoint and reports the outcome through
 * the shared lock object. The constructor builds the URL. After the request, onPostExecute copies
 * the reply's JSON "success" flag into lockObj.success and then calls signalDone, so a caller
 * waiting on the lock object can read the flag.
 */
package com.talvarel.fit.API;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGenderTask extends BaseAPITask {
    public ProfileGenderTask(APITaskObject lockObj, String gender) {
        super(lockObj);
        // Unlike the name and generic tasks, the gender string goes into the path without URL
        // encoding.
        urlString = baseURL + "profile/gender/" + generateToken() + "/" + gender;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileGenderTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileGenderTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileGenderTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
