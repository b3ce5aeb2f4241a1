/*
 * Loads activity and position for the team member selected by Global.listViewPosition and stores
 * them on that member's entry in Global.teamMembers. The constructor appends the member's phone to
 * team/view only when the selection is in range. readHealthData checks the selection again when
 * the reply arrives and returns false if it is now out of range, and that result becomes
 * lockObj.success.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamViewTask extends BaseAPITask {
    public TeamViewTask(APITaskObject lockObj) {
        super(lockObj);
        urlString = baseURL + "team/view/" + generateToken();
        if(Global.listViewPosition < Global.teamMembers.size() && Global.listViewPosition >= 0) {
            // Unlike the kick task, the phone is appended without URL encoding.
            urlString += "/" + Global.teamMembers.get(Global.listViewPosition).phone;
        }
    }

    /**
     * The selection is read when the reply is handled, not when the task was built, so the entry
     * written is whichever row is selected at that moment.
     */
    private boolean readHealthData(JSONObject jsonObject) {
        if(Global.listViewPosition >= Global.teamMembers.size() || Global.listViewPosition < 0)
            return false;
        // Each field is read as a string and then parsed, and a missing key defaults to "0": no
        // "distance" gives 0.0f. A non-numeric value throws NumberFormatException out of this
        // method.
        int steps = Integer.parseInt(jsonObject.optString("steps","0"));
        float distance = Float.parseFloat(jsonObject.optString("distance","0"));
        long timeMillis = Long.parseLong(jsonObject.optString("time","0"));
        float longitude = Float.parseFloat(jsonObject.optString("lng","0"));
        float latitude = Float.parseFloat(jsonObject.optString("lat","0"));

        Global.teamMembers.get(Global.listViewPosition).steps = steps;
        Global.teamMembers.get(Global.listViewPosition).distance = distance;
        Global.teamMembers.get(Global.listViewPosition).timeMillis = timeMillis;
        // LatLng takes latitude first, which is the opposite of the order the two values were read
        // in.
        Global.teamMembers.get(Global.listViewPosition).location = new LatLng(latitude, longitude);

        Log.e("FITNESS", String.format("HEALTH steps %d, distance %.02f time %d %s",
                Global.teamMembers.get(Global.listViewPosition).steps,
                Global.teamMembers.get(Global.listViewPosition).distance,
                Global.teamMembers.get(Global.listViewPosition).timeMillis,
                Global.teamMembers.get(Global.listViewPosition).location.toString()));

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "TeamView Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "TEAM VIEW EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = readHealthData(object);
            }
        }
        else {
            Log.e("FITNESS", "Exception: " + lockObj.caught.toString());
            lockObj.caught.printStackTrace();
        }
        lockObj.signalDone();
    }
}
