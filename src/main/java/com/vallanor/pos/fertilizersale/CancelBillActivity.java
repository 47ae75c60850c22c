/*
 * Lets a retailer look up a buyer's bills for the current day on the POS web service and cancel
 * chosen ones. onCreate copies the retailer identity from DBHelper into GlobalVariables. It then
 * either keeps the Aadhaar path (12-digit number, consent, fingerprint scan, encrypted auth
 * request) or switches to an EPIC/KCC id path. Submit sends a get_today_bill request, fills six
 * parallel lists from the reply and shows one checkbox row per bill; the checked row positions
 * collect in selectedBills, and Delete sends those rows to deleteBill.xml. Network calls run on
 * plain threads that hand results back through runOnUiThread, and the message for the user travels
 * through the GlobalVariables fail message, which is reset to "Connection error." after each
 * result dialog.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
 * Implements MFS100Event so the sensor library can report attach, detach and host-check events.
 * OnFocusChangeListener reapplies the EPIC/KCC input rules on the id field, and OnInitListener
 * sets the speech language once the TextToSpeech engine is ready.
 */
public class CancelBillActivity extends Activity implements MFS100Event, View.OnFocusChangeListener, TextToSpeech.OnInitListener {

    /**
     * Holds the player from the latest playSound call; a new one is created for every successful
     * capture.
     */
    MediaPlayer mediaPlayer;
    LinearLayout otherIdLay;
    TextView saleAadhaarLabel;
    Button authButton, submitButton, deleteBillsButton, backBtn;
    EditText et_aadhaarNo1, et_aadhaarNo2, et_aadhaarNo3;
    EditText epi_kcc;

    /**
     * Replaced on every showProgressBar call, so dismissProgressBar only closes the most recent
     * dialog; a new show must not start before the previous dialog is dismissed.
     */
    CustomProgressDialog progressBar;

    /**
     * Built in onCreate with this activity as its init listener; speakOut uses it for the scan
     * prompt, and onDestroy stops and shuts it down.
     */
    private TextToSpeech tts;

    /**
     * Passed to the MFS100 constructor in findMantra, but only the first time the shared sensor
     * instance is created.
     */
    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Copy of the ISO template from the last successful capture; scanFingerprint Base64-encodes it
     * for the auth request.
     */
    byte[] Enroll_Template;
    /**
     * Handed to AutoCapture as its capture timeout, so the worker thread in clickAuthenticate can
     * block on the sensor for up to this long.
     */
    int timeout = 10000;
    /**
     * Set after a successful Init in OnDeviceAttached and cleared by UnInitScanner.
     */
    DeviceInfo deviceIfo = null;

    /**
     * Built from the three input boxes on each auth click; clickSubmit and clickDelete later reuse
     * whatever value the last click left here.
     */
    String selfAADHAARNo = "";         //Buyer Details
    /**
     * epicKccFlag is "EPIC" or "KCC" and decides which input rules the id field gets. epicKccValue
     * is the trimmed field text sent as buyerOrOtherId when the buyer has no Aadhaar.
     */
    String scannedFinger = "", epicKccFlag = "EPIC", epicKccValue; //buyer/other Id Details
    /**
     * Raw "yes"/"no" value read from DBHelper in getValues; only those two values, compared
     * ignoring case, change the layout.
     */
    String isAadhaarEnabled;

    /**
     * The six lists below are parallel. parseGetTodayBillResponse appends one entry per matching
     * tag in document order, so index i in each list belongs to the i-th bill only when every bill
     * in the reply carries all six fields.
     */
    List<String> srNo = new ArrayList<>();
    List<String> invoiceNo = new ArrayList<>();
    List<String> sellerOrBuyerAadhaarName = new ArrayList<>();
    List<String> totalAmount = new ArrayList<>();
    List<String> invoiceDateList = new ArrayList<>();
    List<String> txnIdList = new ArrayList<>();

    /**
     * Positions into the parallel lists. The row checkboxes in returnView add and remove them, and
     * clickSubmit empties the list before a new fetch.
     */
    List<Integer> selectedBills = new ArrayList<>();     // will store positions of bill no for deleting bills

    /**
     * The three success flags are written on worker threads and read in the runOnUiThread block
     * that each thread posts afterwards. buyerHasAadhaar starts true and turns false only on the
     * no-Aadhaar path.
     */
    boolean deleteBillSubmitResponseValidationSuccess = false,
            deleteBillResponseValidationSuccess = false,
            bioAuthResponseValidationSuccess = false,
            buyerHasAadhaar = true;

    /**
     * Built on the UI thread in clickSubmit and read by its worker thread; an empty value means no
     * request is sent.
     */
    String xmlData = "";
    String TAG = "CancelBill";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_bill);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        tts = new TextToSpeech(this, this);
        // Order matters here. findViews must run before getValues, which hides or shows those
        // views, and handleOnClick then wires listeners to them. getMacId and getValues fill the
        // GlobalVariables that every request builder reads.
        findMantra();
        findViews();
        getMacId();
        getValues();
        handleOnClick();
        SetEpiKccRadioButtons();         //To handle Validation of EPIC and KCC Radio Button
    }

    /**
     * Creates the process-wide MFS100 only when none exists yet, and rebinds it to this activity
     * on every call, including from onRestart, so later sensor callbacks reach this screen. Any
     * exception is swallowed, so the screen still opens without a sensor.
     */
    protected void findMantra() {
        try {
            if (GlobalVariables.mfs100 == null) {
                GlobalVariables.mfs100 = new MFS100(this, mfsVer); // Finger print sensor initialization
            }
            if (null != GlobalVariables.mfs100) {
                GlobalVariables.mfs100.SetApplicationContext(CancelBillActivity.this);
            }
        } catch (Exception ex) {
        }
    }

    private void findViews() {

        et_aadhaarNo1 = findViewById(R.id.et_sale_adhar_no1);
        et_aadhaarNo2 = findViewById(R.id.et_sale_adhar_no2);
        et_aadhaarNo3 = findViewById(R.id.et_sale_adhar_no3);
        epi_kcc = findViewById(R.id.et_epi_kcc);
        epi_kcc.setOnFocusChangeListener(this);

        otherIdLay = findViewById(R.id.otherIdLay);
        saleAadhaarLabel = findViewById(R.id.tv_sale_adhar_label);
        authButton = findViewById(R.id.cancelBillAuthAadhaarBtn);
        submitButton = findViewById(R.id.submitCancelBillBtn);
        deleteBillsButton = findViewById(R.id.delTodayBillBtn);
        backBtn = findViewById(R.id.delTodayBillBackBtn);
    }

    private void getMacId() {
        try {
            String myMacId = null;
            // Reads the MacId stored under DBT_POS; when none is stored, the fixed default string
            // goes into the mac tag of the requests instead.
            SharedPreferences prefs = getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            myMacId = prefs.getString("MacId", "02:00:00:00:00:00");

            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the retailer's name, id, PIN, state code and service host from the local database
     * into GlobalVariables. It then loads the login credential that the request builders send: the
     * retailer Aadhaar and its user id when Aadhaar is enabled, otherwise the mobile number.
     */
    private void getValues() {

        // Get Retailer Information
        DBHelper dbHelper = new DBHelper(CancelBillActivity.this);
        GlobalVariables.setAgencyName(dbHelper.getAgencyName());
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());
        GlobalVariables.setWebServiceURL(dbHelper.getWebUrl());
        isAadhaarEnabled = dbHelper.getIsAadhaarEnabled();

        if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            try {
                DBHelper dbHelper1 = new DBHelper(CancelBillActivity.this);
                // The cursor's first column holds the retailer Aadhaar, which is also the key for
                // looking up the user id. Any failure here is swallowed and leaves those globals
                // unchanged.
                Cursor resultSet = dbHelper1.getRetailerAadhaar(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(resultSet.getString(0));
                GlobalVariables.setAadharUserId(new DBHelper(this).getUserAadhaarId(resultSet.getString(0)));
            } catch (Exception e) {
            }
        } else if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
            // The mobile number loaded here is sent as aadharMobile by the no-Aadhaar request
            // builders while isAADHAAR is false.
            GlobalVariables.setIsAADHAAR(false);
            try {
                DBHelper dbHelper2 = new DBHelper(CancelBillActivity.this);
                Cursor resultSet = dbHelper2.getRetailerMobile(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInMobileNo(resultSet.getString(0));
            } catch (Exception e) {
            }
        }
        dbHelper.close();

        /*
          When isAadhaarEnabled is No ,Then Aadhaar Column,Button will be Invisible
          and Other_ID PIN Visible and using that buyer will perform transaction,
          but when isAadhaarEnabled is Yes , Then Popup Will Appear asking whether buyer has Aadhaar Number
         */

        if (isAadhaarEnabled.equalsIgnoreCase("no")) {
            // With the flag "no", no question is asked and the screen goes straight to the
            // EPIC/KCC layout, the same switch the NO button makes below. A value that is neither
            // "yes" nor "no" takes neither branch and leaves the Aadhaar path active without a
            // prompt.
            buyerHasAadhaar = false;
            authButton.setVisibility(View.INVISIBLE);
            et_aadhaarNo1.setVisibility(View.INVISIBLE);
            et_aadhaarNo2.setVisibility(View.INVISIBLE);
            et_aadhaarNo3.setVisibility(View.INVISIBLE);
            saleAadhaarLabel.setVisibility(View.INVISIBLE);
            otherIdLay.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);
        } else if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
            // YES only closes the dialog and keeps the Aadhaar layout; NO clears buyerHasAadhaar
            // and swaps in the other-id layout. The dialog is not made non-cancelable, so closing
            // it with back also keeps the Aadhaar path.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CancelBillActivity.this);
            alertBuilder.setIcon(R.mipmap.ic_launcher);
            alertBuilder.setTitle(R.string.app_name);
            alertBuilder.setMessage("Does Buyer Has Aadhaar Number ?");

            alertBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });

            alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    buyerHasAadhaar = false;
                    authButton.setVisibility(View.INVISIBLE);
                    et_aadhaarNo1.setVisibility(View.INVISIBLE);
                    et_aadhaarNo2.setVisibility(View.INVISIBLE);
                    et_aadhaarNo3.setVisibility(View.INVISIBLE);
                    saleAadhaarLabel.setVisibility(View.INVISIBLE);
                    otherIdLay.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(true);
                    submitButton.setVisibility(View.VISIBLE);
                }
            });

            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.getWindow().setLayout(800, 600);
            alertDialog.show();
        }
    }

    private void handleOnClick() {

        // The three boxes hold 4 digits each. When the first reaches 4 characters focus jumps to
        // the second, and from the second to the third, giving the 12 digits validateAadharNumber
        // expects. Focus does not move back when digits are deleted.
        et_aadhaarNo1.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_aadhaarNo1.getText().toString().length() == 4) {
                    et_aadhaarNo2.requestFocus();
                }
            }
        });

        et_aadhaarNo2.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_aadhaarNo2.getText().toString().length() == 4) {
                    et_aadhaarNo3.requestFocus();
                }
            }
        });

        et_aadhaarNo3.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        authButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The trimmed parts are joined without separators, e.g. "1234" + "5678" + "9012"
                // becomes a 12-character string that is then checked by pattern and checksum.
                selfAADHAARNo = et_aadhaarNo1.getText().toString().trim() +
                        et_aadhaarNo2.getText().toString().trim() +
                        et_aadhaarNo3.getText().toString().trim();
                // A failed check wipes all three boxes and marks them with errors. A pass goes
                // through the consent dialog, which calls clickAuthenticate with this same button
                // so the button can be disabled during the scan.
                if (!validateAadharNumber(selfAADHAARNo)) {
                    et_aadhaarNo1.setText("");
                    et_aadhaarNo2.setText("");
                    et_aadhaarNo3.setText("");
                    et_aadhaarNo1.setError("");
                    et_aadhaarNo2.setError("");
                    et_aadhaarNo3.setError("");
                    showAlert("Invalid Aadhaar Number");
                } else {
                    showConsentDialog(v);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                clickSubmit(v);
            }
        });

        deleteBillsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                clickDelete(v);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Back closes the screen without sending any request.
                finish();
            }
        });

    }

    /**
     * Gives the single id field two rule sets. EPIC accepts only letters with a capitals keyboard
     * while the field holds at most 2 characters, then switches to a numeric keyboard with a
     * 10-character cap. KCC uses a numeric keyboard with a 16-character cap. Each setFilters call
     * replaces the whole filter array, so the letter filter and a length cap are never active
     * together.
     */
    private void SetEpiKccRadioButtons() {

        RadioButton epic = findViewById(R.id.rb_epic);
        RadioButton kcc = findViewById(R.id.rb_kcc);

        epic.setEnabled(true);
        kcc.setEnabled(true);

        // for epic
        epic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    epicKccFlag = "EPIC";
                    epi_kcc.setEnabled(true);
                    // Clearing the text first means p below is always empty here, so selecting
                    // EPIC always starts with the letters-only rule.
                    epi_kcc.setText("");
                    String p = epi_kcc.getText().toString().trim();
                    if (p.length() <= 2) {
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                                       int dend) {
                                // Rejects the whole inserted chunk when any character in it is not
                                // a letter, and keeps it otherwise by returning null. For example,
                                // pasting "AB1" inserts nothing, while "AB" is accepted.
                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetter(source.charAt(i))) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        };
                        epi_kcc.setFilters(new InputFilter[]{filter});
                        epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    } else {
                        int maxLengthofEditText = 10;
                        epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                        epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }

                }
            }
        });

        //for kcc

        kcc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    epicKccFlag = "KCC";
                    epi_kcc.setEnabled(true);
                    epi_kcc.setText("");
                    int maxLengthofEditText = 16;
                    epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                    epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        // Re-evaluates the rules after every edit. Traced for EPIC: after "A" and "AB" the letters
        // rule stays, so the third character must also be a letter. Once "ABC" is in, the field
        // switches to digits with a 10-character cap, leaving room for 7 digits. Deleting back to
        // 2 characters restores the letters rule.
        epi_kcc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (epicKccFlag.equalsIgnoreCase("EPIC")) {
                    String p = epi_kcc.getText().toString().trim();
                    if (p.length() <= 2) {
                        InputFilter filter = new InputFilter() {
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                                       int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isLetter(source.charAt(i))) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        };
                        epi_kcc.setFilters(new InputFilter[]{filter});
                        epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    } else {
                        int maxLengthofEditText = 10;
                        epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                        epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                } else if (epicKccFlag.equalsIgnoreCase("KCC")) {
                    // For KCC the 16-character numeric cap is reapplied on every edit, so it also
                    // holds after the EPIC rules were active.
                    int maxLengthofEditText = 16;
                    epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                    epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Repeats the same rule choice when the id field gains focus, so the filter and keyboard match
     * the current text after focus returns to it; losing focus changes nothing.
     */
    public void onFocusChange(View v, boolean hasFocus) { // for changing input type of epi_kcc
        switch (v.getId()) {
            case R.id.et_epi_kcc:
                if (hasFocus) {
                    if (epicKccFlag.equalsIgnoreCase("EPIC")) {
                        String p = epi_kcc.getText().toString().trim();
                        if (p.length() <= 2) {
                            InputFilter filter = new InputFilter() {
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                                           int dend) {
                                    for (int i = start; i < end; i++) {
                                        if (!Character.isLetter(source.charAt(i))) {
                                            return "";
                                        }
                                    }
                                    return null;
                                }
                            };
                            epi_kcc.setFilters(new InputFilter[]{filter});
                            epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        } else {
                            int maxLengthofEditText = 10;
                            epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                            epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    } else if (epicKccFlag.equalsIgnoreCase("KCC")) {
                        int maxLengthofEditText = 16;
                        epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                        epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                }
        }
    }

    /**
     * Disables the auth button so a second scan cannot start, speaks the prompt and shows a
     * non-cancelable Scan dialog. Scan runs authBio on a new thread because AutoCapture blocks
     * until a capture or the timeout, and the HTTP call must stay off the UI thread. The result is
     * then shown back on the UI thread.
     */
    private void clickAuthenticate(final View view) {

        Button btn = (Button) view;
        btn.setEnabled(false);

        speakOut(); // Voice prompt to place the finger on the sensor

        AlertDialog.Builder alertBio = new AlertDialog.Builder(CancelBillActivity.this);
        alertBio.setCancelable(false);
        alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProgressBar();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Written on the worker thread and read only inside the runOnUiThread
                        // block posted right after it.
                        bioAuthResponseValidationSuccess = authBio();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                if (bioAuthResponseValidationSuccess) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(CancelBillActivity.this);
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The buyer's Aadhaar is stored and the submit button
                                            // enabled and shown only when the success dialog is
                                            // acknowledged. A failure instead re-enables the auth
                                            // button for another try.
                                            GlobalVariables.setBuyerAdharNumber(selfAADHAARNo);
                                            submitButton.setEnabled(true);
                                            submitButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    alert.setIcon(R.mipmap.ic_verified);
                                    alert.setTitle("Biometric Authentication");
                                    // The success text is the description that the auth reply
                                    // placed in the fail message.
                                    alert.setMessage(GlobalVariables.getFailMsg());
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.getWindow().setLayout(800, 600);
                                    alertDialog.show();
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(CancelBillActivity.this);
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            findViewById(R.id.cancelBillAuthAadhaarBtn).setEnabled(true);
                                        }
                                    });
                                    alert.setIcon(R.mipmap.ic_failed);
                                    alert.setTitle("Biometric Authentication");
                                    alert.setMessage(GlobalVariables.getFailMsg());
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.getWindow().setLayout(800, 600);
                                    alertDialog.show();
                                }
                                // Restores the default so that a later failure which sets no
                                // message of its own shows this text instead of a stale one.
                                GlobalVariables.setFailMsg("Connection error.");
                            }
                        });

                    }
                });
                thread.start();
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
     * Resets the bill lists, the row selection, the success flag and xmlData before each fetch, so
     * rows from an earlier reply never mix with the new one. The Aadhaar path builds the request
     * from selfAADHAARNo; the other path needs non-blank EPIC/KCC text.
     */
    private void clickSubmit(View view) {

        showProgressBar();
        clearList();
        selectedBills.clear();
        deleteBillSubmitResponseValidationSuccess = false;
        xmlData = "";

        if (buyerHasAadhaar) {    // For Buyer using Aadhaar Number
            xmlData = getTodayBillReqXml(selfAADHAARNo);
        } else                  // For Buyer without Aadhaar number
        {
            // With blank text xmlData stays empty, so the worker sends nothing and the UI block
            // shows this message in an alert.
            if (epi_kcc.getText().toString().trim().equalsIgnoreCase("")) {
                GlobalVariables.setFailMsg("Please Enter Epic / Kcc");
            } else {
                epicKccValue = epi_kcc.getText().toString().trim();
                xmlData = getTodayBillReqXmlWithoutAadhaar(epicKccValue);
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Skips the network when no request was built, either because the id was blank or
                // because a builder returned null after an exception.
                if (xmlData != null && !xmlData.equalsIgnoreCase("")) {
                    try {
                        String getTodayBillResponse = CallWebServices.hitHttpUrlConnection(
                                "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml",
                                xmlData);
                        if (getTodayBillResponse != null && !getTodayBillResponse.equalsIgnoreCase("")) {
                            Log.e(TAG, "getTodayBillResponse......" + getTodayBillResponse);
                            // Succeeds only when the reply contains at least one bill (an sNo
                            // entry). Otherwise the description from the reply, or the default
                            // connection text, is shown.
                            if (parseGetTodayBillResponse(getTodayBillResponse)) {
                                deleteBillSubmitResponseValidationSuccess = true;
                            }
                        } else {
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GlobalVariables.setFailMsg("Connection error. Please try again.");
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if (deleteBillSubmitResponseValidationSuccess) {
                            // Draws the rows from the freshly filled lists and reveals the delete
                            // and back buttons.
                            populateTodayBillList();
                            deleteBillsButton.setVisibility(View.VISIBLE);
                            backBtn.setVisibility(View.VISIBLE);
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Needs at least one checked row. The worker builds the delete request from selectedBills
     * against the lists of the last fetch, choosing the Aadhaar or other-id builder by
     * buyerHasAadhaar, and posts it to deleteBill.xml.
     */
    private void clickDelete(View view) {
        if (selectedBills.size() > 0) {
            showProgressBar();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String deleteBillRequest;
                    if (buyerHasAadhaar) {
                        deleteBillRequest = getDeleteBillRequest(selfAADHAARNo);
                    } else {
                        deleteBillRequest = getDeleteBillRequestWithoutAadhaar();
                    }

                    // A null request means serialization failed; the UI block then shows the
                    // current fail message.
                    if (deleteBillRequest != null) {
                        try {
                            String deleteBillResponse = CallWebServices.hitHttpUrlConnection(
                                    "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/deleteBill.xml",
                                    deleteBillRequest);
                            if (deleteBillResponse != null && !deleteBillResponse.equalsIgnoreCase("")) {
                                Log.e(TAG, "getDeleteBillResponse......" + deleteBillResponse);
                                if (parseDeleteBillResponseXML(deleteBillResponse)) {
                                    deleteBillResponseValidationSuccess = true;
                                }
                            } else {
                                GlobalVariables.setFailMsg("Connection error. Please try again.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressBar();
                            // On success the reply's description is shown in a dialog whose OK
                            // also closes this screen. On failure the plain alert keeps the screen
                            // and its selection for another try.
                            if (deleteBillResponseValidationSuccess) {
                                showFailMsgAlert(GlobalVariables.getFailMsg());
                            } else {
                                showAlert(GlobalVariables.getFailMsg());
                            }
                            GlobalVariables.setFailMsg("Connection error.");
                        }
                    });
                }
            });
            thread.start();
        } else {
            showAlert("Please select txn.");
        }
    }


    //For Parsing Response for "deleteBill.xml"
    public boolean parseDeleteBillResponseXML(String responseXML) {
        // Tracks the name of the latest start tag and applies only the first text event after it,
        // then clears the name so whitespace between tags is ignored. statusCode "0" gives true
        // and any other value gives false, with the last statusCode in the reply deciding.
        // description becomes the fail message. On a parse error the result reached so far is
        // returned.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String element = "";
        Boolean returnValue = false;
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The reply string is turned into UTF-8 bytes and no encoding is passed to setInput,
            // so the pull parser detects the encoding itself.
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        element = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (element.equals("statusCode")) {
                            if (text.equals("0")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (element.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        }
                        element = "";
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return returnValue;
    }

    //For Parsing Response for the "get_today_bill" request
    public boolean parseGetTodayBillResponse(String xml) {
        // Appends the text of each sNo, txnId, invoiceNumber, invoiceDate, sellerOrBuyerAadharName
        // and amount tag to its list, and stores description as the fail message. It does not
        // clear the lists, so callers must clear them first. The result is true when at least one
        // sNo was read; for example, a reply with three bills gives rows 0 to 2.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String element = "";

        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);

            int eventType = xmlPullParser.getEventType();

            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        element = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (element.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        } else if (element.equals("sNo")) {
                            srNo.add(text);
                        } else if (element.equals("txnId")) {
                            txnIdList.add(text);
                        } else if (element.equals("invoiceNumber")) {
                            invoiceNo.add(text);
                        } else if (element.equals("invoiceDate")) {
                            invoiceDateList.add(text);
                        } else if (element.equals("sellerOrBuyerAadharName")) {
                            sellerOrBuyerAadhaarName.add(text);
                        } else if (element.equals("amount")) {
                            totalAmount.add(text);
                        }
                        element = "";
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }

                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A parse error part way through keeps the entries read before it, and still returns true
        // if an sNo was among them.
        return (srNo.size() > 0);
    }

    /**
     * selectedBills is not touched here; clickSubmit empties it separately.
     */
    private void clearList() {
        srNo.clear();
        txnIdList.clear();
        invoiceNo.clear();
        invoiceDateList.clear();
        sellerOrBuyerAadhaarName.clear();
        totalAmount.clear();
    }

    // for Populating the list 
    private void populateTodayBillList() {
        // Removes earlier rows and inflates one row per sNo entry. invoiceNo,
        // sellerOrBuyerAadhaarName and totalAmount must have at least as many entries, or
        // returnView throws on the missing index.
        LinearLayout todayBillListLayout = findViewById(R.id.listView_today_bill);
        todayBillListLayout.removeAllViews();
        for (int position = 0; position < srNo.size(); position++) {
            LayoutInflater lin = LayoutInflater.from(CancelBillActivity.this);
            todayBillListLayout.addView(returnView(lin, position));
        }
    }

    /**
     * Each row's checkbox gets its list position as view id and starts unchecked. Checking adds
     * the position to selectedBills and unchecking removes it by value.
     */
    private View returnView(LayoutInflater inflater, final int itemPosition) {
        final View convertView;
        convertView = inflater.inflate(R.layout.adapter_today_bill_list, null);
        TextView invNo = convertView.findViewById(R.id.invoiceNo);
        TextView aadhaarName = convertView.findViewById(R.id.aadhaarName);
        TextView totalAmt = convertView.findViewById(R.id.prodName);

        CheckBox acknowledgeCbox = convertView.findViewById(R.id.fpsInvardDetailAcknowledge);
        acknowledgeCbox.setId(itemPosition);
        acknowledgeCbox.setChecked(false);

        acknowledgeCbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedBills.add(itemPosition);
                } else if (selectedBills.contains(itemPosition)) {
                    // Integer.valueOf makes this remove(Object) rather than remove(int index).
                    // With selectedBills [3, 0], unchecking row 0 removes the value 0 and leaves
                    // [3], whereas an index removal would drop the 3.
                    selectedBills.remove(Integer.valueOf(itemPosition));
                }
            }
        });

        invNo.setText(invoiceNo.get(itemPosition));
        aadhaarName.setText(sellerOrBuyerAadhaarName.get(itemPosition));
        // The amount is shown in the prodName view of the row layout.
        totalAmt.setText(totalAmount.get(itemPosition));

        return convertView;
    }

    /**
     * Requires exactly 12 characters matching \d, then passes the string to
     * AADHAARValidation.validateVerhoeff. The pattern check runs first, so the checksum only sees
     * 12-digit strings. Empty or shorter input, such as an 11-digit string, fails at the pattern.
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
     * Runs on the worker thread from clickAuthenticate: it captures a finger, builds the encrypted
     * auth XML, posts it to requestMfmsData.xml and returns true only when the reply's statusCode
     * is "28". A failed capture, a null request, a null reply or an exception all return false,
     * with the fail message set by the step that failed or left at its current value.
     */
    public boolean authBio() {
        boolean success = false;
        scannedFinger = scanFingerprint();
        if (scannedFinger != null) {
            // A local variable, separate from the xmlData field that clickSubmit uses.
            String xmlData = generateBioAuthXML(selfAADHAARNo, scannedFinger);
            if (xmlData != null) {
                try {
                    String bioAuthResponse = CallWebServices.hitHttpUrlConnection(
                            "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml",
                            xmlData);
                    if (bioAuthResponse != null) {
                        if (parseBioAuthResponseXML(bioAuthResponse)) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } else {
                        GlobalVariables.setFailMsg("Connection error. Please try again.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GlobalVariables.setFailMsg("Connection error. Please try again.");
                }
            }
        } else {
            authButton.setEnabled(true);
        }
        return success;
    }

    /**
     * Blocks in AutoCapture until a finger is captured or the timeout passes. A non-zero return
     * code puts the library's error text in the fail message and returns null. On success the ISO
     * template is copied and Base64-encoded, and a beep is played. Any exception, including a
     * missing sensor instance, is logged and returns null without changing the fail message.
     */
    public String scanFingerprint() {
        String scannedFingerprintData = null;
        try {
            FingerData fingerData = new FingerData();
            int ret = GlobalVariables.mfs100.AutoCapture(fingerData, timeout, false, true);
            Log.e("sample app", "ret value..." + ret);
            Log.e("sample app", "ret value..." + GlobalVariables.mfs100.GetErrorMsg(ret));
            if (ret != 0) {
                GlobalVariables.setFailMsg(GlobalVariables.mfs100.GetErrorMsg(ret));
            } else {
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);
                // Base64.DEFAULT inserts line breaks into long output, and this same encoded text
                // goes into the PID XML.
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);
                playSound();
            }
        } catch (Exception ex) {
            Log.e(TAG, "ExcScan" + ex);
        }
        return scannedFingerprintData;
    }


    /**
     * Writes the retailer identity, the aadharUserId login, entity uid_deleteBill, the
     * AES-encrypted buyer Aadhaar and a transaction id. Then comes the biometric block: a fresh
     * session key encrypted with the public key from the certificate file, the certificate
     * identifier, the PID XML encrypted with the session key, the SHA-256 of the plain PID XML
     * also encrypted with that key, and a timestamp. Any exception returns null, which makes
     * authBio skip the network call.
     */
    public String generateBioAuthXML(String UID, String base64Data) {
        String returnXml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");
            {
                xmlSerializer.startTag("", "rid");
                xmlSerializer.text(GlobalVariables.getRetailerID());
                xmlSerializer.endTag("", "rid");
            }

            {
                xmlSerializer.startTag("", "pin");
                xmlSerializer.text(GlobalVariables.getRetailerPIN());
                xmlSerializer.endTag("", "pin");
            }

            {
                xmlSerializer.startTag("", "mac");
                xmlSerializer.text(GlobalVariables.getMacId());
                xmlSerializer.endTag("", "mac");
            }

            {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            }

            {
                xmlSerializer.startTag("", "interfaceType");
                xmlSerializer.text("7");
                xmlSerializer.endTag("", "interfaceType");
            }

            {
                xmlSerializer.startTag("", "stateShortName");
                xmlSerializer.text(GlobalVariables.getStateShortName());
                xmlSerializer.endTag("", "stateShortName");
            }

            {
                xmlSerializer.startTag("", "entity");
                xmlSerializer.text("uid_deleteBill");
                xmlSerializer.endTag("", "entity");
            }

            {
                xmlSerializer.startTag("", "uid");
                xmlSerializer.text(AesEncryption.encrypt(UID));
                xmlSerializer.endTag("", "uid");
            }

            {
                Date todayDate = new Date();
                // 14 timestamp digits followed by "MFMS" give an 18-character txn value.
                String transactionId = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(todayDate);
                String txStr = transactionId + "MFMS";
                xmlSerializer.startTag("", "txn");
                xmlSerializer.text(txStr);
                xmlSerializer.endTag("", "txn");
            }

            {
                // The certificate file is expected in the mFMS folder under the app's private
                // files directory.
                String fileNameWithPath = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
                Log.e(TAG, "fileNameWithPath..." + fileNameWithPath);
                EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);
                // The same session key encrypts both the PID XML and its hash; only its
                // public-key-encrypted form is sent, in skey.
                byte[] sessionKey = encrypterUtil.generateSessionKey();
                String unencryptedSkey = Base64.encodeToString(sessionKey, Base64.DEFAULT);
                byte[] encryptedSessionKey = encrypterUtil.encryptUsingPublicKey(sessionKey);
                String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);
                String certificateIdentifier = encrypterUtil.getCertificateIdentifier();
                {
                    xmlSerializer.startTag("", "skey");
                    xmlSerializer.text(encryptedSkey);
                    xmlSerializer.endTag("", "skey");
                }

                {
                    xmlSerializer.startTag("", "ci");
                    xmlSerializer.text(certificateIdentifier);
                    xmlSerializer.endTag("", "ci");
                }

                {
                    GregorianCalendar gc = new GregorianCalendar();
                    // Local time without a zone, in the form yyyy-MM-ddTHH:mm:ss, written into the
                    // Pid ts attribute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    String dateString = sdf.format(gc.getTime());

                    // Uses the scannedFinger field rather than base64Data. authBio assigns the
                    // field just before calling here, so both hold the same capture.
                    String pidXml = buildPidXml(dateString, scannedFinger, null);
                    byte[] pidXmlBytes = pidXml.getBytes();
                    byte[] encryptedPidXmlBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidXmlBytes);
                    String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);
                    // The digest covers the plain PID bytes, not the encrypted ones.
                    byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
                    String base64Hmac = Base64.encodeToString(hmacBytes, Base64.DEFAULT);
                    byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, hmacBytes);
                    String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);
                    {
                        {
                            xmlSerializer.startTag("", "pid");
                            xmlSerializer.text(encryptedPidXmlStr);
                            xmlSerializer.endTag("", "pid");
                        }
                        {
                            xmlSerializer.startTag("", "hmac");
                            xmlSerializer.text(encryptedHmacStr);
                            xmlSerializer.endTag("", "hmac");
                        }
                        {
                            // A second clock reading, separate from the PID ts, so the two can
                            // differ when the seconds roll over between them.
                            GregorianCalendar gc2 = new GregorianCalendar();
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            String timeStamp = sdf2.format(gc2.getTime());
                            xmlSerializer.startTag("", "ekycTstamp");
                            xmlSerializer.text(timeStamp);
                            xmlSerializer.endTag("", "ekycTstamp");
                        }
                    }
                }
            }

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            returnXml = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnXml;
    }


    /**
     * Request for the Aadhaar path. buyerOrOtherId comes from GlobalVariables.getBuyerId, which
     * parseBioAuthResponseXML sets from the auth reply's buyerId, so a successful biometric auth
     * must come before this call. The uid tag carries the AES-encrypted Aadhaar passed in.
     */
    public String getTodayBillReqXml(String UID) {
        String returnXml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");

            {
                xmlSerializer.startTag("", "rid");
                xmlSerializer.text(GlobalVariables.getRetailerID());
                xmlSerializer.endTag("", "rid");
            }

            {
                xmlSerializer.startTag("", "pin");
                xmlSerializer.text(GlobalVariables.getRetailerPIN());
                xmlSerializer.endTag("", "pin");
            }

            {
                xmlSerializer.startTag("", "mac");
                xmlSerializer.text(GlobalVariables.getMacId());
                xmlSerializer.endTag("", "mac");
            }

            {
                xmlSerializer.startTag("", "uid");
                xmlSerializer.text(AesEncryption.encrypt(UID));
                xmlSerializer.endTag("", "uid");
            }

            {
                xmlSerializer.startTag("", "interfaceType");
                xmlSerializer.text("7");
                xmlSerializer.endTag("", "interfaceType");
            }

            {
                xmlSerializer.startTag("", "stateShortName");
                xmlSerializer.text(GlobalVariables.getStateShortName());
                xmlSerializer.endTag("", "stateShortName");
            }

            {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            }

            {
                xmlSerializer.startTag("", "entity");
                xmlSerializer.text("get_today_bill");
                xmlSerializer.endTag("", "entity");
            }

            {
                xmlSerializer.startTag("", "buyerOrOtherId");
                xmlSerializer.text(GlobalVariables.getBuyerId());
                xmlSerializer.endTag("", "buyerOrOtherId");
            }

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            returnXml = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnXml;
    }


    /**
     * Request for the EPIC/KCC path: there is no uid tag, and the entered id goes in
     * buyerOrOtherId.
     */
    public String getTodayBillReqXmlWithoutAadhaar(String otherIdVal) {
        String returnXml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");

            {
                xmlSerializer.startTag("", "rid");
                xmlSerializer.text(GlobalVariables.getRetailerID());
                xmlSerializer.endTag("", "rid");
            }

            {
                xmlSerializer.startTag("", "pin");
                xmlSerializer.text(GlobalVariables.getRetailerPIN());
                xmlSerializer.endTag("", "pin");
            }

            {
                xmlSerializer.startTag("", "mac");
                xmlSerializer.text(GlobalVariables.getMacId());
                xmlSerializer.endTag("", "mac");
            }

            {
                xmlSerializer.startTag("", "interfaceType");
                xmlSerializer.text("7");
                xmlSerializer.endTag("", "interfaceType");
            }

            {
                xmlSerializer.startTag("", "stateShortName");
                xmlSerializer.text(GlobalVariables.getStateShortName());
                xmlSerializer.endTag("", "stateShortName");
            }

            // The retailer's login credential follows the Aadhaar setting read in getValues: the
            // Aadhaar user id when enabled, otherwise the mobile number loaded there.
            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }

            {
                xmlSerializer.startTag("", "entity");
                xmlSerializer.text("get_today_bill");
                xmlSerializer.endTag("", "entity");
            }

            {
                xmlSerializer.startTag("", "buyerOrOtherId");
                xmlSerializer.text(otherIdVal);
                xmlSerializer.endTag("", "buyerOrOtherId");
            }

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            returnXml = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnXml;
    }


    /**
     * Builds one DeleteBillorReceipt entry per selected position, in the order the boxes were
     * checked. Each entry takes txnId, invoiceNumber and invoiceDate from the same index of the
     * parallel lists, and txnType is fixed to "bill". For example, selectedBills [2, 0] emits bill
     * 2 and then bill 0. The list and item tag names differ in case and are sent exactly as
     * written.
     */
    public String getDeleteBillRequest(String UID) {
        String returnXml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");
            {
                xmlSerializer.startTag("", "rid");
                xmlSerializer.text(GlobalVariables.getRetailerID());
                xmlSerializer.endTag("", "rid");
            }

            {
                xmlSerializer.startTag("", "pin");
                xmlSerializer.text(GlobalVariables.getRetailerPIN());
                xmlSerializer.endTag("", "pin");
            }

            {
                xmlSerializer.startTag("", "mac");
                xmlSerializer.text(GlobalVariables.getMacId());
                xmlSerializer.endTag("", "mac");
            }

            {
                xmlSerializer.startTag("", "interfaceType");
                xmlSerializer.text("7");
                xmlSerializer.endTag("", "interfaceType");
            }

            {
                xmlSerializer.startTag("", "stateShortName");
                xmlSerializer.text(GlobalVariables.getStateShortName());
                xmlSerializer.endTag("", "stateShortName");
            }

            {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            }

            xmlSerializer.startTag("", "DeleteBillOrReceiptList");
            {
                // An index from selectedBills beyond the current lists throws, and the catch
                // returns null, which makes clickDelete skip the request.
                for (int loopCount = 0; loopCount < selectedBills.size(); loopCount++) {
                    xmlSerializer.startTag("", "DeleteBillorReceipt");
                    {
                        xmlSerializer.startTag("", "txnId");
                        xmlSerializer.text(txnIdList.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "txnId");
                    }

                    {
                        xmlSerializer.startTag("", "txnType");
                        xmlSerializer.text("bill");
                        xmlSerializer.endTag("", "txnType");
                    }

                    {
                        xmlSerializer.startTag("", "invoiceNumber");
                        xmlSerializer.text(invoiceNo.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "invoiceNumber");
                    }

                    {
                        xmlSerializer.startTag("", "invoiceDate");
                        xmlSerializer.text(invoiceDateList.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "invoiceDate");
                    }
                    xmlSerializer.endTag("", "DeleteBillorReceipt");
                }
            }
            xmlSerializer.endTag("", "DeleteBillOrReceiptList");
            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();
            returnXml = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnXml;
    }


    /**
     * Same item list as getDeleteBillRequest, but the login credential follows the Aadhaar
     * setting: aadharUserId when enabled, otherwise aadharMobile.
     */
    public String getDeleteBillRequestWithoutAadhaar() {
        String returnXml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");
            {
                xmlSerializer.startTag("", "rid");
                xmlSerializer.text(GlobalVariables.getRetailerID());
                xmlSerializer.endTag("", "rid");
            }

            {
                xmlSerializer.startTag("", "pin");
                xmlSerializer.text(GlobalVariables.getRetailerPIN());
                xmlSerializer.endTag("", "pin");
            }

            {
                xmlSerializer.startTag("", "mac");
                xmlSerializer.text(GlobalVariables.getMacId());
                xmlSerializer.endTag("", "mac");
            }

            {
                xmlSerializer.startTag("", "interfaceType");
                xmlSerializer.text("7");
                xmlSerializer.endTag("", "interfaceType");
            }

            {
                xmlSerializer.startTag("", "stateShortName");
                xmlSerializer.text(GlobalVariables.getStateShortName());
                xmlSerializer.endTag("", "stateShortName");
            }

            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }

            xmlSerializer.startTag("", "DeleteBillOrReceiptList");
            {
                for (int loopCount = 0; loopCount < selectedBills.size(); loopCount++) {
                    xmlSerializer.startTag("", "DeleteBillorReceipt");
                    {
                        xmlSerializer.startTag("", "txnId");
                        xmlSerializer.text(txnIdList.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "txnId");
                    }

                    {
                        xmlSerializer.startTag("", "txnType");
                        xmlSerializer.text("bill");
                        xmlSerializer.endTag("", "txnType");
                    }

                    {
                        xmlSerializer.startTag("", "invoiceNumber");
                        xmlSerializer.text(invoiceNo.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "invoiceNumber");
                    }

                    {
                        xmlSerializer.startTag("", "invoiceDate");
                        xmlSerializer.text(invoiceDateList.get(selectedBills.get(loopCount)));
                        xmlSerializer.endTag("", "invoiceDate");
                    }
                    xmlSerializer.endTag("", "DeleteBillorReceipt");
                }
            }
            xmlSerializer.endTag("", "DeleteBillOrReceiptList");
            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();
            returnXml = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return returnXml;
    }


    /**
     * Builds plain strings: one Bio element of type FMR with posh UNKNOWN holding the encoded
     * template, stamped with ts and ver 1.0. The second-finger argument is not written. Values are
     * inserted without XML escaping, which neither Base64 text nor the timestamp needs.
     */
    private String buildPidXml(String timeStamp, String encodedBiometric, String encodedBiometric2ndFingur) {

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

    /**
     * Returns the 32-byte SHA-256 digest of message, or null if the digest cannot be created.
     */
    public byte[] generateSha256Hash(byte[] message) {
        final String SHA_256 = "SHA-256";
        MessageDigest messageDigest = null;
        byte[] hash = null;
        try {
            messageDigest = MessageDigest.getInstance(SHA_256);
            messageDigest.reset();
            hash = messageDigest.digest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Parses the biometric authentication response XML.
     */
    public boolean parseBioAuthResponseXML(String responseXML) {
        // Uses the same tag-then-text scan as parseDeleteBillResponseXML, but success is
        // statusCode "28". The buyerId text is stored globally, where getTodayBillReqXml picks it
        // up as buyerOrOtherId.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String element = "";
        Boolean returnValue = false;
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        element = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (element.equals("statusCode")) {
                            if (text.equals("28")) {
                                returnValue = true;
                            } else {
                                returnValue = false;
                            }
                        } else if (element.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        } else if (element.equals("buyerId")) {
                            GlobalVariables.setBuyerId(text);
                        }
                        element = "";
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Rebinds the shared sensor to this activity before the framework's own restart work runs.
     */
    protected void onRestart() {
        findMantra();
        super.onRestart();
    }

    /**
     * Library callback when a USB device appears. Without permission it only shows a toast. For
     * the two listed vendor ids, product id 34323 triggers a firmware load, and 4101 initialises
     * the sensor and reads its device info; any other id is ignored. Errors are shown as toasts.
     */
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        if (hasPermission == false) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        if (vid == 1204 || vid == 11279) {
            if (pid == 34323) {
                int ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }
            if (pid == 4101) {
                int ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                } else {
                    deviceIfo = GlobalVariables.mfs100.GetDeviceInfo();
                }
            }
        }
    }

    /**
     * A detach releases the sensor through UnInitScanner.
     */
    public void OnDeviceDetached() {
        UnInitScanner();
    }

    /**
     * Shows the library's host-check error text; a failure to show the toast is ignored.
     */
    @Override
    public void OnHostCheckFailed(String err) {
        try {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }


    /**
     * Left empty because scanFingerprint takes its result straight from AutoCapture's return value
     * and FingerData.
     */
    public void OnCaptureCompleted(boolean status, int ErrorCode, String ErrorMsg, FingerData FingerData) {


    }

    /**
     * Calls UnInit but keeps the shared MFS100 object, so findMantra reuses it and a later attach
     * can Init it again.
     */
    public void UnInitScanner() {
        try {
            deviceIfo = null;
            if (GlobalVariables.mfs100 != null) {
                int ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("UnInitScanner.EX", e.toString());
        }
    }

    @Override
    public void OnPreview(FingerData fingerData) {
    }


    /**
     * Creates a fresh dialog each time that cannot be closed by touching outside it. clickSubmit,
     * clickDelete and the Scan button each pair it with one dismissProgressBar on the UI thread.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(CancelBillActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    /**
     * Dismisses only while the activity is alive, since worker results can arrive after the screen
     * has been finished or destroyed.
     */
    private void dismissProgressBar() {
        // check if activity is finished
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Plain message dialog whose OK only closes it; used for validation and failure messages.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                CancelBillActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        // Setting Dialog Message
        alertDialog.setMessage(msg);
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Close/Showing Alert Message
        alertDialog.show();
    }

    /**
     * Like showAlert, but OK also finishes the activity; clickDelete uses it after a successful
     * cancellation.
     */
    private void showFailMsgAlert(String msg) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(CancelBillActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);

        // Setting Dialog Message
        alertDialog.setMessage(msg);

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.show();        // Close/Showing Alert Message
    }


    @Override
    public void onDestroy() {
        // Stops and releases the speech engine before teardown.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        finish();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Selects English once the engine is ready; a missing or unsupported language is only
        // logged.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued, so the prompt starts at once.
     */
    private void speakOut() {
        String text = "Please place finger on sensor and press Scan button";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Creates a new player from the beep resource each time. A failure is caught and logged, and
     * the capture still counts as successful.
     */
    private void playSound() {
        try {
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
        } catch (Exception e) {
            Log.e("BillSuccessActivity", e.toString(), e);
        }
    }

    /**
     * Consent gate before scanning. Agree passes the auth button to clickAuthenticate; Disagree
     * only closes the dialog, leaving the entered number and the enabled button as they are. The
     * dialog cannot be dismissed with back.
     */
    private void showConsentDialog(final View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(CancelBillActivity.this);
        alert.setCancelable(false);
        alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                clickAuthenticate(v);
            }
        });

        alert.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alert.setTitle("Consent Form");
        String saleConsentMsg = getString(R.string.consent_form_sale_modify_bill);
        alert.setMessage(saleConsentMsg);
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }
}
