/*
 * Sends either weight or height to the server, chosen by a one-letter selector. On success it
 * stores the bmi value from the reply in Global.bmi. The constructor normalises and encodes the
 * value and logs the URL. onPostExecute parses the reply, updates the shared flag and the BMI,
 * then signals the lock object.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileXeightTask extends BaseAPITask {
    public ProfileXeightTask(APITaskObject lockObj, char data_type, String value) {
        super(lockObj);
        // Decimal commas are turned into dots first, so "72,5" is sent as "72.5".
        String fix = value.replace(',','.');
        // data_type 'w' or 'h' selects the weight or height endpoint
        urlString = baseURL + "profile/" + Character.toLowerCase(data_type) + "eight/" + generateToken() + "/" + URLEncoder.encode(fix);
        Log.e("FITNESS", "ProfileXeightTask " + urlString);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "ProfileXeightTask Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileXeightTask EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
                if(lockObj.success) {
                    // bmi is kept as a string, and a successful reply without the key sets it to
                    // "0".
                    Global.bmi = object.optString("bmi","0");
                }
            }
        }
        else {
            Log.e("FITNESS", "ProfileXeightTask Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }

        lockObj.signalDone();
    }
}
