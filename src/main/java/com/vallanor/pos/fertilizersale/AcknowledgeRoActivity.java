/*
 * Lets a retailer enter a dispatch id and sends it, with the stored retailer details, as an XML
 * request to the web service on a background thread. When the reply's statusCode is 0, it opens
 * the acknowledgement screen with the raw reply. onCreate first copies the MAC id from shared
 * preferences and the retailer details from the database into GlobalVariables, where
 * generateFetchReqXml later reads them. The worker thread writes the response and
 * responseValidationSuccess fields, and the UI-thread callback then reads them. The
 * GlobalVariables fail message carries error text from the network and parser code to the alert.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AcknowledgeRoActivity extends Activity {

	Button next, quit;
	EditText et_id;
	CustomProgressDialog progressBar;
	String dispatchId, response;
	/**
	 * Written by the worker thread and read on the UI thread after the request; it starts false,
	 * so a failed or thrown request shows the fail message instead of moving on.
	 */
	boolean responseValidationSuccess = false;
	String TAG = "AcknowledgeRoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ack_ro);
		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Views must be found before handleOnClick attaches listeners, and the globals must be
		// loaded before any click builds a request.
		findViews();
		getMacId();
		getValues();
		handleOnClick();
	}

	private void findViews() {
		et_id = findViewById(R.id.et_dispatchId);
		et_id.setImeOptions(EditorInfo.IME_ACTION_DONE);

		quit = findViewById(R.id.bt_quit);
		next = findViewById(R.id.bt_next);
	}

	private void getMacId() {
		try {
			SharedPreferences pref = getSharedPreferences("DBT_POS",
					Context.MODE_PRIVATE);
			// Falls back to a fixed default when no MacId was saved; any exception leaves the
			// global MAC id unchanged.
			String myMacId = pref.getString("MacId", "02:00:00:00:00:00");
			GlobalVariables.setMacId(myMacId);
		} catch (Exception e) {
		}
	}

	private void getValues() {
		DBHelper dbHelper = new DBHelper(AcknowledgeRoActivity.this);

		GlobalVariables.setAgencyName(dbHelper.getAgencyName());
		GlobalVariables.setRetailerID(dbHelper.getRetailerId());
		GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
		GlobalVariables.setStateShortName(dbHelper.getStateShortName());

		// "yes" stores the logged-in Aadhaar number and its user id, and "no" stores the mobile
		// number; any other flag value sets neither and leaves isAADHAAR as it was.
		if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
			GlobalVariables.setIsAADHAAR(true);

			try {
				// Column 0 of the returned cursor is read as is; a failed lookup is swallowed, so
				// the previous global values stay.
				Cursor cursor = new DBHelper(AcknowledgeRoActivity.this)
						.getRetailerAadhaar(GlobalVariables.getAgencyName());
				GlobalVariables.setLoggedInAADHAARNo(cursor.getString(0));
				GlobalVariables.setAadharUserId(dbHelper
						.getUserAadhaarId(cursor.getString(0)));
			} catch (Exception e) {

			}

		} else if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
			GlobalVariables.setIsAADHAAR(false);
			try {
				GlobalVariables.setLoggedInMobileNo(new DBHelper(
						AcknowledgeRoActivity.this)
						.getRetailerMobile(GlobalVariables.getAgencyName())
						.getString(0));
			} catch (Exception e) {

			}

		}
		dbHelper.close();
	}

	private void handleOnClick() {

		et_id.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_id.requestFocus();
			}
		});

		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchId = et_id.getText().toString();

				// Blank input is rejected first; then 1 to 11 characters are rejected (length is
				// untrimmed, so spaces count); 12 or more, e.g. a 12-digit id, go on to the
				// request.
				if (dispatchId.trim().equalsIgnoreCase("")) {
					showAlert("Please enter Dispatch id");
				}

				else if (dispatchId.length() < 12) {
					showAlert("Invalid Dispatch id");
				}

				else {
					// A null result means the serializer failed, and the click then does nothing.
					final String xmlData = generateFetchReqXml();
					if (xmlData != null) {
						validateFetchResponse(xmlData);
					}
				}
			}
		});

		quit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
	
	/**
	 * Builds root with rid, pin, mac, interfaceType 7, stateShortName, aadharUserId, entity
	 * get_unack_txn and dealerDispatchNo, in that order, from GlobalVariables and the dispatchId
	 * field, so dispatchId must be set first; any exception returns null.
	 */
	public String generateFetchReqXml() {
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

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "aadharUserId");
            xmlSerializer.text(GlobalVariables.getAadharUserId());
            xmlSerializer.endTag("", "aadharUserId");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("get_unack_txn");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "dealerDispatchNo");
            xmlSerializer.text(dispatchId);
            xmlSerializer.endTag("", "dealerDispatchNo");

            xmlSerializer.endTag("", "root");
            // endDocument closes open tags and flushes output into the writer, so toString must
            // come after it.
            xmlSerializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	private void validateFetchResponse(final String xmlData) {
		// The dialog is shown on the UI thread before the request starts and is dismissed in the
		// runOnUiThread block whatever the outcome.
		showProgressBar();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A null or empty reply counts as a connection error; if the call throws, the
					// exception is only logged here, because CallWebServices has already put its
					// text into the fail message.
					response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", xmlData);

					if (response != null && !(response.equalsIgnoreCase("")))
						responseValidationSuccess = parseResponseXML(response);
					else 
						GlobalVariables.setFailMsg("Connection error. Please try again.");
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgressBar();
						// On failure the parser may already have posted its own description alert
						// and stored the same text as the fail message, so the user can see two
						// alerts.
						if(responseValidationSuccess){
							Intent intent = new Intent(AcknowledgeRoActivity.this, ReceiptAcknowledgementActivity.class);
							Bundle bundle = new Bundle();
							// The reply XML is passed on unparsed, tagged with this activity's
							// name.
							bundle.putString("responseData", response);
							bundle.putString("fromActivity", "AcknowledgeRoActivity");
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
						else
							showAlert(GlobalVariables.getFailMsg());
						
						// Resets the shared fail message after use, so the next request starts
						// from a generic connection-error text.
						GlobalVariables.setFailMsg("Connection error.");
					}
				});				
			}
		}).start();
	}
	
	/**
	 * Walks the parser events, remembering the last start tag. Text after statusCode gives true
	 * only for exactly "0" (e.g. 0 gives true, 1 gives false). Text after description becomes the
	 * fail message and an alert posted to the UI thread. tagData is cleared after every text
	 * event, so only the first text event after a tag counts. A later statusCode overrides an
	 * earlier one. Parse errors are logged, and the value reached so far, false by default, is
	 * returned.
	 */
	public boolean parseResponseXML(String responseXML) {
		String tagData = "";
		Boolean returnValue = false;
		XmlPullParser xmlPullParser = Xml.newPullParser();
		InputStream inputStream;

		try {
			xmlPullParser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			inputStream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
			xmlPullParser.setInput(inputStream, null);

			while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xmlPullParser.getEventType()) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagData = xmlPullParser.getName();
					break;
				case XmlPullParser.TEXT:
					String text = xmlPullParser.getText();
					if (tagData.equals("statusCode")) {
						if (text.equals("0")) {
							returnValue = true;
						} else {
							returnValue = false;
						}
					} else if (tagData.equals("description")) {
						GlobalVariables.setFailMsg(text);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAlert(text);
							}
						});
					}
					tagData = "";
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void showProgressBar() {
		progressBar = new CustomProgressDialog(AcknowledgeRoActivity.this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.show();
	}

	private void dismissProgressBar() {
		// Skips dismissing if the user left the screen during the request.
		if (!isFinishing() && !isDestroyed()) {
			if (progressBar != null)
				progressBar.dismiss();
		}
	}
	
	private void showAlert(String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(AcknowledgeRoActivity.this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		// Not cancelable, so only the OK button closes the alert.
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setLayout(600, 400);
		alertDialog.setMessage(msg);

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}
}
