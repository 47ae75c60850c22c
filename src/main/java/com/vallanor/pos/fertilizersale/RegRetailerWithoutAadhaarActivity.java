/*
 * Registers a point-of-sale retailer with a remote server through a two-step OTP exchange. On
 * creation it loads the device MAC into GlobalVariables and reads the retailer id, PIN and mobile
 * number from the local database, staging user-table values in contentValues. The get-OTP button
 * builds a request XML on a background thread, posts it, and parses the reply into refNumber. The
 * register button works only once a reference is shown on screen: it sends the typed OTP, that
 * reference and the mobile number for verification. A verified reply writes contentValues to the
 * local user table and opens WelcomeActivity, and every UI update returns to the main thread
 * through runOnUiThread.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RegRetailerWithoutAadhaarActivity extends Activity {

    EditText et_otp;
    Button getOtp, reg, back;
    TextView refNo;

    /**
     * Columns staged for DBHelper.updateUser: getValues fills the retailer fields, and
     * parseVerifyOtpResponseXML adds the synced flag before validateVerifyOtpResponse writes the
     * row.
     */
    public ContentValues contentValues = new ContentValues();
    /**
     * Both flags are written on worker threads and read afterwards in the runOnUiThread callbacks
     * of the same click.
     */
    boolean responseValidationSuccess = false, verifyOtpResponseValidationSuccess = false;

    /**
     * otp holds the code typed when register is clicked; parseGetOtpResponseXML also overwrites it
     * if the get-OTP reply carries an otp tag.
     */
    String otp, TAG = "RegRetWithoutAadhaar";
    String retailerId, mobileNumber, retailerPin;
    /**
     * Reference returned by the get-OTP reply; it is cleared before each request and sent back in
     * the verify request.
     */
    String refNumber;
    CustomProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_retailer_without_aadhaar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Views must be found before handleOnClick attaches listeners, and getValues must run
        // before any click, because both request builders read retailerId, retailerPin and
        // mobileNumber.
        findViews();
        getMacId();
        getValues();
        handleOnClick();
    }

    private void findViews() {
        et_otp = findViewById(R.id.et_otp);
        getOtp = findViewById(R.id.bt_get_otp);
        reg = findViewById(R.id.bt_reg);
        back = findViewById(R.id.bt_quit);
        refNo = findViewById(R.id.ref_no_lbl);
    }

    /**
     * Reads the MAC saved under "MacId" in the private "DBT_POS" preferences, or the fixed default
     * when none is saved, and publishes it through GlobalVariables for the request XML; any
     * exception is swallowed and the global keeps its previous value.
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
     * retailerId goes into both userstable_retailid and userstable_id, and userstable_type is
     * always "1".
     */
    private void getValues() {
        DBHelper dbHelper = new DBHelper(RegRetailerWithoutAadhaarActivity.this);
        mobileNumber = dbHelper.getMobileNumber();
        retailerId = dbHelper.getRetailerId();
        retailerPin = dbHelper.getRetailerPin();
        dbHelper.close();

        contentValues.put("userstable_retailid",retailerId);
        contentValues.put("userstable_id",retailerId);
        contentValues.put("userstable_pin",retailerPin);
        contentValues.put("userstable_type","1");
    }

    private void handleOnClick(){

        et_otp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                et_otp.requestFocus();
            }
        });

        getOtp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until the worker's UI callback dismisses it, whether or not
                // the request succeeded.
                showProgressBar();
                // Clearing refNumber first means a failed or unparsable reply leaves it blank, so
                // the callback skips the success branch and the reference already on screen stays
                // unchanged.
                refNumber = "";
                responseValidationSuccess = false;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String xmlData = generateGetOtpReqXml();
                        // A null result means serialization failed; no request is sent and the
                        // callback only dismisses the dialog.
                        if(xmlData != null){
                            try {

                                // The network call runs off the main thread; exceptions from it or
                                // from validation are swallowed, leaving responseValidationSuccess
                                // false.
                                String response = CallWebServices.hitHttpUrlConnection("https://" + getString(R.string.server_url) + "/services/pos/registerPos/getOTP.xml",xmlData);
                                responseValidationSuccess = validateGetOtpResponse(response);

                            }catch(Exception e){

                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dismissProgressBar();

                                // Success needs both the parsed status and a non-blank reference;
                                // on failure nothing is shown beyond closing the dialog.
                                if(responseValidationSuccess == true && !refNumber.trim().equalsIgnoreCase("")){
                                    refNo.setText(refNumber);
                                    // Clears any OTP typed for an earlier reference.
                                    et_otp.setText("");
                                    showAlert("OTP sent to the registered mobile number");
                                }

                            }
                        });

                    }
                });
                thread.start();

            }
        });

        reg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                otp = et_otp.getText().toString();

                // The reference label is filled only by a successful get-OTP, so its text is the
                // precondition for verifying; a blank OTP is refused next.
                if(refNo.getText().toString().trim().equalsIgnoreCase("")){
                    showAlert("Please get the OTP");
                } else if(otp.trim().equalsIgnoreCase("")){
                    showAlert("Please Enter OTP");
                } else {

                    showProgressBar();

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String xmlData = generateVerifyOtpReqXml();
                            if(xmlData != null){
                                try {

                                    String response = CallWebServices.hitHttpUrlConnection("https://" + getString(R.string.server_url) + "/services/pos/registerPos/verifyOTP.xml",xmlData);
                                    verifyOtpResponseValidationSuccess = validateVerifyOtpResponse(response);

                                }catch(Exception e){

                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dismissProgressBar();

                                    // Finishing after starting WelcomeActivity removes this screen
                                    // from the back stack.
                                    if(verifyOtpResponseValidationSuccess == true){
                                        startActivity(new Intent(RegRetailerWithoutAadhaarActivity.this,WelcomeActivity.class));
                                        finish();
                                    } else {
                                        // The message is the server's description if one was
                                        // parsed, "Connection error. Please try again." for an
                                        // empty reply, or the "Connection error." text reset after
                                        // the previous attempt.
                                        showAlert(GlobalVariables.getFailMsg());
                                    }

                                    // Resetting after every attempt means a later failure that
                                    // sets no message shows this generic text instead of a stale
                                    // description.
                                    GlobalVariables.setFailMsg("Connection error.");

                                }
                            });

                        }
                    });
                    thread.start();

                }

            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Builds a root element holding rid, pin, mac, interfaceType "7" and entity "register";
     * startDocument is not called, so no XML declaration is written. Returns null if serialization
     * throws.
     */
    public String generateGetOtpReqXml(){

        String xmlData = null;
        XmlSerializer xmlSerializer;
        StringWriter writer;

        try {

            xmlSerializer = Xml.newSerializer();
            writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("","rid");
            xmlSerializer.text(retailerId);
            xmlSerializer.endTag("","rid");

            xmlSerializer.startTag("","pin");
            xmlSerializer.text(retailerPin);
            xmlSerializer.endTag("","pin");

            xmlSerializer.startTag("","mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("","mac");

            xmlSerializer.startTag("","interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("","interfaceType");

            xmlSerializer.startTag("","entity");
            xmlSerializer.text("register");
            xmlSerializer.endTag("","entity");

            xmlSerializer.endTag("", "root");

            // endDocument closes open tags and flushes output into the writer, so it must come
            // before reading writer.toString().
            xmlSerializer.endDocument();

            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlData;

    }

    /**
     * A null or empty reply sets the connection-error message and returns false; otherwise the
     * parse result is returned, and any exception also yields false.
     */
    private boolean validateGetOtpResponse(String response){
        boolean returnValue = false;
        try {

            if(response == null || (response.equalsIgnoreCase(""))) {
                GlobalVariables.setFailMsg("Connection error. Please try again.");
            } else {
                returnValue = parseGetOtpResponseXML(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Walks pull events, remembering the last start-tag name and acting on the text that follows
     * it. The result follows whichever of statusCode or refNo is read last: statusCode "0" gives
     * true and any other code false, while refNo stores refNumber and gives true. For example,
     * statusCode 1 followed by refNo R returns true with refNumber R.
     */
    public boolean parseGetOtpResponseXML(String responseXML) {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        String tagName = "";
        Boolean returnValue = false;

        try {

            // Namespace processing is off, so getName returns tag names exactly as written.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            // A null encoding lets the parser detect the encoding from the byte stream.
            xmlPullParser.setInput(stream, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xmlPullParser.getEventType()) {

                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:

                        String currentValue = xmlPullParser.getText();

                        if (tagName.equals("statusCode")) {
                            if(currentValue.equals("0")){
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagName.equals("otp")) {
                            otp = currentValue;
                        } else if (tagName.equals("refNo")) {
                            refNumber = currentValue;
                            returnValue = true;
                        }

                        // Clearing the tag name makes only the first text event after a start tag
                        // count, so whitespace between tags never matches.
                        tagName = "";

                        break;

                    default:
                        break;
                }

                // A parse error jumps to the catch blocks, and the method returns whatever result
                // was gathered before it.
                xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;

    }

    /**
     * Same fields as the get-OTP request, plus the typed otp, the stored refNumber and the mobile
     * number.
     */
    public String generateVerifyOtpReqXml(){

        String xmlData = null;
        XmlSerializer xmlSerializer;
        StringWriter writer;

        try {

            xmlSerializer = Xml.newSerializer();
            writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("","rid");
            xmlSerializer.text(retailerId);
            xmlSerializer.endTag("","rid");

            xmlSerializer.startTag("","pin");
            xmlSerializer.text(retailerPin);
            xmlSerializer.endTag("","pin");

            xmlSerializer.startTag("","mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("","mac");

            xmlSerializer.startTag("","interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("","interfaceType");

            xmlSerializer.startTag("","entity");
            xmlSerializer.text("register");
            xmlSerializer.endTag("","entity");
            
            xmlSerializer.startTag("","otp");
            xmlSerializer.text(otp);
            xmlSerializer.endTag("","otp");

            xmlSerializer.startTag("","refNo");
            xmlSerializer.text(refNumber);
            xmlSerializer.endTag("","refNo");

            xmlSerializer.startTag("","mobileNo");
            xmlSerializer.text(mobileNumber);
            xmlSerializer.endTag("","mobileNo");

            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();

            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlData;

    }

    /**
     * On a reply whose last statusCode is "0", writes contentValues (now flagged synced "Y")
     * through updateUser and returns true. An empty reply sets the connection-error message, and
     * any exception returns false.
     */
    private boolean validateVerifyOtpResponse(String response){
        boolean returnValue = false;
        try {

            Log.e(TAG,"verify otp response ...."+response);

            if(response == null || (response.equalsIgnoreCase(""))) {
                GlobalVariables.setFailMsg("Connection error. Please try again.");
            } else {

                if(parseVerifyOtpResponseXML(response)){
                    DBHelper dbHelper = new DBHelper(RegRetailerWithoutAadhaarActivity.this);
                    dbHelper.updateUser(contentValues);
                    dbHelper.close();
                    returnValue = true;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Same event loop as parseGetOtpResponseXML, but the result comes from statusCode alone. Any
     * description becomes the shared failure message, and stateShortName and webServiceURL are
     * saved to the database as they are read, whatever the status.
     */
    public boolean parseVerifyOtpResponseXML(String responseXML) {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        String tagName = "";
        Boolean returnValue = false;

        try {

            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(stream, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {

                switch (xmlPullParser.getEventType()) {

                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:

                        String currentValue = xmlPullParser.getText();

                        if (tagName.equals("statusCode")) {
                            if(currentValue.equals("0")){
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(currentValue);
                        } else if (tagName.equals("stateShortName")) {
                            DBHelper dbHelper = new DBHelper(RegRetailerWithoutAadhaarActivity.this);
                            dbHelper.updateStateShortNameMC(currentValue);
                        } else if (tagName.equals("webServiceURL")) {
                            DBHelper dbHelper = new DBHelper(RegRetailerWithoutAadhaarActivity.this);
                            dbHelper.updateWebServiceURLMC(currentValue);
                        }

                        tagName = "";

                        break;

                    default:
                        break;
                }

                xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sync flag follows the parsed status, whatever happened while parsing
            if(returnValue == true){
                contentValues.put("userstable_synced","Y");
            } else {
                contentValues.put("userstable_synced","N");
            }
        }

        return returnValue;

    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen.
        finish();
        super.onBackPressed();
    }

    /**
     * A new dialog is made on each call and progressBar keeps only the newest one, so only that
     * dialog is dismissed later.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(RegRetailerWithoutAadhaarActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // Skips dismissal once the activity is finishing or destroyed, when its window may already
        // be gone.
        if (!this.isFinishing() && !isDestroyed()) {
            if (progressBar != null)
                progressBar.dismiss();
        }
    }

    private void showAlert(String message) {

        // Not cancelable, so only the OK button closes it; setLayout fixes the window at 600 by
        // 400 pixels.
        AlertDialog alertDialog = new AlertDialog.Builder(RegRetailerWithoutAadhaarActivity.this).create();

        alertDialog.setTitle("DBT in Fertilizer");

        alertDialog.setCancelable(false);

        alertDialog.getWindow().setLayout(600, 400);

        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        alertDialog.show();

    }
}
