/*
 * Runs one screen of a point-of-sale app where the signed-in retailer adds or deletes a secondary
 * user and pulls company, plant and product master data from the web service into the local
 * database. A stored flag chooses the flow. In the "yes" flow, an Aadhaar number is checked,
 * consent is taken, a fingerprint is captured on an MFS100 scanner, and an encrypted request is
 * posted. In the other flow, the server sends an OTP, and the OTP is verified with the reference
 * number that came back. Network calls run on new threads that record their outcome in boolean
 * fields and in GlobalVariables' fail message, then hop back with runOnUiThread to dismiss the
 * progress dialog and show an alert. Update responses are pull-parsed into static parallel lists,
 * which are cleared before each parse and then written row by row through DBHelper.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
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

/**
 * Activity for adding and deleting users. It is also the listener for MFS100 device events, for
 * text-to-speech start-up, and for focus changes on the user-name field.
 */
public class AddDeleteUserActivity extends Activity implements MFS100Event,
        OnInitListener, OnFocusChangeListener {

    /**
     * Engine for the spoken scan prompt in speakOut. It is created in onCreate with this activity
     * as its OnInitListener, and it is stopped and shut down in onDestroy.
     */
    private TextToSpeech tts;
    EditText et_uid;
    EditText et_mob;
    EditText et_name, et_otp;
    Spinner spr_delete;
    RadioButton rb_add;
    RadioButton rb_delete;
    /**
     * Base64 text of the ISO template from the most recent successful scan, or null when the scan
     * failed. authBio sets it, and generateBioAuthXML reads it directly when it builds the PID
     * block.
     */
    String scannedFinger;
    /**
     * Mobile number of the user picked in the delete spinner. onUserSelected sets it from cursor
     * column 1. The non-Aadhaar delete request and the local delete both read this field rather
     * than the text shown on screen.
     */
    String deleteUserMobile;
    /**
     * Raw bytes of the captured ISO template, copied out of the FingerData before they are
     * Base64-encoded into scannedFinger.
     */
    byte[] Enroll_Template;
    CustomProgressDialog progressBar;
    MediaPlayer mediaPlayer;
    /**
     * Users-table row that the worker threads build before they contact the server. The add flows
     * put the identity columns in it, and the response parsers add userstable_synced.
     * DBHelper.insertUser receives it only after the server reports status 0.
     */
    public ContentValues contentValues = new ContentValues();
    /**
     * refNumber and otp are filled from the get-OTP response. mobileNo and userName are captured
     * when Get OTP is clicked, so the verify request and the saved row use those values even if
     * the fields are edited before Add is pressed.
     */
    String otp, refNumber, mobileNo, userName;
    TextView tv_ref_no;
    /**
     * Layout groups whose visibility getValues switches for the non-Aadhaar flow: reference
     * number, OTP entry, Aadhaar input, and the Aadhaar row of the delete panel.
     */
    LinearLayout refNoLay, otpLay, aadhaarLay, delUserAadhaarLay;

    Button getOtpBtn;
    Button updateComp, updatePlant, updateProduct;
    /**
     * Setting read from DBHelper in getValues and compared case-insensitively. "yes" selects the
     * biometric add and the Aadhaar-based delete. Any other value sends clickAddUser and
     * onClickDelete down the OTP and mobile-number paths, but only "no" changes the layout.
     */
    String isAadhaarEnabled;

    /**
     * Result flags shared between threads. A worker thread writes each one and the runOnUiThread
     * block reads it afterwards. The three update flags are set back to false after a success
     * alert, and the get-OTP flag is cleared before each request.
     */
    boolean addUserResponseValidationSuccess = false;
    boolean deleteUserResponseValidationSuccess = false;
    boolean updateCompanyResponseValidationSuccess = false;
    boolean updatePlantResponseValidationSuccess = false;
    boolean updateProductResponseValidationSuccess = false;
    boolean getOtpResponseValidationSuccess = false;
    boolean verifyOtpResponseValidationSuccess = false;

    /**
     * Parallel lists for a company update. Entry i of each list describes the same company, in the
     * order the tags appeared in the response. They are static and public, so they keep their
     * contents between screens until updateCompany clears them.
     */
    public static List<String> companyIdList = new ArrayList<String>();
    public static List<String> companyNameList = new ArrayList<String>();
    public static List<String> companyCodeList = new ArrayList<String>();

    /**
     * Parallel lists for a plant update, filled in tag order by parseUpdatePlantResponse.
     * plantCompanyIdList holds the companyId tags from that response.
     */
    public static List<String> plantIdList = new ArrayList<String>();
    public static List<String> plantNameList = new ArrayList<String>();
    public static List<String> plantCodeList = new ArrayList<String>();
    public static List<String> plantCompanyIdList = new ArrayList<String>();

    /**
     * Parallel lists for a product update, filled by parseUpdateProductResponse and read by index
     * in updateProduct. A list with fewer entries than productIdList gives empty strings for the
     * missing positions.
     */
    public static List<String> productIdList = new ArrayList<String>();
    public static List<String> productNameList = new ArrayList<String>();
    public static List<String> productTypeNameList = new ArrayList<String>();
    public static List<String> productGroupIdList = new ArrayList<String>();
    public static List<String> productCompanyIdList = new ArrayList<String>();
    public static List<String> productPlantIdList = new ArrayList<String>();

    /**
     * Sets up the screen in a fixed order. The layout is inflated before findViews binds the
     * widgets. getValues then toggles some of those widgets, and listeners are attached last, once
     * isAadhaarEnabled is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_delete_user);
        // Locks the screen to landscape; the fixed-size dialogs further down are laid out for that
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // TTS object
        tts = new TextToSpeech(this, this);
        // Makes sure the shared scanner object exists and sends its events here before any capture
        // can start.
        this.findMantra();

        findViews();
        getMacId();
        getValues();
        handleOnClick();
    }

    /**
     * Looks up every widget that the handlers use. It gives the name field this activity as focus
     * listener, so onFocusChange can add the letters-only filter.
     */
    private void findViews() {
        spr_delete = findViewById(R.id.spr_delete_user);
        rb_add = findViewById(R.id.rb_add_user);
        rb_delete = findViewById(R.id.rb_delete_user);
        et_uid = findViewById(R.id.et_add_user_aaddha_no);
        et_mob = findViewById(R.id.et_add_mobileno);
        et_name = findViewById(R.id.et_add_username);
        // Registers the focus listener so the name filter is in place before the first key is
        // typed. The TextWatcher only adds the filter after a change has happened.
        et_name.setOnFocusChangeListener(this);
        et_otp = findViewById(R.id.et_otp);
        tv_ref_no = findViewById(R.id.tv_ref_no);
        refNoLay = findViewById(R.id.refNoLay);
        otpLay = findViewById(R.id.otpLay);
        aadhaarLay = findViewById(R.id.aadhaarLay);
        delUserAadhaarLay = findViewById(R.id.delUserAadhaarLay);

        updateComp = findViewById(R.id.updateComp);
        updatePlant = findViewById(R.id.updatePlant);
        updateProduct = findViewById(R.id.updateProduct);
        getOtpBtn = findViewById(R.id.bt_get_otp);

    }

    /**
     * Copies the stored MAC id from the private "DBT_POS" preferences into GlobalVariables, where
     * every request except the product update reads it for its mac element.
     */
    private void getMacId() {
        try {
            SharedPreferences prefs = getSharedPreferences("DBT_POS",
                    Activity.MODE_PRIVATE);
            // When no "MacId" entry has been saved, the fixed fallback string is used instead.
            String myMacId = prefs.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    /**
     * Loads retailer identity from the local database into GlobalVariables, records which
     * add/delete flow is active, and adapts the layout to match.
     */
    private void getValues() {
        DBHelper db2 = new DBHelper(AddDeleteUserActivity.this);
        // Loads the machine-level values from the database before the retailer fields below are
        // read.
        db2.initializeMachineVariablesFromDB();

        DBHelper db = new DBHelper(this);

        // Each retailer field below is read through db, which is closed only after both branches
        // have used it.
        isAadhaarEnabled = db.getIsAadhaarEnabled();
        GlobalVariables.setAgencyName(db.getAgencyName());
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setStateShortName(db.getStateShortName());

        // In Aadhaar mode, the first column of the retailer cursor is the signed-in Aadhaar
        // number. It is also used to look up the user id that the update, biometric and delete
        // requests send as aadharUserId.
        if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            try {
                DBHelper db1 = new DBHelper(this);
                Cursor cursor = db1.getRetailerAadhaar(GlobalVariables
                        .getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(cursor.getString(0));
                GlobalVariables.setAadharUserId(db.getUserAadhaarId(cursor
                        .getString(0)));
            } catch (Exception e) {

            }

        } else if (isAadhaarEnabled.equalsIgnoreCase("no")) {
            // In mobile mode, requests identify the signed-in retailer by the mobile number read
            // here, which the update and verify requests send as aadharMobile.
            GlobalVariables.setIsAADHAAR(false);
            try {
                DBHelper db1 = new DBHelper(this);
                Cursor cursor = db1.getRetailerMobile(GlobalVariables
                        .getAgencyName());
                GlobalVariables.setLoggedInMobileNo(cursor.getString(0));
                Log.e("ContentValues",
                        "setLoggedInMobileNo...." + cursor.getString(0));
            } catch (Exception e) {

            }
        }
        db.close();

        // The OTP controls and Get OTP button are shown and both Aadhaar inputs are hidden. When
        // the flag is "yes" or any value other than "no", the layout keeps its defaults.
        if (isAadhaarEnabled.equalsIgnoreCase("no")) {
            refNoLay.setVisibility(View.VISIBLE);
            otpLay.setVisibility(View.VISIBLE);
            getOtpBtn.setVisibility(View.VISIBLE);
            aadhaarLay.setVisibility(View.GONE);
            delUserAadhaarLay.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches every listener on the screen: the add/delete radio buttons, the three master-update
     * buttons, Get OTP, and the name-field watcher.
     */
    private void handleOnClick() {
        rb_add.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checks the user count from the database when Add is selected. Example: with 1
                // user the add panel appears; with 2 the alert is shown and the panel stays
                // hidden.
                if (buttonView.isChecked()) {
                    DBHelper db = new DBHelper(getApplicationContext());
                    int userCount = db.getRegisteredUserCount();

                    if (userCount < 2) {
                        LinearLayout layoutAdd = findViewById(R.id.adduserlayout);
                        layoutAdd.setVisibility(View.VISIBLE);
                    } else {
                        showAlert("Maximum 2 Users are allowed");
                    }
                } else {
                    // Unchecking Add hides its panel, so only the panel of the checked radio
                    // button stays open.
                    LinearLayout layoutAdd = findViewById(R.id.adduserlayout);
                    layoutAdd.setVisibility(View.GONE);
                }

            }
        });
        rb_delete.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Opens the delete panel and refills the spinner from DBHelper.getUsersList each
                // time Delete is checked, so users added earlier in the session are listed.
                if (buttonView.isChecked()) {
                    LinearLayout layoutAdd = findViewById(R.id.deleteuserlayout);
                    layoutAdd.setVisibility(View.VISIBLE);

                    List<String> list = new ArrayList<String>();
                    DBHelper db = new DBHelper(AddDeleteUserActivity.this);
                    list = db.getUsersList();

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            getApplicationContext(),
                            android.R.layout.simple_spinner_item, list);
                    dataAdapter
                            .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    spr_delete.setAdapter(dataAdapter);
                    // Each selection fills the name, Aadhaar and mobile text views through
                    // onUserSelected. The placeholder entry "Select User To Delete" is skipped
                    // there.
                    spr_delete
                            .setOnItemSelectedListener(new OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(
                                        AdapterView<?> parent, View view,
                                        int position, long id) {
                                    onUserSelected(spr_delete.getSelectedItem()
                                            .toString());
                                }

                                @Override
                                public void onNothingSelected(
                                        AdapterView<?> parent) {

                                }
                            });
                    // In mobile mode the Aadhaar row of the delete panel stays hidden, because the
                    // user is identified by mobile number alone.
                    if (isAadhaarEnabled.equalsIgnoreCase("no")) {
                        delUserAadhaarLay.setVisibility(View.GONE);
                    }
                } else {
                    LinearLayout layoutAdd = findViewById(R.id.deleteuserlayout);
                    layoutAdd.setVisibility(View.GONE);
                }

            }
        });

        // The three update buttons each start a background refresh of one kind of master data.
        updateComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCompany(v);
            }
        });
        updatePlant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlant(v);
            }
        });
        updateProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProduct(v);
            }
        });

        // Starts the OTP request. The name is checked first, then the mobile number; either one
        // left blank stops the request with an alert.
        getOtpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNo = et_mob.getText().toString();
                userName = et_name.getText().toString();
                if (userName.trim().equalsIgnoreCase("")) {
                    showAlert("Please Enter User Name");
                } else {
                    if (mobileNo.trim()
                            .equalsIgnoreCase("")) {
                        showAlert("Please Enter Mobile Number");
                    } else {
                        try {
                            // The flag and refNumber are reset before the thread starts, so a
                            // reference number from an earlier request cannot be shown as the
                            // result of this one.
                            getOtpResponseValidationSuccess = false;
                            refNumber = "";
                            showProgressBar();
                            new Thread(new Runnable() {
                                public void run() {
                                    // Builds the request off the UI thread. A null result skips
                                    // the network call, and the flag then stays false, so the last
                                    // fail message is shown.
                                    final String xmlData = generateGetOtpReqXml();
                                    if (xmlData != null) {
                                        try {
                                            // Posts the XML to the getOTP endpoint.
                                            // validateGetOtpResponse turns an empty reply into a
                                            // connection-error message.
                                            String responseData = CallWebServices
                                                    .hitHttpUrlConnection(
                                                            "https://"
                                                                    + GlobalVariables
                                                                    .getWebServiceURL()
                                                                    + "/services/pos/registerPos/getOTP/xml",
                                                            xmlData);
                                            getOtpResponseValidationSuccess = validateGetOtpResponse(responseData);
                                        } catch (Exception e) {
                                            // Any exception from the connection leaves the flag
                                            // false and sets the text that the UI block shows.
                                            GlobalVariables
                                                    .setFailMsg("Connection error. Please try again.");
                                        }
                                    }
                                    // Dialogs and widgets can only be touched on the UI thread, so
                                    // the outcome is applied inside runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            dismissProgressBar();
                                            if (getOtpResponseValidationSuccess) {
                                                // Success alone shows nothing. The reference number
                                                // must also be non-blank. Example: statusCode 0 with
                                                // no refNo element gives neither the label nor an
                                                // alert.
                                                if (!refNumber
                                                        .trim()
                                                        .equalsIgnoreCase("")) {
                                                    tv_ref_no
                                                            .setText(refNumber);
                                                    showAlert("OTP sent to the registered mobile number");
                                                }
                                            } else {
                                                showAlert(GlobalVariables
                                                        .getFailMsg());
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        // On every text change, installs a filter that keeps only letters and spaces in the user
        // name.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each inserted chunk is accepted whole or dropped whole. Example: typing "a"
                // keeps it, while pasting "Ram2" inserts nothing because the chunk fails the
                // pattern.
                et_name.setFilters(new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence cs, int start,
                                                       int end, Spanned spanned, int dStart, int dEnd) {
                                // Deletions come in as empty text and are passed through, so
                                // Backspace still works with the filter in place.
                                if (cs.equals("")) {
                                    return cs;
                                }
                                return cs.toString().matches("[a-zA-Z ]+") ? cs : "";
                            }

                        }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Adds the same letters-and-spaces filter when the name field gains focus, which covers typing
     * that starts before the TextWatcher has ever fired.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_add_username && hasFocus) {
            et_name.setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence cs, int start,
                                                   int end, Spanned spanned, int dStart, int dEnd) {
                            if (cs.equals("")) {
                                return cs;
                            }
                            return cs.toString().matches("[a-zA-Z ]+") ? cs : "";
                        }

                    }
            });
        }
    }

    /**
     * Builds the get-OTP request as a bare root element: retailer id, pin, MAC, interface type,
     * entity "add_user", the new user's mobile number and state. No XML declaration is written,
     * because startDocument is never called. Returns null if serialization throws.
     */
    public String generateGetOtpReqXml() {
        String getOtpReqXml = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");
            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");
            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");
            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");
            serializer.startTag("", "interfaceType");
            // Every request built in this activity sends interfaceType "7".
            serializer.text("7");
            serializer.endTag("", "interfaceType");
            serializer.startTag("", "entity");
            serializer.text("add_user");
            serializer.endTag("", "entity");
            serializer.startTag("", "mobileNo");
            serializer.text(mobileNo);
            serializer.endTag("", "mobileNo");
            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            serializer.endTag("", "root");
            serializer.endDocument();
            getOtpReqXml = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getOtpReqXml;
    }

    /**
     * Returns true only when the reply is non-empty and parseGetOtpResponseXML accepts it. A null
     * or empty reply stores the connection-error message and returns false. Parse exceptions also
     * give false.
     */
    private boolean validateGetOtpResponse(String responseData) {
        boolean success = false;
        try {
            if (responseData != null && !responseData.equalsIgnoreCase("")) {
                if (parseGetOtpResponseXML(responseData)) {
                    success = true;
                }
            } else {
                GlobalVariables
                        .setFailMsg("Connection error. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Walks the reply with a pull parser and keeps the name of the latest start tag. Each text
     * event is read against that tag, and the tag is then cleared, so whitespace after a closing
     * tag cannot be taken as a value. statusCode "0" and any refNo make the result true, and any
     * other statusCode makes it false. The last of these in document order decides.
     */
    public boolean parseGetOtpResponseXML(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = false;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The reply string is turned into UTF-8 bytes, and null is passed as the encoding, so
            // the parser decides the encoding from the stream.
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("statusCode")) {
                            if (currentText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (currentTag.equals("otp")) {
                            // The OTP echoed in the reply is stored in otp, but clickAddUser
                            // replaces it with what the user types before verifying.
                            otp = currentText;
                        } else if (currentTag.equals("refNo")) {
                            refNumber = currentText;
                            returnValue = true;
                        }
                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Refreshes company master data. A worker thread sends the request and parses companies into
     * the static lists. Each index is written with DBHelper.updateCompany, and the result is
     * reported on the UI thread.
     */
    private void updateCompany(final View v) {
        showProgressBar();
        new Thread(new Runnable() {
            public void run() {
                // The signed-in Aadhaar number is passed as UID, but the request identifies the
                // retailer through GlobalVariables, depending on the mode.
                final String xmlData = getUpdateCompanyReqXml(GlobalVariables
                        .getLoggedInAADHAARNo());
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices
                                .hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/updatePOSMaster.xml", xmlData);
                        if (responseData != null
                                && !responseData.equalsIgnoreCase("")) {
                            Log.e("ContentValues", "updateCompanyResponse......"
                                    + responseData);
                            // The lists are cleared before parsing because they are static and
                            // would otherwise still hold rows from an earlier refresh, which would
                            // be written again.
                            companyIdList.clear();
                            companyNameList.clear();
                            companyCodeList.clear();
                            if (parseUpdateCompanyResponse(responseData)) {
                                // Pairs entries by index. Example: 3 ids, 3 names and 2 codes give
                                // the third company an empty code instead of throwing.
                                for (int i = 0; i < companyIdList.size(); i++) {
                                    try {
                                        String companyId = "";
                                        try {
                                            companyId = companyIdList.get(i);
                                        } catch (Exception e) {
                                        }
                                        String companyName = "";
                                        try {
                                            companyName = companyNameList
                                                    .get(i);
                                        } catch (Exception e) {
                                        }
                                        String companyShortName = "";
                                        try {
                                            companyShortName = companyCodeList
                                                    .get(i);
                                        } catch (Exception e) {
                                        }

                                        // Each row gets its own DBHelper and try block, so one
                                        // failed write is logged and the remaining companies are
                                        // still saved.
                                        try {
                                            DBHelper db = new DBHelper(
                                                    AddDeleteUserActivity.this);
                                            db.updateCompany(companyId,
                                                    companyName,
                                                    companyShortName);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } catch (Exception ex) {

                                    }
                                }
                                // Set only when at least one companyId was parsed, whether or not
                                // every database write succeeded.
                                updateCompanyResponseValidationSuccess = true;
                            }
                        } else {
                            GlobalVariables
                                    .setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalVariables
                                .setFailMsg("Connection error. Please try again.");
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressBar();
                        if (updateCompanyResponseValidationSuccess) {
                            showAlert("Company Updated Successfully");
                            updateCompanyResponseValidationSuccess = false;
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // Resets the shared message to its generic text, so the next operation
                        // that fails without a server description does not show this one's text.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });

            }

        }).start();
    }

    /**
     * Builds the company-update request: retailer id, pin, MAC, a user identity, interface type,
     * state, the newest company id stored locally, and entity "updateCompany". In Aadhaar mode the
     * identity is aadharUserId; otherwise it is aadharMobile with the signed-in mobile number.
     */
    public String getUpdateCompanyReqXml(String UID) {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            if (GlobalVariables.isAADHAAR()) {
                serializer.startTag("", "aadharUserId");
                serializer.text(GlobalVariables.getAadharUserId());
                serializer.endTag("", "aadharUserId");
            } else {
                serializer.startTag("", "aadharMobile");
                serializer.text(GlobalVariables.getLoggedInMobileNo());
                serializer.endTag("", "aadharMobile");
            }

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            DBHelper db = new DBHelper(this);
            // Sends the highest or most recent company id known to the database, as
            // DBHelper.getLastCompanyId defines it.
            String companyId = db.getLastCompanyId();

            serializer.startTag("", "companyId");
            serializer.text(companyId);
            serializer.endTag("", "companyId");

            serializer.startTag("", "entity");
            serializer.text("updateCompany");
            serializer.endTag("", "entity");

            serializer.endTag("", "root");

            serializer.endDocument();
            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Appends companyId, companyName and companyCode values to the static lists in tag order. A
     * description is stored as the fail message and also shown at once in its own alert. The
     * result depends only on whether at least one companyId was collected, so a reply holding only
     * a description returns false.
     */
    public boolean parseUpdateCompanyResponse(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = true;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            xmlPullParserObj.getEventType();

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                            final String description = currentText;
                            // The parser runs on the worker thread, so the description alert is
                            // posted to the UI thread. It is shown in addition to the alert that
                            // updateCompany shows when it finishes.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(description);
                                }
                            });
                        } else if (currentTag.equals("companyId")) {
                            companyIdList.add(currentText);
                        } else if (currentTag.equals("companyName")) {
                            companyNameList.add(currentText);
                        } else if (currentTag.equals("companyCode")) {
                            companyCodeList.add(currentText);
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (companyIdList.size() > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Refreshes plant master data in the same way as updateCompany, with four parallel lists and
     * DBHelper.updatePlant called for each parsed plant id.
     */
    private void updatePlant(final View v) {
        showProgressBar();
        new Thread(new Runnable() {
            public void run() {
                final String xmlData = getUpdatePlantReqXml(GlobalVariables
                        .getLoggedInAADHAARNo());
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices
                                .hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/updatePOSMaster.xml", xmlData);
                        if (responseData != null
                                && !responseData.equalsIgnoreCase("")) {
                            Log.e("ContentValues", "updatePlantResponse......"
                                    + responseData);
                            // Clearing all four lists first keeps indexes lined up across plant
                            // ids, names, codes and company ids for this response only.
                            plantIdList.clear();
                            plantNameList.clear();
                            plantCodeList.clear();
                            plantCompanyIdList.clear();
                            if (parseUpdatePlantResponse(responseData)) {
                                for (int i = 0; i < plantIdList.size(); i++) {
                                    try {
                                        String plantId = "";
                                        try {
                                            plantId = plantIdList.get(i);
                                        } catch (Exception e) {
                                        }
                                        String plantName = "";
                                        try {
                                            plantName = plantNameList.get(i);
                                        } catch (Exception e) {
                                        }
                                        String plantCode = "";
                                        try {
                                            plantCode = plantCodeList.get(i);
                                        } catch (Exception e) {
                                        }
                                        String companyId = "";
                                        try {
                                            companyId = plantCompanyIdList.get(i);
                                        } catch (Exception e) {
                                        }

                                        try {
                                            DBHelper db = new DBHelper(
                                                    AddDeleteUserActivity.this);
                                            // DBHelper.updatePlant takes the company id second,
                                            // before name and code, which differs from the order
                                            // the lists are read in above.
                                            db.updatePlant(plantId, companyId, plantName,
                                                    plantCode);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } catch (Exception ex) {

                                    }
                                }
                                // Marks success once any plant id was parsed. Row-level database
                                // errors are only logged.
                                updatePlantResponseValidationSuccess = true;
                            }
                        } else {
                            GlobalVariables
                                    .setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalVariables
                                .setFailMsg("Connection error. Please try again.");
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressBar();
                        if (updatePlantResponseValidationSuccess) {
                            showAlert("Plant Updated Successfully");
                            updatePlantResponseValidationSuccess = false;
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });

            }

        }).start();
    }

    /**
     * Builds the plant-update request. The user identity and state are sent as for companies, plus
     * today's date as updatePlantDate. No plant id is sent.
     */
    public String getUpdatePlantReqXml(String UID) {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            if (GlobalVariables.isAADHAAR()) {
                serializer.startTag("", "aadharUserId");
                serializer.text(GlobalVariables.getAadharUserId());
                serializer.endTag("", "aadharUserId");
            } else {
                serializer.startTag("", "aadharMobile");
                serializer.text(GlobalVariables.getLoggedInMobileNo());
                serializer.endTag("", "aadharMobile");
            }

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            // Get the current date:
            serializer.startTag("", "updatePlantDate");
            // The calendar gives the current moment, which the pattern below reduces to a
            // year-month-day string.
            GregorianCalendar gc = new GregorianCalendar();

            // Get the current date in the desired format:
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date is formatted with the device's default locale, because the SimpleDateFormat
            // is built without one.
            String dateString = sdf.format(gc.getTime());
            serializer.text(dateString);
            serializer.endTag("", "updatePlantDate");

            serializer.startTag("", "entity");
            serializer.text("updatePlant");
            serializer.endTag("", "entity");

            serializer.endTag("", "root");

            serializer.endDocument();
            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Collects plantId, plantName, plantShortName and companyId values into the plant lists in
     * document order. A description becomes the fail message and an alert. The result is true
     * exactly when at least one plantId was read.
     */
    public boolean parseUpdatePlantResponse(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = true;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            xmlPullParserObj.getEventType();

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                            final String description = currentText;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(description);
                                }
                            });
                        } else if (currentTag.equals("plantId")) {
                            plantIdList.add(currentText);
                        } else if (currentTag.equals("plantName")) {
                            plantNameList.add(currentText);
                        } else if (currentTag.equals("plantShortName")) {
                            // The plantShortName tag is stored as the plant code that updatePlant
                            // passes to the database.
                            plantCodeList.add(currentText);
                        } else if (currentTag.equals("companyId")) {
                            plantCompanyIdList.add(currentText);
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (plantIdList.size() > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Refreshes product master data from the dynamicUpdate endpoint. It parses six parallel lists
     * and calls DBHelper.updateProduct for each product id.
     */
    private void updateProduct(final View v) {
        showProgressBar();
        new Thread(new Runnable() {
            public void run() {
                final String xmlData = getUpdateProductReqXml(GlobalVariables
                        .getLoggedInAADHAARNo());
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices
                                .hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/updatePOSMaster/dynamicUpdate", xmlData);
                        if (responseData != null
                                && !responseData.equalsIgnoreCase("")) {
                            Log.e("ContentValues",
                                    "updateProductResponse......" + responseData);
                            productIdList.clear();
                            productNameList.clear();
                            productTypeNameList.clear();
                            productGroupIdList.clear();
                            productCompanyIdList.clear();
                            productPlantIdList.clear();
                            if (parseUpdateProductResponse(responseData)) {
                                for (int i = 0; i < productIdList.size(); i++) {
                                    try {
                                        String productId = "";
                                        try {
                                            productId = productIdList.get(i);
                                        } catch (Exception e) {
                                        }
                                        String productName = "";
                                        try {
                                            productName = productNameList
                                                    .get(i);
                                        } catch (Exception e) {
                                        }
                                        String productType = "";
                                        try {
                                            productType = productTypeNameList
                                                    .get(i);
                                        } catch (Exception e) {
                                        }
                                        String productGroupId = "";
                                        try {
                                            productGroupId = productGroupIdList
                                                    .get(i);
                                        } catch (Exception e) {
                                        }
                                        // Company and plant ids share one try block. Example: with
                                        // 3 product ids but only 2 company ids, the third
                                        // product's companyId lookup throws, so its plantId also
                                        // stays "" even when a third plant id exists.
                                        String companyId = "";
                                        String plantId = "";
                                        try {
                                            companyId = productCompanyIdList.get(i);
                                            plantId = productPlantIdList.get(i);
                                        } catch (Exception e) {
                                        }

                                        try {
                                            DBHelper db = new DBHelper(
                                                    AddDeleteUserActivity.this);
                                            // The write order is product id, company id, plant id,
                                            // name, type, group id. This differs from the order
                                            // the values were read above.
                                            db.updateProduct(productId, companyId, plantId,
                                                    productName, productType,
                                                    productGroupId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } catch (Exception ex) {

                                    }
                                }
                                updateProductResponseValidationSuccess = true;
                            }
                        } else {
                            GlobalVariables
                                    .setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalVariables
                                .setFailMsg("Connection error. Please try again.");
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressBar();
                        if (updateProductResponseValidationSuccess) {
                            showAlert("Product Updated Successfully");
                            updateProductResponseValidationSuccess = false;
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });

            }

        }).start();
    }

    /**
     * Builds the product-update request. It has no MAC element, sends the newest local product id,
     * and places entity before the user identity. In Aadhaar mode that identity is the signed-in
     * Aadhaar number as aadharUser, unlike the aadharUserId sent for companies and plants.
     */
    public String getUpdateProductReqXml(String UID) {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            DBHelper db = new DBHelper(this);
            // The server is told the latest product id this device already holds.
            String productId = db.getLastProductId();

            serializer.startTag("", "productId");
            serializer.text(productId);
            serializer.endTag("", "productId");

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "entity");
            serializer.text("updateProduct");
            serializer.endTag("", "entity");

            if (GlobalVariables.isAADHAAR()) {
                serializer.startTag("", "aadharUser");
                serializer.text(GlobalVariables.getLoggedInAADHAARNo());
                serializer.endTag("", "aadharUser");
            } else {
                serializer.startTag("", "aadharMobile");
                serializer.text(GlobalVariables.getLoggedInMobileNo());
                serializer.endTag("", "aadharMobile");
            }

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

    /**
     * Maps productId, productName, productTypeName, productGroupId, companyId and plantId into the
     * product lists. A description becomes the fail message and is alerted at once. The return
     * value is true exactly when at least one productId was read.
     */
    public boolean parseUpdateProductResponse(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = true;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            xmlPullParserObj.getEventType();

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                            final String description = currentText;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(description);
                                }
                            });
                        } else if (currentTag.equals("productId")) {
                            productIdList.add(currentText);
                        } else if (currentTag.equals("productName")) {
                            productNameList.add(currentText);
                        } else if (currentTag.equals("productTypeName")) {
                            productTypeNameList.add(currentText);
                        } else if (currentTag.equals("productGroupId")) {
                            productGroupIdList.add(currentText);
                        } else if (currentTag.equals("companyId")) {
                            productCompanyIdList.add(currentText);
                        } else if (currentTag.equals("plantId")) {
                            productPlantIdList.add(currentText);
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (productIdList.size() > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Creates the MFS100 object once and keeps it in GlobalVariables, so later screens reuse the
     * same instance. Each time, the application context is pointed at this activity, so device
     * events come here.
     */
    protected void findMantra() {
        // Mantra
        if (GlobalVariables.mfs100 == null) {
            // mfsVer is a field initializer, so it is already set when onCreate reaches this line,
            // even though it is declared further down.
            GlobalVariables.mfs100 = new MFS100(this, mfsVer);
        }
        if (GlobalVariables.mfs100 != null) {
            GlobalVariables.mfs100.SetApplicationContext(this);
        }
    }

    /**
     * Checks that the string is exactly twelve digits, since matches() needs the whole string to
     * fit. Only then does it call AADHAARValidation.validateVerhoeff, whose answer becomes the
     * result. Example: "12345" fails the pattern and never reaches the second check.
     */
    public static boolean validateAadharNumber(String aadharNumber) {
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        if (isValidAadhar) {
            isValidAadhar = AADHAARValidation.validateVerhoeff(aadharNumber);
        }

        return isValidAadhar;
    }

    /**
     * Handles the Add button. In Aadhaar mode, fields are checked in order: number, name, mobile.
     * The first failure marks its field, and when all pass the consent dialog opens. In any other
     * mode, the typed OTP is verified on a worker thread.
     */
    public void clickAddUser(View v) {
        if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
            if (!validateAadharNumber(et_uid.getText().toString())) {
                // An invalid number is erased before the error is set, so the user must retype it
                // completely.
                et_uid.setText("");
                et_uid.setError("Invalid AADHAAR Number");
            } else if (et_name.getText().toString().isEmpty()) {
                et_name.setError("Cannot be left blank");
            } else if (et_mob.getText().toString().isEmpty()) {
                et_mob.setError("Cannot be left blank");
            } else {
                showConsentDialog();
            }
        } else {
            try {
                // The typed OTP replaces whatever the get-OTP response stored in otp; this value
                // is the one sent for verification.
                otp = et_otp.getText().toString();
                if (otp.trim().equalsIgnoreCase("")) {
                    showAlert("Please Enter OTP");
                } else {
                    showProgressBar();
                    new Thread(new Runnable() {
                        public void run() {
                            String xmlData = generateVerifyOtpReqXml();
                            if (xmlData != null) {
                                // The row is filled before verification, with mobileNo and
                                // userName from the Get OTP click. validateVerifyOtpResponse
                                // inserts it only if the server accepts the OTP.
                                contentValues.put("userstable_retailid",
                                        GlobalVariables.getRetailerID());
                                contentValues.put("userstable_id",
                                        GlobalVariables.getRetailerID());
                                contentValues.put("userstable_pin",
                                        GlobalVariables.getRetailerPIN());
                                contentValues.put("userstable_name", userName);
                                contentValues.put("userstable_mobile", mobileNo);
                                // Rows added here are always stored with type "2".
                                contentValues.put("userstable_type", "2");
                                verifyOtpResponseValidationSuccess = validateVerifyOtpResponse(xmlData);
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressBar();
                                    // On success, the final alert closes the screen when OK is
                                    // pressed. Its text is whatever message the verify response
                                    // left in GlobalVariables.
                                    if (verifyOtpResponseValidationSuccess) {
                                        showFailMsgAlert(GlobalVariables
                                                .getFailMsg());
                                    } else {
                                        showAlert(GlobalVariables.getFailMsg());
                                    }
                                    GlobalVariables.setFailMsg("Connection error.");
                                }
                            });
                        }
                    }).start();
                }
            } catch (Exception e) {

            }
        }
    }

    // generate Verify Otp Request Xml
    public String generateVerifyOtpReqXml() {
        // Builds the verify-OTP request: retailer fields, entity "add_user", the typed OTP,
        // refNumber from the latest get-OTP reply, the new user's mobile and name, state, and the
        // signed-in identity as aadharUser or aadharMobile. Returns null if serialization throws.
        String verifyOtpReqXml = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");
            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");
            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");
            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");
            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");
            serializer.startTag("", "entity");
            serializer.text("add_user");
            serializer.endTag("", "entity");
            serializer.startTag("", "otp");
            serializer.text(otp);
            serializer.endTag("", "otp");
            serializer.startTag("", "refNo");
            // The reference number ties this OTP to the earlier get-OTP call. Each new Get OTP
            // click resets it to "" before the request.
            serializer.text(refNumber);
            serializer.endTag("", "refNo");
            serializer.startTag("", "mobileNo");
            serializer.text(mobileNo);
            serializer.endTag("", "mobileNo");
            serializer.startTag("", "userName");
            serializer.text(userName);
            serializer.endTag("", "userName");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            if (GlobalVariables.isAADHAAR()) {
                serializer.startTag("", "aadharUser");
                serializer.text(GlobalVariables.getLoggedInAADHAARNo());
                serializer.endTag("", "aadharUser");
            } else {
                serializer.startTag("", "aadharMobile");
                serializer.text(GlobalVariables.getLoggedInMobileNo());
                serializer.endTag("", "aadharMobile");
            }

            serializer.endTag("", "root");
            serializer.endDocument();
            verifyOtpReqXml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verifyOtpReqXml;
    }

    /**
     * Posts the verify request and, when parseVerifyOtpResponseXML returns true, inserts the
     * prepared row and closes the helper. Because it runs on the worker thread, the database write
     * happens off the UI thread too. A null or empty reply, or an exception, stores the
     * connection-error message and returns false.
     */
    private boolean validateVerifyOtpResponse(String xmlData) {
        boolean success = false;
        try {
            String responseData = CallWebServices.hitHttpUrlConnection(
                    "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/registerPos/verifyOTP/xml", xmlData);
            Log.e("ContentValues", "verify otp response ...." + responseData);
            if (responseData != null
                    && !responseData.equalsIgnoreCase("")) {
                if (parseVerifyOtpResponseXML(responseData)) {
                    DBHelper db = new DBHelper(this);
                    db.insertUser(contentValues);
                    db.close();
                    success = true;
                }
            } else {
                GlobalVariables
                        .setFailMsg("Connection error. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            GlobalVariables
                    .setFailMsg("Connection error. Please try again.");
        }
        return success;
    }

    // parse Verify Otp Response xml
    public boolean parseVerifyOtpResponseXML(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = false;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("statusCode")) {
                            if (currentText.equals("0")) {
                                returnValue = true;
                            } else if (currentText.equals("52")) {
                                GlobalVariables.setFailMsg("INVALID_OTP. OTP ENTERED IS WRONG");
                            } else {
                                returnValue = false;
                            }
                        } else if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Runs the whole biometric add on the calling worker thread. It blocks on a scan, builds the
     * encrypted request, fills the row, posts it to registerPos.xml, and inserts the row only when
     * the reply has status 0. A failed scan returns false with the scanner's error message already
     * stored.
     */
    public boolean authBio() {
        scannedFinger = scanFingerprint();
        boolean success = false;
        // A null scan ends the attempt here, so no request is built and no row is prepared.
        if (scannedFinger != null) {
            String xmlData = generateBioAuthXML(et_uid.getText().toString(),
                    et_name.getText().toString(), et_mob.getText().toString(),
                    scannedFinger, GlobalVariables.getRetailerID(),
                    GlobalVariables.getRetailerPIN());
            if (xmlData != null) {
                contentValues.put("userstable_retailid",
                        GlobalVariables.getRetailerID());
                contentValues.put("userstable_id",
                        GlobalVariables.getRetailerID());
                contentValues.put("userstable_pin",
                        GlobalVariables.getRetailerPIN());
                // Only this flow stores the new user's Aadhaar number in the row. The OTP flow
                // leaves that column out.
                contentValues.put("userstable_adhar", et_uid.getText()
                        .toString());
                contentValues.put("userstable_name", et_name.getText()
                        .toString());
                contentValues.put("userstable_mobile", et_mob.getText()
                        .toString());
                contentValues.put("userstable_type", "2");

                try {

                    String responseData = CallWebServices
                            .hitHttpUrlConnection(
                                    "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/registerPos.xml",
                                    xmlData);

                    if (responseData != null
                            && !responseData.equalsIgnoreCase("")) {
                        // The parser also sets userstable_synced in the finally block, so the
                        // inserted row carries "Y" on this path.
                        if (parseBioAuthResponseXML(responseData)) {
                            DBHelper db = new DBHelper(this);
                            db.insertUser(contentValues);
                            db.close();
                            success = true;
                        }
                    } else {
                        GlobalVariables
                                .setFailMsg("Connection error. Please try again.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalVariables
                            .setFailMsg("Connection error. Please try again.");
                }
            }
        }
        return success;
    }

    // BIO AUTH

    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Capture timeout passed to AutoCapture in scanFingerprint.
     */
    int timeout = 10000;
    /**
     * Device details cached after a successful Init in OnDeviceAttached and cleared by
     * UnInitScanner.
     */
    DeviceInfo deviceIfo = null;

    /**
     * Captures one finger with AutoCapture, which blocks until it returns a code, so it must not
     * run on the UI thread. Code 0 copies the ISO template, Base64-encodes it and beeps. A
     * non-zero code stores the library's error text as the fail message and returns null. An
     * exception is logged and also returns null.
     */
    public String scanFingerprint() {
        String scannedFingerprintData = null;

        try {
            FingerData fingerData = new FingerData();
            int ret = GlobalVariables.mfs100
                    .AutoCapture(fingerData, timeout, false, true);

            Log.e("sample app", "ret value..." + ret);
            Log.e("sample app", "ret value..."
                    + GlobalVariables.mfs100.GetErrorMsg(ret));
            if (ret != 0) {
                GlobalVariables.setFailMsg(GlobalVariables.mfs100
                        .GetErrorMsg(ret));
            } else {
                // The template is copied into Enroll_Template, so the field keeps its own array
                // separate from the one returned by fingerData.
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template,
                        0, fingerData.ISOTemplate().length);
                // Base64.DEFAULT inserts line breaks into longer output; the same encoding is used
                // for every binary field in the requests.
                scannedFingerprintData = Base64.encodeToString(Enroll_Template,
                        Base64.DEFAULT);
                playSound();
            }
        } catch (Exception ex) {
            Log.e("ContentValues", "ExcScan" + ex);

        }
        return scannedFingerprintData;
    }

    // generate Bio Auth XML
    public String generateBioAuthXML(String UID, String userName,
                                     String userMob, String base64Data, String id, String pwd) {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "entity");
            serializer.text("add_user");
            serializer.endTag("", "entity");

            serializer.startTag("", "aadharUserId");
            // The signed-in retailer's user id, loaded in getValues, identifies who is adding the
            // user.
            serializer.text(GlobalVariables.getAadharUserId());
            serializer.endTag("", "aadharUserId");

            serializer.startTag("", "aadharUser");
            // The new user's number is sent only in AES-encrypted form.
            serializer.text(AesEncryption.encrypt(UID));
            serializer.endTag("", "aadharUser");

            serializer.startTag("", "userName");
            serializer.text(userName);
            serializer.endTag("", "userName");

            serializer.startTag("", "mobileNo");
            serializer.text(userMob);
            serializer.endTag("", "mobileNo");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            Date todayDate = new Date();
            // The transaction id is the current time as 14 digits followed by "MFMS", 18
            // characters in all. The hh pattern gives a 12-hour hour field.
            String transactionId = new SimpleDateFormat("yyyyMMddhhmmss",
                    Locale.getDefault()).format(todayDate);
            String txStr = transactionId + "MFMS";

            serializer.startTag("", "txn");
            serializer.text(txStr);
            serializer.endTag("", "txn");

            // The certificate is read from a fixed path under the app's private files directory.
            String fileNameWithPath = getFilesDir()
                    .getAbsolutePath()
                    + "/mFMS/uidai_auth_prod.cer";

            EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);
            // A new session key is generated for each request, so the encrypted PID and hmac can
            // only be opened with the skey sent alongside them.
            byte[] sessionKey = encrypterUtil.generateSessionKey();
            Base64.encodeToString(sessionKey, Base64.DEFAULT);
            // The session key is wrapped with the certificate's public key and sent as skey,
            // together with the certificate identifier as ci.
            byte[] encryptedSessionKey = encrypterUtil
                    .encryptUsingPublicKey(sessionKey);
            String encryptedSkey = Base64.encodeToString(encryptedSessionKey,
                    Base64.DEFAULT);

            String certificateIdentifier = encrypterUtil.getCertificateIdentifier();

            serializer.startTag("", "skey");
            serializer.text(encryptedSkey);
            serializer.endTag("", "skey");
            serializer.startTag("", "ci");
            serializer.text(certificateIdentifier);
            serializer.endTag("", "ci");

            // timestamp
            GregorianCalendar gc = new GregorianCalendar();

            // Get the current date in the desired format:
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
            // The PID timestamp uses local time with seconds and no zone offset.
            String dateString = sdf.format(gc.getTime());

            // The fingerprint text comes from the scannedFinger field, which authBio has just set
            // to the same value it passes here as base64Data.
            String piddataXml = buildPidXml(dateString, scannedFinger, null);

            byte[] pidXmlBytes = piddataXml.getBytes();
            // The plain PID bytes are encrypted with the session key to form the pid element.
            byte[] encryptedPidXmlBytes = encrypterUtil
                    .encryptUsingSessionKey(sessionKey, pidXmlBytes);
            String encryptedPidXmlStr = Base64.encodeToString(
                    encryptedPidXmlBytes, Base64.DEFAULT);

            // The hmac is a SHA-256 digest of the unencrypted PID bytes, encrypted with the same
            // session key, so the receiver can check the decrypted PID.
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            Base64.encodeToString(hmacBytes, Base64.DEFAULT);

            byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(
                    sessionKey, hmacBytes);
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes,
                    Base64.DEFAULT);

            serializer.startTag("", "pid");
            serializer.text(encryptedPidXmlStr);
            serializer.endTag("", "pid");

            serializer.startTag("", "hmac");
            serializer.text(encryptedHmacStr);
            serializer.endTag("", "hmac");

            serializer.endTag("", "root");
            serializer.endDocument();
            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Builds the PID XML by string concatenation: a Pid element with ts and ver="1.0", wrapping
     * one FMR Bio element with unknown position. Base64 text contains no characters that need XML
     * escaping, so it is appended as is.
     */
    private String buildPidXml(String timeStamp, String encodedBiometric,
                               String encodedBiometric2ndFingur) {

        StringBuffer buff = new StringBuffer();
        buff.append("<Pid ts=");
        buff.append("\"" + timeStamp + "\"");
        buff.append(" ver=");
        buff.append("\"1.0\"");
        buff.append(">");
        buff.append("<Bios>");
        buff.append("<Bio type=\"FMR\" posh=\"UNKNOWN\">");
        buff.append(encodedBiometric);
        buff.append("</Bio>");
        buff.append("</Bios></Pid>");

        return buff.toString();
    }

    // SHA-256 Digest Hash
    public byte[] generateSha256Hash(byte[] message) {

        String algorithm = "SHA-256";
        byte[] hash = null;

        try {

            final MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            hash = digest.digest(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    // parse Bio Auth Response xml
    public boolean parseBioAuthResponseXML(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = false;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("statusCode")) {
                            if (currentText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                            final String description = currentText;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(description);
                                }
                            });
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            // finally runs after a parse exception as well, so the synced column always matches
            // the value returned.
            if (returnValue) {
                contentValues.put("userstable_synced", "Y");
            } else {
                contentValues.put("userstable_synced", "N");
            }
        }

        return returnValue;
    }

    // parse Delete Response xml
    public boolean parseDeleteResponseXML(String strXML) {

        XmlPullParser xmlPullParserObj = Xml.newPullParser();
        Boolean returnValue = false;
        String currentTag = "";
        String currentText = "";
        try {
            xmlPullParserObj.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParserObj.setInput(inputStream, null);

            while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParserObj.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParserObj.getName();

                        break;
                    case XmlPullParser.TEXT:

                        currentText = xmlPullParserObj.getText();

                        if (currentTag.equals("statusCode")) {
                            if (currentText.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(currentText);
                        }

                        currentTag = "";
                        break;
                    case XmlPullParser.END_TAG:

                        break;
                }
                xmlPullParserObj.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        } finally {
            if (returnValue) {
                contentValues.put("userstable_synced", "Y");
            } else {
                contentValues.put("userstable_synced", "N");
            }
        }

        return returnValue;
    }

    /**
     * Fills the delete panel for the chosen user name. The cursor's first column goes to the
     * Aadhaar text view and the second to the mobile text view and deleteUserMobile. The
     * placeholder entry is ignored, which leaves the panel empty until a real user is picked.
     */
    public void onUserSelected(String item) {
        if (!item.equals("Select User To Delete")) {
            DBHelper db = new DBHelper(this);

            Cursor cursor = db.getSelectedUserAADHAARMobile(item);

            TextView textViewName = findViewById(R.id.tv_deleteusername);
            textViewName.setText(item);

            TextView textViewUid = findViewById(R.id.tv_deleteuseradhar);
            textViewUid.setText(cursor.getString(0));
            TextView textViewMob = findViewById(R.id.tv_deleteusermobile);
            textViewMob.setText(cursor.getString(1));
            deleteUserMobile = cursor.getString(1);
        }
    }

    /**
     * Handles Delete. It reads the selected user's Aadhaar number in "yes" mode, or mobile number
     * otherwise, from the text views that onUserSelected fills. Empty text means no user has been
     * picked yet.
     */
    public void onClickDelete(View v) {
        if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
            TextView textviewadhar = findViewById(R.id.tv_deleteuseradhar);
            Log.e("ContentValues", "delete username..."
                    + textviewadhar.getText().toString());
            final String user = textviewadhar.getText().toString();
            if (user.isEmpty()) {
                showAlert("Please Select User");

            } else {
                showDeleteAlert(user);

            }
        } else {
            TextView textviewMob = findViewById(R.id.tv_deleteusermobile);
            final String userMobile = textviewMob.getText().toString();
            if (userMobile.isEmpty()) {
                showAlert("Please Select User");

            } else {
                showDeleteAlertWithoutAadhaar(userMobile);

            }
        }
    }

    // generate Delete User XML
    public String generateDeleteUserXML(String UID) {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "entity");
            serializer.text("delete_user");
            serializer.endTag("", "entity");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            serializer.startTag("", "aadharUserId");
            serializer.text(GlobalVariables.getAadharUserId());
            serializer.endTag("", "aadharUserId");

            serializer.startTag("", "aadharUser");
            serializer.text(AesEncryption.encrypt(UID));
            serializer.endTag("", "aadharUser");

            serializer.endTag("", "root");
            serializer.endDocument();
            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Builds the mobile-mode delete request from deleteUserMobile. onUserSelected sets that field
     * together with the mobile text view that onClickDelete checks.
     */
    public String generateDeleteUserNonAadhaarXML() {
        String xmlData = null;

        try {

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            serializer.startTag("", "entity");
            serializer.text("delete_user");
            serializer.endTag("", "entity");

            serializer.startTag("", "mobileNo");
            serializer.text(deleteUserMobile);
            serializer.endTag("", "mobileNo");

            serializer.endTag("", "root");
            serializer.endDocument();
            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Called by the scanner library when a USB device appears. Without permission it shows a toast
     * and stops. For the two accepted vendor ids, one product id loads firmware and another
     * initializes the reader, caching its info on success. Library errors are shown as toasts.
     */
    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        if (!hasPermission) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if ((vid == 1204) || (vid == 11279)) {
            if (pid == 34323) {
                int ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(this,
                            GlobalVariables.mfs100.GetErrorMsg(ret),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (pid == 4101) {
                int ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(this,
                            GlobalVariables.mfs100.GetErrorMsg(ret),
                            Toast.LENGTH_SHORT).show();
                } else {
                    deviceIfo = GlobalVariables.mfs100.GetDeviceInfo();
                }
            }
        }
    }

    /**
     * Left empty because capture is synchronous: scanFingerprint reads AutoCapture's return value
     * directly instead of waiting for callbacks.
     */
    @Override
    public void OnPreview(FingerData fingerData) {

    }

    @Override
    public void OnCaptureCompleted(boolean status, int errorCode, String errorMsg,
                                   FingerData fingerData) {

    }

    /**
     * Unplugging the reader releases the library's hold on it and clears the cached device info.
     */
    @Override
    public void OnDeviceDetached() {
        UnInitScanner();
    }

    /**
     * Shows the library's host-check error text. Any exception while showing it is swallowed.
     */
    @Override
    public void OnHostCheckFailed(String err) {
        try {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Clears deviceIfo, then calls UnInit when a scanner object exists. A non-zero result is shown
     * as a toast, and exceptions are logged, not thrown.
     */
    public void UnInitScanner() {
        try {
            deviceIfo = null;
            if (GlobalVariables.mfs100 != null) {
                int ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(this,
                            GlobalVariables.mfs100.GetErrorMsg(ret),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("UnInitScanner.EX", e.toString());
        }
    }

    /**
     * Shows a message with one OK button that only dismisses. The dialog cannot be cancelled with
     * Back or by tapping outside, and its window is fixed at 600 by 400 pixels. Worker threads
     * reach it only through runOnUiThread.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);

        // Setting Dialog Message
        alertDialog.setMessage(msg);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Same as showAlert, but OK also finishes the activity. Successful adds and deletes use it, so
     * the screen closes once the server's message has been read.
     */
    private void showFailMsgAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);

        // Setting Dialog Message
        alertDialog.setMessage(msg);

        // Closes the screen once the message is acknowledged
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();

    }

    /**
     * Creates a new progress dialog on each call and replaces the field, so dismissProgressBar
     * always closes the most recent one.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // Dismissal is skipped once the activity is finishing or destroyed, when a late result
        // from a worker thread may arrive after the dialog's window is gone.
        if (!isFinishing() && !isDestroyed()) {
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Stops any speech and shuts down the engine before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        finish();
        super.onDestroy();
    }

    /**
     * Sets the speech language to English when the engine starts. A missing or unsupported
     * language, or a failed start, is only logged; speakOut is still called later.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.ENGLISH);

            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }

    private void speakOut() {
        String text = "Please place finger on sensor and press Scan button";
        // QUEUE_FLUSH drops any prompt still being spoken, so repeated scans do not queue repeated
        // prompts.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Plays the beep after a successful capture. MediaPlayer.create returns null when it cannot
     * create the player, and the resulting exception is caught and logged.
     */
    private void playSound() {

        try {
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            mediaPlayer.start();

        } catch (Exception e) {
            Log.e("BillSuccessActivity", e.toString(), e);
        }

    }

    /**
     * Asks for consent before the biometric add. Agree closes the dialog and starts auth();
     * Disagree only closes it. The dialog cannot be cancelled, so one of the two must be chosen.
     */
    private void showConsentDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(AddDeleteUserActivity.this);
        alert.setCancelable(false);

        alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                auth();

            }
        });

        alert.setNegativeButton("Disagree",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        alert.setTitle("Consent Form");
        String saleConsentMsg = getString(R.string.consent_form_reg_login_add_user);
        alert.setMessage(saleConsentMsg);

        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);

        alertDialog.show();
    }

    /**
     * Speaks and shows the scan prompt. Its only button is Scan, and the dialog cannot be
     * cancelled. Scan runs authBio on a worker thread, because the capture and the network call
     * block. The result is shown on the UI thread, with a success that closes the screen on OK.
     */
    private void auth() {
        speakOut();

        AlertDialog.Builder alertBio = new AlertDialog.Builder(AddDeleteUserActivity.this);
        alertBio.setCancelable(false);
        alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                showProgressBar();
                new Thread(new Runnable() {
                    public void run() {
                        addUserResponseValidationSuccess = authBio();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissProgressBar();
                                if (addUserResponseValidationSuccess) {
                                    showFailMsgAlert(GlobalVariables
                                            .getFailMsg());
                                } else {
                                    showAlert(GlobalVariables
                                            .getFailMsg());
                                }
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

    /**
     * Back handler for one of the two panels; both simply close the screen.
     */
    public void onClickBack1(View v) {
        finish();
    }

    public void onClickBack2(View v) {
        finish();
    }

    /**
     * Asks for confirmation before deleting by Aadhaar number. On YES, the request is built on the
     * UI thread and posted to registerPos.xml in the background. The local user row is deleted
     * only after the server returns status 0, so a failed call leaves the database unchanged.
     */
    private void showDeleteAlert(final String user) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddDeleteUserActivity.this);
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage("Are you sure you want to delete the user ?");
        alertBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The request is built before the thread starts, so AES encryption of the
                        // number runs on the UI thread.
                        final String xmlData = generateDeleteUserXML(user);

                        showProgressBar();
                        new Thread(new Runnable() {
                            public void run() {
                                if (xmlData != null) {
                                    try {
                                        String responseData = CallWebServices
                                                .hitHttpUrlConnection(
                                                        "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/registerPos.xml",
                                                        xmlData);

                                        if (responseData != null
                                                && !responseData
                                                .equalsIgnoreCase("")) {
                                            deleteUserResponseValidationSuccess = parseDeleteResponseXML(responseData);
                                        } else {
                                            GlobalVariables
                                                    .setFailMsg("Connection error. Please try again.");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        GlobalVariables
                                                .setFailMsg("Connection error. Please try again.");
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dismissProgressBar();
                                        if (deleteUserResponseValidationSuccess) {
                                            DBHelper dbHelper = new DBHelper(
                                                    AddDeleteUserActivity.this);
                                            // The local row is matched by the Aadhaar number shown
                                            // in the panel. The closing alert then finishes the
                                            // screen, so the stale spinner list is never used
                                            // again.
                                            dbHelper.deleteSelectedUser(user);
                                            showFailMsgAlert(GlobalVariables
                                                    .getFailMsg());
                                        } else {
                                            showAlert(GlobalVariables
                                                    .getFailMsg());
                                        }
                                        GlobalVariables.setFailMsg("Connection error.");
                                    }
                                });
                            }
                        }).start();
                    }
                });
        alertBuilder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.getWindow().setLayout(800, 600);

        alertDialog.show();
    }

    /**
     * Mobile-mode counterpart of showDeleteAlert. It posts to the deleteUserNa endpoint and, after
     * status 0, deletes the local row matched by deleteUserMobile. The userMobile parameter is
     * only passed through from onClickDelete.
     */
    private void showDeleteAlertWithoutAadhaar(final String userMobile) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddDeleteUserActivity.this);
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage("Are you sure you want to delete the user ?");
        alertBuilder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        final String xmlData = generateDeleteUserNonAadhaarXML();

                        showProgressBar();
                        new Thread(new Runnable() {
                            public void run() {
                                if (xmlData != null) {
                                    try {
                                        String responseData = CallWebServices
                                                .hitHttpUrlConnection(
                                                        "https://"
                                                                + GlobalVariables
                                                                .getWebServiceURL()
                                                                + "/services/pos/registerPos/deleteUserNa/xml",
                                                        xmlData);

                                        if (responseData != null
                                                && !responseData
                                                .equalsIgnoreCase("")) {
                                            deleteUserResponseValidationSuccess = parseDeleteResponseXML(responseData);
                                        } else {
                                            GlobalVariables
                                                    .setFailMsg("Connection error. Please try again.");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        GlobalVariables
                                                .setFailMsg("Connection error. Please try again.");
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dismissProgressBar();
                                        if (deleteUserResponseValidationSuccess) {
                                            DBHelper dbHelper = new DBHelper(
                                                    AddDeleteUserActivity.this);
                                            // Uses the field set by onUserSelected; this equals
                                            // the text onClickDelete checked, since both come from
                                            // the same cursor column.
                                            dbHelper.deleteSelectedNonAadhaarUser(deleteUserMobile);
                                            showFailMsgAlert(GlobalVariables
                                                    .getFailMsg());
                                        } else {
                                            showAlert(GlobalVariables
                                                    .getFailMsg());
                                        }
                                        GlobalVariables.setFailMsg("Connection error.");
                                    }
                                });
                            }
                        }).start();
                    }
                });
        alertBuilder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.getWindow().setLayout(800, 600);

        alertDialog.show();
    }

}
