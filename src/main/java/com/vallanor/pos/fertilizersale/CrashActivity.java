/*
 * Runs after a crash. On creation it dumps the device's logcat output into crashLog.txt under the
 * app's private files directory, with device, app version and retailer details from DBHelper
 * written ahead of it. It then attaches that file to a GMAILSender and sends it from an AsyncTask,
 * which keeps the network call off the main thread. The gmailSender field is shared: sendLogFile
 * configures it and MyAsyncClass sends it, so it must be set before the task executes.
 * continueLogin moves the user on to CheckActivity.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class CrashActivity extends Activity {

    /**
     * Built and configured in sendLogFile and read by MyAsyncClass on a background thread; it
     * stays null when extractLogToFile returns null.
     */
    GMAILSender gmailSender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The logcat read and the file write run here on the main thread during onCreate; only the
        // mail send is moved off it.
        sendLogFile();
    }


    /**
     * Returns the path of the written log, or null if any IOException occurs while running logcat
     * or writing. Missing package info is tolerated and written as (null).
     */
    private String extractLogToFile() {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it: manufacturer X with
        // model "X 5" stays "X 5", but model "Z1" becomes "X Z1".
        if (!model.startsWith(Build.MANUFACTURER))
            model =  Build.MANUFACTURER + " " + model;

        // Make file name in the app's private storage.
        String path = getFilesDir() + "/" + "mFMS/";
        // fullName is what callers receive, so it must name the same file that is built below from
        // dir and "crashLog.txt".
        String fullName = "" + path + "crashLog.txt";

        // Extract to file.
        File dir = new File(path);
        // The mkdirs result is ignored; if the directory cannot be made, FileWriter throws
        // IOException and the method returns null.
        dir.mkdirs();
        File file = new File(dir, "crashLog.txt");
        Log.e("File full name", fullName);
        InputStreamReader reader = null;
        FileWriter writer = null;
        try
        {
            // On API 15 and lower, filter the logcat output to a few tags.
            String cmd;
            // -d dumps the current buffer and exits, so the read loop below reaches end of stream
            // instead of waiting forever. On API 15 and lower, *:s silences every tag except the
            // three listed.
            if(Build.VERSION.SDK_INT<=15) {
                cmd = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
            } else {
                cmd = "logcat -d -v time";
            }

            // get input stream
            Process process = Runtime.getRuntime().exec(cmd);
            reader = new InputStreamReader(process.getInputStream());

            // write output stream
            writer = new FileWriter(file);
            writer.write ("Device Name : " +  model + "\n");
            writer.write ("App Version Name : " +  ((info == null) ? "(null)" : info.versionName) + "\n");
            writer.write ("App Version Code : " +  ((info == null) ? "(null)" : info.versionCode) + "\n");
            writer.write ("App Sdk Version : " +  Build.VERSION.SDK_INT + "\n");
            // The database lookups are wrapped on their own, so a DB failure only skips these four
            // lines and the log dump is still written.
            try {
                DBHelper dbHelper = new DBHelper(CrashActivity.this);
                writer.write ("Retailer Id: " +  dbHelper.getRetailerId() + "\n");
                writer.write ("Retailer Pin: " +  dbHelper.getRetailerPin() + "\n");
                writer.write ("State Short Name: " +  dbHelper.getStateShortName() + "\n");
                writer.write ("Agency Name: " +  dbHelper.getAgencyName() + "\n");
                dbHelper.close();
            } catch (Exception e){}

            // Copies in chunks of up to 10000 chars until read returns -1 at the end of the
            // process output.
            char[] buffer = new char[10000];
            do
            {
                int n = reader.read (buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write (buffer, 0, n);
            } while (true);

            reader.close();
            writer.close();
        }
        catch (IOException e)
        {
            // Closes whatever was opened, ignoring close errors, and returns null so that
            // sendLogFile sends nothing.
            Log.e("IOException", e.toString(), e);
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }

            return null;
        }

        return fullName;
    }

    /**
     * Stops when no log path comes back. A DB failure only leaves the subject unset. Any other
     * exception during setup is logged, and the task is then never started.
     */
    private void sendLogFile () {
        try{
            String fullName = extractLogToFile();
            Log.e("CrashActivity", "log..." + fullName);
            if (fullName == null)
                return;
            gmailSender = new GMAILSender("crash-sender@mail.example", "PASSWORD_PLACEHOLDER");
            String[] toArr = { "crash-reports@mail.example" };
            gmailSender.set_to(toArr);
            gmailSender.set_from("crash-sender@mail.example");
            try {
                DBHelper dbHelper = new DBHelper(CrashActivity.this);
                gmailSender.set_subject("Crashed on the Fertilizer App in big device (" + dbHelper.getRetailerId() + ")");
                dbHelper.close();
            } catch (Exception e){}
            gmailSender.setBody("Attached the crashLog with this.");
            gmailSender.addAttachment(fullName);
            // send() runs later in MyAsyncClass.doInBackground, so this method returns without
            // waiting for delivery.
            new MyAsyncClass().execute();

        }
        catch(Exception e)
        {
            Log.e("Exception in crash", e.toString(), e);
        }
    }

    /**
     * Click handler taking the View. It opens CheckActivity and finishes this activity so that
     * back does not return to the crash screen.
     */
    public void continueLogin(View view) {
        Intent intent = new Intent(CrashActivity.this,CheckActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the mail prepared in gmailSender. Failures are only logged, and onPostExecute adds
     * nothing to the default.
     */
    class MyAsyncClass extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... mApi)
        {

            try
            {
                gmailSender.send();

            }
            catch(Exception ex)
            {
                Log.e("MailApp", "Could not send email", ex);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

        }
    }
}
