/*
 * Runs one HTTP GET per task on a background thread and hands the body back to subclasses, which
 * parse it in onPostExecute and then signal the shared APITaskObject. A subclass constructor
 * builds urlString, with generateToken in the path in every subclass here. go() then starts the
 * request, doInBackground records the status code or exception on the lock object, and the
 * caller's waiter thread blocks in awaitDone until the subclass signals. One crypto helper
 * instance is shared by all tasks.
 */
package com.talvarel.fit.API;

import android.os.AsyncTask;

import com.talvarel.MCrypt;
import com.talvarel.fit.Global;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseAPITask extends AsyncTask<URL, Void, String>
{
    /**
     * Milliseconds that onPreExecute sleeps. AsyncTask calls onPreExecute on the thread that calls
     * go(), so go() itself is held up this long before the work is queued.
     */
    public static final int MINI_DELAY = 20;
    protected static final String baseURL = System.getProperty("kesehatan.api", "http://203.0.113.10/haji/api/");
    protected static final String apiSecret = "API_SECRET_PLACEHOLDER";
    protected String urlString;
    protected APITaskObject lockObj = null;

    private static MCrypt cryptoInstance = null;

    public BaseAPITask(APITaskObject lockObj)
    {
        this.lockObj = lockObj;
    }

    public boolean go()
    {
        if( this.lockObj != null )
        {
            // Cleared first so that an exception left by an earlier run on a reused lock object is
            // not read as this run's failure.
            lockObj.caught = null;
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // The thread pool lets several tasks run at once instead of queueing behind each other
            // on the serial executor.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
            return true;
        }
        else
            return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            Thread.sleep(MINI_DELAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setLockObject(APITaskObject lockObj)
    {
        this.lockObj = lockObj;
    }

    /**
     * Created on first use and reused for every later token.
     */
    public static MCrypt getCryptoInstance()
    {
        if( cryptoInstance == null )
            cryptoInstance = new MCrypt();
        return cryptoInstance;
    }

    /** The first letter of the object's gender, 'U' where it is missing or empty. */
    protected static char genderOf(JSONObject object)
    {
        String gender = object.optString("gender", "");
        return gender.isEmpty() ? 'U' : gender.charAt(0);
    }

    public static String generateToken()
    {
        // The token is built when a subclass constructor runs, so it carries Global.email,
        // Global.code and the time in milliseconds as they are at that moment. If encrypt throws,
        // the token returned is empty.
        String plainToken = String.format("phone=%s&code=%s&secret=%s&session=%d",Global.email,Global.code,apiSecret,System.currentTimeMillis());

        String token="";
        try {
            token = getCryptoInstance().encrypt(plainToken);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return token;
    }

    @Override
    protected String doInBackground(URL... urls)
    {
        StringBuilder response  = new StringBuilder();

        if( urls.length > 0 )
        {
            URL url = urls[0];
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();

                // read the response
                lockObj.httpStatusCode = urlConnection.getResponseCode();
                // A status of 400 or more reads the error stream instead, so a 403 body still
                // reaches onPostExecute with caught left null.
                InputStream in = new BufferedInputStream(lockObj.httpStatusCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;

                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator between them, which JSON parsing does not
                    // need.
                    response.append(line);
                }
            }
            catch (Exception e)
            {
                // On failure the text read so far is still returned, so subclasses check caught
                // before parsing it.
                lockObj.caught = e;
            }
            finally {
                if( urlConnection != null )
                    urlConnection.disconnect();

            }
        }

        return response.toString();

    }

}
