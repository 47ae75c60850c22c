/*
 * Lets a retailer enter a GSTIN, checks its format on the device, and sends it with the retailer
 * and location details to the web service. On creation the screen loads the saved MAC id, and the
 * retailer, URL, state and district values from the local database, into GlobalVariables, then
 * wires the buttons. A valid entry starts a worker thread that builds an XML request, posts it,
 * parses the reply and, on success, saves the GSTIN locally. The UI thread then shows the
 * resulting message. The alert's OK button opens ChooseUserAdmin when the shared status code is
 * "0" and otherwise reloads the stored values.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mantra.mfs100.DeviceInfo;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GstinActivity extends Activity {
    Button bt_quit, bt_auth;
    EditText gstin;
    TextView stateName, distName;
    String mobileNumber, agencyName, shopUserType;
    Spinner userNameSpinner;
    String retailerId, retailerPin, scannedFinger, retailerAadhaar;
    MediaPlayer mediaPlayer;
    private TextToSpeech tts;
    CustomProgressDialog progressBar;
    int mfsVer = 41;
    //Default minimum finger print quality
    int minQuality = 60;
    //Default time out
    int timeout = 10000;
    DeviceInfo deviceIfo = null;
    public ContentValues contentValues = new ContentValues();
    byte[] Enroll_Template;
    /**
     * Written by the worker thread in submitClick and read only inside the runOnUiThread callback
     * that the worker posts afterwards.
     */
    boolean responseValidationSuccess = false;
    String TAG = "GstinActivity";

    /**
     * Order matters: findViews must run before getValues, which writes into the state and district
     * text views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gstin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        findViews();
        getMacId();
        getValues();
        handleOnClick();
    }

    private void findViews() {
        bt_quit = findViewById(R.id.bt_quit);
        bt_auth = findViewById(R.id.bt_auth);
        gstin = findViewById(R.id.gstinEt);
        stateName = findViewById(R.id.stateNameValue);
        distName = findViewById(R.id.districtNameValue);
    }

    private void getMacId() {
        try {
            SharedPreferences settings = getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            // Falls back to the placeholder address when no MacId has been saved under DBT_POS.
            String myMacId = settings.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the retailer, URL and location values from DBHelper into GlobalVariables, which
     * generateGstinXml and sendGstin read later. It is also rerun from the alert's OK button when
     * the status code is not "0".
     */
    private void getValues() {
        DBHelper db = new DBHelper(this);
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setWebServiceURL(db.getWebUrl());
        GlobalVariables.setStateShortName(db.getStateShortName());
        GlobalVariables.setStateName(db.getStateName());
        GlobalVariables.setDistrictName(db.getDistrictName());
        GlobalVariables.setStateId(db.getStateId());
        GlobalVariables.setDistrictId(db.getDistrictId());
        db.close();
        stateName.setText(GlobalVariables.getStateName());
        distName.setText(GlobalVariables.getDistrictName());
    }

    private void handleOnClick() {
        bt_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts exactly 15 uppercase characters: two digits, five letters, four digits,
                // a letter, a letter or digit, a literal Z and a final letter or digit. For
                // example, 27ABCDE1234F1Z5 passes, while its lowercase form fails because no case
                // folding is done.
                if (gstin.getText().toString().trim().matches("^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[0-9A-Z]{1}Z[0-9A-Z]{1}$")) {
                    submitClick();
                } else {
                    showAlert("Invalid Gstin");
                }
            }
        });
        bt_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void submitClick() {
        // The dialog is shown before the thread starts and is dismissed on the UI thread once
        // sendGstin returns.
        showProgressBar();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                responseValidationSuccess = sendGstin();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if (responseValidationSuccess){
                            showAlert(GlobalVariables.getFailMsg());
                        }else{
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // Resets the shared message after it is shown, so a later attempt that
                        // sets no message shows this default.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Returns true only when a request could be built, the post did not throw and parseGstinXML
     * accepted the reply. A null request from generateGstinXml skips the network call and yields
     * false.
     */
    private boolean sendGstin() {
        boolean values = false;
        String data = generateGstinXml(GlobalVariables.getRetailerID(), GlobalVariables.getRetailerPIN());
        if(data != null){
            try{
                String gstinResponse = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/gstin.xml",data);
                Log.e(TAG, "Gstin response...." + gstinResponse);
                boolean check = new XMLServices(this).parseGstinXML(gstinResponse);
                if (check){
                    values = true;
                    // The GSTIN is stored locally only after the server reply has been accepted.
                    new DBHelper(this).updateGstinMC(gstin.getText().toString().trim());
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, "Gstin response Exception...." + e.toString());
                // Overrides the shared message, so submitClick shows this text for any exception
                // during the post or parsing.
                GlobalVariables.setFailMsg("Connection error. Please try again.");
            }
        }
        return values;
    }

    /**
     * Builds a root element holding rid, pin, stateId, districtId, gstin and stateShortName in
     * that order. It uses the given retailer values, GlobalVariables and the trimmed text field,
     * and returns null if serialization throws.
     */
    public String generateGstinXml(String retailerId, String retailerPin) {
        String xmlData = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");
            serializer.startTag("", "rid");
            serializer.text(retailerId);
            serializer.endTag("", "rid");
            serializer.startTag("", "pin");
            serializer.text(retailerPin);
            serializer.endTag("", "pin");
            serializer.startTag("", "stateId");
            serializer.text(GlobalVariables.getStateId());
            serializer.endTag("", "stateId");
            serializer.startTag("", "districtId");
            serializer.text(GlobalVariables.getDistrictId());
            serializer.endTag("", "districtId");
            serializer.startTag("", "gstin");
            serializer.text(gstin.getText().toString().trim());
            serializer.endTag("", "gstin");
            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");
            serializer.endTag("", "root");
            serializer.endDocument();
            xmlData = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void showProgressBar() {
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // The reply may arrive after the user has left the screen, so dismissal is skipped once
        // the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()){
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    private void showAlert(String alertMsg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");

        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(alertMsg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The status code is a static field on XMLServices and is cleared here so
                        // a later alert does not navigate again. This check also runs for the
                        // invalid-format alert.
                        if (XMLServices.gstinStatusCode.equalsIgnoreCase("0")){
                            XMLServices.gstinStatusCode = "";
                            startActivity(new Intent(GstinActivity.this, ChooseUserAdmin.class));
                        }else {
                            getValues();
                        }
                    }
                });
        alertDialog.show();
    }
}
