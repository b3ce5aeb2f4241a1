/*
 * Sends a regimen value to profile/regimen and records whether the server replied with success:
 * true. The constructor normalises the value, URL-encodes it and logs the full URL. onPostExecute
 * parses the reply and signals the lock object whether or not the request failed.
 */
package com.talvarel.fit.API;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRegimenTask extends BaseAPITask {
    public ProfileRegimenTask(APITaskObject lockObj, String regimen) {
        super(lockObj);
        // Commas become dots, so a locale decimal such as "1,5" is sent as "1.5".
        String fix = regimen.replace(',','.');
        urlString = baseURL + "profile/regimen/" + generateToken() + "/" + URLEncoder.encode(fix);
        Log.e("FITNESS", "ProfileRegimenTask " + urlString);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileRegimenTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileRegimenTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
            }
        }
        else {
            Log.e("FITNESS", "ProfileRegimenTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
