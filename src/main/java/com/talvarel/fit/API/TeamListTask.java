/*
 * Fetches team information from team/info and sorts the reply into shared Global state by its
 * shape. A "leader" object sets teamStatus to 2, sets isTeamMember to true and fills leaderUser. A
 * "team" array or a single "team" object sets teamStatus to 1 and rebuilds teamMembers. Any other
 * reply, including one that does not parse, sets teamStatus to 2 and isTeamMember to false.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamListTask extends BaseAPITask {
    public TeamListTask(APITaskObject lockObj) {
        super(lockObj);
        urlString = baseURL + "team/info/" + generateToken();
    }

    /**
     * Builds one member entry and adds it to Global.teamMembers, skipping any entry whose phone
     * equals Global.phone.
     */
    private void readMemberData(JSONObject jsonObject) {
        String phone = jsonObject.optString("phone", "");
        String name = jsonObject.optString("name", "");
        char gender = genderOf(jsonObject);
        String steps = jsonObject.optString("steps", "0");
        String imei = jsonObject.optString("imei", "");

        if(!phone.equals(Global.phone)) {
            Global.TeamUser anUser = new Global.TeamUser();
            anUser.phone = phone;
            anUser.name = name;
            anUser.gender = gender;
            anUser.steps = Integer.valueOf(steps);
            anUser.imei = imei;
            anUser.heartRate = Float.valueOf(jsonObject.optString("heart_rate","0"));

            Global.teamMembers.add(anUser);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "TeamList Result: " + result);
            // success starts true and is turned false only by an unparsable reply, so the leader,
            // team and teamless shapes all count as success.
            lockObj.success = true;
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                lockObj.success = false;
                // An unparsable reply is given the same Global state as the teamless case.
                Global.teamStatus = 2;
                Global.isTeamMember = false;
                Log.e("FITNESS", "TEAMLESS ON ROOT");
            }
            if(object != null) {
                try {
                    JSONObject leader = object.getJSONObject("leader");
                    Global.teamStatus = 2;
                    Global.isTeamMember = true;
                    Global.leaderUser.name = leader.optString("name","");
                    Global.leaderUser.phone = leader.optString("phone","");
                    Global.leaderUser.gender = genderOf(leader);
                    Log.e("FITNESS", "GOT LEADER");
                }
                catch (JSONException je) {
                    try {
                        // This is tried only when there is no leader object. The list is cleared
                        // only after the array is found, so that repeated calls do not duplicate
                        // members.
                        JSONArray objArray = object.getJSONArray("team");
                        Global.teamStatus = 1;
                        Global.teamMembers.clear();
                        for (int i = 0; i < objArray.length(); i++) {
                            JSONObject jsonObject = ((JSONObject) objArray.get(i));
                            readMemberData(jsonObject);
                        }
                    }
                    catch (JSONException ie) {
                        try {
                            // This is the fallback for a single team object instead of an array,
                            // and it is handled like a one-element list.
                            JSONObject jsonObject = object.getJSONObject("team");
                            Global.teamStatus = 1;
                            Global.teamMembers.clear();
                            readMemberData(jsonObject);
                        }
                        catch (JSONException je2) { //Not in any team
                            // With no leader and no team key, teamStatus becomes 2, isTeamMember
                            // becomes false, and teamMembers keeps its old contents.
                            Global.teamStatus = 2;
                            Global.isTeamMember = false;
                            Log.e("FITNESS", "TEAMLESS");
                        }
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
