/*
 * Loads the signed-in user's start content. The reply's profile fills the Global fields and the
 * Regimen start, and its health entries fill Global.dataHealth by day. onPostExecute marks the
 * lock object failed when the profile is missing or empty, and it turns an empty profile array
 * into status 403, which makes it call Global.reset. resultOf then maps a finished lock object to
 * one of three result codes.
 */
package com.talvarel.fit.API;

import android.util.Log;

import com.talvarel.fit.Global;
import com.talvarel.fit.structure.Regimen;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentStartTask extends BaseAPITask
{
    /**
     * Result codes returned by resultOf.
     */
    public static int RES_NO_ERROR=0;
    public static int RES_INVALID_USER_OR_CODE=1;
    public static int RES_CONNECTION_PROBLEM=2;

    public ContentStartTask(APITaskObject obj)
    {
        super(obj);
        urlString = baseURL + "content/start/" + generateToken() + "/30";
    }

    /** A finished content start's outcome: 403 is an invalid user or code (the email and code
     *  were rejected); no answer, any other status than 200, a caught exception or health data
     *  not ready is a connection problem. */
    public static int resultOf(APITaskObject task)
    {
        // Checked first so that a rejected login is never reported as a connection problem. The
        // 403 can be a real status from the server or one set in onPostExecute for an empty
        // profile array. For example, status 200 with caught null and health data ready gives
        // RES_NO_ERROR, while status 0, as on a fresh lock object when no response code was read,
        // gives RES_CONNECTION_PROBLEM.
        if( task.httpStatusCode == 403 )
            return RES_INVALID_USER_OR_CODE;
        if( task.httpStatusCode != 200 || task.caught != null || !Global.isDataHealthReady() )
            return RES_CONNECTION_PROBLEM;
        return RES_NO_ERROR;
    }

    private void readProfile(JSONObject prof)
    {
        Global.phone = prof.optString("phone","");
        Global.email = prof.optString("email","");
        Global.nama = prof.optString("name","");

        Global.gender = genderOf(prof);


        Global.imei = prof.optString("imei","");


        // An empty or missing date leaves Regimen.startDate and Regimen.started as they were; only
        // a date that fails the yyyy-MM-dd pattern clears them.
        String regimenDate = prof.optString("regimen_date","");
        Log.e("FITNESS","regimenDate: " + regimenDate);
        if( !regimenDate.isEmpty() )
        {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
            try
            {
                Regimen.startDate = Calendar.getInstance();
                Regimen.startDate.setTime(simpleDate.parse(regimenDate));
                Regimen.started = true;
                Log.e("FITNESS","Regimen startDate: " + Regimen.startDate.toString());
            }
            catch (ParseException e)
            {
                Regimen.startDate = null;
                Regimen.started = false;
                e.printStackTrace();
            }
        }




        Global.birth_date = prof.optString("birth_date","");

        Global.weight = prof.optString("weight","");

        Global.height = prof.optString("height","");

        Global.bmi = prof.optString("bmi","");

        Global.account_no =prof.optString("account_no","");

        Global.kloter = prof.optString("kloter","");

        Global.porsi = prof.optString("porsi","");

        Global.passport = prof.optString("passport","");

        // The values arrive as strings and are parsed here. Missing keys fall back to a repetition
        // goal of 1 and a step-per-repetition goal of 100.
        Global.repGoal = Integer.parseInt(prof.optString("repetition","1"));
        Global.stepPerRepGoal = Integer.parseInt(prof.optString("goal","100"));

        // Passes the name, email and phone just read to the chat SDK's visitor info.
        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                .name(Global.nama)
                .email(Global.email)
                .phoneNumber(Global.phone)
                .build());

    }

    private  boolean readHealthData(JSONObject data)
    {


        if( data != null )
        {
            // Missing numeric fields count as zero.
            int steps = Integer.parseInt(data.optString("steps","0"));
            float distance = Float.parseFloat(data.optString("distance","0"));
            long time = Long.parseLong(data.optString("time","0"));
            float heart_rate = Float.parseFloat(data.optString("heart_rate","0"));

            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // A missing or unparseable date throws, so the entry is not stored and the method
                // returns true. Otherwise the day parsed from the date becomes the key in
                // Global.dataHealth.
                CalendarDay day = CalendarDay.from(simpleDate.parse(data.optString("date","")));
                Global.dataHealth.put(day,new Global.HealthUnit(steps,distance,time,heart_rate));
            } catch (Exception e)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        if( lockObj.caught == null )
        {
            Log.e("FITNESS", "ContentStart Result: " + result );
            JSONObject root = null;
            // True means failure, and lockObj.success ends up as its opposite.
            boolean isNull = false;

            try {
                root = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
                isNull = true;
            }

            if( root != null )
            {

                // A JSON null profile counts as missing, the same as an absent key.
                if( root.has("profile") && !root.isNull("profile") )
                {
                    JSONObject profile = root.optJSONObject("profile");
                    if( profile != null )
                        readProfile(profile);
                    else {
                        // An empty profile array means the user or code is not valid
                        if( root.optJSONArray("profile").length() == 0 )
                        {
                            lockObj.httpStatusCode = 403;
                            isNull = true;
                        }
                    }
                }
                else
                {
                    Log.e("FITNESS", "ContentStart isNull true" );
                    isNull = true;
                }


                // Health data is read whether or not the profile was valid, either as an array of
                // entries or as one object. A missing key passes null, which readHealthData
                // ignores.
                JSONArray healths = root.optJSONArray("health");
                if( healths != null )
                {
                    for( int i=0; i<healths.length(); i++ )
                        readHealthData((JSONObject)healths.opt(i));
                }
                else
                {
                    readHealthData(root.optJSONObject("health"));
                }

            }

            lockObj.success = !isNull;

            // Covers both a 403 status read from the server and one set above for an empty profile
            // array.
            if( lockObj.httpStatusCode == 403 )
            {
                Global.reset();
            }


        }
        else
        {
            Log.e("FITNESS", "Exception: " + lockObj.caught.toString() );
            lockObj.caught.printStackTrace();
        }

        // Called on every path, so the waiter wakes even when the request threw.
        lockObj.signalDone();
    }
}
