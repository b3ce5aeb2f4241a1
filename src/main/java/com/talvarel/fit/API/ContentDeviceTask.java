/*
 * Sends a device id to the content/device endpoint and stores the server's "success" flag both on
 * the lock object and in Global.isSendDeviceIdSuccess.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDeviceTask extends BaseAPITask
{

    public ContentDeviceTask(APITaskObject obj,String deviceId) {
        super(obj);
        urlString = baseURL + "content/device/" + generateToken()+"/"+deviceId;
    }

    protected void onPostExecute(String response)
    {
        super.onPostExecute(response);

        if( lockObj.caught == null )
        {
            Log.e("FITNESS", "ContentDevice Result: " + response );
            JSONObject root = null;
            try {
                root = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "CONTENT DEVICE EXCP on ROOT");
            }

            if( root != null )
            {
                // A body that is not JSON leaves success as it was, which is false for a fresh
                // lock object.
                lockObj.success = root.optBoolean("success",false);
                Global.isSendDeviceIdSuccess = lockObj.success;
            }
        }
        else
        {
            Log.e("FITNESS", "Exception: " + lockObj.caught.toString() );
            lockObj.caught.printStackTrace();
        }

        // Reached on every path, so the waiting thread wakes even after an exception or an
        // unreadable body.
        lockObj.signalDone();
    }
}
