/*
 * Reads an identity QR code through a ZXing-style scan intent, turns the scanned XML into buyer
 * details, and shows them before moving on to the sale screen. onCreate starts the scan at once;
 * onActivityResult passes the text to xmlParsing, which resets and then fills the static
 * GlobalVariables store. showScannedDetails reads that store back into the labels and enables
 * Next; clickQRNext then opens FertilizerSaleActivity. parseAADHAARDetailsXML fills the same store
 * with a pull parser and accepts data either as child-element text or as attributes.
 */
package com.vallanor.pos.fertilizersale;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class QRScannerActivity extends Activity {
	TextView tv_name,tv_adhar,tv_state,tv_dist,tv_subdist,tv_village;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscanner);

		launchQRScanner();
	}

	private void launchQRScanner() {
		Log.e(TAG, "QR scanner called");
		String packageString = getApplicationContext().getPackageName();
		// setPackage limits the scan intent to activities in this app's own package, so only a
		// scanner bundled with the app can answer. Request code 0 is the one onActivityResult
		// matches.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage(packageString);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			// handle scan result
			if (resultCode == RESULT_OK) {
				try {
					String encryptedUFC = intent.getStringExtra("SCAN_RESULT");
					Log.e(TAG, "EncryptedUFC received");

					// A false result means no PrintLetterBarcodeData element was parsed. The user
					// gets an alert, and the scanner is not started again.
					if (xmlParsing(encryptedUFC)) {
						showScannedDetails();
					} else {
						showAlert("Please Scan Aadhaar Again");
					}
				} catch (Exception e) {
					Log.e(TAG, "Qrcode invalid exc........" + e.toString());
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.e(TAG, "Scan cancelled");
			}
			break;
		}
	}

	private boolean xmlParsing(String data) {
		// parse input into XML
		GlobalVariables.initializeAllSaleVariables();
		boolean isScanned = false;
		try {
			// Escapes raw ampersands and apostrophes so the DOM parser accepts them, and repairs
			// malformed declaration endings: "UTF-8?\">" becomes "UTF-8\"?>" and "/?>" becomes
			// "?>". Text that is already escaped is escaped again, so "&amp;" ends up read as the
			// literal text "&amp;".
			String xmlrecords = data.replaceAll("&", "&amp;")
					.replaceAll("'", "&apos;").replace("?\"", "\"?")
					.replace("/?","?");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();

			Log.e("update user", "xmlRecords...");
			is.setCharacterStream(new StringReader(xmlrecords));
			Document dom = db.parse(is);

            NodeList nodes = dom.getElementsByTagName("PrintLetterBarcodeData");

			// When several matching elements appear, each one overwrites the same global fields,
			// so the last element wins.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				NamedNodeMap attr = node.getAttributes();
				if (attr != null) {
					String UIDValue = "", name = "", gender = "", yob = "", co = "",
							house = "", street = "", lm = "", loc = "", vtc = "",
							po = "", dist = "", subdist = "", state = "", pc = "",
							dob = "";
					// getNamedItem returns null for a missing attribute, so the call throws and is
					// silently caught. The field then stays "", and each attribute is read
					// independently of the others.
					try {
						UIDValue = attr.getNamedItem("uid").getNodeValue();
					} catch (Exception e) {
					}

					try {
						name = attr.getNamedItem("name").getNodeValue();
					} catch (Exception e) {
					}

					try {
						gender = attr.getNamedItem("gender").getNodeValue();
					} catch (Exception e) {
					}

					try {
						yob = attr.getNamedItem("yob").getNodeValue();
					} catch (Exception e) {
					}

					try {
						co = attr.getNamedItem("co").getNodeValue();
					} catch (Exception e) {
					}

					try {
						house = attr.getNamedItem("house").getNodeValue();
					} catch (Exception e) {
					}

					try {
						street = attr.getNamedItem("street").getNodeValue();
					} catch (Exception e) {
					}

					try {
						lm = attr.getNamedItem("lm").getNodeValue();
					} catch (Exception e) {
					}

					try {
						loc = attr.getNamedItem("loc").getNodeValue();
					} catch (Exception e) {
					}

					try {
						 vtc = attr.getNamedItem("vtc").getNodeValue();
					} catch (Exception e) {
					}

					try {
						po = attr.getNamedItem("po").getNodeValue();
					} catch (Exception e) {
					}

					try {
						 dist = attr.getNamedItem("dist").getNodeValue();
					} catch (Exception e) {
					}

					try {
						subdist = attr.getNamedItem("subdist").getNodeValue();
					} catch (Exception e) {
					}

					try {
						state = attr.getNamedItem("state").getNodeValue();
					} catch (Exception e) {
					}

					try {
						pc = attr.getNamedItem("pc").getNodeValue();
					} catch (Exception e) {
					}

					try {
						dob = attr.getNamedItem("dob").getNodeValue();
					} catch (Exception e) {
					}

					Log.e("UIDValue", "read");
					Log.e("name", "read");
					Log.e("gender", "read");
					Log.e("yob", "read");
					Log.e("co", "read");
					Log.e("house", "read");
					Log.e("street", "read");
					Log.e("lm", "read");
					Log.e("loc", "read");
					Log.e("vtc", "read");
					Log.e("po", "read");
					Log.e("dist", "read");
					Log.e("subdist", "read");
					Log.e("state", "read");
					Log.e("pc", "read");
					Log.e("dob", "read");


					GlobalVariables.setBuyerAdharNumber(UIDValue);
					GlobalVariables.setIsAADHAAR(true);
					// A scan counts as successful once a matching element is found, even if its
					// uid attribute was missing and the stored number is "".
					isScanned = true;
					GlobalVariables.setBuyerName(name);

					GlobalVariables.setStateName(state);
					GlobalVariables.setDistrictName(dist);
					GlobalVariables.setSubDistrictName(subdist);
					GlobalVariables.setVillageName(vtc);
					GlobalVariables.setOwnerAdharNumber(UIDValue);

				}
			}
		} catch (Exception exc) {
			Log.e("QRCode scan", "exc..", exc);
		}
		return isScanned;
	}

	/**
	 * Returns true once a uid text node or a PrintLetterBarcodeData end tag has been handled. Any
	 * parse exception stops the loop, but the values already stored stay in place.
	 */
	public boolean parseAADHAARDetailsXML(String responseXML) {
		GlobalVariables.initializeAllSaleVariables();
		boolean isScanned = false;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
			xmlParser.setInput(stream, null);

			xmlParser.getEventType();
			String key_name = "";

			while (xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xmlParser.getEventType()) {
					case XmlPullParser.START_TAG:
						// key_name remembers the most recent start tag, so the text that follows
						// it can be routed to the matching global field.
						key_name = xmlParser.getName();
						break;
					case XmlPullParser.TEXT:
						String value = xmlParser.getText();
						if (key_name.equals("uid")) {
							GlobalVariables.setBuyerAdharNumber(value);
							GlobalVariables.setIsAADHAAR(true);
							isScanned = true;
						} else if (key_name.equals("name")) {
							GlobalVariables.setBuyerName(value);
						} else if (key_name.equals("state")) {
							GlobalVariables.setStateName(value);
						} else if (key_name.equals("dist")) {
							GlobalVariables.setDistrictName(value);
						} else if (key_name.equals("subdist")) {
							GlobalVariables.setSubDistrictName(value);
						} else if (key_name.equals("vtc")) {
							GlobalVariables.setVillageName(value);
						}

						// The tag name is cleared after its text is used, so text met later (for
						// example whitespace after an end tag) is not assigned to the same field
						// again.
						key_name = "";
						break;
					case XmlPullParser.END_TAG:
						// This branch is reached only when the element closes with no text in
						// between, as with a self-closing element, since text or a nested tag
						// would already have changed key_name.
						if (key_name.equals("PrintLetterBarcodeData")) {
							GlobalVariables.setBuyerAdharNumber(xmlParser.getAttributeValue(null, "uid"));
							GlobalVariables.setOwnerAdharNumber(xmlParser.getAttributeValue(null, "uid"));
							GlobalVariables.setIsAADHAAR(true);
							isScanned = true;
							GlobalVariables.setBuyerName(xmlParser.getAttributeValue(null, "name"));

							GlobalVariables.setStateName(xmlParser.getAttributeValue(null, "state"));
							GlobalVariables.setDistrictName(xmlParser.getAttributeValue(null, "dist"));
							GlobalVariables.setSubDistrictName(xmlParser.getAttributeValue(null, "subdist"));
							GlobalVariables.setVillageName(xmlParser.getAttributeValue(null, "vtc"));
						}

						key_name = "";
						break;
					default:
						break;
				}
				// The loop moves forward only here, so every branch above must fall through with
				// break rather than continuing the loop early.
				xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isScanned;
	}

	/**
	 * Each label is filled only when its stored value is non-blank after trimming; otherwise it
	 * keeps its layout text.
	 */
	public void showScannedDetails() {
		tv_adhar = findViewById(R.id.tv_qr_adharno);
		tv_name = findViewById(R.id.tv_qr_buyername);
		tv_state = findViewById(R.id.tv_qr_state);
		tv_dist = findViewById(R.id.tv_qr_dist);
		tv_subdist = findViewById(R.id.tv_qr_subdist);
		tv_village = findViewById(R.id.tv_qr_village);

		if (!(GlobalVariables.getBuyerName().toString().trim()).equalsIgnoreCase(""))
			tv_name.setText("BUYER NAME : "+GlobalVariables.getBuyerName());
		if (!(GlobalVariables.getBuyerAdharNumber().toString().trim()).equalsIgnoreCase(""))
			tv_adhar.setText("AADHAAR No : "+GlobalVariables.getBuyerAdharNumber());
		if (!(GlobalVariables.getVillageName().toString().trim()).equalsIgnoreCase(""))
			tv_village.setText("VILLAGE : "+GlobalVariables.getVillageName());
		if (!(GlobalVariables.getStateName().toString().trim()).equalsIgnoreCase(""))
			tv_state.setText("STATE : "+GlobalVariables.getStateName());
		if (!(GlobalVariables.getSubDistrictName().toString().trim()).equalsIgnoreCase(""))
			tv_subdist.setText("SUB-DISTRICT : "+GlobalVariables.getSubDistrictName());
		if (!(GlobalVariables.getDistrictName().toString().trim()).equalsIgnoreCase(""))
			tv_dist.setText("DISTRICT : "+GlobalVariables.getDistrictName());

		Button b = findViewById(R.id.bt_qr_next);
		// Next becomes clickable only after a scan is parsed successfully.
		b.setEnabled(true);
	}

	public void clickQRBack(View v) {
		finish();
	}

	/**
	 * The "from" extra tells the sale screen that the buyer came from a scan. This screen is
	 * finished first, so Back does not return to it.
	 */
	public void clickQRNext(View v) {
		finish();
		Intent intent = new Intent(QRScannerActivity.this,FertilizerSaleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from","QRScannerActivity");
		intent.putExtras(bundle);
		startActivity(intent);
	}

    /**
     * The dialog is not cancelable, so only its OK button closes it, and its window is sized to
     * 600 by 400.
     */
    private void showAlert(String msg)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(QRScannerActivity.this).create();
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
