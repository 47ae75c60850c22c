/*
 * Lets a retailer change the registered mobile number through a two-step OTP exchange with a web
 * service. On create, the screen copies retailer, device and location settings from shared
 * preferences and the local database into GlobalVariables, and the request builders read them from
 * there. The generate-OTP button checks both numbers and posts a gen_otp XML request on a worker
 * thread. On success it reveals the reference number, the OTP field and the submit button. Submit
 * posts a verify_otp request carrying the OTP plus the refNo and mobileNo captured from the first
 * reply; a status of 0 writes that number to the local database and a success dialog closes the
 * screen.
 */
package com.vallanor.pos.fertilizersale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UpdateMobileActivity extends Activity {
    EditText oldMobNo, newMobNo, otpValue;
    Button genOtp, submit, back;

    /**
     * otpStr is set by submitClick just before the verify request is built. refNumber and
     * mobNumber are filled while parsing the gen_otp reply and are sent back in the verify
     * request, so submit relies on an earlier successful OTP request.
     */
    String otpStr, refNumber, mobNumber;
    /**
     * Written by a worker thread and read inside the runOnUiThread callback that the same thread
     * posts afterwards, so the UI sees the value the request produced.
     */
    boolean getOtpResponseValidationSuccess = false, verifyOtpResponseValidationSuccess = false;
    CustomProgressDialog progressBar;
    LinearLayout refNoLay, otpLay;
    TextView refNoLbl, otpLbl, refNo;
    String TAG = "UpdateMobileActivity";

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_mobile);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        findViews();
        // The preference and database loads must run before any click handler can fire, because
        // both request builders read the MAC, retailer and state values from GlobalVariables.
        getMacId();
        getValues();
        handleOnClick();
    }

    private void findViews() {
        oldMobNo = findViewById(R.id.oldMobNoValue);
        newMobNo = findViewById(R.id.newMobNoValue);
        genOtp = findViewById(R.id.genOtpButMobUpdt);
        refNo = findViewById(R.id.refNoTxtMobUpdt);
        otpValue = findViewById(R.id.otpTxtMobUpdt);
        submit = findViewById(R.id.subButMobUpdt);
        back = findViewById(R.id.backButMobUpdt);

        refNoLay = findViewById(R.id.refNoLay);
        otpLay = findViewById(R.id.otpLay);
        // The second-step controls start hidden and are shown only after a gen_otp reply that
        // carries a non-empty refNo.
        refNoLay.setVisibility(View.GONE);
        otpLay.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);
    }

    private void getMacId() {
        try {
            SharedPreferences pref = getSharedPreferences("DBT_POS", MODE_PRIVATE);
            // Falls back to the literal default when no MacId has been stored; if reading
            // preferences throws, GlobalVariables keeps whatever MAC it already held.
            String myMacId = pref.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void getValues() {
        DBHelper dbHelper = new DBHelper(UpdateMobileActivity.this);

        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());

        GlobalVariables.setLoggedInMobileNo(dbHelper.getMobileNumber());

        GlobalVariables.setWebServiceURL(dbHelper.getWebUrl());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());
        GlobalVariables.setStateName(dbHelper.getStateName());
        GlobalVariables.setDistrictName(dbHelper.getDistrictName());
        GlobalVariables.setStateId(dbHelper.getStateId());
        GlobalVariables.setDistrictId(dbHelper.getDistrictId());

        // The helper is closed once all values are copied; later database writes open a fresh
        // helper.
        dbHelper.close();
    }

    private void handleOnClick() {
        genOtp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both numbers are trimmed, then checked for emptiness and a minimum of 10
                // characters. Longer input passes, so " 98765 " gives "Invalid mobile number"
                // while any 10-or-more-character entry is accepted.
                if (oldMobNo.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please enter mobile number");
                } else if (oldMobNo.getText().toString().trim().length() < 10) {
                    showAlert("Invalid mobile number");
                } else if (newMobNo.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please enter new mobile number");
                } else if (newMobNo.getText().toString().trim().length() < 10) {
                    showAlert("Invalid new mobile number");
                } else {
                    // Resetting the flag and refNumber before each request means the UI callback
                    // sees only what this reply sets, not a value left over from an earlier
                    // attempt.
                    getOtpResponseValidationSuccess = false;
                    refNumber = "";
                    showProgressBar();

                    Thread thread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String getOtpResp = null;
                            String requestXml = generateGetOtpReqXml();

                            if (requestXml != null) {

                                try {
                                    String serviceURL = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/mobUpdate.xml";
                                    getOtpResp = CallWebServices.hitHttpUrlConnection(serviceURL, requestXml);

                                    // Any exception from the call or parsing is swallowed and
                                    // leaves the flag false. In that case the UI callback only
                                    // dismisses the progress dialog and shows no message.
                                    getOtpResponseValidationSuccess = validateGetOtpResponse(getOtpResp);

                                } catch (Exception e) {
                                    // do nothing
                                }
                            }

                            UpdateMobileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressBar();
                                    if (getOtpResponseValidationSuccess) {
                                        // A reply can succeed through statusCode 0 alone without a
                                        // refNo element; refNumber then stays empty and the user
                                        // sees "Connection error." instead of the OTP fields.
                                        if (!refNumber.trim().equalsIgnoreCase("")) {
                                            refNoLay.setVisibility(View.VISIBLE);
                                            otpLay.setVisibility(View.VISIBLE);
                                            submit.setVisibility(View.VISIBLE);
                                            refNo.setText(refNumber);
                                            // Clearing the field keeps an OTP typed for an earlier
                                            // reference number from being submitted with the new
                                            // one.
                                            otpValue.setText("");

                                            showAlert("OTP sent to the new mobile number");
                                        } else {
                                            showAlert("Connection error.");
                                        }
                                    }
                                }
                            });
                        }
                    });
                    thread1.start();
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitClick();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a flat root element with one child per field, using the global retailer and device
     * values and the trimmed numbers from the text fields. No startDocument call is made, so no
     * XML declaration is written. Any serializer exception returns null, and the caller then skips
     * the network call.
     */
    public String generateGetOtpReqXml() {
        String xmlData;

        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");

            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");

            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "newMobile");
            xmlSerializer.text(newMobNo.getText().toString().trim());
            xmlSerializer.endTag("", "newMobile");

            xmlSerializer.startTag("", "oldMobile");
            xmlSerializer.text(oldMobNo.getText().toString().trim());
            xmlSerializer.endTag("", "oldMobile");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("gen_otp");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.endTag("", "root");

            // endDocument closes any open tags and flushes the serializer, so the StringWriter
            // holds the complete text when toString reads it.
            xmlSerializer.endDocument();

            xmlData = stringWriter.toString();

        } catch (Exception e) {
            xmlData = null;
            e.printStackTrace();
        }

        return xmlData;
    }

    /**
     * A null or empty reply sets the shared failure message and returns false without parsing; any
     * exception thrown while parsing also yields false.
     */
    private boolean validateGetOtpResponse(String getOtpResp) {
        boolean responseValidated = false;

        try {
            if (getOtpResp != null && !getOtpResp.equalsIgnoreCase("")) {
                responseValidated = parseGetOtpResponseXML(getOtpResp);
            } else {
                GlobalVariables.setFailMsg("Connection error. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseValidated;
    }

    /**
     * Tracks the name of the latest start tag and acts on the text event that follows it. For
     * <statusCode>0</statusCode><mobileNo>9876543210</mobileNo><refNo>R1</refNo> it returns true,
     * with mobNumber "9876543210" and refNumber "R1". Both statusCode and refNo overwrite the
     * result, so whichever comes last decides it: statusCode 1 followed by refNo gives true. A
     * parse error stops the loop and returns the value reached so far.
     */
    public boolean parseGetOtpResponseXML(String xmlResponseStr) {
        XmlPullParser pullParser = Xml.newPullParser();
        Boolean returnValue = false;
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(
                    xmlResponseStr.getBytes(StandardCharsets.UTF_8));
            pullParser.setInput(inputStream, null);

            int eventType;
            String tagValue = "";

            // The pull parser starts on START_DOCUMENT. Each pass handles the current event, then
            // advances with next() at the bottom until END_DOCUMENT.
            while (pullParser.getEventType() != XmlPullParser.END_DOCUMENT) {

                eventType = pullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagValue = pullParser.getName();

                        break;
                    case XmlPullParser.TEXT:
                        String responseText = pullParser.getText();
                        if (tagValue.equals("statusCode")) {
                            if (responseText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagValue.equals("mobileNo")) {
                            mobNumber = responseText;
                        } else if (tagValue.equals("refNo")) {
                            refNumber = responseText;
                            returnValue = true;
                        }

                        // Clearing the tag name after each text event stops whitespace between
                        // later tags from being matched to the previous element.
                        tagValue = "";
                        break;
                }
                pullParser.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    private void submitClick() {
        otpStr = otpValue.getText().toString().trim();

        // The visible reference number stands in for proof that the gen_otp step succeeded; it is
        // empty until that step sets it.
        if (refNo.getText().toString().trim().equalsIgnoreCase("")) {
            showAlert("Please get OTP");
        } else if (otpStr.trim().equalsIgnoreCase("")) {
            showAlert("Please enter OTP");
        } else if (otpStr.trim().length() < 4) {
            // The OTP must be at least 4 characters after trimming; there is no upper limit or
            // digit check.
            showAlert("Invalid OTP");
        } else {
            showProgressBar();

            Thread thread1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    String verifyOtpResp = null;
                    String requestXml = generateVerifyOtpReqXml();

                    if (requestXml != null) {

                        try {
                            String serviceURL = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/mobUpdate.xml";
                            verifyOtpResp = CallWebServices.hitHttpUrlConnection(serviceURL, requestXml);

                            verifyOtpResponseValidationSuccess = validateVerifyOtpResponse(verifyOtpResp);

                        } catch (Exception e) {
                            // A network exception leaves the success flag as it was and sets a
                            // generic message for the error dialog.
                            GlobalVariables.setFailMsg("Connection error.");
                        }
                    }

                    UpdateMobileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            if (verifyOtpResponseValidationSuccess) {
                                // On success, the dialog shows the description text that
                                // parseVerifyOtpResponseXML stored as the fail message. If the
                                // reply had no description, it shows whatever message was already
                                // held.
                                showSuccessAlert(GlobalVariables.getFailMsg());
                            } else {
                                showAlert(GlobalVariables.getFailMsg());
                            }

                            // Resetting the shared message after display ensures the next attempt
                            // starts from the generic text instead of the last server description.
                            GlobalVariables.setFailMsg("Connection error.");
                        }
                    });
                }
            });
            thread1.start();
        }
    }

    /**
     * Unlike the gen_otp request, this one carries the typed OTP and echoes the refNo and mobileNo
     * taken from the gen_otp reply. otpStr, refNumber and mobNumber must therefore already be set
     * by submitClick and parseGetOtpResponseXML.
     */
    public String generateVerifyOtpReqXml() {
        String xmlData;

        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");

            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");

            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("verify_otp");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "otp");
            xmlSerializer.text(otpStr);
            xmlSerializer.endTag("", "otp");

            xmlSerializer.startTag("", "refNo");
            xmlSerializer.text(refNumber);
            xmlSerializer.endTag("", "refNo");

            xmlSerializer.startTag("", "mobileNo");
            xmlSerializer.text(mobNumber);
            xmlSerializer.endTag("", "mobileNo");



            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();

            xmlData = stringWriter.toString();

        } catch (Exception e) {
            xmlData = null;
            e.printStackTrace();
        }

        return xmlData;
    }

    /**
     * The verify reply is logged in full at error level before any checks run.
     */
    private boolean validateVerifyOtpResponse(String verifyOtpResp) {
        boolean responseValidated = false;

        try {
            Log.e(TAG, "verify otp response ...." + verifyOtpResp);
            if (verifyOtpResp != null && !verifyOtpResp.equalsIgnoreCase("")) {
                if (parseVerifyOtpResponseXML(verifyOtpResp)) {
                    DBHelper dbHelper = new DBHelper(UpdateMobileActivity.this);

                    // Both tables are updated with mobNumber, the number returned in the gen_otp
                    // reply, not the text typed in the new-number field. This happens only when
                    // the verify status is 0.
                    dbHelper.updateMobileNumberMC(mobNumber);
                    dbHelper.updateMobileNumberUsers(mobNumber);

                    dbHelper.close();
                    responseValidated = true;
                }
            } else {
                GlobalVariables.setFailMsg("Connection error. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseValidated;
    }

    /**
     * Only statusCode decides the result, with "0" meaning true. Any description element is stored
     * as the shared fail message whatever the status, and the caller shows it in the success or
     * the error dialog.
     */
    public boolean parseVerifyOtpResponseXML(String xmlResponseStr) {
        XmlPullParser pullParser = Xml.newPullParser();
        Boolean returnValue = false;
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(
                    xmlResponseStr.getBytes(StandardCharsets.UTF_8));
            pullParser.setInput(inputStream, null);

            int eventType;
            String tagValue = "";

            while (pullParser.getEventType() != XmlPullParser.END_DOCUMENT) {

                eventType = pullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagValue = pullParser.getName();

                        break;
                    case XmlPullParser.TEXT:
                        String responseText = pullParser.getText();
                        if (tagValue.equals("statusCode")) {
                            if (responseText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagValue.equals("description")) {
                            GlobalVariables.setFailMsg(responseText);
                        }

                        tagValue = "";
                        break;
                }
                pullParser.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void showProgressBar() {
        // A new dialog is created on each call and the field keeps the latest one, which is the
        // only one dismissProgressBar can close.
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // The worker's callback can arrive after the user has left the screen, so dismissal is
        // skipped once the activity is finishing or destroyed.
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    private void showAlert(String str) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        // The dialog window is sized to a fixed 600 by 400 pixels before it is shown.
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(str);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Same dialog as showAlert, except that pressing OK also finishes the activity, returning from
     * this screen after a successful update.
     */
    private void showSuccessAlert(String str) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(str);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();
    }
}
