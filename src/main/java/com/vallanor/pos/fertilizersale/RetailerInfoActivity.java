/*
 * Shows the retailer information form in landscape and, on creation, loads shared settings into
 * GlobalVariables: the MAC from the private "DBT_POS" preferences, and the web service URL and
 * state short name from the local database.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class RetailerInfoActivity extends Activity {

    EditText retAddrOne, retAddrTwo, retAddrThree, retAddrFour, mobileNumber, gstNumber;
    Button saveBut;

    String TAG = "RetailerInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Views must be bound before handleOnClick attaches the save listener.
        findViews();
        getMacId();
        getValues();
        handleOnClick();
    }

    private void findViews(){
        retAddrOne = findViewById(R.id.retAddrOne);
        retAddrTwo = findViewById(R.id.retAddrTwo);
        retAddrThree = findViewById(R.id.retAddrThree);
        retAddrFour = findViewById(R.id.retAddrFour);
        mobileNumber = findViewById(R.id.mobileNoEt);
        gstNumber = findViewById(R.id.gstNoEt);
        saveBut = findViewById(R.id.save);

    }

    /**
     * Uses the saved "MacId" or the fixed default; exceptions are swallowed, leaving the global
     * unchanged.
     */
    private void getMacId() {
        try {
            SharedPreferences prefs = getSharedPreferences("DBT_POS", MODE_PRIVATE);
            String myMacId = prefs.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        }catch (Exception e) {
        }
    }

    /**
     * The database is opened only to copy the two values and is closed straight after.
     */
    private void getValues() {
        DBHelper dbHelper = new DBHelper(RetailerInfoActivity.this);
        GlobalVariables.setWebServiceURL(dbHelper.getWebUrl());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());
        dbHelper.close();
    }

    private void handleOnClick(){

        saveBut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }


}
