/*
 * Runs the retailer login screen. It checks the typed retailer ID, PIN and AADHAAR number,
 * captures a fingerprint from the MFS100 scanner held in GlobalVariables, wraps it in an encrypted
 * authentication XML and posts that XML to the loginPos web service. A tap on Login opens a Scan
 * dialog, and Scan starts a worker thread that calls authBio. authBio fills the scannedFinger
 * field before generateBioAuthXML reads that field to build the PID block, so the order matters.
 * loginResponse then opens GST entry or the user/admin choice. Alongside this, onCreate starts
 * Bluetooth discovery, a broadcast receiver collects the devices it finds, and bluetoothRegister
 * stores a given device in shared preferences.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mantra.mfs100.DeviceInfo;
import com.mantra.mfs100.FingerData;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * Also acts as the MFS100 event listener, so scanner attach and detach callbacks arrive here and
 * start or stop the shared scanner.
 */
public class LaunchActivity extends Activity implements MFS100Event
{
    private static final String TAG = "ContentValues";

    /**
     * Static, so they outlive this instance. authBio and loginResponse read their text after the
     * fields were validated.
     */
    public static EditText Retailer_ID, Retailer_PIN, Retailer_AADHAAR;
    /**
     * Base64 ISO template from the latest successful scan, or null after a failed one. buildPidXml
     * embeds this field, not the base64Data argument.
     */
    String scannedFinger;

    int mfsVer=41;
    int minQuality = 60; // Minimum fingerprint image quality
    /**
     * Passed to AutoCapture as its timeout.
     */
    int timeout = 10000;


    byte[] Enroll_Template; // ISO template of the last scanned finger

    /**
     * Set only after a successful Init on attach, and cleared in UnInitScanner.
     */
    DeviceInfo deviceIfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        Retailer_ID = findViewById(R.id.et_launch_retailer_id);
        Retailer_PIN = findViewById(R.id.et_retailer_pwd);
        Retailer_AADHAAR = findViewById(R.id.et_login_adharno);

        // Each of the three fields hides the soft keyboard when tapped.
        Retailer_ID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(v);
            }
        });

        Retailer_PIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(v);
            }
        });

        Retailer_AADHAAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(v);
            }
        });

        // The scanner is bound to this activity first. Then printer discovery starts, which shows
        // a progress dialog until discovery finishes.
        findMantra();
        printerConfiguration();
        DBHelper db=new DBHelper(LaunchActivity.this);
        db.initializeMachineVariablesFromDB();
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Creates the MFS100 once and keeps it in GlobalVariables, so later instances reuse it. Each
     * call rebinds its context to the current activity, which is why onRestart calls this again.
     */
    protected void findMantra() {
        if (GlobalVariables.mfs100 == null) {
            GlobalVariables.mfs100 = new MFS100(this, mfsVer);
        }
        if (GlobalVariables.mfs100 != null) {
            GlobalVariables.mfs100.SetApplicationContext(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static boolean validateAadharNumber(String aadharNumber){
        // matches() needs the whole string to be exactly twelve digits. For example, "12345678901"
        // (eleven digits) fails here, and the Verhoeff check runs only on strings that pass.
        Pattern aadharPattern = Pattern.compile("\\d{12}");
        boolean isValidAadhar = aadharPattern.matcher(aadharNumber).matches();
        if(isValidAadhar){
            isValidAadhar = AADHAARValidation.validateVerhoeff(aadharNumber);
        }
        return isValidAadhar;
    }

    public void clickLogin(View view)
    {
        // Checks run in order and stop at the first failure, so only one field shows an error at a
        // time. An invalid AADHAAR value is also cleared.
        if(Retailer_ID.getText().toString().trim().isEmpty()){
            Retailer_ID.setError("Cannot Be Empty");
        }
        else if(Retailer_PIN.getText().toString().trim().isEmpty()){
            Retailer_PIN.setError("Cannot Be Empty");
        }
        else if(!validateAadharNumber(Retailer_AADHAAR.getText().toString()))
        {
            Retailer_AADHAAR.setText("");
            Retailer_AADHAAR.setError("Invalid AADHAAR Number");
        }
        else
        {
            AlertDialog.Builder alertBio = new AlertDialog.Builder(this);

            // Dialog cannot be dismissed without scanning
            alertBio.setCancelable(false);

            // Not cancelable, so Scan is the only way out. It starts a new thread so the blocking
            // capture and XML building do not run on the UI thread.
            alertBio.setPositiveButton("Scan", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    new Thread(new Runnable() {
                        public void run() {
                            authBio();
                        }
                    }).start();
                }
            });

            // Display App Logo In Alert Header(Top)
            alertBio.setIcon(R.mipmap.ic_launcher);
            alertBio.setTitle("Biometric Authentication");
            alertBio.setMessage("Please place finger on sensor and press Scan button");

            AlertDialog alertDialogBio = alertBio.create();
            alertDialogBio.show();

        }


    }

    /**
     * Runs on the worker thread. It gives up quietly when the scan yields null or the XML cannot
     * be built. Otherwise it stores the ID and PIN in GlobalVariables before sending the request.
     */
    public void authBio(){
        String xmlData = "";
        scannedFinger = scanFingerprint();
        if(scannedFinger != null){
            // Get XML with Authentication Data
            xmlData = generateBioAuthXML(Retailer_AADHAAR.getText().toString(), scannedFinger, Retailer_ID.getText().toString(), Retailer_PIN.getText().toString());


            if(xmlData !=null){
                // Store retailer credentials before logging in
                GlobalVariables.setRetailerID(Retailer_ID.getText().toString());
                GlobalVariables.setRetailerPIN(Retailer_PIN.getText().toString());
                // Login through the web service
                Log.e(TAG, "login url......https://" + GlobalVariables.getWebServiceURL() + "/services/pos/loginPos/xml");
                // Sends the XML to the loginPos endpoint on the configured host, prefixed with
                // https.
                new WebServices(this, xmlData, "login").execute("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/loginPos/xml");
            }

        }
    }

    // Reads the loginPos answer: GSTIN entry when the retailer has none yet, else the user/admin choice.
    public void loginResponse(String response) {
        // Cleared first so a GSTIN left over from an earlier login cannot steer the choice below.
        XMLServices.gstinValue = "";
        if (new XMLServices(this).parseLoginXML(response, Retailer_AADHAAR.getText().toString())) {
            GlobalVariables.setLoggedInAADHAARNo(Retailer_AADHAAR.getText().toString());
            // A successful parse that leaves the GSTIN blank leads to GstinActivity. Any other
            // successful parse leads to ChooseUserAdmin.
            startActivity(new Intent(this, XMLServices.gstinValue.trim().isEmpty() ? GstinActivity.class : ChooseUserAdmin.class));
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("DBT in Fertilizer");
            alert.setMessage(GlobalVariables.getFailMsg());
            alert.setNeutralButton("OK", null);
            alert.show();
            // The dialog has already taken the old message. The global is then reset so a later
            // failure that sets no message shows this default.
            GlobalVariables.setFailMsg("Connection error.");
        }
    }

    /**
     * Builds the login XML: plain rid, pin, mac, entity and aadharUser tags, then the encrypted
     * session key, the certificate identifier, the encrypted PID, and the encrypted digest. Any
     * exception in the outer try makes it return null.
     */
    public String generateBioAuthXML(String UID, String base64Data, String id, String pwd) {

        XmlSerializer serializer;
        StringWriter writer;
        String xml = null;

        try {

            serializer = Xml.newSerializer();
            writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag("", "root");

            // RID
            serializer.startTag("", "rid");
            serializer.text(id);
            serializer.endTag("", "rid");

            // PIN
            serializer.startTag("", "pin");
            serializer.text(pwd);
            serializer.endTag("", "pin");

            // MAC
            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            // interfaceType
            serializer.startTag("", "interfaceType");
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            // entity - login
            serializer.startTag("", "entity");
            serializer.text("login");
            serializer.endTag("", "entity");

            // aadharUser
            serializer.startTag("", "aadharUser");
            serializer.text(UID);
            serializer.endTag("", "aadharUser");

            //AUA Certificate path
            String fName = getFilesDir().getAbsolutePath() + "/mFMS/uidai_auth_prod.cer";
            // The public key comes from the certificate file under the app's files directory. The
            // session key below is encrypted with it so only the holder of the matching private
            // key can recover it.
            EncrypterUtil eu = new EncrypterUtil(fName);

            //Session key
            byte[] sessionKey = eu.generateSessionKey();
            Log.e(TAG, "sessionKey bytes....." + sessionKey.toString());

            //Encrypted Skey
            byte[] encryptedSessionKey = eu.encryptUsingPublicKey(sessionKey);
            Log.e(TAG, "encryptedSessionKey bytes....." + encryptedSessionKey.toString());
            String encryptedSkey = Base64.encodeToString(encryptedSessionKey, Base64.DEFAULT);
            Log.e(TAG, "encryptedSkey....." + encryptedSkey);

            // Sent next to skey so the receiver knows which certificate encrypted the session key.
            String ci = eu.getCertificateIdentifier();

            serializer.startTag("", "skey");
            serializer.text(encryptedSkey);
            serializer.endTag("", "skey");

            serializer.startTag("", "ci");
            serializer.text(ci);
            serializer.endTag("", "ci");

            // build PID XML
            GregorianCalendar gc = new GregorianCalendar();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString = sdf.format(gc.getTime());

            // Reads the scannedFinger field that authBio set just before this call.
            String pidXml = buildPidXml(dateString, scannedFinger, null);
            // Encrypt PID data with session key
            byte[] pidXmlBytes = pidXml.getBytes();
            Log.e(TAG, "pidXmlBytes bytes....." + pidXmlBytes.toString());
            byte[] encryptedPidXmlBytes = eu.encryptUsingSessionKey(sessionKey, pidXmlBytes);
            Log.e(TAG, "encryptedPidXmlBytes bytes....." + encryptedPidXmlBytes.toString());
            String encryptedPidXmlStr = Base64.encodeToString(encryptedPidXmlBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedPidXmlStr....." + encryptedPidXmlStr);
            //  HMAC calculation

            // Generate SHA 256
            byte[] hmacBytes = generateSha256Hash(pidXmlBytes);
            Log.e(TAG, "hmacBytes bytes....." + hmacBytes.toString());
            String hmacStr = Base64.encodeToString(hmacBytes, Base64.DEFAULT);
            Log.e(TAG, "hmacStr....." + hmacStr);

            // Encrypt SHA 256 with session Key
            byte[] encryptedHmacBytes = eu.encryptUsingSessionKey(sessionKey, hmacBytes);
            Log.e(TAG, "encryptedHmacBytes bytes....." + encryptedHmacBytes.toString());
            String encryptedHmacStr = Base64.encodeToString(encryptedHmacBytes, Base64.DEFAULT);
            Log.e(TAG, "encryptedHmacStr....." + encryptedHmacStr);

            // PID data
            serializer.startTag("", "pid");
            serializer.text(encryptedPidXmlStr);
            serializer.endTag("", "pid");

            // add HMAC to XML
            serializer.startTag("", "hmac");
            serializer.text(encryptedHmacStr);
            serializer.endTag("", "hmac");

            Date todayDate = new Date();
            // Uses hh, a 12-hour clock, so 14:05:09 formats as 020509. With ASCII digits the id is
            // 14 digits plus the four-letter suffix, 18 characters in all.
            String transactionId = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault()).format(todayDate);
            String txStr = transactionId + "MFMS";

            serializer.startTag("", "txn");
            serializer.text(txStr);
            serializer.endTag("", "txn");

            GregorianCalendar gc2 = new GregorianCalendar();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String timeStamp = sdf2.format(gc2.getTime());
            serializer.startTag("", "ekycTstamp");
            serializer.text(timeStamp);
            serializer.endTag("", "ekycTstamp");



            serializer.startTag("", "from");
            serializer.text("A");
            serializer.endTag("", "from");

            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            serializer.startTag("", "webServiceURL");
            serializer.text(GlobalVariables.getWebServiceURL());
            serializer.endTag("", "webServiceURL");

            // app version
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                serializer.startTag("", "version");
                serializer.text(version);
                serializer.endTag("", "version");

            } catch (Exception e) {
            }


            serializer.endTag("", "root");
            serializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;

    }

    /**
     * Builds the PID by plain string concatenation with no escaping. Base64 text (letters, digits,
     * +, /, = and line breaks) has no characters that need escaping in XML. The result is one Bio
     * of type FMR wrapped in Bios and Pid, with ts and ver attributes.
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
     * Returns null if the digest cannot be created. SHA-256 is required on every Java platform, so
     * that path is not expected.
     */
    public byte[] generateSha256Hash(byte[] message) {

        String algorithm = "SHA-256";
        MessageDigest cryptDigest = null;
        byte[] hash = null;

        try {

            cryptDigest = MessageDigest.getInstance(algorithm);
            cryptDigest.reset();
            hash = cryptDigest.digest(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return (hash);
    }

    /**
     * Blocks on AutoCapture and runs on the worker thread. A nonzero result shows the scanner's
     * error text through runOnUiThread, because toasts must be shown from the UI thread, and
     * leaves the result null.
     */
    public String scanFingerprint()
    {
        String scannedFingerprintData = null;
        try
        {

            FingerData fingerData = new FingerData();
            int  ret = GlobalVariables.mfs100.AutoCapture(fingerData, timeout, false, true);
            Log.e("sample app", "ret value..." + ret);
            Log.e("sample app", "ret value..." + GlobalVariables.mfs100.GetErrorMsg(ret));
            if (ret != 0) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LaunchActivity.this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {

                // Copies the ISO template into Enroll_Template and base64-encodes the copy.
                // Base64.DEFAULT inserts line breaks into long output.
                Enroll_Template = new byte[fingerData.ISOTemplate().length];
                System.arraycopy(fingerData.ISOTemplate(), 0, Enroll_Template, 0, fingerData.ISOTemplate().length);
                scannedFingerprintData = Base64.encodeToString(Enroll_Template, Base64.DEFAULT);

            }
        }
        catch (Exception ex)
        {
            // An exception is only logged, so the caller sees null, the same as a failed capture.
            Log.e(TAG, "ExcScan" + ex);
        }
        return scannedFingerprintData;
    }

    public void clickExit(View view)
    {
        finish();
    }

    @Override
    protected void onRestart() {

        // Returning to this screen rebinds the scanner, then wipes the fields and the stored
        // retailer and AADHAAR globals, so a new login is needed.
        findMantra();
        Retailer_ID.setText("");
        Retailer_PIN.setText("");
        Retailer_AADHAAR.setText("");

        GlobalVariables.setRetailerID("");
        GlobalVariables.setRetailerPIN("");
        GlobalVariables.setLoggedInAADHAARNo("");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
        // Without USB permission, nothing is started.
        if (!hasPermission) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            return;
        }
        // The vendor and product ids are matched literally. One product id triggers LoadFirmware,
        // and the other runs Init and, on success, stores the device info.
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
        // Detaching releases the scanner through the same path as an explicit uninit.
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
     * Clears deviceIfo before calling UnInit, so it is null even when UnInit fails. Failures show
     * a toast, and exceptions are only logged.
     */
    public void UnInitScanner() {
        try {
            int ret = 0;
            deviceIfo = null;
            if (GlobalVariables.mfs100 != null) {
                ret = GlobalVariables.mfs100.UnInit();
                if (ret != 0) {
                    Toast.makeText(this, GlobalVariables.mfs100.GetErrorMsg(ret), Toast.LENGTH_SHORT).show();
                }
            }


        } catch (Exception ex) {
            Log.e("UnInitScanner.EX", ex.toString());
        }
    }

    /**
     * Registers the receiver before starting discovery so DISCOVERY_STARTED and ACTION_FOUND are
     * not missed.
     */
    private void printerConfiguration() {
        // scan printer device bluetooth
        progressBar = new CustomProgressDialog(LaunchActivity.this);
        progressBar.setCanceledOnTouchOutside(false);

        progressBar.show();

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);


        registerReceiver(mReceiver, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() is asynchronous, so startDiscovery may not start a scan while the radio is
        // still off. The STATE_ON branch of the receiver starts discovery again once the radio is
        // on.
        if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
        }
        mBluetoothAdapter.startDiscovery();
    }

    BluetoothAdapter mBluetoothAdapter;
    ProgressDialog pd;
    List<BluetoothDevice> mDeviceList;
    BluetoothDialog bluetoothDialog;
    CustomProgressDialog progressBar;



    /**
     * Drives the discovery sequence: started resets the list, found appends to it, and finished
     * dismisses the progress dialog and shows the device dialog.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // A STATE_ON change restarts discovery, whose DISCOVERY_STARTED broadcast then
                // resets the device list.
                if (state == BluetoothAdapter.STATE_ON) {
                    // Bluetooth has been turned on
                    mBluetoothAdapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //Discovery has started.
                mDeviceList = new ArrayList<BluetoothDevice>();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //Discovery has completed.

                progressBar.dismiss();
                if (mDeviceList == null) {
                    mDeviceList = new ArrayList<BluetoothDevice>();
                }

                // The device dialog opens only if at least one device was found. With none, the
                // progress dialog simply closes.
                if(mDeviceList.size()>0) {
                    bluetoothDialog = new BluetoothDialog(LaunchActivity.this, mDeviceList);
                    bluetoothDialog.show();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //A Bluetooth device was found
                if (mDeviceList == null) {
                    mDeviceList = new ArrayList<BluetoothDevice>();
                }
                mDeviceList.add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    /**
     * Unregistering comes first, inside the try. If the receiver is no longer registered, the
     * exception is logged and the preference is not written.
     */
    public void bluetoothRegister(BluetoothDevice printerSerial) {
        SharedPreferences mySharedPreferences = null;
        try {
            unregisterReceiver(mReceiver);
            mySharedPreferences = getSharedPreferences(
                    "FPS_POS", Activity.MODE_PRIVATE);

            // save the selected device to preferences as JSON
            String json = new Gson().toJson(printerSerial);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("bluetoothDevices", json);
            editor.apply();
        } catch (Exception e) {

            Log.e("Error", e.toString(), e);
        }
    }



}
