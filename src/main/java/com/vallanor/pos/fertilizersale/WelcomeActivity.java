package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Launch screen of the app. It stores the device MAC, shows the version and the time, opens the
 * login screen that matches the Aadhaar setting, and offers reset and quit.
 */
public class WelcomeActivity extends Activity {
    Button resetBtn, quitBtn;
    TextView welcomeBtn, versionName, dateTime;
    String isAadhaarEnabled = "";
    String TAG = "WelcomeActivity";
    public static String originalBillPrintData;

    /*Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The version code read here is never used, so this call has no effect on the screen.
        checkConfiguration();
        // This must run before the read below, because it writes "MacId" into the "DBT_POS"
        // preferences that it reads back.
        getDeviceMacId();
        try {
            SharedPreferences sp = this.getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            // This default is used when no MAC has been stored yet, for example on a launch where
            // Wi-Fi was off.
            String myMacId = sp.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception ep) {
        }
        findViews();
        setVersion();
        setDateTime();
        handleOnClick();
    }

    /*Method for checking the config at the time of the start of the application.*/
    private void checkConfiguration() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            int versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /*This method is created to get the mac address of the current device*/
    private void getDeviceMacId() {
        WifiManager manager;
        manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager.isWifiEnabled()) {
            String macId = GlobalVariables.recupAdresseMAC(manager);
            //Setting MacId into shared preference
            try {
                SharedPreferences mySharedPreferences = this.getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = mySharedPreferences.edit();
                ed.putString("MacId", macId);
                // apply() updates the in-memory preferences at once, so the read in onCreate
                // already sees the new value even though the disk write happens later.
                ed.apply();
            } catch (Exception e) {
                Log.e(TAG, "Error shared preference", e);
            }
        } else if (manager.setWifiEnabled(true)) {
            do {
                Log.e("MAC ADDRESS", "TRYING TO ENABLE...");
            } while (!manager.isWifiEnabled());
            // The activity relaunches itself so that a fresh onCreate runs with Wi-Fi on and
            // stores the MAC. The rest of this onCreate still runs before the old instance is
            // destroyed.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
    }

    /*This method is used to get the reference to the UI components created in the Activity's layout XML file*/
    private void findViews() {
        resetBtn = findViewById(R.id.resetBtn);
        quitBtn = findViewById(R.id.quitBtn);
        welcomeBtn = findViewById(R.id.welcomeMsg);
        versionName = findViewById(R.id.versionName);
        dateTime = findViewById(R.id.dateTime);
        DBHelper db = new DBHelper(WelcomeActivity.this);
        // This value decides where the welcome tap leads. It is read once here and not refreshed
        // while the screen stays open.
        isAadhaarEnabled = db.getIsAadhaarEnabled();
    }

    /*This method is used to set the version name mention in manifest file into the screen*/
    private void setVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            versionName.setText("Version : " + version);
            GlobalVariables.setVersion(version);
            // Any failure here is swallowed, leaving the label, the global and the stored version
            // unset.
            new DBHelper(WelcomeActivity.this).updateVersionMC(version);
        } catch (Exception ep) {
        }
    }

    /*This method is used to set the Date and Time of the device into the screen*/
    private void setDateTime() {
        try {
            GregorianCalendar gc = new GregorianCalendar();
            // The format uses a 24-hour clock with two spaces between date and time. It is set
            // once at creation and is not ticking.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
            String d = sdf.format(gc.getTime());
            dateTime.setText(d);
        } catch (Exception e) {
        }
    }

    /*This method is called on click of respective button on the screen.
     * Each onClick event is handled separately.*/
    private void handleOnClick() {
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetAlert(); // To show the dialog box.
            }
        });
        quitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes every activity below this one in the same task, which ends the app's
                // screens.
                finishAffinity(); // To terminate the application.

            }
        });
        welcomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "no" or "yes" (any case) leads anywhere. Any other value, including empty,
                // makes the tap do nothing.
                if (isAadhaarEnabled.equalsIgnoreCase("no"))
                {
                    startActivity(new Intent(WelcomeActivity.this, LoginRetailerWithoutAadhaarActivity.class));
                }
                else if (isAadhaarEnabled.equalsIgnoreCase("yes"))
                {
                    startActivity(new Intent(WelcomeActivity.this, LaunchActivity.class));
                }
            }
        });
    }

    /*To show the alert dialog */
    private void showResetAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WelcomeActivity.this);
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage("Are you sure you want to reset the application ?");

        alertBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DBHelper db = new DBHelper(WelcomeActivity.this);
                // The data is cleared before registration starts. finish() removes this screen, so
                // Back does not return to the old state.
                db.clearDb();      /* To clear the database tables */
                dialogInterface.dismiss();
                // Move user to next activity after clearing the data from the db.
                startActivity(new Intent(WelcomeActivity.this, GetUidStatusRegActivity.class));
                finish();
            }
        });

        alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();    // To close the alert dialog
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        // The dialog uses a fixed size in pixels, independent of screen density.
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();

    }

}
