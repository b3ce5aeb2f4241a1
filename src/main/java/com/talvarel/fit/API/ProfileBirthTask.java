/*
 * Sends a birth date to the profile/birth endpoint and records the reply's "success" flag on the
 * lock object before signalling its waiter.
 */
package com.talvarel.fit.API;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBirthTask extends BaseAPITask
{
    public ProfileBirthTask(APITaskObject obj, String birthDate) {
        super(obj);

        // Commas become dots before encoding, so "12,05,1980" is sent as "12.05.1980". URLEncoder
        // then escapes the characters that are not allowed in a form-encoded value.
        birthDate = birthDate.replace(',','.');

        urlString = baseURL + "profile/birth/" + generateToken()+ "/" + URLEncoder.encode(birthDate);

        Log.e("FITNESS","ProfileBirthTask " + baseURL + "profile/birth/");
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if( lockObj.caught == null )
        {
            Log.e("FITNESS","ProfileBirthTask Result: " + result );
            JSONObject root = null;
            try {
                root = new JSONObject(result);
            } catch (JSONException e)
            {
                e.printStackTrace();
                Log.e("FITNESS", "ProfileBirthTask EXCP on ROOT");
            }

            // A body that is not JSON leaves success unchanged.
            if( root != null )
                lockObj.success = root.optBoolean("success",false);
        }
        else
        {
            Log.e("FITNESS", "ProfileBirthTask Exception: " + lockObj.caught.toString() );
            lockObj.caught.printStackTrace();
        }

        // Reached after both the success path and the exception path.
        lockObj.signalDone();
    }
}
