/*
 * Removes a team member through team/kick. The member is chosen by the shared list selection
 * Global.listViewPosition. On success it deletes that entry from Global.teamMembers and resets the
 * selection to -1. The index and the URL are both taken when the task object is created, so they
 * refer to the same row.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamKickTask extends BaseAPITask {
    // The member asked for, removed on success even if another row was chosen meanwhile
    private int position = Global.listViewPosition;

    public TeamKickTask(APITaskObject lockObj) {
        super(lockObj);
        urlString = baseURL + "team/kick/" + generateToken();
        // The encoded phone segment is added only when the index lies inside the list; otherwise
        // the URL ends at the token.
        if(Global.listViewPosition < Global.teamMembers.size() && Global.listViewPosition >= 0) {
            urlString += "/" + URLEncoder.encode(Global.teamMembers.get(Global.listViewPosition).phone);
        }
        Log.d("FITNESS", "TeamKickTask URI:" + urlString);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "TeamKick Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "TEAM KICK EXCP on ROOT");
            }
            if(object != null) {
                lockObj.success = object.optBoolean("success", false);
                if(lockObj.success) {
                    Global.teamMembers.remove(position);
                    // -1 marks that no row is selected after the removal.
                    Global.listViewPosition = -1;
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
