/*
 * Lets a retailer enter an id and pin. It posts them to the server's getUidStatus service as XML,
 * together with the device MAC address and the app version, and then opens one of two registration
 * screens depending on the response. The click handler runs the request on a worker thread.
 * generateAadhaarCheckXml builds the body, and validateResponse calls
 * parseAadhaarCheckResponseXML. As a side effect the parser fills isAadhaarEnabled, contentValues
 * and several DBHelper columns, and contentValues is then stored as the user record. Back on the
 * UI thread, the shared responseValidationSuccess flag picks the next screen, or an alert showing
 * the fail message held in GlobalVariables. On a version mismatch the alert offers an FTP download
 * of an APK, which is opened for install only if its package name and signatures match the running
 * app.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetUidStatusRegActivity extends Activity {

	EditText et_id, et_pin;
	Button next, quit;
	CustomProgressDialog progressBar;
	/**
	 * Holds the last statusCode text the parser saw. Because it is static it outlives this
	 * instance, and it is read when a later version tag is met to test for code 41.
	 */
	public static String getUidStatusCode = "";
	/**
	 * Collects userstable_mobile and userstable_name while parsing, and validateResponse passes it
	 * to DBHelper.updateUser. Nothing here clears it, so values from an earlier attempt remain
	 * unless a new response overwrites them.
	 */
	public ContentValues contentValues = new ContentValues();
	/**
	 * Written by the worker thread and read in the runOnUiThread block. It is reset to false at
	 * the start of every attempt.
	 */
	boolean responseValidationSuccess = false;
	/**
	 * Text of the isAadharEnabled response tag. It stays null until a response carrying that tag
	 * has been parsed.
	 */
	String isAadhaarEnabled;
	String TAG = "GetUidStatusRegActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_uid_status_reg);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Runs before the preference read below so that a freshly read MAC address is stored
		// first. When no address has ever been stored, the read falls back to the default string.
		getDeviceMacId();
		try {
			String myMacId = this.getSharedPreferences("DBT_POS", MODE_PRIVATE).getString("MacId", "02:00:00:00:00:00");
			GlobalVariables.setMacId(myMacId);
		} catch (Exception e) {
		}

		findViews();
		handleOnClick();
	}

	private void getDeviceMacId() {
		WifiManager myWifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
		// Only the enabled branch stores an address. If setWifiEnabled returns false, nothing is
		// stored and onCreate uses any earlier stored value or the default.
		if (myWifiManager.isWifiEnabled()) {
			String macId = GlobalVariables.recupAdresseMAC(myWifiManager);
			try {
				SharedPreferences mySharedPreferences = this.getSharedPreferences("DBT_POS", MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putString("MacId", macId);
				editor.apply();
			} catch (Exception e) {
				Log.e(TAG, "Error shared preference", e);
			}
		} else if (myWifiManager.setWifiEnabled(true)) {
			// Wi-Fi must be on to read the MAC address; wait for it, then restart the activity
			do {
				Log.e("MAC ADDRESS", "TRYING TO ENABLE...");
			} while (!myWifiManager.isWifiEnabled());
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	private void findViews() {
		et_pin = findViewById(R.id.checkUidRegRetPwd);
		et_id = findViewById(R.id.checkUidRegRetId);
		quit = findViewById(R.id.checkUidRegBack);
		next = findViewById(R.id.checkUidRegNext);
	}

	private void handleOnClick() {
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String rId = et_id.getText().toString();
				final String pin = et_pin.getText().toString();

				// An id or pin that is blank or only whitespace shows an alert, and no request is
				// sent.
				if (rId.trim().equalsIgnoreCase("")) {
					showAlert("Please Enter Retailer Id");
				} else if (pin.trim().equalsIgnoreCase("")) {
					showAlert("Please Enter Pin");
				} else {
					showProgressBar();
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Cleared first so that a failed or throwing request leaves it false
							// and the UI shows the fail message instead.
							responseValidationSuccess = false;
							// The id and pin are saved locally before the request, whether or not
							// the server accepts them.
							new DBHelper(GetUidStatusRegActivity.this).updateRetailerIdMC(rId);
							new DBHelper(GetUidStatusRegActivity.this).updateRetailerPinMC(pin);
							String xmlData = generateAadhaarCheckXml(rId, pin);
							if (xmlData != null) {
								try {
									String url = "https://" + getString(R.string.server_url) + "/services/pos/getUidStatus.xml";
									String responseData = CallWebServices
											.hitHttpUrlConnection(url, xmlData);

									// A null or empty response sets a connection-error message. An
									// exception leaves whatever message GlobalVariables already
									// holds, which the reset at the end of each UI callback makes
									// "Connection error.".
									if (responseData == null || responseData.equalsIgnoreCase("")) {
										GlobalVariables.setFailMsg("Connection error. Please try again.");
									} else {
										responseValidationSuccess = validateResponse(responseData);
									}

								} catch (Exception e) {
									Log.e(TAG, "getRegStatusRespExc...." + e);
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressBar();
									
									if (responseValidationSuccess) {
										// The comparison ignores case, so any other value, such as
										// "no", leads to the screen without Aadhaar.
										if (isAadhaarEnabled.equalsIgnoreCase("yes")) {
											
											Intent intent = new Intent(GetUidStatusRegActivity.this,
													RegRetailerWithAadhaarActivity.class);
											startActivity(intent);
										} else {
											
											Intent intent = new Intent(GetUidStatusRegActivity.this,
													RegRetailerWithoutAadhaarActivity.class);
											startActivity(intent);
										}
									} else {
										// The parser sets this flag only when a statusCode of 41
										// arrives with a version different from the locally stored
										// one.
										if (GlobalVariables.getVersionUpdateNeeded().equalsIgnoreCase("true")) {
											showVersionUpdateAlert(GlobalVariables.getFailMsg());
										} else {
											showAlert(GlobalVariables.getFailMsg());
										}
									}
									// Restores the default message so that a later failure without
									// a description still shows a connection error.
									GlobalVariables.setFailMsg("Connection error.");
								}
							});
						}
					});
					thread.start();
				}
			}
		});

		quit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Builds root with children rid, pin, mac, entity "getUidStatus", interfaceType "7" and
	 * version. It returns null if serialization throws, and the caller then skips the network
	 * call.
	 */
	public String generateAadhaarCheckXml(String rId, String pin) {
		XmlSerializer xmlSerializer;
		StringWriter writer;
		String xmlData = null;
		try {
			xmlSerializer = Xml.newSerializer();
			writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "root");
			xmlSerializer.startTag("", "rid");
			xmlSerializer.text(rId);
			xmlSerializer.endTag("", "rid");
			xmlSerializer.startTag("", "pin");
			xmlSerializer.text(pin);
			xmlSerializer.endTag("", "pin");
			xmlSerializer.startTag("", "mac");
			xmlSerializer.text(GlobalVariables.getMacId());
			xmlSerializer.endTag("", "mac");
            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("getUidStatus");
            xmlSerializer.endTag("", "entity");
			xmlSerializer.startTag("", "interfaceType");
			xmlSerializer.text("7");
			xmlSerializer.endTag("", "interfaceType");
			// A failed version lookup only omits the version element; the request is still built
			// and sent.
			try {
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				String version = pInfo.versionName;
				xmlSerializer.startTag("", "version");
				xmlSerializer.text(version);
				xmlSerializer.endTag("", "version");
			} catch (Exception e) {

			}
			xmlSerializer.endTag("", "root");
			xmlSerializer.endDocument();
			xmlData = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlData;
	}

	/**
	 * Returns true only when the parser saw statusCode "0", and only then is the user row updated
	 * from contentValues. An exception from the database makes it false even after a successful
	 * parse.
	 */
	private boolean validateResponse(String responseData) {
		boolean isValid = false;
		try {
			boolean result = parseAadhaarCheckResponseXML(responseData);

			if (result) {
				DBHelper dbHelper = new DBHelper(this);
				dbHelper.updateUser(contentValues);
				dbHelper.close();
				isValid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}

	/**
	 * Walks the pull events, remembering the name of the last start tag and acting on the next
	 * text event under it. tagname is cleared after each text event, so whitespace between
	 * elements is not read as a value. Every recognized tag writes straight to the database, so
	 * fields are stored even when statusCode is non-zero. The result follows the last statusCode
	 * text: "0" gives true and anything else gives false. Parse errors are logged, and the value
	 * reached so far is returned.
	 */
	public boolean parseAadhaarCheckResponseXML(String reg_status_ResponseXML) {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		Boolean returnValue = false;
		int event;

		try {
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			InputStream stream = new ByteArrayInputStream(
					reg_status_ResponseXML.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			xmlPullParser.setInput(stream, null);
			String tagname = "";
			event = xmlPullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tagname = xmlPullParser.getName();
					break;
				case XmlPullParser.TEXT:
					String responseData = xmlPullParser.getText();
					if (tagname.equals("statusCode")) {
						getUidStatusCode = responseData;
						if (responseData.equals("0")) {
							returnValue = true;
						} else {
							returnValue = false;
						}
					}
					if (tagname.equals("description")) {
						GlobalVariables.setFailMsg(responseData);
					}
					if (tagname.equals("stateShortName")) {
						new DBHelper(GetUidStatusRegActivity.this).updateStateShortNameMC(responseData);
					}
					if (tagname.equals("isAadharEnabled")) {
						isAadhaarEnabled = responseData;
						new DBHelper(GetUidStatusRegActivity.this).updateIsAadharEnabledMC(responseData);
					}
					if (tagname.equals("mobileNo")) {
						new DBHelper(GetUidStatusRegActivity.this).updateMobileNumberMC(responseData);
						contentValues.put("userstable_mobile", responseData);
					}
					if (tagname.equals("agencyName")) {
						new DBHelper(GetUidStatusRegActivity.this).updateAgencyNameMC(responseData);
						contentValues.put("userstable_name", responseData);
					}
					// This check relies on statusCode coming before version, because it reads
					// getUidStatusCode as set earlier. For example, code 41 with a server version
					// that differs from DBHelper.getVersion() sets the update flag.
					if(tagname.equals("version")){
						if(getUidStatusCode.equalsIgnoreCase("41")) {
							String ver = new DBHelper(GetUidStatusRegActivity.this).getVersion();
							if(!ver.equalsIgnoreCase(responseData)){
								GlobalVariables.setVersionUpdateNeeded("true");
							}
						}
					}
					tagname = "";
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				event = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception ep) {
			ep.printStackTrace();
		}

		return returnValue;
	}

	private void hideSoftKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	private void showProgressBar() {
		progressBar = new CustomProgressDialog(GetUidStatusRegActivity.this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.show();
	}

	private void dismissProgressBar() {
		// Skips the dismissal once the activity is finishing or destroyed, for example after a
		// back press or the Wi-Fi restart ended it while the request was running.
		if (!isFinishing() && !isDestroyed()) {
			if (progressBar != null) {
				progressBar.dismiss();
			}
		}
	}

	private void showAlert(String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(GetUidStatusRegActivity.this).create();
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
	 * Same dialog as showAlert, except that OK shows the progress bar and starts the APK download
	 * on the thread pool.
	 */
	private void showVersionUpdateAlert(String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(GetUidStatusRegActivity.this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setLayout(600, 400);
		alertDialog.setMessage(msg);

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
	 * Downloads the APK over FTP, checks it against this app's signing and, on success, launches
	 * the package installer. onPostExecute reports any other outcome as a failed update.
	 */
	private class ftpProcess extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				boolean downloaded = connectToFTP(getString(R.string.ftp_host), "FTP_USER",
						"FTP_PASSWORD", "fertilizer_vallanor_big.apk");
				File apkFile = new File(Environment.getExternalStorageDirectory()
						+ "/mFMS/" + "fertilizer_vallanor_big.apk");
				// The downloaded file is opened only when retrieval succeeded and its package name
				// and signatures equal those of the installed app.
				if (downloaded && isSignedLikeThisApp(GetUidStatusRegActivity.this, apkFile)) {
					// On success onPostExecute does nothing, so this call is the only dismissal of
					// the progress bar on that path.
					progressBar.dismiss();
					GlobalVariables.setVersionUpdateNeeded("false");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return "success";
				}
			} catch (Exception e) {
				Log.e("xmlservice", "ftpprocess..." + e);
			}
			return "failure";
		}

		@Override
		protected void onPostExecute(String value) {
			if (!"success".equals(value)) {
				dismissProgressBar();
				showAlert("App update failed. Please try again.");
			}
		}
	}

	/**
	 * Compares the full signature arrays in order with Arrays.equals, so a different count or
	 * order of signatures fails the check. An unreadable archive, a null or empty archive
	 * signature set, a null installed set, or any exception returns false.
	 */
	static boolean isSignedLikeThisApp(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			Log.e("xmlservice", "apk check..." + e);
			return false;
		}
	}

	/**
	 * Returns what retrieveFile reported. The exception thrown on a non-positive connect reply is
	 * caught by this method's own catch, as are transfer errors, so those cases return false.
	 */
	private boolean connectToFTP(String host, String username, String password, String appname) throws Exception {
		boolean statusbool = false;
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(host);
			System.out.println("FTP Connected");
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new Exception("Exception in connecting to FTP Server");
			}
			ftp.login(username, password);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Passive mode is set after login so that the client opens the data connection for the
			// listing and the download.
			ftp.enterLocalPassiveMode();
			FTPFile[] files = ftp.listFiles();
			for (int i = 0; i < files.length; i++) {
				Log.e("xml service", "-------[" + files[i].getName() + "]---------------------");
			}

			final String fileNameWithPath = Environment.getExternalStorageDirectory() + "/";
			// Writes into the mFMS folder that GlobalAppState creates at startup, replacing any
			// earlier download with the same name.
			FileOutputStream fos = new FileOutputStream(fileNameWithPath + "mFMS/" + appname);
			statusbool = ftp.retrieveFile(appname, fos);
			fos.close();

			if (ftp.isConnected()) {
				try {
					ftp.logout();
					ftp.disconnect();
				} catch (IOException f) {
					f.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusbool;
	}
}
