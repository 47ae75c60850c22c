/*
 * Registers the point-of-sale retailer with the server using an Aadhaar number and one
 * fingerprint. On create it copies a certificate asset into internal storage, binds the shared
 * MFS100 scanner to this screen and loads agency and retailer details from the local database into
 * contentValues. A number that passes the 12-digit and Verhoeff checks goes through a consent
 * dialog and a scan prompt to a worker thread, which captures the finger, builds an XML request
 * carrying a session-key-encrypted PID block, posts it and parses the reply into local settings
 * and the user row. On success the screen moves to Aadhaar verification or the welcome page,
 * depending on the database's Aadhaar id check. On failure it shows the server's message or offers
 * an update downloaded over FTP.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mantra.mfs100.DeviceInfo;
import com.mantra.mfs100.FingerData;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RegRetailerWithAadhaarActivity extends Activity implements MFS100Event, TextToSpeech.OnInitListener {

    EditText et_uid;
    TextView tv_name;
    Button bt_quit, bt_auth;
    /**
     * Passed to the MFS100 constructor in findMantra.
     */
    int mfsVer = 41;
    int minQuality = 60;
    /**
     * Capture timeout in milliseconds handed to AutoCapture, so one scan attempt blocks the worker
     * thread for at most ten seconds.
     */
    int timeout = 10000;
    /**
     * Holds a copy of the ISO template from the last successful capture; scanFingerprint
     * Base64-encodes it into scannedFinger.
     */
    byte[] Enroll_Template;
    DeviceInfo deviceIfo = null;
    MediaPlayer mediaPlayer;
    /**
     * scannedFinger is the Base64 template that buildPidXml embeds; generateBioAuthXML reads this
     * field, not its base64Data argument.
     */
    String agencyName, mobileNumber, retailerId, retailerPin, scannedFinger;
    String retailerAadhaar;
    /**
     * Written on the worker thread in authenticate and read in the runOnUiThread block that
     * follows it.
     */
    boolean responseValidationSuccess = false;
    /**
     * Builds up the users-table row across getValues, showConsentDialog and
     * parseBioAuthResponseXML; authBio writes it with updateUser only after a successful reply.
     */
    public ContentValues contentValues = new ContentValues();
    /**
     * Holds the text of the last statusCode element parsed; the version element is only checked
     * against it.
     */
    String TAG = "RegRetailerWithAadhaar", statusCodeValue;
    CustomProgressDialog progressBar;
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the certificate must be on disk before any request is built, and
        // findViews must run before getValues sets tv_name and before handleOnClick attaches
        // listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_ret_with_aadhaar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Passing this as the listener makes onInit set the speech language once the engine is
        // ready.
        tts = new TextToSpeech(this, this);

        copyCertificate();
        findMantra();
        findViews();
        getValues();
        handleOnClick();
    }

    /**
     * Any exception is swallowed here; the copied file is the path that generateBioAuthXML later
     * hands to EncrypterUtil.
     */
    private void copyCertificate() {
        try {
            // This path matches the certificate path that generateBioAuthXML builds under
            // getFilesDir.
            String outPath = getFilesDir().toString() + "/mFMS/";
            copyAssetToDir(getAssets(), "uidai_auth_prod.cer", outPath);
        }
        catch (Exception e) {}
    }

    /**
     * The scanner object lives in GlobalVariables and is created only once; each call then points
     * its application context at this activity.
     */
    protected void findMantra() {
        if (GlobalVariables.mfs100 == null) {
            GlobalVariables.mfs100 = new MFS100(this, mfsVer);
        }
        if (GlobalVariables.mfs100 != null) {
            GlobalVariables.mfs100.SetApplicationContext(RegRetailerWithAadhaarActivity.this);
        }
    }

    private void findViews() {
        et_uid = findViewById(R.id.et_aadhaar_number);
        tv_name = findViewById(R.id.tv_agency_name);
        bt_quit = findViewById(R.id.bt_quit);
        bt_auth = findViewById(R.id.bt_auth);
    }

    private void getValues() {
        try {
            // If no MAC is stored, the fallback string is used; if reading fails, the MAC already
            // in GlobalVariables stays unchanged.
            SharedPreferences spr = getSharedPreferences("DBT_POS", MODE_PRIVATE);
            String myMacId = spr.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {}

        //Get values from local database for agency
        DBHelper dbHelper = new DBHelper(this);
        agencyName = dbHelper.getAgencyName();
        mobileNumber = dbHelper.getMobileNumber();
        retailerId = dbHelper.getRetailerId();
        retailerPin = dbHelper.getRetailerPin();
        dbHelper.close();
        // The retailer id is written under both the retailid and the id columns.
        contentValues.put("userstable_retailid", retailerId);
        contentValues.put("userstable_id", retailerId);
        contentValues.put("userstable_pin", retailerPin);
        contentValues.put("userstable_type", "1");
        // the Aadhaar user id comes from the answer; none there leaves it blank, to be linked
        contentValues.put("userstable_aadhar_id", "");
        tv_name.setText(agencyName);
    }

    private void handleOnClick() {
        bt_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check comes first, so an empty field gets its own message instead of
                // the invalid-number one.
                if (et_uid.getText().toString().isEmpty()) {
                    et_uid.setError("Cannot be left blank");
                }
                else if (!validateAadharNumber(et_uid.getText().toString())) {
                    // An invalid number is cleared before the error is shown, so the user retypes
                    // it from scratch.
                    et_uid.setText("");
                    et_uid.setError("Invalid AADHAAR Number");
                }
                else {
                    showConsentDialog();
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

    /**
     * Both checks must pass. The regex matches the whole string, so "12345" or a 13-digit value
     * fails before the Verhoeff check is called. A 12-digit string whose last digit breaks the
     * Verhoeff checksum fails the second stage.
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
     * Runs on authBio's worker thread and blocks inside AutoCapture. A nonzero result stores the
     * scanner's error text as the fail message shown later. It returns null when the capture fails
     * or throws, and the Base64 template otherwise.
     */
    public String scanFingerprint() {
        String scannedFingerprintData = null;
        try {
            int ret = 0;
            FingerData fingerData = new FingerData();

            ret = GlobalVariables.mfs100.AutoCapture(fingerData, timeout, false, true);
            if (ret != 0) {
                dismissProgressBar();
                GlobalVariables.setFailMsg(GlobalVariables.mfs100.GetErrorMsg(ret));
            }
            else {
                // The ISO template is copied into Enroll_Template and then Base64-encoded;
                // Base64.DEFAULT inserts line breaks, which pass through into the PID text.
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);
                // The beep is heard only after a successful capture.
                playSound();
            }
        } catch (Exception ex) {}
        return scannedFingerprintData;
    }

    @Override
    protected void onRestart() {
        // Points the shared scanner back at this activity when the screen returns to the
        // foreground, because the instance lives in GlobalVariables and not in this activity.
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
            // Stopping and shutting down the engine releases the speech resources that onCreate
            // acquired.
            tts.stop();
            tts.shutdown();
        }
        finish();
        super.onDestroy();
    }

    /**
     * Speaks the prompt and shows a dialog that cannot be cancelled. Scan dismisses it, shows the
     * progress dialog and runs authBio on a new thread, because capture and network calls block.
     * The result is then handled on the UI thread.
     */
    public void authenticate() {
        speakOut();
        AlertDialog.Builder alertBio = new AlertDialog.Builder(this);
        alertBio.setCancelable(false);
        alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProgressBar();

                new Thread(new Runnable() {
                    public void run() {
                        responseValidationSuccess = authBio();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressBar();
                                if (responseValidationSuccess) {
                                    Log.e(TAG, "aadhar id exist..." + new DBHelper(RegRetailerWithAadhaarActivity.this).checkForAadharIdExist());
                                    //Check if Aadhar Id exists
                                    if (!(new DBHelper(RegRetailerWithAadhaarActivity.this)).checkForAadharIdExist()) {
                                        //If Aadhar Id does not exists - Register Aadhar Id
                                        RegRetailerWithAadhaarActivity.this.finish();
                                        Intent intent = new Intent(RegRetailerWithAadhaarActivity.this, AadhaarVerifyActivity.class);
                                        startActivity(intent);
                                    }
                                    else {
                                        //If Aadhar Id exists - Move to Welcome Page
                                        RegRetailerWithAadhaarActivity.this.finish();
                                        Intent intent = new Intent(RegRetailerWithAadhaarActivity.this, WelcomeActivity.class);
                                        startActivity(intent);
                                    }
                                }
                                else {
                                    // The update flag is set by parseBioAuthResponseXML when a
                                    // newer version is reported; it chooses the update dialog over
                                    // the plain alert, and both show the current fail message.
                                    if (GlobalVariables.getVersionUpdateNeeded().equalsIgnoreCase("true")) {
                                        showVersionUpdateAlert(GlobalVariables.getFailMsg());
                                    }
                                    else {
                                        showAlert(GlobalVariables.getFailMsg());
                                    }
                                }
                                // Resets the message after it is shown, so a later failure that
                                // sets no description reports this default.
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
        // Fixed size in pixels, applied before show.
        alertDialogBio.getWindow().setLayout(600, 400);
        alertDialogBio.show();
    }

    /**
     * Chains capture, request building, the POST, reply parsing and the database update. It
     * returns false if the scan gives null, the XML build gives null, the body is empty, parsing
     * finds no zero statusCode, or anything throws.
     */
    public boolean authBio() {
        boolean success = false;
        scannedFinger = scanFingerprint();
        if (scannedFinger != null) {
            String xmlData = generateBioAuthXML(retailerAadhaar, agencyName, mobileNumber, scannedFinger, retailerId, retailerPin);
            if (xmlData != null) {
                try {
                    String urlAuth = "https://" + getString(R.string.server_url) + "/services/pos/registerPos.xml";
                    String responseStr = CallWebServices.hitHttpUrlConnection(urlAuth, xmlData);
                    // A null or empty body sets the connection message. A non-empty reply leaves
                    // whatever description the parser stored.
                    if ((responseStr != null) && (!responseStr.equalsIgnoreCase(""))) {
                        success = parseBioAuthResponseXML(responseStr);
                        if (success) {
                            // The row written here includes the Aadhaar user id and the synced
                            // flag, both put into contentValues by the parser.
                            DBHelper dbHelper = new DBHelper(this);
                            dbHelper.updateUser(contentValues);
                            dbHelper.close();
                            success = true;
                        }
                    }
                    else {
                        GlobalVariables.setFailMsg("Connection error. Please try again.");
                    }
                }
                catch (Exception e) {}
            }
        }
        return success;
    }

    /**
     * Walks the reply with a pull parser and remembers the name of the latest start tag. A text
     * event is then handled by that name, and the name is cleared at once, so only the first text
     * after a start tag counts. For example, <statusCode>0</statusCode> gives true and any other
     * code gives false. If several statusCode elements appear, the last one decides the result.
     */
    public boolean parseBioAuthResponseXML(String responseXML) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        Boolean returnValue = false;
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // We can pass the stream directly, the parser will handle the
            // encoding
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);

            String tagNm = "";
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagNm = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String vl = xmlPullParser.getText();

                        // The code is saved in statusCodeValue so that a later version element can
                        // be checked against it.
                        if (tagNm.equals("statusCode")) {
                            statusCodeValue = vl;
                            if (vl.equals("0")) {
                                returnValue = true;
                            }
                            else {
                                returnValue = false;
                            }
                        }

                        // The description becomes the message shown if authentication fails.
                        if (tagNm.equals("description")) {
                            GlobalVariables.setFailMsg(vl);
                        }

                        // The settings below are written to the database as soon as they are
                        // parsed, whatever the final status turns out to be.
                        if (tagNm.equals("stateShortName")) {
                            DBHelper db = new DBHelper(this);
                            db.updateStateShortNameMC(vl);
                        }

                        if (tagNm.equals("isAadharMandatory")) {
                            DBHelper db = new DBHelper(this);
                            db.updateIsAadharMandatoryMC(vl);
                        }

                        if (tagNm.equals("isOfflineModeEnabled")) {
                            DBHelper db = new DBHelper(this);
                            db.updateIsOfflineModeEnabledMC(vl);
                        }

                        if (tagNm.equals("webServiceURL")) {
                            DBHelper db = new DBHelper(this);
                            db.updateWebServiceURLMC(vl);
                        }

                        // Replaces the blank Aadhaar id put into contentValues by getValues.
                        if (tagNm.equals("aadharUserId")) {
                            contentValues.put("userstable_aadhar_id", vl);
                        }

                        // The version is compared only when the status seen before it was "41", so
                        // this relies on statusCode coming before version in the reply. A stored
                        // version that differs raises the update flag.
                        if (tagNm.equals("version") && statusCodeValue.equalsIgnoreCase("41")) {
                            DBHelper dbHelper = new DBHelper(this);
                            String ver = dbHelper.getVersion();
                            if (!ver.equalsIgnoreCase(vl)) {
                                //Set necessary details required for downloading
                                GlobalVariables.setVersionUpdateNeeded("true");
                            }
                        }

                        // Clearing the name stops whitespace text between elements from being read
                        // as a value of the previous tag.
                        tagNm = "";
                        break;

                    default:
                        break;
                }
                xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (Exception ep) {
            ep.printStackTrace();
        }
        finally {
            // Runs even after a parse error, so the row always carries Y or N for synced, matching
            // the returned result.
            if (returnValue) {
                contentValues.put("userstable_synced", "Y");
            }
            else {
                contentValues.put("userstable_synced", "N");
            }
        }
        return returnValue;
    }

    /**
     * Serialises the request root in a fixed element order: retailer id, PIN, MAC, interface type,
     * entity and the AES-encrypted Aadhaar number. It then adds name, mobile, a transaction id,
     * the encrypted session key with the certificate identifier, and the encrypted PID and hash.
     * Any exception returns null, so authBio sends nothing.
     */
    public String generateBioAuthXML(String UID, String userName, String userMob, String base64Data, String id, String pwd) {
        String result = null;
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
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("register");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "aadharUser");
            xmlSerializer.text(AesEncryption.encrypt(UID));
            xmlSerializer.endTag("", "aadharUser");

            xmlSerializer.startTag("", "userName");
            xmlSerializer.text(userName);
            xmlSerializer.endTag("", "userName");

            xmlSerializer.startTag("", "mobileNo");
            xmlSerializer.text(userMob);
            xmlSerializer.endTag("", "mobileNo");

            Date todayDate = new Date();
            // The pattern yields 14 digits of year, month, day, hour, minute and second; MFMS is
            // appended to form the transaction id.
            SimpleDateFormat transactionFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());
            String transactionId = transactionFormat.format(todayDate);
            String txStr = transactionId + "MFMS";
            xmlSerializer.startTag("", "txn");
            xmlSerializer.text(txStr);
            xmlSerializer.endTag("", "txn");

            String fileNameWithPath= getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
            EncrypterUtil encrypterUtil = new EncrypterUtil(fileNameWithPath);
            // A fresh session key is made for each request. It encrypts both the PID and its hash,
            // and it travels only in the form encrypted with the certificate's public key.
            byte[] sessionKey = encrypterUtil.generateSessionKey();
            byte[] encryptedSessionKey = encrypterUtil.encryptUsingPublicKey(sessionKey);
            String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);
            String certificateIdentifier = encrypterUtil.getCertificateIdentifier();

            Log.e(TAG, "encryptedSkey........." + encryptedSkey);

            xmlSerializer.startTag("", "skey");
            xmlSerializer.text(encryptedSkey);
            xmlSerializer.endTag("", "skey");
            xmlSerializer.startTag("", "ci");
            xmlSerializer.text(certificateIdentifier);
            xmlSerializer.endTag("", "ci");

            GregorianCalendar gc = new GregorianCalendar();
            // Local time with no zone, used as the ts attribute of the PID block.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString = sdf.format(gc.getTime());

            String pidXml = buildPidXml(dateString, scannedFinger, null);
            byte[] pidXmlBytes = pidXml.getBytes();
            Log.e(TAG, "pidXmlBytes........." + pidXmlBytes);
            byte[] encryptedPidXmlBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, pidXmlBytes);
            String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedPidXmlStr........." + encryptedPidXmlStr);
            // The hash is taken over the plain PID bytes, before encryption, and is then encrypted
            // with the same session key.
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            String hmacStr = Base64.encodeToString(hmacBytes, Base64.DEFAULT);
            Log.e(TAG, "hmacStr........." + hmacStr);
            byte[] encryptedHmacBytes = encrypterUtil.encryptUsingSessionKey(sessionKey, hmacBytes);
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedHmacStr........." + encryptedHmacStr);
            xmlSerializer.startTag("", "pid");
            xmlSerializer.text(encryptedPidXmlStr);
            xmlSerializer.endTag("", "pid");

            xmlSerializer.startTag("", "hmac");
            xmlSerializer.text(encryptedHmacStr);
            xmlSerializer.endTag("", "hmac");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            result = writer.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the PID by string concatenation with no escaping, which works here because Base64
     * text has no XML-special characters. For a template T the result is <Pid ts="..."
     * ver="1.0"><Bios><Bio type="FMR" posh="UNKNOWN">T</Bio></Bios></Pid>.
     */
    private String buildPidXml(String timeStamp, String encodedBiometric, String encodedBiometric2ndFingur) {
        StringBuffer buff = new StringBuffer();
        buff.append("<Pid ts=");
        buff.append("\"" + timeStamp + "\"");
        buff.append(" ver=");
        buff.append("\"1.0\"");
        buff.append(">");
        buff.append("<Bios>");
        buff.append("<Bio type=" + "\"FMR\" posh=\"UNKNOWN\">");
        buff.append(encodedBiometric);
        buff.append("</Bio>");
        buff.append("</Bios>");
        buff.append("</Pid>");
        return buff.toString();
    }

    /**
     * Returns the 32-byte SHA-256 digest of message, or null if the digest cannot be made.
     */
    public byte[] generateSha256Hash(byte[] message) {
        String algorithm = "SHA-256";
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            hash = md.digest(message);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return hash;
    }

    /**
     * Called by the MFS100 library when a device is plugged in. Without permission it stops after
     * a toast. For either listed vendor id, one product id has firmware loaded and the other is
     * initialised and has its device info cached; any nonzero result is shown as the library's
     * error text.
     */
    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        int ret;
        if (!hasPermission) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        if (vid == 1204 || vid == 11279) {
            if (pid == 34323) {
                ret = GlobalVariables.mfs100.LoadFirmware();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }
            else if (pid == 4101) {
                ret = GlobalVariables.mfs100.Init();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
                else {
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
        // Releasing the scanner on detach clears the cached device info.
        UnInitScanner();
    }


    @Override
    public void OnHostCheckFailed(String err) {
        // Shows the library's host-check error; a failure to show the toast is ignored.
        try {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Clears deviceIfo first, then releases the scanner if one exists; an error code is shown as a
     * toast and an exception is only logged.
     */
    public void UnInitScanner() {
        try {
            deviceIfo = null;
            int ret = 0;
            if (GlobalVariables.mfs100 != null) {
                ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }

        }
        catch (Exception ex) {
            Log.e("UnInitScanner.EX", ex.toString());
        }
    }

    /**
     * Copies an asset file or folder tree recursively. AssetManager.list returns no entries for a
     * file, so the path is copied as one file. For a folder, each child is copied into toPath plus
     * the folder's last path segment. For example, folder "certs" holding "a.cer" recurses with
     * "certs/a.cer" into toPath/certs, which the recursive call creates before the file is written
     * there.
     */
    public static void copyAssetToDir(AssetManager assetManager, String fromAssetPath, String toPath) throws IOException {
        File dir = new File(toPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String dirAssetsLastName = fromAssetPath;
        int lastIndex = dirAssetsLastName.lastIndexOf(File.separator);
        if (-1 < lastIndex) {
            //get last path segment
            dirAssetsLastName = dirAssetsLastName.substring(lastIndex + 1);
        }

        String mDestDir = toPath + File.separator + dirAssetsLastName;
        String[] assets = assetManager.list(fromAssetPath);
        if (0 == assets.length) {
            //this is a file
            copyFileAsset(assetManager, fromAssetPath, toPath);
        }
        else {
            //this is a dir
            for (String asset : assets) {
                String fromAssetPath2 = fromAssetPath + File.separator + asset;
                copyAssetToDir(assetManager, fromAssetPath2, mDestDir);
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The target file is created or overwritten at
     * toPath plus the asset's last path segment.
     */
    private static void copyFileAsset(AssetManager assetManager, String fromAssetPath, String toPath) throws IOException {
        //eg: fromAssetPath: image/bg.png
        String assetLastName = fromAssetPath;
        int lastIndex = assetLastName.lastIndexOf(File.separator);
        if (-1 < lastIndex) {
            assetLastName = assetLastName.substring(lastIndex + 1);
        }

        InputStream in = assetManager.open(fromAssetPath);
        String newFileName = toPath + File.separator + assetLastName;
        OutputStream out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        in.close();

        out.flush();
        out.close();
    }

    @Override
    public void onBackPressed() {
        // Finishing explicitly ends this screen, as Quit does.
        finish();
        super.onBackPressed();
    }

    private void showProgressBar() {
        // A new dialog is made on each call and replaces the reference, so dismissProgressBar acts
        // only on the latest one.
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // Skips dismissing while the activity is finishing or destroyed, or before any dialog has
        // been made.
        if (!this.isFinishing() && !isDestroyed() && progressBar != null) {
            progressBar.dismiss();
        }
    }

    /**
     * A dialog that cannot be cancelled, with a single OK that only dismisses it.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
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

    private void showVersionUpdateAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        // OK starts the update download on the thread-pool executor behind a fresh progress
        // dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showProgressBar();
                    new ftpProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
        });
        alertDialog.show();
    }

    /**
     * Downloads the update APK in the background. It starts the installer only when the download
     * succeeded and isSignedLikeThisApp accepts the file. In that case it clears the update flag
     * and returns "success"; any other outcome returns "failure".
     */
    private class ftpProcess extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                boolean downloaded = connectToFTP(getString(R.string.ftp_host), "ftp_user", "<FTP_PASSWORD>", "fertilizer_vallanor_big"+".apk");
                // This path must match the file that connectToFTP writes: external storage, then
                // mFMS, then the APK name.
                File apkFile = new File(Environment.getExternalStorageDirectory() + "/" + "mFMS/fertilizer_vallanor_big.apk");
                if (downloaded && GetUidStatusRegActivity.isSignedLikeThisApp(RegRetailerWithAadhaarActivity.this, apkFile)) {
                    progressBar.dismiss();
                    GlobalVariables.setVersionUpdateNeeded("false");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    // The new-task flag is set because the installer is started from a background
                    // task, not from a user action in this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return "success";
                }
            }
            catch (Exception e) {
                Log.e("xmlservice", "ftpprocess..." + e);
            }
            return "failure";
        }

        @Override
        protected void onPostExecute(String status) {
            // Only a failure needs handling here, since the success path already dismissed the
            // progress dialog and launched the installer.
            if (!"success".equals(status)) {
                dismissProgressBar();
                showAlert("App update failed. Please try again.");
            }
        }
    }

    /**
     * Connects and checks the server's greeting code. A non-positive code disconnects and throws,
     * but this method's own catch takes that exception, so the caller simply gets false. Binary
     * type and passive mode are set before the transfer. The result is the return value of
     * retrieveFile.
     */
    private boolean connectToFTP(String host, String user, String pass, String appname) throws Exception {
        boolean status = false;
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(host);
            System.out.println("FTP Connected" );
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                throw new Exception("Exception in connecting to FTP Server");
            }
            ftp.login(user, pass);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();

            //Log the list of all files in the current directory
            FTPFile[] files = ftp.listFiles();
            for(int i=0; i<files.length; i++) {
                Log.e("xml service", "-------[" + files[i].getName() + "]---------------------");
            }

            String fileNameWithPath = Environment.getExternalStorageDirectory() + "/";
            FileOutputStream fos = new FileOutputStream(fileNameWithPath + "mFMS" + "/" + appname);
            status = ftp.retrieveFile(appname, fos);
            // The session is closed only if it is still connected; a failure while closing is
            // printed and does not change the result.
            if (ftp.isConnected()) {
                try {
                    ftp.logout();
                    ftp.disconnect();
                }
                catch (IOException f) {
                    f.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public void onInit(int status) {
        // English is requested once the engine is ready; missing or unsupported language data is
        // only logged, and speech then depends on the engine.
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    private void speakOut() {
        String text = "Please place finger on sensor and press Scan button";
        // QUEUE_FLUSH drops any speech still queued, so repeated prompts do not pile up.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    private void playSound() {
        try {
            // A new player is created for each beep; a failure is only logged, so capture goes on
            // without sound.
            mediaPlayer = MediaPlayer.create(this, R.raw.beep);
            mediaPlayer.start();
        }
        catch (Exception e) {
            Log.e("BillSuccessActivity", e.toString(), e);
        }
    }

    /**
     * Agree reads the number from the field at that moment, stores it for the request and the user
     * row, and starts authentication. Disagree only closes the dialog, leaving the entered number
     * in place.
     */
    private void showConsentDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton("Agree",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                retailerAadhaar = et_uid.getText().toString();
                contentValues.put("userstable_adhar", retailerAadhaar);
                authenticate();
            }
        });
        alert.setNegativeButton("Disagree",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

        });
        alert.setTitle("Consent Form");
        // The consent text comes from a string resource, so it can change without code changes.
        String SaleConsentMsg = getString(R.string.consent_form_reg_login_add_user);
        alert.setMessage(SaleConsentMsg);
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setLayout(800, 600);
        alertDialog.show();
    }
}
