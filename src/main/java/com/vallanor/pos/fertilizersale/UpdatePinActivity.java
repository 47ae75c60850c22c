/*
 * Runs a two-step change of the retailer's POS PIN against the server's pospinUpdate.xml service.
 * On start it hides every field past the old PIN and mobile number, and copies the stored MAC id
 * and retailer details into GlobalVariables, which both request builders read. Generate OTP checks
 * the old PIN and mobile number, posts a gen_otp request on a worker thread and, once a reference
 * number comes back, reveals the OTP and new-PIN fields. Submit then posts a verify_otp request
 * carrying that reference number; on success it saves the new PIN locally and closes the screen
 * after the user confirms.
 */
package com.vallanor.pos.fertilizersale;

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

public class UpdatePinActivity extends Activity {

    /**
     * The old PIN and mobile number are entered first; the OTP and both new-PIN fields stay hidden
     * until a gen_otp request returns a reference number.
     */
    EditText oldPosPin, mobNo, otpValue, newPinValue, newPinConfirmValue;
    Button genOtp, submit, back;
    TextView refNo, refNoLbl, otpLbl;
    LinearLayout refNoLay, otpLay, newPinLay, newPinConfirmLay;
    CustomProgressDialog progressBar;
    /**
     * Shared between the parsers and the request builders: refNumber comes from the gen_otp
     * response and is sent back in the verify_otp request, and otpStr holds the trimmed OTP
     * captured when Submit is pressed.
     */
    String mobNumber, refNumber, otpStr;
    /**
     * Written on a worker thread and read afterwards inside runOnUiThread, so each result is
     * stored before the UI callback is posted.
     */
    boolean getOtpResponseValidationSuccess = false, verifyOtpResponseValidationSuccess = false;
    String TAG = "UpdatePinActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Views are bound and the later sections hidden first, then GlobalVariables is filled so
        // the request builders have retailer, MAC and URL values before any button can fire.
        findViews();
        getMacId();
        getValues();
        handleOnClick();
    }


    private void findViews() {
        oldPosPin = findViewById(R.id.oldPosPin);

        mobNo = findViewById(R.id.mobNoValue);
        genOtp = findViewById(R.id.genOtpButPinUpdt);
        refNo = findViewById(R.id.refNoTxtPinUpdt);
        otpValue = findViewById(R.id.otpTxtPinUpdt);
        newPinValue = findViewById(R.id.newPinVal);
        newPinConfirmValue = findViewById(R.id.newPinConfirmVal);
        otpValue = findViewById(R.id.otpTxtPinUpdt);
        submit = findViewById(R.id.subButPinUpdt);
        back = findViewById(R.id.backButPinUpdt);
        refNoLay = findViewById(R.id.refNoLay);
        otpLay = findViewById(R.id.otpLay);
        newPinLay = findViewById(R.id.newPinLay);
        newPinConfirmLay = findViewById(R.id.newPinConfirmLay);
        // Only the old PIN, mobile number, Generate OTP and Back controls start visible; the rest
        // appear after a reference number arrives.
        refNoLay.setVisibility(View.GONE);
        otpLay.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);
        newPinLay.setVisibility(View.GONE);
        newPinConfirmLay.setVisibility(View.GONE);
    }



    private void getMacId() {
        try {
            // Reads the MAC id saved in the DBT_POS preferences, falling back to a fixed default
            // string when none is stored; any exception leaves GlobalVariables' MAC unchanged.
            SharedPreferences prefs = getSharedPreferences("DBT_POS",
                    MODE_PRIVATE);
            String myMacId  = prefs.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }


    private void getValues(){
        DBHelper db = new DBHelper(this);
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setLoggedInMobileNo(db.getMobileNumber());
        GlobalVariables.setWebServiceURL(db.getWebUrl());
        GlobalVariables.setStateShortName(db.getStateShortName());
        GlobalVariables.setStateName(db.getStateName());
        GlobalVariables.setDistrictName(db.getDistrictName());
        GlobalVariables.setStateId(db.getStateId());
        GlobalVariables.setDistrictId(db.getDistrictId());
        db.close();
    }



    private void handleOnClick(){

        genOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Only minimum lengths after trimming are checked: at least 4 characters for
                    // the old PIN and at least 10 for the mobile number, so a 12-character mobile
                    // entry also passes.
                    if (oldPosPin.getText().toString().trim().length() < 4) {
                        showAlert("Please enter valid pin");
                    } else {
                        if (mobNo.getText().toString().trim().length() < 10) {
                            showAlert("Please enter valid mobile number");
                        } else {
                            // Both are cleared before each request so a success flag or reference
                            // number from an earlier attempt cannot reveal the fields.
                            getOtpResponseValidationSuccess = false;
                            refNumber = null;
                            showProgressBar();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Building the XML and the network call run off the UI thread;
                                    // a null request skips the call and leaves the flag false.
                                    String requestToServer = generateGetOtpReqXml();
                                    if (requestToServer != null) {
                                        try {
                                            String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/pospinUpdate.xml", requestToServer);
                                            // Exceptions from the call are swallowed here, leaving
                                            // the flag false so the UI callback only closes the
                                            // progress dialog.
                                            getOtpResponseValidationSuccess = validateGetOtpResponse(response);
                                        } catch (Exception e) {
                                        }
                                    }
                                    UpdatePinActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressBar();
                                            if (getOtpResponseValidationSuccess) {
                                                // A successful parse without a non-blank reference
                                                // number is reported as a connection error; with
                                                // one, every hidden section is shown, the reference
                                                // number displayed and the OTP box emptied for fresh
                                                // input.
                                                if (refNumber != null && !refNumber.trim().equalsIgnoreCase("")) {
                                                    refNoLay.setVisibility(View.VISIBLE);
                                                    otpLay.setVisibility(View.VISIBLE);
                                                    submit.setVisibility(View.VISIBLE);
                                                    newPinLay.setVisibility(View.VISIBLE);
                                                    newPinConfirmLay.setVisibility(View.VISIBLE);
                                                    refNo.setText(refNumber);
                                                    otpValue.setText("");
                                                    showAlert("OTP sent to the registered mobile number");
                                                } else {
                                                    showAlert("Connection error.");
                                                }
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }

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
     * Builds the gen_otp request under a root element: retailer id, stored PIN, MAC, state short
     * name, a fixed interfaceType, the trimmed old PIN and mobile number, and the entity name. A
     * serializer exception is printed and null is returned, which the caller treats as no request.
     */
    public String generateGetOtpReqXml(){
        String xmlString = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();

            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // <root>
            serializer.startTag("", "root");
            // <rid>
            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            // The interfaceType value is the same fixed text used in the verify_otp request.
            serializer.startTag("","interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("","oldPospin");
            serializer.text(oldPosPin.getText().toString().trim());
            serializer.endTag("", "oldPospin");

            serializer.startTag("","mobileNo");
            serializer.text(mobNo.getText().toString().trim());
            serializer.endTag("", "mobileNo");

            serializer.startTag("","entity");
            serializer.text("gen_otp");
            serializer.endTag("", "entity");

            serializer.endTag("", "root");
            // endDocument closes any open tags and flushes into the writer; no startDocument call
            // is made, so no XML declaration is written.
            serializer.endDocument();
            xmlString = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlString;

    }


    /**
     * Returns true only when the response is non-empty and parseGetOtpResponseXML accepts it; a
     * null or empty response instead records a retry message in GlobalVariables.
     */
    private boolean validateGetOtpResponse(String response) {
        boolean returnStatus = false;
        try {
            if (response != null && !response.equalsIgnoreCase("")) {
                boolean parseXmlResponse = parseGetOtpResponseXML(response);
                if (parseXmlResponse == true) {
                    returnStatus = true;
                }
            } else {
                // response message
                GlobalVariables.setFailMsg("Connection error. Please try again.");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnStatus;
    }


    /**
     * Walks the response with a pull parser, remembering the most recent start tag and reading the
     * text that follows it. statusCode gives true only for the text 0, mobileNo is stored in
     * mobNumber, and refNo stores refNumber and sets true. Later tags overwrite earlier results,
     * so <statusCode>0</statusCode><refNo>R1</refNo> yields true with refNumber R1, while a
     * statusCode of 1 after refNo yields false. Parse errors are printed and the result reached so
     * far is returned.
     */
    public boolean parseGetOtpResponseXML(String returnMsg) {
        Boolean returnValue;
        String xmlTag = "", returnedData = "";
        XmlPullParser xPP = Xml.newPullParser();
        returnValue = false;
        try {
            xPP.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream is = new ByteArrayInputStream(
                    returnMsg.getBytes(StandardCharsets.UTF_8));
            xPP.setInput(is, null);

            while (xPP.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xPP.getEventType()) {

                    case XmlPullParser.START_TAG:
                        xmlTag = xPP.getName();
                        break;

                    case XmlPullParser.TEXT:
                        returnedData = xPP.getText();

                        if (xmlTag.equals("statusCode")) {
                            if (returnedData.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        }

                        if (xmlTag.equals("mobileNo")) {
                            mobNumber = returnedData;
                        }

                        if (xmlTag.equals("refNo")) {
                            refNumber = returnedData;
                            returnValue = true;
                        }

                        // Clearing the tag means only the first text event after a start tag is
                        // matched, so whitespace between a closing and the next opening tag is not
                        // taken as a value.
                        xmlTag = "";
                        break;

                    default:
                        break;
                }

                // Each event is examined before next() advances, so the initial START_DOCUMENT
                // event is also visited and falls to the default branch.
                xPP.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return returnValue;
    }




    /**
     * Checks in order that an OTP was obtained (the reference number label is non-blank), that an
     * OTP of at least 4 characters is entered, and that the new PIN has at least 4 characters and
     * equals its confirmation; the first failing check shows its alert and stops.
     */
    private void submitClick(){

        otpStr = otpValue.getText().toString().trim();
        if (refNo.getText().toString().trim().equalsIgnoreCase("")) {
            showAlert("Please get the OTP");
        } else if (otpStr.trim().equalsIgnoreCase("")) {
            showAlert("Please enter OTP");
        } else if (otpStr.trim().length() < 4) {
            showAlert("Invalid OTP");
        } else if (newPinValue.getText().toString().trim().equalsIgnoreCase("")) {
            showAlert("Please enter new pin");
        } else if (newPinValue.getText().toString().trim().length() < 4) {
            showAlert("Invalid new pin");
        } else if (newPinConfirmValue.getText().toString().trim().equalsIgnoreCase("")) {
            showAlert("Please confirm new pin");
        } else if (!newPinConfirmValue.getText().toString().trim().equalsIgnoreCase(newPinValue.getText().toString().trim())) {
            showAlert("Pin does not match the confirm pin");
            // A mismatch clears both new-PIN fields so the user types them again.
            newPinValue.setText("");
            newPinConfirmValue.setText("");
        } else {
                showProgressBar();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The verify request reads otpStr, set above, and refNumber from the last
                        // gen_otp response.
                        String requestToServer = generateVerifyOtpReqXml();
                        if (requestToServer != null) {
                            try {
                                String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/pospinUpdate.xml", requestToServer);
                                verifyOtpResponseValidationSuccess = validateVerifyOtpResponse(response);
                            } catch (Exception e) {
                                // The message set here is what the failure alert then shows.
                                GlobalVariables.setFailMsg("Connection error.");
                            }
                        }

                        UpdatePinActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                if (verifyOtpResponseValidationSuccess) {
                                    // On success the text shown is the description the server
                                    // sent, stored in GlobalVariables by the parser; this alert
                                    // closes the activity when dismissed.
                                    showSuccessAlert(GlobalVariables.getFailMsg());
                                } else {
                                    showAlert(GlobalVariables.getFailMsg());
                                }
                                // Reset after display so a later attempt that sets no message
                                // shows the generic connection error rather than this response's
                                // text.
                                GlobalVariables.setFailMsg("Connection error.");
                            }
                        });
                    }
                }).start();
        }
    }


    /**
     * Builds the verify_otp request with the same identity fields as gen_otp plus the OTP,
     * reference number, trimmed mobile number and trimmed new PIN; returns null if serialization
     * throws.
     */
    public String generateVerifyOtpReqXml(){
        String xmlString = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();

            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // <root>
            serializer.startTag("", "root");
            // <rid>
            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            serializer.startTag("","interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("","entity");
            serializer.text("verify_otp");
            serializer.endTag("", "entity");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            serializer.startTag("","otp");
            serializer.text(otpStr);
            serializer.endTag("", "otp");

            serializer.startTag("","refNo");
            serializer.text(refNumber);
            serializer.endTag("", "refNo");

            serializer.startTag("","mobileNo");
            serializer.text(mobNo.getText().toString().trim());
            serializer.endTag("", "mobileNo");

            serializer.startTag("","newPospin");
            serializer.text(newPinValue.getText().toString().trim());
            serializer.endTag("", "newPospin");

            serializer.endTag("", "root");
            serializer.endDocument();
            xmlString = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlString;

    }


    /**
     * On an accepted response, writes the new PIN through DBHelper's two update methods before
     * returning true, so the local copy changes only after the server confirms. This runs on the
     * worker thread started in submitClick. A null or empty response sets a retry message and
     * returns false.
     */
    private boolean validateVerifyOtpResponse(String response) {
        boolean returnStatus = false;
        try {
            Log.e(TAG, "verify otp response ...." +response );
            if (response != null && !response.equalsIgnoreCase("")) {
                boolean parseXmlResponse = parseVerifyOtpResponseXML(response);
                if (parseXmlResponse == true) {
                    DBHelper db = new DBHelper(this);
                    db.updatePosPinMC(newPinValue.getText().toString().trim());
                    db.updatePosPinUsers(newPinValue.getText().toString().trim());
                    db.close();
                    returnStatus = true;
                } else {
                    returnStatus = false;
                }
            } else {
                // response message
                GlobalVariables.setFailMsg("Connection error. Please try again.");
                returnStatus = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnStatus;
    }



    /**
     * Same tag-tracking walk as parseGetOtpResponseXML: statusCode with text 0 gives true and any
     * other statusCode gives false, while description text becomes GlobalVariables' message for
     * the alert shown afterwards.
     */
    public boolean parseVerifyOtpResponseXML(String returnMsg) {
        Boolean returnValue;
        String xmlTag = "", returnedData = "";
        XmlPullParser xPP = Xml.newPullParser();
        returnValue = false;
        try {
            xPP.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream is = new ByteArrayInputStream(returnMsg.getBytes(StandardCharsets.UTF_8));
            xPP.setInput(is, null);

            while (xPP.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xPP.getEventType()) {

                    case XmlPullParser.START_TAG:
                        xmlTag = xPP.getName();
                        break;

                    case XmlPullParser.TEXT:
                        returnedData = xPP.getText();

                        if (xmlTag.equals("statusCode")) {
                            if (returnedData.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        }

                        if (xmlTag.equals("description")) {
                            GlobalVariables.setFailMsg(returnedData);
                        }

                        xmlTag = "";
                        break;

                    default:
                        break;
                }

                xPP.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return returnValue;
    }



    @Override
    public void onBackPressed() {
        // Leaving mid-request lets the worker's later UI callback run on a finishing activity,
        // which dismissProgressBar checks for.
        super.onBackPressed();
        finish();
    }


    private void showProgressBar() {
        // A new dialog is created per request and stored so dismissProgressBar can close it.
        progressBar = new CustomProgressDialog(UpdatePinActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }


    private void dismissProgressBar() {
        // Skips dismissal once the activity is finishing or destroyed, since a worker's callback
        // can arrive after the user has left.
        if (!isFinishing() && !isDestroyed() && progressBar != null) {
            progressBar.dismiss();
        }
    }


    /**
     * Non-cancelable dialog with a single OK button that only closes it; used for validation and
     * failure messages.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Same as showAlert, except OK also finishes the activity, ending the PIN update flow after
     * success.
     */
    private void showSuccessAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }
}
