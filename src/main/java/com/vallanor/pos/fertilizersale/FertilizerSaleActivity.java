/*
 * Handles the first step of a fertilizer sale: the buyer's 12-digit Aadhaar number, typed into
 * three 4-digit boxes, is checked locally and then confirmed with a fingerprint sent to a web
 * service. On a valid number, clickAuthenticate asks for a scan, and a background thread runs
 * authBio. authBio chains scanFingerprint, generateBioAuthXML, an HTTP post and
 * parseBioAuthResponseXML, then a success or failure dialog is shown on the UI thread. Success
 * enables the owner option and the next and recommendation buttons, and clickSaleNext or
 * clickRecommendation then decide whose number is recorded as the owner's. Results pass between
 * methods and to later activities through public static fields and GlobalVariables, so
 * selfAADHAARNo and scannedFinger must be set before the request XML is built.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements MFS100Event to receive the scanner's attach, detach and host-check callbacks, and
 * TextToSpeech.OnInitListener so onInit can set the spoken language once the engine started in
 * onCreate is ready.
 */
public class FertilizerSaleActivity extends Activity implements MFS100Event, TextToSpeech.OnInitListener {
    /**
     * Static, so other screens can read the last typed buyer number; getSelfAadhaarNumber fills it
     * on each Authenticate click, and authBio, the success dialog and the consent dialog all read
     * it.
     */
    public static String selfAADHAARNo = "";
    public static String ownerAADHAARNo = "";
    /**
     * buyer, buyerId and cultLand are copied from the response parsers alongside the matching
     * GlobalVariables setters, so they keep the values from the last parsed response.
     */
    public static String buyer = "";
    public static String buyerId = "";
    public static String cultLand = "";
    /**
     * Base64 fingerprint template set by authBio; generateBioAuthXML reads this field, not its own
     * base64Data argument, when building the PID block.
     */
    public static String scannedFinger = "";
    EditText et_aadhaarNo1;
    EditText et_aadhaarNo2;
    EditText et_aadhaarNo3;
    EditText et_aadhaarNo_owner1;
    EditText et_aadhaarNo_owner2;
    EditText et_aadhaarNo_owner3;
    Bundle bundle;
    public ProgressDialog pdBio;
    MediaPlayer mediaPlayer;
    CustomProgressDialog progressBar;
    /**
     * Holds a copy of the ISO template from the last successful capture; scanFingerprint replaces
     * it on each success.
     */
    byte[] Enroll_Template;
    private TextToSpeech tts;
    /**
     * Passed to the MFS100 constructor in findMantra, and used only when the shared scanner object
     * does not exist yet.
     */
    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Capture timeout handed to AutoCapture in scanFingerprint; this bounds how long the
     * background thread waits for a finger before the web call is even attempted.
     */
    int timeout = 10000;
    DeviceInfo deviceIfo = null;
    String fromActivity = "";
    private ProgressDialog progressDialog = null;
    /**
     * Written by the worker thread in reqFingerPrintScan and read in the runOnUiThread block
     * queued right after, so the read always sees that run's result.
     */
    boolean responseValidationSuccess = false;
    boolean nextBtnRresponseValidationSuccess = false;
    String TAG = "FertilizerSaleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        tts = new TextToSpeech(this, this);
        getBundleData();
        initializeMachineVariables();
        findViews();
        getValues();
        findMantra();
        checkFromActivity();
    }

    /**
     * If the intent has no extras, bundle is null and the exception is swallowed, leaving
     * fromActivity as "" so checkFromActivity takes the prefill branch.
     */
    private void getBundleData() {
        try {
            bundle = getIntent().getExtras();
            fromActivity = bundle.getString("from");
        } catch (Exception e) {
        }
    }

    private void initializeMachineVariables() {
        new DBHelper(this).initializeMachineVariablesFromDB();
    }


    private void findViews() {
        progressDialog = new ProgressDialog(this);
        et_aadhaarNo1 = findViewById(R.id.et_sale_adhar_no1);
        et_aadhaarNo2 = findViewById(R.id.et_sale_adhar_no2);
        et_aadhaarNo3 = findViewById(R.id.et_sale_adhar_no3);

        et_aadhaarNo_owner1 = findViewById(R.id.et_sale_adhar_no_owner1);
        et_aadhaarNo_owner2 = findViewById(R.id.et_sale_adhar_no_owner2);
        et_aadhaarNo_owner3 = findViewById(R.id.et_sale_adhar_no_owner3);

        // Each watcher below moves focus to the next box once the current one holds four
        // characters, so a number can be typed in one go; the third box of each group has nothing
        // to advance to.
        et_aadhaarNo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: after the fourth character of "1234" is typed, focus jumps to the
                // second box; a fifth keystroke in the first box is not redirected.
                if (et_aadhaarNo1.getText().toString().length() == 4)
                    et_aadhaarNo2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_aadhaarNo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_aadhaarNo2.getText().toString().length() == 4)
                    et_aadhaarNo3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_aadhaarNo3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        et_aadhaarNo_owner1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_aadhaarNo_owner1.getText().toString().length() == 4)
                    et_aadhaarNo_owner2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_aadhaarNo_owner2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_aadhaarNo_owner2.getText().toString().length() == 4)
                    et_aadhaarNo_owner3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_aadhaarNo_owner3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Loads retailer credentials from the local database into GlobalVariables; every request XML
     * built later reads rid, pin and state short name from there.
     */
    private void getValues() {

        DBHelper dbHelper = new DBHelper(this);
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());
        try {
            // Any failure here, such as no matching row, is swallowed, which leaves the logged-in
            // Aadhaar number and aadharUserId unset while the rest of the screen still loads.
            Cursor cursor = new DBHelper(this).getRetailerAadhaar(dbHelper.getAgencyName());
            GlobalVariables.setLoggedInAADHAARNo(cursor.getString(0));
            GlobalVariables.setAadharUserId(dbHelper.getUserAadhaarId(cursor.getString(0)));
        } catch (Exception e) {
        }
        dbHelper.close();
    }

    /**
     * Keeps one MFS100 instance for the whole app in GlobalVariables and rebinds its application
     * context to this activity each time, so device callbacks reach the current screen; onCreate
     * and onRestart both call it.
     */
    protected void findMantra() {
        try {
            if (GlobalVariables.mfs100 == null) {
                GlobalVariables.mfs100 = new MFS100(this, mfsVer);
            }
            if (GlobalVariables.mfs100 != null)
                GlobalVariables.mfs100.SetApplicationContext(this);
        } catch (Exception e) {
        }

    }

    /**
     * When opened from the menu, the user is first offered the QR scanner; from any other caller,
     * a buyer number already stored in GlobalVariables is written into the boxes.
     */
    private void checkFromActivity() {
        if (fromActivity.equalsIgnoreCase("ChooseMenuActivity")) {
            checkQrScan();
        } else {
            hideKeyboardForAadhaarEditText();
            setAadhaarNumber();
        }
    }

    /**
     * Choosing YES closes this screen and opens QRScannerActivity; NO only closes the dialog so
     * the number can be typed by hand.
     */
    private void checkQrScan() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FertilizerSaleActivity.this);
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage("Do You Want To Scan Aadhaar Card ?");
        alertBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // finish() runs before startActivity, so this screen is not left on the back stack
                // under the scanner.
                finish();
                startActivity(new Intent(FertilizerSaleActivity.this, QRScannerActivity.class));
            }
        });
        alertBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        // The window size is set on the created dialog before show(), giving an 800 by 600 pixel
        // dialog.
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }

    /**
     * Gives the three buyer boxes click listeners whose handlers do nothing.
     */
    private void hideKeyboardForAadhaarEditText() {
        et_aadhaarNo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        et_aadhaarNo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        et_aadhaarNo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Splits a stored number into three 4-character parts, e.g. "123456789012" becomes "1234",
     * "5678" and "9012"; a non-empty stored value shorter than 12 characters would make substring
     * throw.
     */
    private void setAadhaarNumber() {
        if (!GlobalVariables.getBuyerAdharNumber().equalsIgnoreCase("")) {
            et_aadhaarNo1.setText(GlobalVariables.getBuyerAdharNumber().substring(0, 4));
            et_aadhaarNo2.setText(GlobalVariables.getBuyerAdharNumber().substring(4, 8));
            et_aadhaarNo3.setText(GlobalVariables.getBuyerAdharNumber().substring(8, 12));
        }
    }

    /**
     * The button is disabled at once so the scan cannot be started twice; it is re-enabled here on
     * a bad number, or by the UI-thread callback in reqFingerPrintScan when authentication fails.
     */
    public void clickAuthenticate(View view) {
        final Button btn = (Button) view;
        btn.setEnabled(false);
        btn.setBackgroundResource(R.drawable.disabled_btn);
        getSelfAadhaarNumber();
        if (validateAadharNumber(selfAADHAARNo) == false) {
            clearAadhaar();
            showAlert("Invalid Aadhaar Number");
            btn.setEnabled(true);
            btn.setBackgroundResource(R.drawable.menu);
        } else
            reqFingerPrintScan(view);
    }

    private void getSelfAadhaarNumber() {
        // Each box is trimmed before joining, so stray spaces do not reach validateAadharNumber's
        // 12-digit pattern.
        selfAADHAARNo = et_aadhaarNo1.getText().toString().trim() + et_aadhaarNo2.getText().toString().trim() + et_aadhaarNo3.getText().toString().trim();
    }

    private void clearAadhaar() {
        et_aadhaarNo1.setText("");
        et_aadhaarNo2.setText("");
        et_aadhaarNo3.setText("");
        et_aadhaarNo1.setError("");
        et_aadhaarNo2.setError("");
        et_aadhaarNo3.setError("");
    }

    /**
     * Speaks and shows the prompt, then on Scan runs the blocking capture and network call on a
     * new thread so the UI stays responsive behind the progress dialog.
     */
    private void reqFingerPrintScan(View view) {
        speakOut();
        AlertDialog.Builder alertBio = new AlertDialog.Builder(this);
        alertBio.setCancelable(false);
        alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProgressBar();
                // authBio must not run on the UI thread, because it waits on the scanner and makes
                // an HTTP request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // All dialog and button work is posted back with runOnUiThread, since
                        // views may only be touched from the UI thread.
                        responseValidationSuccess = authBio();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                if (responseValidationSuccess)
                                    showSuccessDialog();
                                else {
                                    Button btn = (Button) view;
                                    btn.setEnabled(true);
                                    btn.setBackgroundResource(R.drawable.menu);
                                    showFailureDialog();
                                }
                                // Both dialogs have already read the message when they were built,
                                // so this only presets the default text for the next attempt in
                                // case no later step sets one.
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
     * Returns true only when all four steps succeed: a template is captured, the XML is built, the
     * server replies with a non-null body, and the parser sees the success status code. On
     * failure, the message shown comes from the scanner error text, the connection text below, or
     * the server's description element.
     */
    public boolean authBio() {
        boolean success = false;

        // Stored in the static field because generateBioAuthXML reads scannedFinger rather than
        // its argument.
        scannedFinger = scanFingerprint();
        if (scannedFinger != null) {
            String xmlData = generateBioAuthXML(selfAADHAARNo, scannedFinger);
            if (xmlData != null) {
                try {
                    String bioAuthResponse = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", xmlData);
                    if (bioAuthResponse != null) {
                        if (parseBioAuthResponseXML(bioAuthResponse))
                            success = true;
                    } else
                        GlobalVariables.setFailMsg("Connection error. Please try again.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * The message shown is whatever the parser stored from the server's description element; OK
     * saves the buyer number and unlocks the owner option and the next steps.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Recorded only after a successful scan, so setAadhaarNumber can later prefill
                // this verified number.
                GlobalVariables.setBuyerAdharNumber(selfAADHAARNo);
                authSuccessFul();
                goForSale();
            }
        });
        alert.setIcon(R.mipmap.ic_verified);
        alert.setTitle("Biometric Authentication");
        alert.setMessage(GlobalVariables.getFailMsg());
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }

    /**
     * Shown by clickSaleNext when the owner option is not checked; Agree records the buyer's own
     * number as the owner's and moves on to the sale screen, while Disagree closes this screen.
     */
    private void showConsentDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The buyer's own authenticated number stands in as the land owner's number when
                // no separate owner is chosen.
                GlobalVariables.setOwnerAdharNumber(selfAADHAARNo);
                startActivity(new Intent(FertilizerSaleActivity.this, SaleFertilizerActivity.class));
                finish();
            }
        });

        alert.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissProgressBar();
                dialogInterface.dismiss();
                finish();
            }
        });

        alert.setTitle("Consent Form");
        String saleConsentMsg = getString(R.string.consent_form_sale_modify_bill);
        alert.setMessage(saleConsentMsg);
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }

    /**
     * Enables the owner radio button only after a successful authentication; checking it shows the
     * owner Aadhaar area, and unchecking makes it INVISIBLE, which keeps its layout space.
     */
    public void authSuccessFul() {
        RadioButton rb = findViewById(R.id.rb_owner);
        rb.setEnabled(true);

        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isChecked()) {
                    findViewById(R.id.owner_adhar_no).setVisibility(View.VISIBLE);
                } else
                    findViewById(R.id.owner_adhar_no).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Unlocks the next and recommendation buttons, which stay disabled until a successful
     * authentication reaches this point.
     */
    public void goForSale() {
        Button bt_next = findViewById(R.id.bt_sale_next);
        bt_next.setEnabled(true);
        bt_next.setBackgroundResource(R.drawable.menu);
        Button bt_recomm = findViewById(R.id.bt_recommeded_qty);
        bt_recomm.setEnabled(true);
        bt_recomm.setBackgroundResource(R.drawable.menu);
    }

    /**
     * OK re-enables the authenticate button by id so the user can try again.
     */
    private void showFailureDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                findViewById(R.id.bt_sale_authenticate_adhar).setEnabled(true);
            }
        });
        alert.setIcon(R.mipmap.ic_failed);
        alert.setTitle("Biometric Authentication");
        alert.setMessage(GlobalVariables.getFailMsg());
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }

    /**
     * Blocks until AutoCapture returns or times out; returns the Base64 ISO template, or null on
     * any capture error or exception, which makes authBio skip the request.
     */
    public String scanFingerprint() {
        String scannedFingerprintData = null;
        try {
            FingerData fingerData = new FingerData();
            int ret = GlobalVariables.mfs100.AutoCapture(fingerData, this.timeout, false, true);
            Log.e("sample app", "ret value..." + ret);
            Log.e("sample app", "ret value..." + GlobalVariables.mfs100.GetErrorMsg(ret));

            // A non-zero return code is turned into the scanner library's error text, so the
            // failure dialog shows why the capture failed.
            if (ret != 0) {
                GlobalVariables.setFailMsg(GlobalVariables.mfs100.GetErrorMsg(ret));
            } else {
                // Copies the template out of FingerData before encoding, so Enroll_Template owns
                // its own array.
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);
                // Base64.DEFAULT inserts line breaks in long output; the same string is embedded
                // in the PID block.
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);
                playSound();
            }
        } catch (Exception ex) {
            Log.e(TAG, "ExcScan" + ex);
        }
        return scannedFingerprintData;
    }

    /**
     * Builds the authentication request with child elements in a fixed order: retailer
     * credentials, the encrypted uid, transaction id, then session-key fields and the encrypted
     * PID and hash. A fresh session key encrypts both the PID block and its hash and is itself
     * encrypted with the certificate's public key. Any exception returns null, which authBio
     * treats as failure.
     */
    public String generateBioAuthXML(String UID, String base64Data) {
        String xml;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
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

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("uid");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "uid");
            // The Aadhaar number is written only in its AesEncryption.encrypt form.
            xmlSerializer.text(AesEncryption.encrypt(UID));
            xmlSerializer.endTag("", "uid");

            xmlSerializer.startTag("", "aadharUserId");
            xmlSerializer.text(GlobalVariables.getAadharUserId());
            xmlSerializer.endTag("", "aadharUserId");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            Date todayDate = new Date();
            // The transaction id is the current time as 14 digits followed by "MFMS", 18
            // characters in all.
            String transactionId = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(todayDate);
            String txStr = transactionId + "MFMS";

            xmlSerializer.startTag("", "txn");
            xmlSerializer.text(txStr);
            xmlSerializer.endTag("", "txn");


            // EncrypterUtil reads the public-key certificate from this path under the app's
            // private files directory; if the file is not present, the exception path returns
            // null.
            String fileNameWithPath = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
            Log.e(TAG, "fileNameWithPath..." + fileNameWithPath);

            EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);
            // One session key per request; the raw key is used for the PID and hash, while only
            // its public-key-encrypted form goes into skey.
            byte[] sessionKey = encrypterUtil.generateSessionKey();
            String sessionKeyStr = Base64.encodeToString(sessionKey, Base64.DEFAULT);

            // The server needs the encrypted session key to recover the key and decrypt pid and
            // hmac, and ci tells it which certificate was used.
            byte[] encryptedSessionKey = encrypterUtil.encryptUsingPublicKey(sessionKey);
            String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);

            String certificateIdentifier = encrypterUtil.getCertificateIdentifier();

            xmlSerializer.startTag("", "skey");
            xmlSerializer.text(encryptedSkey);
            xmlSerializer.endTag("", "skey");

            xmlSerializer.startTag("", "ci");
            xmlSerializer.text(certificateIdentifier);
            xmlSerializer.endTag("", "ci");

            GregorianCalendar gc = new GregorianCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString = sdf.format(gc.getTime());

            // Uses the static scannedFinger field, so it must have been set by authBio earlier in
            // the same attempt.
            String pidXml = buildPidXml(dateString, scannedFinger, null);
            byte[] pidXmlBytes = pidXml.getBytes();
            // The PID block carries the fingerprint template, so only its size is logged
            Log.e(TAG, "pidXml length..." + pidXml.length());

            // The PID block is encrypted with the raw session key before being Base64-encoded into
            // the pid element.
            byte[] encryptedPidXmlBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidXmlBytes);
            String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);

            // The SHA-256 digest is taken over the plain PID bytes, before encryption, so the
            // receiver can check the block after decrypting it.
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            String hmacStr = Base64.encodeToString(hmacBytes, Base64.DEFAULT);

            // The digest is encrypted with the same session key as the PID block.
            byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, hmacBytes);
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);

            xmlSerializer.startTag("", "pid");
            xmlSerializer.text(encryptedPidXmlStr);
            xmlSerializer.endTag("", "pid");

            xmlSerializer.startTag("", "hmac");
            xmlSerializer.text(encryptedHmacStr);
            xmlSerializer.endTag("", "hmac");

            GregorianCalendar gc2 = new GregorianCalendar();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String timeStamp = sdf2.format(gc2.getTime());

            xmlSerializer.startTag("", "ekycTstamp");
            xmlSerializer.text(timeStamp);
            xmlSerializer.endTag("", "ekycTstamp");


            // root is the only open tag at this point, so closing it and ending the document
            // flushes the complete XML into the writer.
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            xml = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            xml = null;
        }

        return xml;
    }

    /**
     * Produces a fixed structure such as <Pid ts="..." ver="1.0"><Bios><Bio type="FMR"
     * posh="UNKNOWN">template</Bio></Bios></Pid>; nothing is escaped, and Base64 text contains
     * none of XML's special characters.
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
        buff.append("</Bios>");

        buff.append("</Pid>");
        return buff.toString();
    }


    /**
     * Returns the 32-byte SHA-256 digest of the whole message, or null if the digest cannot be
     * created.
     */
    public byte[] generateSha256Hash(byte[] message) {
        String algorithm = "SHA-256";
        byte[] hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            hash = digest.digest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Walks the response event by event, remembering the last start tag in element and handling
     * the text that follows it. Fields found are copied into GlobalVariables, and some into static
     * fields. The result is true only if the last statusCode text seen is exactly "28"; it stays
     * false when no statusCode appears or parsing fails first.
     */
    public boolean parseBioAuthResponseXML(String responseXML) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        Boolean returnValue = false;
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            String element = "";
            // The loop reads the current event, acts on it, then advances with next() at the
            // bottom, so the first event is handled before any advance.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    // End tags are ignored; the reset of element after each text event keeps text
                    // from being linked to a closed tag.
                    case XmlPullParser.START_TAG: {
                        element = xmlPullParser.getName();
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        String text = xmlPullParser.getText();
                        if (element.equals("statusCode")) {
                            // The match is exact, so a status surrounded by whitespace or newlines
                            // would count as failure.
                            if (text.equals("28")) {
                                returnValue = true;
                            } else returnValue = false;
                        } else if (element.equals("ekycTxnId")) {
                            GlobalVariables.setekycTxnId(text);
                        } else if (element.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        } else if (element.equals("buyerId")) {
                            GlobalVariables.setBuyerId(text);
                            buyerId = text;
                        } else if (element.equals("buyerName")) {
                            GlobalVariables.setBuyerName(text);
                            buyer = text;
                        } else if (element.equals("fatherSpouseName")) {
                            Log.e(TAG, "fatherSpouseName getting......" + text);
                            GlobalVariables.setFatherSpouseName(text);
                        } else if (element.equals("aadharState")) {
                            Log.e(TAG, "aadharState getting......" + text);
                            GlobalVariables.setAadharState(text);
                        } else if (element.equals("aadharDistrict")) {
                            Log.e(TAG, "aadharDistrict getting......" + text);
                            GlobalVariables.setAadharDistrict(text);
                        } else if (element.equals("buyerFatherName")) {
                            Log.e(TAG, "buyerFatherName getting......" + text);
                            GlobalVariables.setBuyerFatherName(text);
                        } else if (element.equals("pattadarName")) {
                            GlobalVariables.setPattadarName(text);
                        } else if (element.equals("pattadarFatherName")) {
                            GlobalVariables.setPattadarFatherName(text);
                        } else if (element.equals("stateId")) {
                            GlobalVariables.setStateId(text);
                        } else if (element.equals("stateName")) {
                            GlobalVariables.setStateName(text);
                        } else if (element.equals("districtId")) {
                            GlobalVariables.setDistrictId(text);
                        } else if (element.equals("districtName")) {
                            GlobalVariables.setDistrictName(text);
                        } else if (element.equals("subDistrictId")) {
                            GlobalVariables.setSubDistrictId(text);
                        } else if (element.equals("subDistrictName")) {
                            GlobalVariables.setSubDistrictName(text);
                        } else if (element.equals("villageId")) {
                            GlobalVariables.setVillageId(text);
                        } else if (element.equals("villageName")) {
                            GlobalVariables.setVillageName(text);
                        } else if (element.equals("totalCultLand")) {
                            GlobalVariables.setCultivatedLand(text);
                            cultLand = text;
                        } else if (element.equals("isFound")) {
                            // The flag is set when isFound has any text, whatever that text is; an
                            // empty <isFound/> produces no text event and leaves it unchanged.
                            GlobalVariables.setIsFound(true);
                        }
                        // Without this reset, the whitespace between "</statusCode>" and the next
                        // tag would arrive while element still read statusCode and set returnValue
                        // back to false.
                        element = "";
                        break;
                    }
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        // On a parse exception, whatever statusCode was seen before the error decides the result,
        // and fields already stored stay set.
        return returnValue;
    }

    /**
     * With the owner option checked, the separately typed owner number must pass the same check as
     * the buyer's before RecommendationActivity opens; otherwise the buyer's own number is
     * recorded as the owner's. This screen stays open beneath, unlike the sale path.
     */
    public void clickRecommendation(View view) {
        RadioButton rb = findViewById(R.id.rb_owner);
        if (rb.isChecked()) {
            listenersForOwnerAadhaarEditText();
            getOwnerAadhaar();
            //validate owner adhar
            if (validateAadharNumber(ownerAADHAARNo) == false) {
                clearOwnerAadhaar();
                showAlert("Invalid Aadhaar Number");
            } else {
                GlobalVariables.setOwnerAdharNumber(ownerAADHAARNo);
                startActivity(new Intent(FertilizerSaleActivity.this, RecommendationActivity.class));
            }
        } else {
            // No consent dialog on this path; the consent prompt appears only in clickSaleNext.
            GlobalVariables.setOwnerAdharNumber(selfAADHAARNo);
            startActivity(new Intent(FertilizerSaleActivity.this, RecommendationActivity.class));
        }
    }


    private void getOwnerAadhaar() {
        ownerAADHAARNo = et_aadhaarNo_owner1.getText().toString().trim() + et_aadhaarNo_owner2.getText().toString().trim() + et_aadhaarNo_owner3.getText().toString().trim();
    }

    private void clearOwnerAadhaar() {
        et_aadhaarNo_owner1.setText("");
        et_aadhaarNo_owner2.setText("");
        et_aadhaarNo_owner3.setText("");
        et_aadhaarNo_owner1.setError("");
        et_aadhaarNo_owner2.setError("");
        et_aadhaarNo_owner3.setError("");
    }

    /**
     * Adds auto-advance watchers to the owner boxes, repeating the ones added in findViews, and
     * adds an empty watcher to the third buyer box; it runs on each recommendation click with the
     * owner option checked.
     */
    private void listenersForOwnerAadhaarEditText() {

        et_aadhaarNo_owner1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (et_aadhaarNo_owner1.getText().toString().trim().length() == 4)
                    et_aadhaarNo_owner2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_aadhaarNo_owner2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (et_aadhaarNo_owner2.getText().toString().trim().length() == 4)
                    et_aadhaarNo_owner3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_aadhaarNo3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * With the owner option checked, a valid owner number is recorded and the sale screen opens in
     * place of this one; without it, showConsentDialog decides whether the buyer's own number is
     * used.
     */
    public void clickSaleNext(View view) {
        RadioButton rb = findViewById(R.id.rb_owner);
        if (rb.isChecked()) {
            getOwnerAadhaar();
            //validate owner adhar
            if (validateAadharNumber(ownerAADHAARNo) == false) {
                clearOwnerAadhaar();
                showAlert("Invalid Aadhaar Number");
            } else {
                GlobalVariables.setOwnerAdharNumber(ownerAADHAARNo);
                startActivity(new Intent(FertilizerSaleActivity.this, SaleFertilizerActivity.class));
                finish();
            }
        } else {
            // The buyer's number becomes the owner's only if Agree is pressed in that dialog.
            showConsentDialog();
        }
    }

    /**
     * Posts a buyer-details request for the stored owner number and fills GlobalVariables through
     * parseBuyerDetailsXML; success depends only on the isFound flag afterwards, and an empty or
     * null reply sets the connection message.
     */
    public boolean getBuyerDetails() {
        boolean success = false;
        String xmlData = generateGetBuyerDetailXML(GlobalVariables.getOwnerAdharNumber());
        if (xmlData != null) {
            try {
                String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData/xml", xmlData);
                if (response != null && !response.equalsIgnoreCase("")) {
                    parseBuyerDetailsXML(response);
                    // Because parseBuyerDetailsXML only ever sets isFound to true, the result
                    // relies on the flag's state before this call as well as on the reply.
                    if (GlobalVariables.isFound())
                        success = true;
                } else
                    GlobalVariables.setFailMsg("Connection error. Please try again.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Same credential header as the authentication request but with a different entity and no
     * biometric or session-key fields; the number is written exactly as passed in.
     */
    public String generateGetBuyerDetailXML(String aadhaarNo) {
        String xml;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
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

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("get_aadhar_details_buyer");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "aadharNo");
            xmlSerializer.text(aadhaarNo);
            xmlSerializer.endTag("", "aadharNo");
            // If the package info lookup fails, the version element is left out and the rest of
            // the request is still built.
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                String version = pInfo.versionName;
                xmlSerializer.startTag("", "version");
                xmlSerializer.text(version);
                xmlSerializer.endTag("", "version");
            } catch (Exception e) {
            }

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            xml = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            xml = null;
        }

        return xml;
    }

    /**
     * Uses the same element-then-text scheme as parseBioAuthResponseXML, with element reset after
     * each text event, but returns nothing; callers learn the result only from GlobalVariables,
     * mainly isFound, and the static buyer and cultLand fields.
     */
    public void parseBuyerDetailsXML(String responseXML) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            xmlPullParser.getEventType();
            String element = "";
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG: {
                        element = xmlPullParser.getName();
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        String text = xmlPullParser.getText();
                        if (element.equals("buyerName")) {
                            GlobalVariables.setBuyerName(text);
                            buyer = text;
                        } else if (element.equals("buyerFatherName")) {
                            Log.e(TAG, "buyerFatherName getting......" + text);
                            GlobalVariables.setBuyerFatherName(text);
                        } else if (element.equals("pattadarName")) {
                            GlobalVariables.setPattadarName(text);
                        } else if (element.equals("pattadarFatherName")) {
                            GlobalVariables.setPattadarFatherName(text);
                        } else if (element.equals("stateId")) {
                            GlobalVariables.setStateId(text);
                        } else if (element.equals("stateName")) {
                            GlobalVariables.setStateName(text);
                        } else if (element.equals("districtId")) {
                            GlobalVariables.setDistrictId(text);
                        } else if (element.equals("districtName")) {
                            GlobalVariables.setDistrictName(text);
                        } else if (element.equals("subDistrictId")) {
                            GlobalVariables.setSubDistrictId(text);
                        } else if (element.equals("subDistrictName")) {
                            GlobalVariables.setSubDistrictName(text);
                        } else if (element.equals("villageId")) {
                            GlobalVariables.setVillageId(text);
                        } else if (element.equals("villageName")) {
                            GlobalVariables.setVillageName(text);
                        } else if (element.equals("totalCultLand")) {
                            GlobalVariables.setCultivatedLand(text);
                            cultLand = text;
                        } else if (element.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        } else if (element.equals("isFound")) {
                            GlobalVariables.setIsFound(true);
                        }
                        element = "";
                        break;
                    }
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scanner attach callback: without USB permission it only shows a toast, and for the two
     * accepted vendor ids it acts on two specific product ids, with every other id ignored.
     */
    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        if (!hasPermission) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        } else if (vid == 1204 || vid == 11279) {
            int ret;

            // One product id gets firmware loaded, the other is initialised and its DeviceInfo
            // cached; errors from either call are shown as toasts with the library's message.
            if (pid == 34323) {
                ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            } else if (pid == 4101) {
                ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();

                } else {
                    deviceIfo = GlobalVariables.mfs100.GetDeviceInfo();
                }
            }
        }
    }

    @Override
    public void OnPreview(FingerData fingerData) {

    }

    @Override
    public void OnCaptureCompleted(boolean b, int i, String s, FingerData fingerData) {

    }

    /**
     * A detached scanner is un-initialised at once so the shared MFS100 object does not keep a
     * stale device.
     */
    @Override
    public void OnDeviceDetached() {
        UnInitScanner();
    }

    @Override
    public void OnHostCheckFailed(String err) {
        try {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the cached device info before un-initialising, so deviceIfo is null even if UnInit
     * fails or throws.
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
        } catch (Exception ex) {
            Log.e("UnInitScanner.EX", ex.toString());
        }
    }


    /**
     * Static, so other screens can reuse it. The number must be exactly 12 ASCII digits, which
     * rejects spaces or dashes such as "1234 5678 9012", and must then pass
     * AADHAARValidation.validateVerhoeff; a null argument would make matcher throw.
     */
    public static boolean validateAadharNumber(String aadharNumber) {
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        if (isValidAadhar) {
            // The check-digit test runs only on strings that already passed the pattern, so it
            // always receives 12 digits.
            isValidAadhar = AADHAARValidation.validateVerhoeff(aadharNumber);
        }
        return isValidAadhar;
    }

    public void clickSaleBack(View view) {
        finish();
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Creates a new dialog on each call and keeps only the newest one in progressBar, which
     * dismissProgressBar closes.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(FertilizerSaleActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    /**
     * Skips dismissal once the activity is finishing or destroyed, such as when the worker thread
     * returns late; progressBar is null until showProgressBar first runs, for example on the
     * consent Disagree path.
     */
    private void dismissProgressBar() {
        if (!isFinishing() && !isDestroyed()) {
            if (progressBar != null)
                progressBar.dismiss();
        }
    }


    /**
     * Coming back from another screen may have left the shared scanner bound to that screen's
     * context, so findMantra rebinds it here.
     */
    @Override
    protected void onRestart() {
        findMantra();
        super.onRestart();
    }

    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(FertilizerSaleActivity.this).create();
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

    /**
     * Stops and shuts down the text-to-speech engine started in onCreate before the activity is
     * torn down.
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
     * If the engine fails to start or English is unavailable, the problem is only logged, so
     * speakOut can still be called without any spoken prompt.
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

    /**
     * QUEUE_FLUSH drops any prompt still queued, so repeated scan requests speak only the latest
     * one.
     */
    private void speakOut() {
        String text = "Please place finger on sensor and press Scan button";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * MediaPlayer.create returns null when the sound cannot be loaded; the resulting exception is
     * caught, so a missing beep never stops the scan result from being returned.
     */
    private void playSound() {
        try {
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            mediaPlayer.start();
        } catch (Exception ex) {
            Log.e("BillSuccessActivity", ex.toString(), ex);
        }
    }
}
