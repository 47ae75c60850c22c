/*
 * Lists the retailer's receipts for today from a web service, lets the operator tick rows, and
 * posts a deletion request for the ticked ones. onCreate copies retailer settings into
 * GlobalVariables, prepares the shared fingerprint scanner, wires the buttons and then fetches the
 * list at once through clickSubmit. That call parses the response into parallel lists indexed by
 * row position. Checkboxes record those positions in selectedBills, and clickDelete builds its
 * request from the same positions, so the lists must stay unchanged between listing and deleting.
 * An optional biometric step (clickAuthenticate, authBio, scanFingerprint, generateBioAuthXML,
 * parseBioAuthResponseXML) checks the entered number and then reveals the submit button. Network
 * work runs on plain threads that report back through runOnUiThread, and GlobalVariables' fail
 * message carries the server's description text into the alerts, reset to "Connection error."
 * after each one is shown.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mantra.mfs100.DeviceInfo;
import com.mantra.mfs100.FingerData;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CancelReceiptActivity extends Activity implements MFS100Event {

    /**
     * Number typed into the three Aadhaar fields, set by clickAuthenticate; stays empty until then
     * and is what clickSubmit and clickDelete hand to the request builders.
     */
    String selfAADHAARNo = "";
    /**
     * Base64 text of the last captured template, written by authBio and read directly by
     * generateBioAuthXML when it builds the PID block.
     */
    String scannedFinger = "";
    /**
     * Passed as the second constructor argument when findMantra creates the shared MFS100 object.
     */
    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Passed as the timeout argument of AutoCapture in scanFingerprint.
     */
    int timeout = 10000;
    /**
     * Filled by OnDeviceAttached after a successful Init and set back to null by UnInitScanner.
     */
    DeviceInfo deviceIfo = null;
    /**
     * Raw ISO template bytes of the latest successful capture, copied out of FingerData before
     * Base64 encoding.
     */
    byte[] Enroll_Template;
    String TAG = "CancelReceipt";
    /**
     * srNo and the lists below are filled side by side by parseGetTodayReceiptResponse; entry i of
     * each is read as the same receipt, srNo's size sets the row count, and selectedBills values
     * index into all of them.
     */
    List<String> srNo = new ArrayList<String>();
    List<String> invoiceNo = new ArrayList<String>();
    List<String> sellerOrBuyerAadhaarName = new ArrayList<String>();
    List<String> prodNameList = new ArrayList<String>();
    List<String> invoiceDateList = new ArrayList<String>();
    List<String> txnIdList = new ArrayList<String>();
    /**
     * Row positions currently ticked, kept in the order they were ticked; both delete builders
     * emit entries in this order.
     */
    List<Integer> selectedBills = new ArrayList<Integer>();
    List<String> receivedQtyList = new ArrayList<String>();

    Button authButton, submitButton, deleteBillsButton, backBtn;

    /**
     * Holds only the most recent dialog from showProgressBar, so dismissProgressBar closes that
     * one and no earlier instance.
     */
    CustomProgressDialog progressBar;
    /**
     * Raw setting from DBHelper; clickDelete compares it with "yes" to pick which delete request
     * to build.
     */
    String isAadhaarEnabled;
    /**
     * Written on the worker thread of clickSubmit and read in its runOnUiThread callback; reset to
     * false at the start of each fetch.
     */
    boolean todayReceiptSubmitResponseValidationSuccess = false;
    /**
     * Set only to true, and only when the delete response parses with statusCode "0"; the UI
     * callback in clickDelete then closes the activity.
     */
    boolean deleteReceiptSubmitResponseValidationSuccess = false;
    /**
     * Result of authBio, stored by the worker thread before the UI callback reads it to choose the
     * success or failure dialog.
     */
    boolean bioAuthResponseValidationSuccess = false;


    //======================================================================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set before any findViewById below, otherwise the button lookups would return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_receipt);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Must run before any request is built, including the automatic fetch at the end of
        // onCreate, because every builder reads retailer id, PIN and state from GlobalVariables.
        getValues();

        try {
            // MAC id comes from the "DBT_POS" preferences, with the fixed default string used when
            // no value was saved; any exception is ignored and the earlier GlobalVariables value
            // stays.
            SharedPreferences sharedpreferences = getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            String myMacId = sharedpreferences.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }

        //---------------------------

        findMantra();

        // Submit starts hidden in effect until a successful biometric check makes it visible; here
        // it is only bound to clickSubmit.
        authButton = findViewById(R.id.cancelBillAuthAadhaarBtn);
        submitButton = findViewById(R.id.submitCancelBillBtn);

        // Delete button is made visible by clickSubmit only after a list has been shown.
        deleteBillsButton = findViewById(R.id.delTodayBillBtn);


        // Listeners hand the tapped view on so clickAuthenticate can disable that same button
        // while the scan runs.
        authButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAuthenticate(v);
            }
        });

        // Submit repeats the fetch of today's receipts, clearing any previous list and selection.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSubmit();
            }
        });


        // Delete sends whatever rows are ticked at the moment of the tap.
        deleteBillsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickDelete(v);
            }
        });

        // The Aadhaar setting is read again into a field so the delete worker thread can test it
        // without touching the database; the helper is closed right after.
        DBHelper dbHelper = new DBHelper(this);
        isAadhaarEnabled = dbHelper.getIsAadhaarEnabled();
        dbHelper.close();


        // Back button is revealed after a successful fetch and simply closes the screen.
        backBtn = findViewById(R.id.delTodayReceiptBackBtn);


        // finish ends the activity without sending anything.
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        //------------- Show Automatically --------------

        clickSubmit();

    }


    //======================================================================================================================================================================

    // Get Values from DB
    private void getValues() {
        // Copies agency, retailer id, PIN and state from the local database into GlobalVariables,
        // where the XML builders read them.
        DBHelper dbh = new DBHelper(CancelReceiptActivity.this);
        GlobalVariables.setAgencyName(dbh.getAgencyName());
        GlobalVariables.setRetailerID(dbh.getRetailerId());
        GlobalVariables.setRetailerPIN(dbh.getRetailerPin());
        GlobalVariables.setStateShortName(dbh.getStateShortName());

        // The flag must equal "yes" or "no" ignoring case; any other value leaves isAADHAAR and
        // both logged-in numbers as they were.
        if (dbh.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            try {
                // A second DBHelper does the lookup and the first column of its result becomes the
                // logged-in Aadhaar number; a missing row or any other failure is swallowed and
                // the old value stays.
                GlobalVariables.setLoggedInAADHAARNo(new DBHelper(CancelReceiptActivity.this).getRetailerAadhaar(GlobalVariables.getAgencyName()).getString(0));
            } catch (Exception e) {
            }
        } else if (dbh.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
            // In non-Aadhaar mode the retailer's mobile number is loaded instead, later written as
            // aadharMobile in requests.
            GlobalVariables.setIsAADHAAR(false);
            try {
                GlobalVariables.setLoggedInMobileNo(new DBHelper(CancelReceiptActivity.this).getRetailerMobile(GlobalVariables.getAgencyName()).getString(0));
            } catch (Exception e) {
            }
        }
        // Only the first helper is closed here; the ones created inside the try blocks are used
        // for a single lookup.
        dbh.close();
    }


    //======================================================================================================================================================================

    protected void findMantra() {
        // The scanner object lives in GlobalVariables and is created once, then reused; each call,
        // including from onRestart, rebinds its application context to this activity so callbacks
        // reach it.
        try {

            // A failing constructor leaves mfs100 null; scanFingerprint then throws on its first
            // call, which its catch block turns into a null result.
            if (GlobalVariables.mfs100 == null) {
                GlobalVariables.mfs100 = new MFS100(this, mfsVer);
            }

            if (GlobalVariables.mfs100 != null) {
                GlobalVariables.mfs100.SetApplicationContext(CancelReceiptActivity.this);
            }
        } catch (Exception e) {
        }
    }


    //======================================================================================================================================================================

    private void clickAuthenticate(View view) {

        final Button btn = (Button) view;
        // The button is disabled to block repeated scans; it is re-enabled on invalid input, after
        // a failed check, or by authBio when no finger was captured.
        btn.setEnabled(false);

        // The number is typed in three parts of one field set on the screen.
        final EditText et_aadhaarNo1 = findViewById(R.id.et_sale_adhar_no1);
        final EditText et_aadhaarNo2 = findViewById(R.id.et_sale_adhar_no2);
        final EditText et_aadhaarNo3 = findViewById(R.id.et_sale_adhar_no3);

        // Parts are trimmed and joined, so "1234", "5678" and "9012" give "123456789012"; only the
        // joined length is checked, not each part's length.
        selfAADHAARNo = et_aadhaarNo1.getText().toString().trim() + et_aadhaarNo2.getText().toString().trim() + et_aadhaarNo3.getText().toString().trim();


        // On a bad format or checksum all three fields are emptied and marked, and the operator
        // has to type the whole number again.
        if (!validateAadharNumber(selfAADHAARNo)) {
            et_aadhaarNo1.setText("");
            et_aadhaarNo2.setText("");
            et_aadhaarNo3.setText("");
            et_aadhaarNo1.setError("");
            et_aadhaarNo2.setError("");
            et_aadhaarNo3.setError("");
            showAlert("Invalid Aadhaar Number");
            btn.setEnabled(true);
        } else {
            // A non-cancelable prompt makes the operator place the finger before capture starts,
            // since the capture itself begins as soon as Scan is pressed.
            AlertDialog.Builder alertBio = new AlertDialog.Builder(CancelReceiptActivity.this);
            alertBio.setCancelable(false);
            alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The progress dialog is shown on the UI thread before the worker starts so it
                    // covers the whole scan and network call.
                    showProgressBar();

                    // authBio blocks on the scanner and on the HTTP call, so it runs on a separate
                    // thread and posts its result back.
                    new Thread(new Runnable() {
                        public void run() {

                            bioAuthResponseValidationSuccess = authBio();

                            CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressBar();

                                    // Success dialog; only the operator's OK stores the buyer
                                    // number and shows the submit button.
                                    if (bioAuthResponseValidationSuccess) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(CancelReceiptActivity.this);
                                        alert.setCancelable(false);
                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // The checked number becomes the buyer number in
                                                // GlobalVariables for use outside this screen's
                                                // builders.
                                                GlobalVariables.setBuyerAdharNumber(selfAADHAARNo);

                                                submitButton.setEnabled(true);
                                                submitButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        alert.setIcon(R.mipmap.ic_verified);
                                        alert.setTitle("Biometric Authentication");
                                        // Message is the description text stored by
                                        // parseBioAuthResponseXML, or the connection message when
                                        // no description arrived.
                                        alert.setMessage(GlobalVariables.getFailMsg());
                                        AlertDialog alertDialog = alert.create();
                                        // Fixed window size of 800 by 600 is applied before show.
                                        alertDialog.getWindow().setLayout(800, 600);
                                        alertDialog.show();

                                    } else {

                                        // Failure dialog; the authenticate button stays disabled
                                        // until OK is pressed.
                                        AlertDialog.Builder alert = new AlertDialog.Builder(CancelReceiptActivity.this);
                                        alert.setCancelable(false);
                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Looked up by id again because the inner listener
                                                // has no access to btn; the id is that of
                                                // authButton.
                                                Button button = findViewById(R.id.cancelBillAuthAadhaarBtn);
                                                button.setEnabled(true);
                                            }
                                        });
                                        alert.setIcon(R.mipmap.ic_failed);
                                        alert.setTitle("Biometric Authentication");
                                        alert.setMessage(GlobalVariables.getFailMsg());
                                        AlertDialog alertDialog = alert.create();
                                        alertDialog.getWindow().setLayout(800, 600);
                                        alertDialog.show();
                                    }

                                    // Reset after the dialog is built so a later operation without
                                    // a server description shows the generic text rather than this
                                    // one.
                                    GlobalVariables.setFailMsg("Connection error.");
                                }
                            });

                        }
                    }).start();


                }
            });
            alertBio.setIcon(R.mipmap.ic_launcher);
            alertBio.setTitle("Biometric Authentication");
            alertBio.setMessage("Please place finger on sensor and press Scan button");
            AlertDialog alertDialogBio = alertBio.create();
            alertDialogBio.getWindow().setLayout(600, 400);
            alertDialogBio.show();

        }
    }


    //======================================================================================================================================================================

    private void clickSubmit() {

        // Every list and the selection are emptied before refetching, so positions ticked in an
        // old list cannot point into the new one.
        srNo.clear();
        invoiceNo.clear();
        sellerOrBuyerAadhaarName.clear();
        prodNameList.clear();
        invoiceDateList.clear();
        txnIdList.clear();
        selectedBills.clear();
        receivedQtyList.clear();
        // Flag is reset here, before the worker starts, so a failed fetch cannot reuse an earlier
        // success.
        todayReceiptSubmitResponseValidationSuccess = false;
        showProgressBar();

        new Thread(new Runnable() {
            public void run() {

                // Built on the worker thread; a null result means serialization failed, in which
                // case no call is made and the current fail message is shown.
                String getTodayReceiptRequestXML = getTodayReceiptReqXml(selfAADHAARNo);


                String getTodayReceiptResponseXML = null;

                if (getTodayReceiptRequestXML != null) {

                    try {

                        // Endpoint is built from the configured host with the receipts service
                        // path.
                        String todayReceiptServiceUrl = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml";

                        getTodayReceiptResponseXML = CallWebServices.hitHttpUrlConnection(todayReceiptServiceUrl, getTodayReceiptRequestXML);


                        // A null or empty body is treated as a connection failure; any exception
                        // only prints its trace, leaving the flag false.
                        if ((getTodayReceiptResponseXML != null) && !(getTodayReceiptResponseXML.equalsIgnoreCase(""))) {
                            Log.e(TAG, "getTodayReceiptResponse......" + getTodayReceiptResponseXML);


                            // True only when at least one sNo element arrived, so a reply with
                            // only a description counts as failure.
                            if (parseGetTodayReceiptResponse(getTodayReceiptResponseXML)) {
                                todayReceiptSubmitResponseValidationSuccess = true;
                            }
                        } else {
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Views and dialogs may only be touched on the main thread, so the outcome is
                // posted there.
                CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        dismissProgressBar();

                        if (todayReceiptSubmitResponseValidationSuccess) {

                            // Rows are built before the delete and back buttons appear, so the
                            // operator can tick before deleting.
                            populateTodayReceiptList();
                            deleteBillsButton.setVisibility(View.VISIBLE);
                            backBtn.setVisibility(View.VISIBLE);
                        } else {
                            // The parser may already have queued its own alert for a description
                            // element, so this can be a second alert with the same text.
                            showAlert(GlobalVariables.getFailMsg());
                        }

                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });

            }


        }).start();

    }

    //======================================================================================================================================================================

    private void clickDelete(View view) {

        // The progress dialog appears before the worker starts so the screen cannot be used while
        // the request runs.
        showProgressBar();

        // selectedBills is not checked here; with nothing ticked the request carries an empty
        // DeleteBillOrReceiptList.
        new Thread(new Runnable() {
            public void run() {

                String deleteBillReqXML;

                // "yes" sends txnType "receipt" with the fixed aadharUserId element; any other
                // value sends txnType "bill" with the logged-in Aadhaar number or mobile.
                if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
                    deleteBillReqXML = getDeleteBillRequest(selfAADHAARNo);
                } else {
                    deleteBillReqXML = getDeleteBillRequestWithoutAadhaar();
                }


                String deleteBillResponseXML = null;

                // A null request means serialization failed, for example because a ticked position
                // is outside one of the lists; the call is skipped.
                if (deleteBillReqXML != null) {

                    try {

                        // Delete requests go to their own service path on the same host.
                        String deleteBillServiceUrl = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/deleteReceipt.xml";

                        deleteBillResponseXML = CallWebServices.hitHttpUrlConnection(deleteBillServiceUrl, deleteBillReqXML);


                        // A null or empty body counts as connection failure; exceptions only print
                        // their trace and leave the flag unchanged.
                        if ((deleteBillResponseXML != null) && !(deleteBillResponseXML.equalsIgnoreCase(""))) {
                            Log.e(TAG, "getDeleteBillResponse......" + deleteBillResponseXML);

                            // Success means statusCode "0" in the response body.
                            if (parseDeleteBillResponseXML(deleteBillResponseXML)) {
                                deleteReceiptSubmitResponseValidationSuccess = true;
                            }

                        } else {
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        dismissProgressBar();

                        // On success the screen closes without refetching the list.
                        if (deleteReceiptSubmitResponseValidationSuccess) {

                            finish();
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }

                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });

            }


        }).start();

    }


    //======================================================================================================================================================================

    public boolean parseDeleteBillResponseXML(String responseXML) {
        // Starts false, so a body with no statusCode element returns false.
        boolean returnValue = false;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The string is fed as UTF-8 bytes and the null encoding argument lets the parser
            // detect the encoding from the content.
            InputStream in_s = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(in_s, null);
            String tagName = "";

            // Each start tag's name is remembered and consumed by the first TEXT event after it,
            // then cleared; <statusCode>0</statusCode> sets true, and a later statusCode overrides
            // an earlier one.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String tagText = xmlPullParser.getText();

                        if (tagName.equals("statusCode")) {

                            // Only the exact text "0" counts; " 0" or "00" gives false.
                            if (tagText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagName.equals("description")) {
                            // Stored so clickDelete can show the server's text when the status is
                            // not "0".
                            GlobalVariables.setFailMsg(tagText);
                        }
                        tagName = "";
                        break;
                    default:
                        break;
                }
                // Advancing happens at the end of the loop, so the first event checked is the
                // initial START_DOCUMENT.
                xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }


    //======================================================================================================================================================================

    public boolean parseGetTodayReceiptResponse(String responseXML) {
        // Starts true and becomes false only by the srNo check below, whatever else the body
        // holds.
        boolean parseCorrect = true;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream in_s = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(in_s, null);
            String tagName = "";

            xmlPullParser.getEventType();
            // Same last-start-tag scheme as the delete parser: a text value lands in the list of
            // the element it directly follows.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String tagText = xmlPullParser.getText();

                        // The description is stored for clickSubmit and also alerted at once; this
                        // runs on the worker thread, so the alert is posted to the UI thread.
                        if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(tagText);
                            CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(tagText);
                                }
                            });

                        } else if (tagName.equals("sNo")) {
                            // Each element goes to its own list independently, so index alignment
                            // relies on every receipt supplying all these elements with non-empty
                            // text; an element without text adds nothing to its list.
                            srNo.add(tagText);
                        } else if (tagName.equals("txnId")) {
                            txnIdList.add(tagText);
                        } else if (tagName.equals("invoiceNumber")) {
                            invoiceNo.add(tagText);
                        } else if (tagName.equals("invoiceDate")) {
                            invoiceDateList.add(tagText);
                        } else if (tagName.equals("sellerOrBuyerAadharName")) {
                            sellerOrBuyerAadhaarName.add(tagText);
                        } else if (tagName.equals("productName")) {
                            prodNameList.add(tagText);
                        } else if (tagName.equals("receivedQty")) {
                            receivedQtyList.add(tagText);
                        }

                        tagName = "";
                        break;
                    default:
                        break;
                }
                xmlPullParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Judged only by srNo; for example three sNo elements return true even if other lists got
        // fewer entries.
        if (srNo.size() <= 0) {
            parseCorrect = false;
        }

        return parseCorrect;
    }



    //======================================================================================================================================================================

    private void populateTodayReceiptList() {

        LayoutInflater lin;
        LinearLayout todayReceiptListLayout;
        // Old rows are removed first, then one row is added per srNo entry; each row reads
        // invoiceNo, sellerOrBuyerAadhaarName and receivedQtyList at the same index, so those
        // lists must be at least as long as srNo.
        todayReceiptListLayout = findViewById(R.id.listView_today_bill);
        todayReceiptListLayout.removeAllViews();
        for (int i = 0; i < srNo.size(); i++) {
            lin = LayoutInflater.from(this);
            todayReceiptListLayout.addView(returnView(lin, i));
        }
    }

    //-----------------------------

    private View returnView(LayoutInflater inflater, final int itemPosition) {
        // Inflated without a parent view; the row is attached by populateTodayReceiptList.
        View convertView = inflater.inflate(R.layout.adapter_today_bill_list, null);

        TextView invNo, aadhaarName, prodName;
        CheckBox acknowledgeCbox;

        invNo = convertView.findViewById(R.id.invoiceNo);
        aadhaarName = convertView.findViewById(R.id.aadhaarName);
        prodName = convertView.findViewById(R.id.prodName);

        acknowledgeCbox = convertView.findViewById(R.id.fpsInvardDetailAcknowledge);

        // The checkbox id is replaced with the row position, so each row's box gets a distinct id
        // and the layout id no longer finds it.
        acknowledgeCbox.setId(itemPosition);

        // Unchecked is set before the listener is attached, so it adds nothing to selectedBills.
        acknowledgeCbox.setChecked(false);

        // Ticks map straight to row positions; itemPosition is final so the listener keeps the
        // value for its own row.
        acknowledgeCbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedBills.add(itemPosition);
                } else {
                    if (selectedBills.contains(itemPosition)) {
                        // Integer.valueOf makes remove drop the matching value; remove(int) would
                        // instead drop the entry at that index, for example removing the wrong
                        // tick when rows 5 and 2 are selected.
                        selectedBills.remove(Integer.valueOf(itemPosition));
                    }
                }
            }
        });


        invNo.setText(invoiceNo.get(itemPosition));
        aadhaarName.setText(sellerOrBuyerAadhaarName.get(itemPosition));
        // The prodName view is filled from receivedQtyList at this position.
        prodName.setText(receivedQtyList.get(itemPosition));

        return convertView;

    }


    //======================================================================================================================================================================

    public static boolean validateAadharNumber(String aadharNumber) {
        //Validate Aadhaar Number format (12 digit number validation)
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        // matches needs the whole string to be exactly twelve digits, so "12345678901" or "1234
        // 5678 9012" fails before the checksum runs.
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        // Only a correctly formatted number reaches the checksum, so AADHAARValidation never sees
        // other input from here.
        if (isValidAadhar) {
            //Validate Aadhaar Number using Verhoeff algorithm
            isValidAadhar = AADHAARValidation.validateVerhoeff(aadharNumber);
        }
        return isValidAadhar;
    }

    //================================================================================================================================================


    public boolean authBio() {
        // Stays false on every path except a parsed statusCode of "28".
        boolean success = false;

        // The capture is kept in the field because generateBioAuthXML reads the field, not its
        // argument, when it builds the PID block.
        scannedFinger = scanFingerprint();

        // On no capture the authenticate button is re-enabled on the UI thread; the fail message
        // is unchanged, so clickAuthenticate's failure dialog shows whatever text was last set.
        if (scannedFinger != null) {

            // A null request, from a missing certificate or any encryption error, skips the call
            // and returns false.
            String bioAuthRequestXML = generateBioAuthXML(selfAADHAARNo, scannedFinger);

            if (bioAuthRequestXML != null) {
                try {
                    // The authentication request goes to the requestMfmsData/xml path on the
                    // configured host.
                    String bioAuthResponseXML = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData/xml", bioAuthRequestXML);

                    // An empty body is not separated out here; parsing it fails inside the parser
                    // and returns false.
                    if (bioAuthResponseXML != null) {
                        if (parseBioAuthResponseXML(bioAuthResponseXML)) {
                            success = true;
                        } else {
                            success = false;
                        }

                    } else {
                        // Only a null response sets this message; a failed parse keeps the server
                        // description instead.
                        GlobalVariables.setFailMsg("Connection error. Please try again.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    authButton.setEnabled(true);
                }
            });
        }

        return success;
    }


    //==========================================================================================================================

    public String scanFingerprint() {
        // Returns null on every failure path: a non-zero return code, a missing scanner, or any
        // exception.
        String scannedFingerprintData = null;
        try {
            FingerData fingerData = new FingerData();

            // Called from the worker thread of clickAuthenticate because it waits for a finger up
            // to timeout; the return value, not the MFS100Event callbacks, decides the outcome.
            int ret = GlobalVariables.mfs100.AutoCapture(fingerData, timeout, false, true);
            Log.e("sample app", "ret value..." + ret);

            Log.e("sample app", "ret value..." + GlobalVariables.mfs100.GetErrorMsg(ret));
            // A non-zero code is turned into the library's message and shown as a toast on the UI
            // thread.
            if (ret != 0) {

                final String errorMsg = GlobalVariables.mfs100.GetErrorMsg(ret);
                CancelReceiptActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CancelReceiptActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {

                // The template is copied into Enroll_Template before encoding, so the field holds
                // the bytes of this capture.
                Enroll_Template = new byte[fingerData.ISOTemplate().length];

                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);

                // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the
                // encoded text carries line breaks.
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);

            }
        } catch (Exception ex) {
            // Exceptions, including a null scanner, are only logged.
            Log.e(TAG, "ExcScan" + ex);
        }

        return scannedFingerprintData;
    }


    //=============================================================================================================================================================================

    public String generateBioAuthXML(String UID, String base64Data) {
        // Builds the authentication request: retailer identity, the number to check, a transaction
        // id, then an encrypted PID block with its encrypted hash; any failure returns null.
        String innerOutput;

        try {

            XmlSerializer xmlSerializer = android.util.Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);

            // No startDocument call is made, so the output has no XML declaration.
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
            xmlSerializer.text("uid");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "uid");
            xmlSerializer.text(UID);
            xmlSerializer.endTag("", "uid");

            xmlSerializer.startTag("", "aadharUserId");
            // Unlike the receipt and delete builders, this one takes aadharUserId from
            // GlobalVariables rather than a fixed value.
            xmlSerializer.text(GlobalVariables.getAadharUserId());
            xmlSerializer.endTag("", "aadharUserId");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            Date d = new Date();
            // The transaction id is local time plus "MFMS"; hh is a 12-hour field, so 15:04:05 and
            // 03:04:05 both give "030405" in that part.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());
            String date = sdf.format(d);
            String str = (date + "MFMS");

            xmlSerializer.startTag("", "txn");
            xmlSerializer.text(str);
            xmlSerializer.endTag("", "txn");

            EncrypterUtil encrypterUtil;

            // The certificate is read from the app's private files directory; if it is missing,
            // EncrypterUtil throws and the whole request becomes null.
            String fileNameWithPath = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";

            Log.e(TAG, "fileNameWithPath..." + fileNameWithPath);

            encrypterUtil = new EncrypterUtil(fileNameWithPath);

            byte[] sessionKey;
            // A fresh session key is made per request; it encrypts the PID and hash, and travels
            // itself only in encrypted form as skey.
            sessionKey = encrypterUtil.generateSessionKey();

            String s2 = Base64.encodeToString(sessionKey, Base64.DEFAULT);

            byte[] sKeyCipherBytes;
            sKeyCipherBytes = encrypterUtil.encryptUsingPublicKey(sessionKey);

            String sKeyCipheredText = Base64.encodeToString(sKeyCipherBytes, Base64.DEFAULT);

            String ci;

            // The certificate identifier goes out as ci together with the key encrypted under that
            // certificate.
            ci = encrypterUtil.getCertificateIdentifier();


            xmlSerializer.startTag("", "skey");
            xmlSerializer.text(sKeyCipheredText);
            xmlSerializer.endTag("", "skey");

            xmlSerializer.startTag("", "ci");
            xmlSerializer.text(ci);
            xmlSerializer.endTag("", "ci");


            GregorianCalendar gc = new GregorianCalendar();
            // PID timestamp uses the device's local time without any zone offset.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString = formatter.format(gc.getTime());


            // ------------------------------------------------- pid-------------------------------------------------

            String pidXml;

            // PID is built from the scannedFinger field, which authBio has just set to the same
            // capture it passes as base64Data.
            pidXml = buildPidXml(dateString, scannedFinger, null);

            byte[] encrytpedPidBytes;
            // getBytes uses the platform default charset, which is UTF-8 on Android; the same
            // bytes feed both encryption and the hash.
            byte[] pidBytes = pidXml.getBytes();

            encrytpedPidBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidBytes);

            String encrytpedPid;
            encrytpedPid = Base64.encodeToString(encrytpedPidBytes, Base64.DEFAULT);

            byte[] templateHash;
            // The hash covers the plain PID bytes, is encrypted with the same session key, and is
            // sent as hmac.
            templateHash = generateSha256Hash(pidBytes);
            String templateHashString;
            templateHashString = Base64.encodeToString(templateHash, Base64.DEFAULT);

            byte[] encryptedHashBytes;
            encryptedHashBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, templateHash);

            String encrytpedHash;
            encrytpedHash = Base64.encodeToString(encryptedHashBytes, Base64.DEFAULT);


            xmlSerializer.startTag("", "pid");
            xmlSerializer.text(encrytpedPid);
            xmlSerializer.endTag("", "pid");

            xmlSerializer.startTag("", "hmac");
            xmlSerializer.text(encrytpedHash);
            xmlSerializer.endTag("", "hmac");


            //---------------------------------------------------------------------------------------------------------------

            GregorianCalendar gc_1 = new GregorianCalendar();
            // Second timestamp is taken after the encryption work, so it can be a second later
            // than the PID timestamp.
            SimpleDateFormat formatter_1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString_1 = formatter_1.format(gc_1.getTime());

            xmlSerializer.startTag("", "ekycTstamp");
            xmlSerializer.text(dateString_1);
            xmlSerializer.endTag("", "ekycTstamp");

            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();

            innerOutput = writer.toString();

        } catch (Exception e) {
            // Every failure, from the certificate to serialization, returns null so authBio skips
            // the network call.
            innerOutput = null;
            e.printStackTrace();
        }

        return innerOutput;
    }


    //========================================================================================================================================

    public String getTodayReceiptReqXml(String UID) {
        // Builds the request for today's receipts; a null return stops clickSubmit before any
        // network call.
        String innerOutput;

        try {

            XmlSerializer xmlSerializer = android.util.Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);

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

            // Aadhaar mode writes a fixed aadharUserId value; otherwise the logged-in mobile
            // number is sent.
            if (GlobalVariables.isAADHAAR()) {

                if (GlobalVariables.isAADHAAR()) {
                    xmlSerializer.startTag("", "aadharUserId");
                    xmlSerializer.text("1000019");
                    xmlSerializer.endTag("", "aadharUserId");
                }

            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }


            xmlSerializer.startTag("", "entity");
            // This entity value selects the list of today's receipts.
            xmlSerializer.text("get_today_receipt");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            innerOutput = writer.toString();

        } catch (Exception e) {
            innerOutput = null;
            e.printStackTrace();
        }

        return innerOutput;
    }


    //=============================================================================================================================================================================


    public String getTodayReceiptReqXmlWithoutAadhaar() {
        // Same retailer header, then state, the logged-in Aadhaar number or mobile, entity
        // "get_today_bill" and an empty aadharOrOtherId element.
        String innerOutput;

        try {

            XmlSerializer xmlSerializer1 = android.util.Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer1.setOutput(writer);

            xmlSerializer1.startTag("", "root");

            xmlSerializer1.startTag("", "rid");
            xmlSerializer1.text(GlobalVariables.getRetailerID());
            xmlSerializer1.endTag("", "rid");

            xmlSerializer1.startTag("", "pin");
            xmlSerializer1.text(GlobalVariables.getRetailerPIN());
            xmlSerializer1.endTag("", "pin");

            xmlSerializer1.startTag("", "mac");
            xmlSerializer1.text(GlobalVariables.getMacId());
            xmlSerializer1.endTag("", "mac");

            xmlSerializer1.startTag("", "interfaceType");
            xmlSerializer1.text("7");
            xmlSerializer1.endTag("", "interfaceType");


            xmlSerializer1.startTag("", "stateShortName");
            xmlSerializer1.text(GlobalVariables.getStateShortName());
            xmlSerializer1.endTag("", "stateShortName");

            // Identity goes in aadharUser here, whereas getTodayReceiptReqXml uses aadharUserId.
            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer1.startTag("", "aadharUser");
                xmlSerializer1.text(GlobalVariables.getLoggedInAADHAARNo());
                xmlSerializer1.endTag("", "aadharUser");
            } else {
                xmlSerializer1.startTag("", "aadharMobile");
                xmlSerializer1.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer1.endTag("", "aadharMobile");
            }


            xmlSerializer1.startTag("", "entity");
            xmlSerializer1.text("get_today_bill");
            xmlSerializer1.endTag("", "entity");


            xmlSerializer1.startTag("", "aadharOrOtherId");
            xmlSerializer1.text("");
            xmlSerializer1.endTag("", "aadharOrOtherId");


            xmlSerializer1.endTag("", "root");
            xmlSerializer1.endDocument();

            innerOutput = writer.toString();

        } catch (Exception e) {
            innerOutput = null;
            e.printStackTrace();
        }

        return innerOutput;
    }



    //=============================================================================================================================================================================

// delete bill/rcpt request

    public String getDeleteBillRequest(String UID) {
        // Builds the delete request for Aadhaar mode; entries marked txnType "receipt", one per
        // ticked row.
        String innerOutput;

        try {

            XmlSerializer xmlSerializer = android.util.Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);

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

            // Identity element matches getTodayReceiptReqXml's choice for the same mode.
            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text("1000019");
                xmlSerializer.endTag("", "aadharUserId");
            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }


            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");



            // One entry per ticked position in tick order, for example ticks on rows 2 then 0 give
            // entries for index 2 then 0; each reads txnId, invoice number and date at that
            // position.
            xmlSerializer.startTag("", "DeleteBillOrReceiptList");

            for (int loopCount = 0; loopCount < selectedBills.size(); loopCount++) {

                xmlSerializer.startTag("", "DeleteBillorReceipt");

                xmlSerializer.startTag("", "txnId");
                // An out-of-range position throws here, which the catch turns into a null request.
                xmlSerializer.text(txnIdList.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "txnId");

                xmlSerializer.startTag("", "txnType");
                xmlSerializer.text("receipt");
                xmlSerializer.endTag("", "txnType");

                xmlSerializer.startTag("", "invoiceNumber");
                xmlSerializer.text(invoiceNo.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "invoiceNumber");

                xmlSerializer.startTag("", "invoiceDate");
                xmlSerializer.text(invoiceDateList.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "invoiceDate");

                xmlSerializer.endTag("", "DeleteBillorReceipt");
            }

            xmlSerializer.endTag("", "DeleteBillOrReceiptList");


            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            innerOutput = writer.toString();

        } catch (Exception e) {
            innerOutput = null;
            e.printStackTrace();
        }

        return innerOutput;
    }



    //=============================================================================================================================================================================

// delete bill/rcpt request (without aadhaar)

    public String getDeleteBillRequestWithoutAadhaar() {
        // Builds the delete request used when the Aadhaar setting is not "yes"; entries marked
        // txnType "bill", with the logged-in identity after state.
        String innerOutput;

        try {

            XmlSerializer xmlSerializer = android.util.Xml.newSerializer();

            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);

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

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");


            // aadharUser or aadharMobile depends on GlobalVariables.isAADHAAR, set by getValues,
            // not on the isAadhaarEnabled field.
            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "aadharUser");
                xmlSerializer.text(GlobalVariables.getLoggedInAADHAARNo());
                xmlSerializer.endTag("", "aadharUser");
            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }


            xmlSerializer.startTag("", "DeleteBillOrReceiptList");


            // Same per-position loop as getDeleteBillRequest, drawing each entry from the same
            // indexed lists.
            for (int loopCount = 0; loopCount < selectedBills.size(); loopCount++) {

                xmlSerializer.startTag("", "DeleteBillorReceipt");

                xmlSerializer.startTag("", "txnId");
                xmlSerializer.text(txnIdList.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "txnId");

                xmlSerializer.startTag("", "txnType");
                xmlSerializer.text("bill");
                xmlSerializer.endTag("", "txnType");

                xmlSerializer.startTag("", "invoiceNumber");
                xmlSerializer.text(invoiceNo.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "invoiceNumber");

                xmlSerializer.startTag("", "invoiceDate");
                xmlSerializer.text(invoiceDateList.get(selectedBills.get(loopCount)));
                xmlSerializer.endTag("", "invoiceDate");

                xmlSerializer.endTag("", "DeleteBillorReceipt");
            }

            xmlSerializer.endTag("", "DeleteBillOrReceiptList");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            innerOutput = writer.toString();

        } catch (Exception e) {
            innerOutput = null;
            e.printStackTrace();
        }

        return innerOutput;
    }

    //============================================================================================================================================================================

    private String buildPidXml(String timeStamp, String encodedBiometric, String encodedBiometric2ndFingur) {
        // Builds the PID text by hand: version 1.0, the given timestamp and one FMR Bio holding
        // the Base64 template; Base64 and the timestamp contain no characters XML would need
        // escaped.
        StringBuffer buff = new StringBuffer();
        buff.append("<Pid ts=");
        buff.append("\"" + timeStamp + "\"");
        buff.append(" ver=");
        buff.append("\"1.0\"");
        buff.append(">");
        buff.append("<Bios>");
        buff.append("<Bio type=\"FMR\" posh=\"UNKNOWN\">");
        // A null template would be written as the text "null"; authBio only gets here with a
        // non-null capture.
        buff.append(encodedBiometric);
        buff.append("</Bio>");
        buff.append("</Bios></Pid>");
        return buff.toString();
    }

    //============================================================================================================================================================================

    public byte[] generateSha256Hash(byte[] message) {
        // Returns the 32-byte SHA-256 digest; SHA-256 is required on every Java platform, so the
        // catch and null result are not expected in practice.
        String algorithm = "SHA-256";
        byte[] hash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            hash = messageDigest.digest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    //============================================================================================================================================================================

    public boolean parseBioAuthResponseXML(String responseXML) {
        // Starts false, so a body without statusCode fails the check.
        boolean returnValue = false;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream in_s = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(in_s, null);
            String tagName = "";

            // Same last-start-tag scheme as parseDeleteBillResponseXML.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String tagText = xmlPullParser.getText();

                        if (tagName.equals("statusCode")) {

                            // Only the exact text "28" counts as a passed check here, unlike the
                            // "0" used for deletes.
                            if (tagText.equals("28")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (tagName.equals("description")) {
                            // Stored for the dialog in clickAuthenticate on both success and
                            // failure.
                            GlobalVariables.setFailMsg(tagText);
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
        }
        return returnValue;
    }


    //============================================================================================================================================================================


    @Override
    protected void onRestart() {
        // Rebinds the shared scanner to this activity when it comes back into view, since another
        // screen may have rebound it.
        findMantra();
        super.onRestart();
    }

    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        // Without USB permission the scanner is left untouched and only a toast is shown.
        int ret;
        if (!hasPermission) {
            Toast.makeText(CancelReceiptActivity.this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the two vendor ids are handled; for them one product id gets LoadFirmware and the
        // other gets Init, and any other id is ignored.
        if (vid == 1204 || vid == 11279) {
            if (pid == 34323) {
                ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(CancelReceiptActivity.this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            } else if (pid == 4101) {
                ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(CancelReceiptActivity.this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                } else {
                    // Device info is kept only after Init returns zero.
                    deviceIfo = GlobalVariables.mfs100.GetDeviceInfo();
                }
            }
        }
    }

    /**
     * Empty because scanFingerprint reads the capture from AutoCapture's return value and
     * FingerData, not from these callbacks.
     */
    @Override
    public void OnPreview(FingerData fingerData) {

    }

    @Override
    public void OnCaptureCompleted(boolean status, int errorCode, String errorMsg, FingerData fingerData) {

    }


    /**
     * Unplugging releases the scanner through UnInitScanner.
     */
    @Override
    public void OnDeviceDetached() {
        UnInitScanner();
    }

    /**
     * Shows the library's host check message; any toast failure is ignored.
     */
    @Override
    public void OnHostCheckFailed(String err) {
        try {
            Toast.makeText(CancelReceiptActivity.this, err, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears deviceIfo first so it is gone even if UnInit fails; a non-zero code is shown as a
     * toast.
     */
    public void UnInitScanner() {
        try {
            int ret = 0;
            deviceIfo = null;
            if (GlobalVariables.mfs100 != null) {
                ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(CancelReceiptActivity.this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("UnInitScanner.EX", e.toString());
        }
    }


    //============================================================================================================================================================================

    private void showProgressBar() {
        // A new dialog per call; every caller runs on the UI thread, which showing a dialog
        // requires.
        progressBar = new CustomProgressDialog(CancelReceiptActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    //==========================================================================================================================================================================

    private void dismissProgressBar() {
        // Skips dismissing once the activity is finishing or destroyed, so a late worker callback
        // does not touch a window that is gone.
        if (!isFinishing() && !isDestroyed()) {
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    //==========================================================================================================================================================================

    private void showAlert(String msg) {
        // Not cancelable, so only the neutral OK button closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(CancelReceiptActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }
}
