/*
 * Queries a location and health tracking service for the device given by Global.imei and keeps the
 * latest position in Global.location. The base address comes from the system property
 * kesehatan.traccar, with a built-in default, rather than from baseURL, and no token is sent.
 * onPostExecute unwraps the reply's "data" object and passes it to readLocationData. It marks
 * success only when that object exists.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraccarTask extends BaseAPITask {
    public TraccarTask(APITaskObject lockObj) {
        super(lockObj);
        urlString = System.getProperty("kesehatan.traccar", "http://203.0.113.20:3000/") + "api/get_users?device_id=" + Global.imei;
    }

    // Keeps the last entry of each array
    private void readLocationData(JSONObject jsonObject) {
        // Each value stays zero when its array is missing, empty or holds no objects. Heart rate
        // and steps are only logged, not stored.
        int heart_rate = 0;
        int steps = 0;
        double lng = 0;
        double lat = 0;

        JSONArray heartRates = jsonObject.optJSONArray("heart_rate");
        // The null check sits in the loop condition, so a missing key skips the loop instead of
        // throwing.
        for(int t=0; heartRates != null && t<heartRates.length(); ++t) {
            JSONObject dt = heartRates.optJSONObject(t);
            if(dt != null) {
                heart_rate = dt.optInt("heart_rate", 0);
            }
        }

        JSONArray stepCounts = jsonObject.optJSONArray("step");
        for(int t=0; stepCounts != null && t<stepCounts.length(); ++t) {
            JSONObject dt = stepCounts.optJSONObject(t);
            if(dt != null) {
                steps = dt.optInt("step", 0);
            }
        }

        JSONArray locations = jsonObject.optJSONArray("location");
        for(int t=0; locations != null && t<locations.length(); ++t) {
            JSONObject dt = locations.optJSONObject(t);
            if(dt != null) {
                lat = dt.optDouble("lat", 0.0);
                // Longitude comes from the key "long". For entries
                // [{lat:1,long:2},{lat:3,long:4}], the result is lat 3 and lng 4.
                lng = dt.optDouble("long", 0.0);
            }
        }

        Global.location = new LatLng(lat, lng);
        Log.e("FITNESS", String.format("traccar heart rate = %d | walks = %d | [%.6f,%.6f]",
                heart_rate, steps, lat, lng));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(lockObj.caught == null) {
            Log.e("FITNESS", "Traccar Result: " + result);
            JSONObject object = null;
            try {
                object = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("FITNESS", "TraccarTask EXCP on ROOT");
            }
            if(object != null) {
                try {
                    object = object.getJSONObject("data");
                    readLocationData(object);
                    lockObj.success = true;
                }
                catch (JSONException je) {
                    je.printStackTrace();
                    // Without a "data" object, the location is reset to 0,0 and lockObj.success is
                    // left unset.
                    Global.location = new LatLng(0,0);
                    Log.e("FITNESS", "TraccarTask EXCP on read data");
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
