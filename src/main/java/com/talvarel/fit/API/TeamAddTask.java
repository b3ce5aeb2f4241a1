/*
 * Adds another user, identified by phone number, to a team. When the server confirms, it appends
 * that user's details to Global.teamMembers. The reply must carry a "user" object; without one,
 * the task reports failure even though the server said success. Completion is signalled through
 * the lock object after parsing.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamAddTask extends BaseAPITask {
    public TeamAddTask(APITaskObject lockObj, String otherPhone) {
        super(lockObj);
        // The phone number goes into the path as given, without URL encoding.
        urlString = baseURL + "team/add/" + generateToken() + "/" + otherPhone;
        Log.d("FITNESS", "TeamAdd URL:" + urlString);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "TeamAdd Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "TEAM ADD EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
                // Only a confirmed add touches the shared member list, so a failed request leaves
                // Global.teamMembers unchanged.
                if(lockObj.success) {
                    try {
                        JSONObject user = object.getJSONObject("user");
                        Global.TeamUser anUser = new Global.TeamUser();

                        anUser.name = user.optString("name","");
                        anUser.gender = genderOf(user);
                        anUser.phone = user.optString("phone","");
                        // Numeric fields are read as strings and then parsed: "steps":1200 gives
                        // 1200, and a missing key gives 0.
                        anUser.steps = Integer.valueOf(user.optString("steps","0"));
                        anUser.heartRate = Float.valueOf(user.optString("heart_rate","0"));
                        anUser.imei = user.optString("imei","");

                        Global.teamMembers.add(anUser);
                    }
                    catch (JSONException je) {
                        je.printStackTrace();
                        // A success reply without a "user" object is downgraded to failure, and no
                        // member is added.
                        lockObj.success = false;
                    }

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
