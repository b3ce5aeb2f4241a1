/*
 * Calls the content/email endpoint with only the token, copies the reply's "success" flag to the
 * lock object and to Global.isSendCodeSuccess, and signals the waiter on every path.
 */
package com.talvarel.fit.API;

import com.talvarel.fit.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentEmailTask extends BaseAPITask
{
    public ContentEmailTask(APITaskObject obj)
    {
        super(obj);
        urlString = baseURL + "content/email/" + generateToken();
    }

    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if( lockObj.caught == null )
        {
            JSONObject root = null;
            try {
                root = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if( root != null )
            {
                lockObj.success = root.optBoolean("success",false);
                // Written only when the body parsed; otherwise the global keeps its earlier value.
                Global.isSendCodeSuccess = lockObj.success;
            }
        }
        else
            lockObj.caught.printStackTrace();

        lockObj.signalDone();
    }
}
