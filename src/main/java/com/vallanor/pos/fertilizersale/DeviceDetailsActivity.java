/*
 * Shows the MacId value stored in the private DBT_POS preferences in the deviceId text view, or
 * 02:00:00:00:00:00 when none is stored; any exception while reading or displaying it is ignored.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

public class DeviceDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try{
            SharedPreferences preferences = getSharedPreferences("DBT_POS", MODE_PRIVATE);
            String myMacId = preferences.getString("MacId","02:00:00:00:00:00");
            TextView deviceId  = findViewById(R.id.deviceId);
            deviceId.setText(myMacId);
        } catch (Exception e){
        }
    }
}
