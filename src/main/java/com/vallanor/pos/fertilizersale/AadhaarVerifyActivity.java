/*
 * Runs the retailer Aadhaar check screen: the user enters a retailer id, pin and Aadhaar number,
 * picks a shop user, accepts a consent form and scans a fingerprint on a scanner driven by the
 * MFS100 library. The scan is Base64-encoded and wrapped in a PID block. That block is encrypted
 * with a fresh session key, hashed and encrypted again, and placed in an XML request that is
 * posted to the configured web service. Shop user rows in the response are written to the local
 * database. State is shared through static GlobalVariables (scanner instance, MAC id, service
 * host, failure message) and through static lists and a status code on XMLServices. The bundled
 * certificate must be copied into app storage before any request is built, because the XML
 * builders read it from there.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mantra.mfs100.DeviceInfo;
import com.mantra.mfs100.FingerData;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements MFS100Event for scanner USB callbacks and TextToSpeech.OnInitListener for the speech
 * engine. Its own OnItemSelectedListener methods are empty because the spinner is given a separate
 * anonymous listener.
 */
public class AadhaarVerifyActivity extends Activity implements MFS100Event, AdapterView.OnItemSelectedListener, TextToSpeech.OnInitListener {
    Button bt_quit, bt_auth;
    EditText retIdEt, retPinEt, retAadhaarEt;
    MediaPlayer mediaPlayer;
    /**
     * Passed to the MFS100 constructor, but only when the shared scanner instance is first
     * created.
     */
    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Capture timeout in milliseconds handed to AutoCapture, so 10000 gives the user ten seconds
     * to place a finger.
     */
    int timeout = 10000;
    CustomProgressDialog progressBar;
    /**
     * Filled at different moments: retailerAadhaar on the Authenticate click, retailerId and
     * retailerPin in authenticate(), scannedFinger in authBio() and shopUserType after validation.
     */
    String retailerId, retailerPin, retailerAadhaar, scannedFinger, shopUserType, mobileNumber;
    /**
     * Holds a copy of the ISO template from the last successful capture; scanFingerprint encodes
     * it from here.
     */
    byte[] Enroll_Template;
    DeviceInfo deviceIfo = null;
    /**
     * Written by the worker thread in authenticate() and read afterwards in the runnable that
     * thread posts to the UI thread.
     */
    boolean responseValidationSuccess = false;
    String TAG = "AadhaarVerifyActivity";
    Spinner userNameSpinner;
    /**
     * Raw user name behind the current spinner choice, without the Aadhaar suffix shown in the
     * label; used to look up the shop user type.
     */
    String agencyName;
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the certificate is copied before any request can be built, the views
        // are bound before the spinner is filled, and getValues loads the service host that
        // authBio later puts into its URL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aadhaar_verify);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Initialize the textToSpeech
        tts = new TextToSpeech(this, this);

        // copyUidaiCertificate
        copyCertificate();

        // findMantra
        findMantra();

        // find view by ids
        findViews();

        // read macId
        getMacId();

        // read values
        getValues();

        // Runs after findViews because it needs userNameSpinner to be bound.
        setUserNameSpinner();

        // handle onClickListener
        handleOnClick();
    }

    /********************************* copy uidai certificate into app storage *********************************************/

    private void copyCertificate() {
        try {
            // Destination under internal storage; generateAadhaarVerifyXml and generateAuthXML
            // read the certificate from this same files/mFMS folder. Any copy failure is ignored
            // here.
            String destDir = getFilesDir().toString() + "/mFMS/";
            copyAssetToDir(getAssets(), "uidai_auth_prod.cer", destDir);
        } catch (Exception e) {
        }
    }

    /********************************************************* find mantra device****************************************************/

    protected void findMantra() {
        // Initialization of MFS100
        if (GlobalVariables.mfs100 == null) {
            // The scanner object lives in a static global, so it is created once per process and
            // reused by later screens.
            GlobalVariables.mfs100 = new MFS100(this, mfsVer);
        }
        if (GlobalVariables.mfs100 != null) {
            // Rebinds the shared scanner to this activity on every call, including the one from
            // onRestart.
            GlobalVariables.mfs100.SetApplicationContext(this);
        }
    }

    /********************************************************* find view by id *******************************************************/

    private void findViews() {
        bt_quit = findViewById(R.id.bt_quit);
        bt_auth = findViewById(R.id.bt_auth);
        retIdEt = findViewById(R.id.loginRetId);
        retPinEt = findViewById(R.id.loginRetPin);
        retAadhaarEt = findViewById(R.id.et_ret_aadhaar_no);
        userNameSpinner = findViewById(R.id.userNameSpinner);
    }

    /******************************************************** get mac id ************************************************************/

    private void getMacId() {
        try {
            // Reads from the "DBT_POS" preferences; when no "MacId" entry exists, the fixed
            // default string is stored instead, and it is sent as the mac element of each request.
            SharedPreferences prefs = getSharedPreferences("DBT_POS", MODE_PRIVATE);
            String myMacId = prefs.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    /******************************************************** get values from db **********************************************************/

    // getValues
    private void getValues() {
        // The helper is opened and closed within this call; it is called again from showAlert's OK
        // button to reload the host and state name.
        DBHelper dbHelper = new DBHelper(this);

        // getWebServiceURL
        GlobalVariables.setWebServiceURL(dbHelper.getWebUrl());

        // getStateShortName
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());

        dbHelper.close();
    }

    /***************************************************** handle onClick Listener *****************************************************/

    // handle onClickListener
    private void handleOnClick() {
        // auth
        bt_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAadharNumber
                retailerAadhaar = retAadhaarEt.getText().toString().trim();

                // check valid retId
                if (retIdEt.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please enter Retailer Id");
                } else if (retIdEt.getText().toString().length() < 6) {
                    showAlert("Invalid Retailer Id");
                } else if (retPinEt.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please enter Pin");
                } else if (retPinEt.getText().toString().length() < 4) {
                    showAlert("Invalid Pin");
                } else if (retailerAadhaar.equalsIgnoreCase("")) {
                    showAlert("Please Enter Aadhaar Number");
                } else if (!validateAadharNumber(retailerAadhaar)) {
                    // Clears the field so the user must retype the number.
                    retAadhaarEt.setText("");
                    showAlert("Invalid Aadhaar Number");
                } else {
                    // read the shop user type of the chosen user
                    try {
                        // Exceptions are swallowed, so a failed lookup leaves shopUserType at its
                        // previous value.
                        DBHelper dbHelper = new DBHelper(AadhaarVerifyActivity.this);

                        shopUserType = dbHelper.getShopUserType(agencyName);

                        GlobalVariables.setshopUserType(shopUserType);

                        dbHelper.close();
                    } catch (Exception e) {
                    }

                    // Authentication starts only from the consent dialog's Agree button.
                    showConsentDialog();

                }
            }
        });

        // quit
        bt_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /****************************************************** setUserNameSpinner **************************************************/

    private void setUserNameSpinner() {
        // Builds one label per user name in the same order as userNames, so a spinner position
        // indexes both lists alike.
        final DBHelper dbHelper = new DBHelper(this);
        final List<String> userNamesAadhaarList = new ArrayList<>();

        final List<String> userNames = dbHelper.getUserNames();
        for (int i = 0; i < userNames.size(); i++) {
            String userAadhaar = dbHelper.getUserAadhaar(userNames.get(i));
            // Label format is "name (aadhaar)", e.g. "Shop1 (123412341234)"; the label is for
            // display only.
            userNamesAadhaarList.add(userNames.get(i) + " (" + userAadhaar.trim() + ")");
        }

        dbHelper.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, userNamesAadhaarList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userNameSpinner.setAdapter(adapter);
        userNameSpinner.setFocusableInTouchMode(true);
        userNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Takes the raw name at the same position, not the label, because the database
                // lookups key on the name.
                agencyName = userNames.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /****************************************************** validateAadharNo ************************************************************/

    public static boolean validateAadharNumber(String aadharNumber) {
        // Requires exactly twelve digits: "123456789012" passes, while "1234 5678 9012" (spaces)
        // and any 11- or 13-digit input fail.
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        if (isValidAadhar) {
            // The checksum runs only after the format check passes, so it never sees non-digit
            // input.
            isValidAadhar = AADHAARValidation.validateVerhoeff(aadharNumber);
        }
        return isValidAadhar;
    }

    /****************************************** scan the fingerprint using mantraDevice *************************************************/

    public String scanFingerprint() {
        int ret = 0;
        String scannedFingerprintData = null;
        try {
            FingerData fingerData = new FingerData();
            // AutoCapture blocks until a finger is captured or the timeout runs out, which is why
            // it is reached only from the worker thread in authenticate(); a return of 0 means
            // success.
            ret = GlobalVariables.mfs100.AutoCapture(fingerData, timeout, false, true);

            if (ret != 0) {
                // The error text is stored globally and shown later by the alert in
                // authenticate().
                GlobalVariables.setFailMsg(GlobalVariables.mfs100.GetErrorMsg(ret));
            } else {
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);
                // Base64.DEFAULT inserts line breaks into the output; the text has only Base64
                // characters and newlines, so buildPidXml can embed it without escaping.
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);

                // play mantra beep sound
                playSound();
            }
        } catch (Exception e) {
        }

        // Null when capture fails or throws; authBio then skips the request.
        return scannedFingerprintData;
    }

    @Override
    protected void onRestart() {
        // Rebinds the shared scanner before the activity becomes visible again.
        findMantra();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (tts != null) {
            // Stops speech in progress and releases the engine.
            tts.stop();
            tts.shutdown();
        }
        finish();
        super.onDestroy();
    }

    // authenticate
    public void authenticate() {
        // Stored trimmed, so the request carries the values without surrounding spaces, unlike the
        // raw text the click handler measured.
        retailerId = retIdEt.getText().toString().trim();
        retailerPin = retPinEt.getText().toString().trim();

        // speakOut
        speakOut();

        // Not cancelable, so the only way out of this dialog is the Scan button.
        AlertDialog.Builder alertBio = new AlertDialog.Builder(this);
        alertBio.setCancelable(false);
        alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProgressBar();

                // Capture blocks and the request goes over the network, so both run off the main
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        // authBio
                        responseValidationSuccess = authBio();

                        // onPostExecute
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // dismiss progress bar
                                dismissProgressBar();

                                // show authentication result
                                if (responseValidationSuccess) {
                                    showAlert(GlobalVariables.getFailMsg());
                                } else {
                                    showAlert(GlobalVariables.getFailMsg());
                                }
                                // Resets the message so the next attempt shows "Connection error."
                                // unless something overwrites it.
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
        // Fixed window size in pixels, applied before show().
        alertDialogBio.getWindow().setLayout(600, 400);
        alertDialogBio.show();
    }

    /********************************************** authenticate biometric ********************************************************************/

    // authenticate biometric
    public boolean authBio() {
        // True only when the response parser accepts the reply; a null scan, a null request or an
        // exception all leave it false.
        boolean success = false;

        // fingerprint detection
        scannedFinger = scanFingerprint();

        // authenticate fingerprint
        if (scannedFinger != null) {
            // generate authentication xml
            String xmlData = generateAadhaarVerifyXml(retailerAadhaar, scannedFinger, retailerId, retailerPin);
            if (xmlData != null) {
                // call the webservice
                try {
                    String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/aadharFetch.xml", xmlData);
                    Log.e(TAG, "aadharVerify response received");
                    // After a successful parse, the user rows are read from the static lists on
                    // XMLServices.
                    boolean check = new XMLServices(this).parseAadharVerifyXML(response);
                    Log.e(TAG, "shopUserNameList...." + XMLServices.shopUserNameList.size());
                    Log.e(TAG, "aadharUserIdList...." + XMLServices.aadharUserIdList.size());
                    Log.e(TAG, "aadharNoList...." + XMLServices.aadharNoList.size());
                    Log.e(TAG, "shopUserTypeList...." + XMLServices.shopUserTypeList.size());
                    Log.e(TAG, "mobileNoList...." + XMLServices.mobileNoList.size());
                    if (check) {

                        // The five lists are read at the same index, so they must have equal
                        // length; a shorter list throws IndexOutOfBoundsException, which the catch
                        // below turns into a connection error.
                        for (int i = 0; i < XMLServices.shopUserNameList.size(); i++) {
                            // A new helper is opened and closed for each row.
                            DBHelper dbHelper = new DBHelper(AadhaarVerifyActivity.this);
                            dbHelper.updateAadharId(XMLServices.shopUserNameList.get(i), XMLServices.aadharUserIdList.get(i),
                                    XMLServices.aadharNoList.get(i), XMLServices.shopUserTypeList.get(i),
                                    XMLServices.mobileNoList.get(i));
                            dbHelper.close();
                        }

                        success = true;

                        // The static lists are cleared once their rows are written.
                        XMLServices.shopUserNameList.clear();
                        XMLServices.aadharUserIdList.clear();
                        XMLServices.aadharNoList.clear();
                        XMLServices.shopUserTypeList.clear();
                        XMLServices.mobileNoList.clear();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "aadharVerify response Exception...." + e.toString());
                    // Overrides any earlier message; success stays false.
                    GlobalVariables.setFailMsg("Connection error. Please try again.");
                }
            }
        }
        return success;
    }

    /************** Authentication  *****************************************************************************************/

    public String generateAuthXML(String UID, String base64Data, String id, String pwd) {
        // Builds the XML request with the Aadhaar number in plain text, and adds ekycTstamp and
        // from elements that generateAadhaarVerifyXml lacks. Elements go out in the order they are
        // serialized, and any exception returns null.
        String xml;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(id);
            xmlSerializer.endTag("", "rid");

            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(pwd);
            xmlSerializer.endTag("", "pin");

            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "interfaceType");
            // Sent as a fixed literal.
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("login");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "aadharUser");
            xmlSerializer.text(UID);
            xmlSerializer.endTag("", "aadharUser");


            // for skey and ci
            String fileNameWithPath = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
            // Reads the certificate from the path copyCertificate writes.
            EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);

            //generate sessionKey
            byte[] sessionKey = encrypterUtil.generateSessionKey();
            Log.e(TAG, "sessionKey bytes....." + sessionKey.toString());

            // The raw session key encrypts the pid and hmac below; only its encrypted form is
            // written to skey.
            byte[] encryptedSessionKey = encrypterUtil.encryptUsingPublicKey(sessionKey);
            Log.e(TAG, "encryptedSessionKey bytes....." + encryptedSessionKey.toString());

            String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);
            Log.e(TAG, "encryptedSkey....." + encryptedSkey);

            // The ci element carries the identifier EncrypterUtil takes from the certificate.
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
            // The PID block is stamped with the local time, with no zone, and built from the
            // scannedFinger field.
            String pidXml = buildPidXml(dateString, scannedFinger, null);

            // These same plaintext bytes are both encrypted for pid and hashed for hmac.
            byte[] pidXmlBytes = pidXml.getBytes();
            Log.e(TAG, "pidXmlBytes bytes....." + pidXmlBytes.toString());

            //encrypted pidXmlBytes
            byte[] encryptedPidXmlBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidXmlBytes);
            Log.e(TAG, "encryptedPidXmlBytes bytes....." + encryptedPidXmlBytes.toString());

            //Base 64 encoding
            String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedPidXmlStr....." + encryptedPidXmlStr);

            //SHA256 hashing
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            Log.e(TAG, "hmacBytes bytes....." + hmacBytes.toString());

            // The SHA-256 hash is taken over the plaintext PID bytes, not the encrypted ones, and
            // is then encrypted with the same session key.
            String hmacStr = Base64.encodeToString(hmacBytes, Base64.DEFAULT); //hmac-bytes
            Log.e(TAG, "hmacStr....." + hmacStr);

            //hmac Encryption
            byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, hmacBytes);
            Log.e(TAG, "encryptedHmacBytes bytes....." + encryptedHmacBytes.toString());

            //Base 64 encoding
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedHmacStr....." + encryptedHmacStr);

            xmlSerializer.startTag("", "pid");
            xmlSerializer.text(encryptedPidXmlStr);
            xmlSerializer.endTag("", "pid");

            xmlSerializer.startTag("", "hmac");
            xmlSerializer.text(encryptedHmacStr);
            xmlSerializer.endTag("", "hmac");

            Date todayDate = new Date();

            // Fourteen digits on the 12-hour clock (hh) plus "MFMS" gives an 18-character id; two
            // requests built in the same second get the same id.
            String transactionId = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(todayDate);

            String txStr = transactionId + "MFMS";

            xmlSerializer.startTag("", "txn");
            xmlSerializer.text(txStr);
            xmlSerializer.endTag("", "txn");

            GregorianCalendar gc2 = new GregorianCalendar();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Same format as the PID timestamp, taken a moment later.
            String timeStamp = sdf2.format(gc2.getTime());

            xmlSerializer.startTag("", "ekycTstamp");
            xmlSerializer.text(timeStamp);
            xmlSerializer.endTag("", "ekycTstamp");

            xmlSerializer.startTag("", "from");
            xmlSerializer.text("A");
            xmlSerializer.endTag("", "from");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "webServiceURL");
            xmlSerializer.text(GlobalVariables.getWebServiceURL());
            xmlSerializer.endTag("", "webServiceURL");

            // If the package lookup fails, the version element is left out instead of failing the
            // request.
            try {
                //------------------ set app version --------------------
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                xmlSerializer.startTag("", "version");
                xmlSerializer.text(version);
                xmlSerializer.endTag("", "version");
            } catch (Exception e) {
            }

            xmlSerializer.endTag("", "root");

            // Finishes the document so the writer holds the complete XML.
            xmlSerializer.endDocument();

            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller no request could be built.
            xml = null;
        }
        return xml;
    }

    public String generateAadhaarVerifyXml(String UID, String base64Data, String id, String pwd) {
        // Builds the request that authBio posts. Compared with generateAuthXML, it sends the
        // version earlier, AES-encrypts the Aadhaar number and writes no ekycTstamp or from
        // element. Any exception returns null, so authBio sends nothing.
        String xml;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startTag("", "root");

            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(id);
            xmlSerializer.endTag("", "rid");

            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(pwd);
            xmlSerializer.endTag("", "pin");

            // The version element is optional: a lookup failure just omits it.
            try {
                //------------------ set app version --------------------
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                xmlSerializer.startTag("", "version");
                xmlSerializer.text(version);
                xmlSerializer.endTag("", "version");
            } catch (Exception e) {
            }

            xmlSerializer.startTag("", "mac");
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "webServiceURL");
            xmlSerializer.text(GlobalVariables.getWebServiceURL());
            xmlSerializer.endTag("", "webServiceURL");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("login");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "aadharUser");
            // Only the AesEncryption output of the number is sent, never the plain digits.
            xmlSerializer.text(AesEncryption.encrypt(UID));
            xmlSerializer.endTag("", "aadharUser");

            Date todayDate = new Date();

            // Same 18-character "yyyyMMddhhmmss" + "MFMS" id as in generateAuthXML.
            String transactionId = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(todayDate);

            String txStr = transactionId + "MFMS";

            xmlSerializer.startTag("", "txn");
            xmlSerializer.text(txStr);
            xmlSerializer.endTag("", "txn");

            // for skey and ci
            String fileNameWithPath = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
            // Needs the certificate copied in onCreate.
            EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);

            //generate sessionKey
            byte[] sessionKey = encrypterUtil.generateSessionKey();
            Log.e(TAG, "sessionKey bytes....." + sessionKey.toString());

            // The encrypted session key becomes skey; the raw key stays in memory for the pid and
            // hmac steps.
            byte[] encryptedSessionKey = encrypterUtil.encryptUsingPublicKey(sessionKey);
            Log.e(TAG, "encryptedSessionKey bytes....." + encryptedSessionKey.toString());

            String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);
            Log.e(TAG, "encryptedSkey....." + encryptedSkey);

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
            // Uses the scannedFinger field, so scanFingerprint must have run first.
            String pidXml = buildPidXml(dateString, scannedFinger, null);

            byte[] pidXmlBytes = pidXml.getBytes();
            Log.e(TAG, "pidXmlBytes bytes....." + pidXmlBytes.toString());

            //encrypted pidXmlBytes
            byte[] encryptedPidXmlBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidXmlBytes);
            Log.e(TAG, "encryptedPidXmlBytes bytes....." + encryptedPidXmlBytes.toString());

            //Base 64 encoding
            String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedPidXmlStr....." + encryptedPidXmlStr);

            //SHA256 hashing
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            Log.e(TAG, "hmacBytes bytes....." + hmacBytes.toString());

            // Hash over the plaintext PID bytes, then encrypted with the session key like the pid.
            String hmacStr = Base64.encodeToString(hmacBytes, Base64.DEFAULT); //hmac-bytes
            Log.e(TAG, "hmacStr....." + hmacStr);

            //hmac Encryption
            byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, hmacBytes);
            Log.e(TAG, "encryptedHmacBytes bytes....." + encryptedHmacBytes.toString());

            //Base 64 encoding
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedHmacStr....." + encryptedHmacStr);

            xmlSerializer.startTag("", "pid");
            xmlSerializer.text(encryptedPidXmlStr);
            xmlSerializer.endTag("", "pid");

            xmlSerializer.startTag("", "hmac");
            xmlSerializer.text(encryptedHmacStr);
            xmlSerializer.endTag("", "hmac");

            GregorianCalendar gc2 = new GregorianCalendar();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String timeStamp = sdf2.format(gc2.getTime());

            // Closes root after hmac, so hmac is the last child.
            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();

            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            xml = null;
        }
        return xml;
    }

    /***** Generate Pid block (Bio Auth) *********************************************************************************************/

    private String buildPidXml(String timeStamp, String encodedBiometric, String encodedBiometric2ndFingur) {
        // Built by string concatenation; e.g. ts "T" and data "QUJD" give <Pid ts="T"
        // ver="1.0"><Bios><Bio type="FMR" posh="UNKNOWN">QUJD</Bio></Bios></Pid>.
        StringBuffer buff = new StringBuffer();
        buff.append("<Pid ts=");
        buff.append("\"" + timeStamp + "\"");
        buff.append(" ver=");
        buff.append("\"1.0\"");
        buff.append(">");
        buff.append("<Bios>");
        // Writes a single Bio element with the finger position set to UNKNOWN.
        buff.append("<Bio type=\"FMR\" posh=\"UNKNOWN\">");
        buff.append(encodedBiometric);
        buff.append("</Bio>");
        buff.append("</Bios></Pid>");
        return buff.toString();
    }

    // generateSha256Hash
    public byte[] generateSha256Hash(byte[] message) {
        // Returns 32 bytes for any input, or null if the digest cannot be created.
        String algorithm = "SHA-256";
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Clears any earlier input; a fresh instance has none.
            digest.reset();
            hash = digest.digest(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        // Without USB permission the scanner is left untouched.
        if (!hasPermission) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only these vendor ids are handled: product id 34323 triggers a firmware load and 4101
        // triggers Init; any other id is ignored.
        if (vid == 1204 || vid == 11279) {
            if (pid == 34323) {
                int ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            } else if (pid == 4101) {
                int ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                } else {
                    // Device info is kept only after Init succeeds.
                    deviceIfo = GlobalVariables.mfs100.GetDeviceInfo();
                }
            }
        }
    }

    @Override
    public void OnPreview(FingerData fingerData) {

    }

    @Override
    public void OnCaptureCompleted(boolean status, int errorCode, String errorMsg, FingerData fingerData) {

    }

    @Override
    public void OnDeviceDetached() {
        // Releases the scanner as soon as it is unplugged.
        UnInitScanner();
    }

    @Override
    public void OnHostCheckFailed(String err) {
        try {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        }
    }

    public void UnInitScanner() {
        try {
            // Cleared first so it is null even if UnInit fails.
            deviceIfo = null;
            int ret;
            if (GlobalVariables.mfs100 != null) {
                ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e("UnInitScanner.EX", e.toString());
        }
    }


    /***************************************** Copying Assets and files from Assets folder *********************************************************/

    // copyAssetToDir
    public static void copyAssetToDir(AssetManager assetManager, String assetName, String destDir) throws IOException {
        // Creates the destination and any missing parents.
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Keeps only the last path segment, e.g. "certs/a.cer" becomes "a.cer".
        String dirLastName = assetName;
        int lastIndex = dirLastName.lastIndexOf(File.separator);
        if (lastIndex > -1) {
            dirLastName = dirLastName.substring(lastIndex + 1);
        }

        // Child entries go one level deeper, into a folder named after this asset.
        String destSubDir = destDir + File.separator + dirLastName;

        // list() returns an empty array for a plain file, so "uidai_auth_prod.cer" is copied
        // directly, while a folder "certs" holding "a.cer" recurses with "certs/a.cer" into
        // destDir/certs.
        String[] assets = assetManager.list(assetName);
        if (0 == assets.length) {
            copyFileAsset(assetManager, assetName, destDir);
        } else {
            for (String asset : assets) {
                copyAssetToDir(assetManager, assetName + File.separator + asset, destSubDir);
            }
        }
    }

    // copyFileAsset
    private static void copyFileAsset(AssetManager assetManager, String assetName, String destDir) throws IOException {

        // Strips any folder prefix so the file lands directly in destDir.
        String assetLastName = assetName;
        int lastIndex = assetLastName.lastIndexOf(File.separator);
        if (lastIndex > -1) {
            assetLastName = assetLastName.substring(lastIndex + 1);

        }

        InputStream in = assetManager.open(assetName);
        String newFileName = destDir + File.separator + assetLastName;
        OutputStream out = new FileOutputStream(newFileName);

        // Copies in 1 KB chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        in.close();

        // Flushes before close so all buffered bytes reach the file.
        out.flush();
        out.close();
    }

    // hide soft keyboard
    private void hideSoftKeyboard(View v) {
        // Hides the keyboard attached to the given view's window.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly after the default back handling.
        super.onBackPressed();
        finish();
    }

    // show progress bar
    private void showProgressBar() {
        // A new dialog is made on every call; the field keeps only the latest one, which
        // dismissProgressBar closes.
        progressBar = new CustomProgressDialog(AadhaarVerifyActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    // dismiss progress bar
    private void dismissProgressBar() {
        // Skips the dismiss once the activity is finishing or destroyed, because its window may
        // already be gone.
        if (!isFinishing() && !isDestroyed() && progressBar != null) {
            progressBar.dismiss();
        }
    }

    // show alert
    private void showAlert(String msg) {
        // The dialog is created before it is configured; size, message and button are all set on
        // the dialog itself.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alert.create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // When the parser left status "55", the code is cleared first so later alerts do
                // not repeat the jump, and LaunchActivity is started.
                if (XMLServices.aadharVerifyStatusCode.equalsIgnoreCase("55")) {
                    XMLServices.aadharVerifyStatusCode = "";
                    startActivity(new Intent(AadhaarVerifyActivity.this, LaunchActivity.class));
                } else {
                    // Any other status reloads the service host and state name from the database.
                    getValues();
                }
            }
        });
        alertDialog.show();
    }

    /****************************************** Text To Speech **********************************************************************/

    @Override
    public void onInit(int status) {

        // The language is set only after the engine reports success.
        if (status == TextToSpeech.SUCCESS) {

            // Missing or unsupported language data is only logged; speech calls still go ahead.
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

        // The same prompt the scan dialog shows.
        String text = "Please place finger on sensor and press Scan button";

        // QUEUE_FLUSH drops any utterance still queued, so repeated attempts do not stack prompts.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /****************************************** Music Player ************************************************************************/

    private void playSound() {
        try {
            // create() also prepares the player; a new player is made for each beep.
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            mediaPlayer.start(); // no need to call prepare(), create() does that for you
        } catch (Exception e) {
            Log.e("BillSuccessActivity", e.toString(), e);
        }
    }

    /********************************************** consent dialog ****************************************************************************/

    private void showConsentDialog() {
        // Not cancelable, so the user has to choose Agree or Disagree.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                // Only Agree goes on to authentication; Disagree just closes the dialog.
                authenticate();
            }
        });

        alert.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alert.setTitle("Consent Form");
        // The consent text comes from a string resource.
        String saleConsentMsg = getString(R.string.consent_form_reg_login_add_user);
        alert.setMessage(saleConsentMsg);

        AlertDialog alertDialog = alert.create();
        // Larger than the other dialogs, to fit the consent text.
        alertDialog.getWindow().setLayout(800, 600);

        alertDialog.show();
    }

    /*****************************************Version Update Alert *********************************************************************/

    // showVersionUpdateAlert
    private void showVersionUpdateAlert(String msg) {
        // The OK button starts the update download behind a progress dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(AadhaarVerifyActivity.this);
        AlertDialog alertDialog = alert.create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressBar();
                // THREAD_POOL_EXECUTOR lets the download run in parallel instead of waiting behind
                // other tasks on the default serial executor.
                new ftpProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        alertDialog.show();
    }

    /************************************************************ FTP Class ******************************************************************/

    private class ftpProcess extends AsyncTask<String, Void, String> {

        /**
         * Nothing to prepare; the caller already shows the progress dialog.
         */
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Downloads the named APK from the host in the string resources into external
                // storage.
                boolean downloaded = connectToFTP(getString(R.string.ftp_host), "ftpuser", "FTP_PASSWORD", "fertilizer_app_big.apk");
                // Same path connectToFTP writes to: mFMS/fertilizer_app_big.apk under external
                // storage.
                File apkFile = new File(Environment.getExternalStorageDirectory() + "/mFMS/fertilizer_app_big.apk");
                // The installer opens only when the download succeeded and the archive's
                // signatures match this app's.
                if (downloaded && hasMatchingSignature(apkFile.getAbsolutePath())) {
                    // Dismissed here on success, so onPostExecute handles only the failure case.
                    progressBar.dismiss();
                    GlobalVariables.setVersionUpdateNeeded("false");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile),
                            "application/vnd.android.package-archive");
                    // NEW_TASK flag is set on the installer intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return "success";
                }
            } catch (Exception e) {
                Log.e("xmlservice", "ftpprocess..." + e);
            }
            // Reached on a failed download, a signature mismatch or any exception.
            return "failure";
        }

        @Override
        protected void onPostExecute(String status) {
            // Only failures reach the UI here: the progress bar is closed and the user is told to
            // retry.
            if (!"success".equals(status)) {
                dismissProgressBar();
                showAlert("App update failed. Please try again.");
            }
        }
    }

    // checks that the downloaded apk is this app and is signed with the same certificates
    private boolean hasMatchingSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the archive's package info and signatures without installing it.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            // Rejects an unreadable archive, one without signatures, or one whose package name
            // differs from this app's.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] installed = installedInfo.signatures;
            // Arrays.equals compares element by element, so the archive must carry the same
            // signatures in the same order as the installed app.
            return installed != null && Arrays.equals(installed, archiveInfo.signatures);
        } catch (Exception e) {
            Log.e("xmlservice", "apk signature check..." + e);
            return false;
        }
    }

    // connectToFTP
    private boolean connectToFTP(String host, String user, String password, String appname) throws Exception {
        boolean status = false;
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(host);
            System.out.println("FTP Connected");

            // The reply code from the connect greeting; isPositiveCompletion accepts only 2xx
            // codes.
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                // This exception is caught by the method's own catch, so the method returns false
                // instead of throwing.
                throw new Exception("Exception in connecting to FTP Server");
            }

            ftp.login(user, password);
            // Binary mode keeps the APK bytes as they are, with no line-ending conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Passive mode makes the client open the data connection to the server.
            ftp.enterLocalPassiveMode();

            // The listing is only logged; it does not affect the download.
            FTPFile[] files = ftp.listFiles();

            for (int i = 0; i < files.length; i++) {
                Log.e("xml service", "-------[" + files[i].getName() + "]---------------------");
            }

            // get file location
            String fileNameWithPath = Environment.getExternalStorageDirectory() + "/";

            // The mFMS folder must already exist on external storage, otherwise this throws and
            // the method returns false.
            FileOutputStream fos = new FileOutputStream(fileNameWithPath + "mFMS/" + appname);

            // True only when the server reports the transfer complete.
            status = ftp.retrieveFile(appname, fos);

            // Done with client
            if (ftp.isConnected()) {
                // Logout and disconnect errors are only printed; they do not change the result.
                try {
                    ftp.logout();
                    ftp.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // False on a connection, reply or transfer failure; true only after a completed retrieve.
        return status;
    }
}
