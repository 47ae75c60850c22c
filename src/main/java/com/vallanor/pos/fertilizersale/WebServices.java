/*
 * Posts a stored XML body to a URL on a background thread and hands the response text back. The
 * constructor fixes the body and an action name, and the first argument passed to execute is the
 * URL. When the action is login the result goes to the LaunchActivity context's loginResponse;
 * otherwise it passes to returnResponseData, which returns it unchanged.
 */
package com.vallanor.pos.fertilizersale;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebServices extends AsyncTask<String, Void, String> {


    CustomProgressDialog progressBar;
    private Context context = null;
    private String dataXML = "";
    private String ACTION = "";
    String TAG = "WebServices";

    WebServices(Context cnt, String Data, String action) {
        context = cnt;
        dataXML = Data;
        Log.e(TAG,"request..." + action);
        ACTION = action;
    }

    @Override
    protected String doInBackground(String... strings) {

        String response = null;
        try {

            // Any exception becomes the response itself as its toString text, so onPostExecute
            // receives text instead of a thrown error.
            response = hitHttpUrlConnection(strings[0]);
        } catch (Exception e) {
            response = e.toString();
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Log.d("Response", "received");
        Log.e(TAG,"Response..." + ACTION);

        // For login the Context must be a LaunchActivity, or the cast throws.
        if ("login".equals(ACTION)){
            ((LaunchActivity) context).loginResponse(response);
        } else {
            returnResponseData(response);
        }

    }

    public String hitHttpUrlConnection(String url) throws Exception {

        String returnValue = null;
        HttpURLConnection connection = null;

        try {

            URL url2request = new URL(url);

            connection = (HttpURLConnection) url2request.openConnection();

            connection.setRequestMethod("POST");
            // Connect and read timeouts are both 120000 ms, that is two minutes.
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", "application/xml");

            Log.d("URL", url2request.toString());
            Log.d("Data", ACTION);

            connection.connect();

            OutputStream output = new BufferedOutputStream(connection.getOutputStream());
            output.write(dataXML.getBytes());
            output.flush();

            int status = connection.getResponseCode();
            Log.e("status.......", "" + status);
            InputStream in;
            // Non-200 responses are read from the error stream so the server's error body is still
            // returned.
            if (status != HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(connection.getErrorStream());
            } else {
                in = new BufferedInputStream(connection.getInputStream());
            }

            returnValue = "";

            if (in != null) {

                String line;

                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while ((line = reader.readLine()) != null) {

                    // Lines are joined without separators, so a body of lines a and b becomes ab.
                    returnValue = returnValue + line;

                }
                in.close();
            } else {
                returnValue = null;
            }

            // A body containing a DOCTYPE declaration, such as an HTML page, is reported as null.
            if (returnValue.contains("<!DOCTYPE ")) {
                returnValue = null;
            }

        } catch (Exception e) {
            Log.e("Exception.......", "" + e.toString());
            // The exception text is stored as the shared failure message before being rethrown to
            // doInBackground.
            GlobalVariables.setFailMsg(e.toString());
            throw e;

        } finally {
            if (connection!= null) {
                connection.disconnect();
            }

        }

        return returnValue;

    }

    public String returnResponseData(String data) {
        return data;
    }


}
