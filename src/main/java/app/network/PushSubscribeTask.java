/*
 * Sends a push subscription for one topic and type to the server's /app/subPush endpoint on a
 * background thread and returns the server's integer result code. It returns -1 when
 * NetworkChecker reports offline. It returns null when InternetCheckTask's shared state says there
 * is no connection, so an earlier InternetCheckTask run decides whether a request is attempted.
 * The POST body is a JSON object of device token, type and topic. The response body is parsed as
 * JSON and its result field is returned. An I/O or JSON failure, or an empty body, gives -1.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zalvelix.plus.wiflyhome;

import config.ApiConfig;
import app.auth.AppConfig;
import network.NetworkChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSubscribeTask extends AsyncTask<Void, Void, Integer>
{
    private Context context;
    private String topic;
    private int type;

    /**
     * topic and type are stored unchanged and sent as-is in the JSON body.
     */
    public PushSubscribeTask(Context context, String topic, int type)
    {
        this.context = context;
        this.topic = topic;
        this.type = type;
    }

    @Override
    protected Integer doInBackground(Void... voids)
    {
        if (NetworkChecker.isOffline(wiflyhome.getAppContext()))
            return -1;

        // The CN base URL is used only when countryCode is exactly "CN"; any other value uses the
        // default base URL.
        String doURL = wiflyhome.countryCode.equals("CN")?ApiConfig.CN_BASE_URL + "/app/subPush":ApiConfig.BASE_URL + "/app/subPush";

        // Returning null rather than -1 lets a caller tell "no connection per InternetCheckTask"
        // apart from a failed request.
        if (!InternetCheckTask.isConnected())
            return null;

        URL url;
        String mURL = doURL;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try
        {
            url = new URL(mURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(ApiConfig.TIMEOUT_MS);
            urlConnection.setReadTimeout(ApiConfig.TIMEOUT_MS);
            // setDoOutput(true) is required before writing a request body to the connection.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            JSONObject json = new JSONObject();
            json.put(ApiConfig.KEY_DEVICE_TOKEN, AppConfig.getDeviceToken(this.context));
            json.put(ApiConfig.KEY_TYPE, type);
            json.put(ApiConfig.KEY_TOPIC, topic);

            Log.d(getClass().getCanonicalName(), "doInBackground: json.prop=" + json);

            // Closing the writer flushes the body. This must happen before getInputStream, which
            // sends the request and throws IOException on an HTTP error status, ending in -1.
            Writer wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            wr.write(json.toString());
            wr.close();

            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null)
            {
                return -1;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Every line is re-appended with a newline, which JSON parsing tolerates as
            // whitespace.
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line + "\n");
            }
            if (buffer.length() == 0)
            {
                return -1;
            }
            JSONObject response = new JSONObject(buffer.toString());
            Log.i(getClass().getCanonicalName(), response.toString());

            // getInt throws JSONException if the field is missing or not numeric, which leads to
            // -1. A body whose result field is 1 returns 1.
            int resut = response.getInt(ApiConfig.KEY_RESULT);
            Log.i(getClass().getCanonicalName(), String.valueOf(resut));

            return resut;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The finally block runs on every return path, including the early -1 returns, so the
            // connection is disconnected and the reader closed.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final IOException e)
                {
                    Log.e(getClass().getCanonicalName(), "Error closing stream", e);
                }
            }
        }
        // Reached only after a caught JSONException or IOException.
        return -1;
    }
}
