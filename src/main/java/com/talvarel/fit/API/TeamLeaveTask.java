/*
 * Asks the server to take the current user out of their team via team/leave, identified only by
 * the session token. When the reply's success flag is true, Global.isTeamMember is cleared.
 * lockObj.success carries the same flag back, and signalDone releases the waiting caller.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamLeaveTask extends BaseAPITask {
    public TeamLeaveTask(APITaskObject lockObj) {
        super(lockObj);
        urlString = baseURL + "team/leave/" + generateToken();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "TeamLeave Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "TEAM LEAVE EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
                if(lockObj.success) {
                    // Only a confirmed leave clears membership; a failed reply keeps the old
                    // value.
                    Global.isTeamMember = false;
                }
            }
        }
        else {
            Log.e("FITNESS", "Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }
        lockObj.signalDone();
    }
}
