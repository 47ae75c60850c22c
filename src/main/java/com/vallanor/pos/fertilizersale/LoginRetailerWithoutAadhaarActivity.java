/*
 * Logs a retailer in through a two-step OTP exchange with a web service. The get-OTP button sends
 * the retailer id, pin, device MAC and the selected local user's type and mobile. The reference
 * number from the reply goes into a label, and the verify button requires that label before
 * sending the OTP. Fields filled on the UI thread are read by worker threads that build and send
 * the XML, and errors travel back through the fail message in GlobalVariables. When verification
 * fails and the GlobalVariables version flag reads "true", the user can download a new APK over
 * FTP, which is installed only if its signatures match the running app.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LoginRetailerWithoutAadhaarActivity extends Activity {

	EditText et_id, et_pin, et_otp;
	Button reg, back, getOtp;
	Spinner userNameSpinner;
	TextView refNo;
	/**
	 * Id and pin are re-read from the text fields on every button press. refNumber comes from the
	 * get-OTP reply, and the mobile, agency name and user type come from the spinner selection.
	 */
	String retailerId = "", retailerPin = "", otp, refNumber, mobileNumber, agencyName, primaryUserMobile, shopUserType;
	/**
	 * Written by a worker thread and read afterwards in its runOnUiThread callback. The get-OTP
	 * flag is reset to false before each request.
	 */
	boolean responseValidationSuccess = false, verifyOtpResponseValidationSuccess = false;
	CustomProgressDialog progressBar;
	String TAG = "LoginRetWithoutAadhaar";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_retailer_without_aadhaar);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// findViews must run first because the later steps use the views. getValues must run
		// before any request because the service URL comes from it. When the user list is not
		// empty, the spinner's initial selection fires its listener, which fills the mobile and
		// user-type fields.
		findViews();
		getMacId();
		getValues();
		setUserNameSpinner();
		handleOnClick();

	}

	private void findViews() {
		et_otp = findViewById(R.id.et_otp_login_without_uid);
		getOtp = findViewById(R.id.bt_get_otp_login_without_uid);
		et_id = findViewById(R.id.loginRetId);
		et_pin = findViewById(R.id.loginRetPwd);
		reg = findViewById(R.id.bt_login_without_uid);
		back = findViewById(R.id.bt_quit_login_without_uid);
		refNo = findViewById(R.id.ref_no_lbl);
		userNameSpinner = findViewById(R.id.userNameSpinnerWithoutAadhaar);
	}

	private void getMacId() {
		try {
			SharedPreferences prefs = getSharedPreferences("DBT_POS", MODE_PRIVATE);
			// The fixed default is used when no MacId has been stored. An exception is swallowed,
			// leaving GlobalVariables with whatever MAC it held before.
			String myMacId = prefs.getString("MacId", "02:00:00:00:00:00");
			GlobalVariables.setMacId(myMacId);
		} catch (Exception ex) {

		}
	}

	private void getValues() {
		DBHelper db = new DBHelper(LoginRetailerWithoutAadhaarActivity.this);
		String webUrl = db.getWebUrl();
		GlobalVariables.setWebServiceURL(webUrl);
		String stateShortName = db.getStateShortName();
		GlobalVariables.setStateShortName(stateShortName);

		db.close();
	}

	private void handleOnClick() {

		et_otp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				et_otp.requestFocus();

			}
		});

		getOtp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					retailerId = et_id.getText().toString();
					retailerPin = et_pin.getText().toString();

					// Whitespace-only input counts as empty here, but the untrimmed text is what
					// gets sent.
					if (retailerId.trim().equalsIgnoreCase("")) showAlert("Please Enter Retailer Id");
					else if (retailerPin.trim().equalsIgnoreCase("")) showAlert("Please Enter Retailer Pin");
					else {
						showProgressBar();
						// Cleared so that a reference from an earlier request cannot be shown
						// again. A reply that validates without a refNo element leaves the label
						// untouched and shows no alert.
						refNumber = "";
						responseValidationSuccess = false;
						// The network call runs off the main thread, and the outcome is handed
						// back through runOnUiThread because dialogs and views may only be touched
						// on the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String xmlData = generateGetOtpReqXml();

								if (xmlData != null) {
									String response = null;
									try {
										// If this throws, responseValidationSuccess stays false
										// and the callback shows the fail message last stored in
										// GlobalVariables.
										response = CallWebServices.hitHttpUrlConnection(
												"https://" + GlobalVariables.getWebServiceURL() + "/services/pos/loginPosAlt/getOTP/xml", xmlData);
										responseValidationSuccess = validateGetOtpResponse(response);
									} catch (Exception e1) {

									}

								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgressBar();

										if (responseValidationSuccess) {
											if (!(refNumber.trim().equalsIgnoreCase(""))) {
												refNo.setText(refNumber);
												et_otp.setText("");
												showAlert("OTP sent to the registered mobile number");
											}

										} else showAlert(GlobalVariables.getFailMsg());
									}
								});
							}
						}).start();
					}
				} catch (Exception e) {

				}
			}
		});

		reg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					retailerId = et_id.getText().toString();
					retailerPin = et_pin.getText().toString();
					otp = et_otp.getText().toString();

					if (retailerId.trim().equalsIgnoreCase("")) showAlert("Please Enter Retailer Id");
					else if (retailerPin.trim().equalsIgnoreCase("")) showAlert("Please Enter Retailer Pin");
					else if (refNo.getText().toString().trim().equalsIgnoreCase("")) showAlert("Please get the OTP");
					else if (otp.trim().equalsIgnoreCase("")) showAlert("Please Enter OTP");
					else {
						showProgressBar();
						new Thread(new Runnable() {
							@Override
							public void run() {
								String xmlData = generateVerifyOtpReqXml();

								// A null request body skips the call entirely, leaving the flag at
								// its previous value.
								if (xmlData != null) verifyOtpResponseValidationSuccess = validateVerifyOtpResponse(xmlData);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgressBar();

										if (verifyOtpResponseValidationSuccess) {
											// The credentials are stored globally for use by the
											// screen opened next.
											GlobalVariables.setRetailerID(retailerId);
											GlobalVariables.setRetailerPIN(retailerPin);
											startActivity(new Intent(LoginRetailerWithoutAadhaarActivity.this, ChooseUserAdmin.class));
										} else if (GlobalVariables.getVersionUpdateNeeded().equalsIgnoreCase("true"))
											showVersionUpdateAlert(GlobalVariables.getFailMsg());
										else showAlert(GlobalVariables.getFailMsg());
										// Runs after the message has been shown, so a later
										// failure that sets no message of its own shows
										// "Connection error." instead of this attempt's text.
										GlobalVariables.setFailMsg("Connection error.");
									}
								});
							}
						}).start();
					}
				} catch (Exception e) {

				}
			}
		});


		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

	}

	private void setUserNameSpinner() {
		DBHelper db = new DBHelper(this);
		List<String> userNames = db.getUserNames();
		db.close();

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, userNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userNameSpinner.setAdapter(spinnerArrayAdapter);

		userNameSpinner.setFocusableInTouchMode(true);
		userNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// Runs on every selection. The mobile number and user type are looked up by the
				// chosen name, while the primary user's mobile does not depend on the selection.
				agencyName = userNameSpinner.getSelectedItem().toString();
				DBHelper dbHelper = new DBHelper(LoginRetailerWithoutAadhaarActivity.this);
				primaryUserMobile = dbHelper.getPrimaryUserMobile();
				mobileNumber = dbHelper.getSpecificUserMobile(agencyName);
				shopUserType = dbHelper.getShopUserType(agencyName);
				GlobalVariables.setshopUserType(shopUserType);
				dbHelper.close();
			}

			public void onNothingSelected(AdapterView<?> parentView) {

			}
		});

	}


	/**
	 * Builds the get-OTP request as a flat root element with one child per value, and a version
	 * child is appended last. Any serializer exception is printed and null is returned, which
	 * makes the caller skip the network call.
	 */
	public String generateGetOtpReqXml() {
		String getOtpReq = null;
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "root");

			xmlSerializer.startTag("", "rid");
			xmlSerializer.text(retailerId);
			xmlSerializer.endTag("", "rid");

			xmlSerializer.startTag("", "pin");
			xmlSerializer.text(retailerPin);
			xmlSerializer.endTag("", "pin");

			xmlSerializer.startTag("", "mac");
			xmlSerializer.text(GlobalVariables.getMacId());
			xmlSerializer.endTag("", "mac");

			xmlSerializer.startTag("", "interfaceType");
			xmlSerializer.text("7");
			xmlSerializer.endTag("", "interfaceType");

			xmlSerializer.startTag("", "entity");
			xmlSerializer.text("login");
			xmlSerializer.endTag("", "entity");

			xmlSerializer.startTag("", "shopUserType");
			xmlSerializer.text(shopUserType);
			xmlSerializer.endTag("", "shopUserType");

			xmlSerializer.startTag("", "mobileNo");
			xmlSerializer.text(mobileNumber);
			xmlSerializer.endTag("", "mobileNo");

			xmlSerializer.startTag("", "stateShortName");
			xmlSerializer.text(GlobalVariables.getStateShortName());
			xmlSerializer.endTag("", "stateShortName");

			// If the package lookup fails, the version element is left out and the rest of the
			// document is still produced.
			try {

				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				xmlSerializer.startTag("", "version");
				xmlSerializer.text(version);
				xmlSerializer.endTag("", "version");
			} catch (Exception ex) {

			}

			xmlSerializer.endTag("", "root");
			xmlSerializer.endDocument();

			getOtpReq = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return getOtpReq;
	}

	/**
	 * A null or empty reply counts as a connection error. Otherwise the parse result decides, and
	 * a thrown exception yields false.
	 */
	private boolean validateGetOtpResponse(String response) {
		boolean returnValue = false;
		try {
			if (response != null && !response.equalsIgnoreCase("")) {
				if (parseGetOtpResponseXML(response)) {
					returnValue = true;
				}

			} else {

				GlobalVariables.setFailMsg("Connection error. Please try again.");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;

	}

	/**
	 * Remembers the name of the last start tag and applies the next text event to it. The name is
	 * then cleared so that whitespace after the end tag is not credited to the same tag. The
	 * result reflects the last statusCode or refNo seen. For example, statusCode "0" then refNo
	 * "R1" gives true with refNumber "R1". statusCode "1" then description "Bad PIN" leaves false
	 * and overwrites "LOGIN_FAILURE" with "Bad PIN".
	 */
	public boolean parseGetOtpResponseXML(String responseXML) {

		XmlPullParser xmlPullParser = Xml.newPullParser();
		Boolean returnValue = false;
		try {

			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
			// A null encoding lets the parser take the encoding from the XML declaration or its
			// default.
			xmlPullParser.setInput(stream, null);
			String name = "";

			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xmlPullParser.getEventType()) {
				case XmlPullParser.START_TAG:
					name = xmlPullParser.getName();
					break;
				case XmlPullParser.TEXT:
					String lvAttributeText = xmlPullParser.getText();

					if (name.equals("statusCode")) {
						if (lvAttributeText.equals("0")) {
							returnValue = true;
						} else if (lvAttributeText.equals("1")) {
							GlobalVariables.setFailMsg("LOGIN_FAILURE");
						} else returnValue = false;

					} else if (name.equals("otp")) otp = lvAttributeText;
					else if (name.equals("refNo")) {
						refNumber = lvAttributeText;
						returnValue = true;
					} else if (name.equals("description")) GlobalVariables.setFailMsg(lvAttributeText);

					name = "";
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

	/**
	 * Builds the verify request with the same identity fields as the get-OTP request, plus the
	 * typed OTP, the reference number, the selected user name and the primary user's mobile. On
	 * any serializer exception it returns null.
	 */
	public String generateVerifyOtpReqXml() {
		String verifyOtpReq = null;

		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();

			xmlSerializer.setOutput(writer);
			xmlSerializer.startTag("", "root");

			xmlSerializer.startTag("", "rid");
			xmlSerializer.text(retailerId);
			xmlSerializer.endTag("", "rid");

			xmlSerializer.startTag("", "pin");
			xmlSerializer.text(retailerPin);
			xmlSerializer.endTag("", "pin");

			xmlSerializer.startTag("", "mac");
			xmlSerializer.text(GlobalVariables.getMacId());
			xmlSerializer.endTag("", "mac");

			xmlSerializer.startTag("", "interfaceType");
			xmlSerializer.text("7");
			xmlSerializer.endTag("", "interfaceType");

			xmlSerializer.startTag("", "entity");
			xmlSerializer.text("login");
			xmlSerializer.endTag("", "entity");

			xmlSerializer.startTag("", "otp");
			xmlSerializer.text(otp);
			xmlSerializer.endTag("", "otp");

			xmlSerializer.startTag("", "refNo");
			xmlSerializer.text(refNumber);
			xmlSerializer.endTag("", "refNo");

			xmlSerializer.startTag("", "userName");
			xmlSerializer.text(agencyName);
			xmlSerializer.endTag("", "userName");

			xmlSerializer.startTag("", "mobileNo");
			xmlSerializer.text(mobileNumber);
			xmlSerializer.endTag("", "mobileNo");

			xmlSerializer.startTag("", "stateShortName");
			xmlSerializer.text(GlobalVariables.getStateShortName());
			xmlSerializer.endTag("", "stateShortName");

			xmlSerializer.startTag("", "aadharMobile");
			xmlSerializer.text(primaryUserMobile);
			xmlSerializer.endTag("", "aadharMobile");

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				xmlSerializer.startTag("", "version");
				xmlSerializer.text(version);
				xmlSerializer.endTag("", "version");
			} catch (Exception ex) {

			}

			xmlSerializer.endTag("", "root");
			xmlSerializer.endDocument();

			verifyOtpReq = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return verifyOtpReq;
	}

	/**
	 * Both the call and the parse sit inside the try. Any exception from either sets a
	 * connection-error message and returns false, while the success decision comes from
	 * XMLServices.parseLoginXML.
	 */
	private boolean validateVerifyOtpResponse(String xmlData) {
		boolean returnValue = false;

		try {

			String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/loginPosAlt/verifyOTP/xml", xmlData);
			returnValue = new XMLServices(this).parseLoginXML(response, "");

		} catch (Exception e) {

			GlobalVariables.setFailMsg("Connection error. Please try again.");
		}
		return returnValue;
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * A new dialog is created on each call and replaces the field, so dismissProgressBar only
	 * reaches the most recent one.
	 */
	private void showProgressBar() {
		progressBar = new CustomProgressDialog(LoginRetailerWithoutAadhaarActivity.this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.show();
	}

	private void dismissProgressBar() {
		// Skips the dismiss while the activity is finishing or destroyed, when its dialog windows
		// are being torn down.
		if (!isFinishing() && !isDestroyed() && progressBar != null) progressBar.dismiss();
	}

	private void showAlert(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		// Fixes the dialog window at 600 by 400 pixels.
		alertDialog.getWindow().setLayout(600, 400);
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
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
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				showProgressBar();
				// The thread-pool executor lets the download run alongside other AsyncTasks
				// instead of waiting on the default serial executor.
				new ftpProcess().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});
		alertDialog.show();
	}

	/**
	 * Connects and checks the greeting reply, then logs in, lists the remote files to the log and
	 * downloads appname into the mFMS folder on external storage. Every failure, including a
	 * non-positive reply, is caught here and gives false. Otherwise the result is whatever
	 * retrieveFile reports.
	 */
	private boolean connectToFTP(String ip, String username, String password, String appname) throws Exception {
		FTPClient ftp = null;
		boolean status = false;

		ftp = new FTPClient();
		try {
			ftp.connect(ip);

			System.out.println("FTP Connected");

			// After connection attempt, you should check the reply code to
			// verify
			// success.
			int reply = ftp.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				throw new Exception("Exception in connecting to FTP Server");
			}

			ftp.login(username, password);
			// Binary mode keeps the APK bytes from being altered by ASCII line-ending translation.
			// Passive mode makes the client open the data connection, which works from behind NAT.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();

			FTPFile[] files = ftp.listFiles();
			for (int i = 0; i < files.length; i++) { // log the file names on the server

				Log.e("xml service", "-------[" + files[i].getName() + "]---------------------");
			}

			String fileNameWithPath = Environment.getExternalStorageDirectory() + "/";
			// FileOutputStream does not create parent directories, so the mFMS folder must already
			// exist or this line throws.
			FileOutputStream fos = new FileOutputStream(fileNameWithPath + "mFMS/" + appname);

			status = ftp.retrieveFile(appname, fos);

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
		return status;
	}

	/**
	 * Compares the downloaded archive's signatures with those of the installed package as sets, so
	 * order and duplicates do not matter. It returns false when either side has no signatures or
	 * when any lookup throws.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| installedInfo.signatures == null || installedInfo.signatures.length == 0) {
				return false;
			}
			return new HashSet<>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
		} catch (Exception e) {
			Log.e(TAG, "signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Runs the download and signature check in the background and starts the package installer
	 * when both pass. Otherwise onPostExecute reports the failure.
	 */
	private class ftpProcess extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				boolean status = connectToFTP(getString(R.string.ftp_host), "FTP_USERNAME", "FTP_PASSWORD", "fertilizer_app_big.apk");
				File apkFile = new File(Environment.getExternalStorageDirectory() + "/mFMS/fertilizer_app_big.apk");
				// The installer starts only when the download reported success and the signatures
				// match. The version flag is cleared before it starts.
				if (status && isSignedLikeThisApp(apkFile.getPath())) {
					progressBar.dismiss();

					GlobalVariables.setVersionUpdateNeeded("false");
					Intent i = new Intent(Intent.ACTION_VIEW);
					// A file URI with the package-archive MIME type opens the system installer.
					// NEW_TASK is set so the activity can be started from here.
					i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					return "success";
				}
			} catch (Exception e) {
				Log.e("xmlservice", "ftpprocess..." + e);
			}
			return "failure";
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the progress bar was already dismissed in the background, so only the
			// failure path dismisses it and shows an alert.
			if (!"success".equals(result)) {
				dismissProgressBar();
				showAlert("App update failed. Please try again.");
			}
		}
	}
}
