/*
 * Lets a retailer fetch past sale invoices from a web service and reprint one as a duplicate
 * receipt on a Bluetooth printer. On creation it loads the retailer's identity from the local
 * database into GlobalVariables. A worker thread then posts an XML request, parses the reply into
 * static parallel lists and copies each row into a local duplicate-bill table. Three cascading
 * spinners (date, then buyer, then invoice number) query that table. Choosing an invoice loads its
 * lines into the typed lists ending in Prt and shows them in a dialog whose PRINT button builds
 * receipt text and prints it in the background. The local table is emptied on creation, on
 * re-entry and on destroy.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.print.sdk.PrinterInstance;
import com.vallanor.pos.fertilizersale.printer.BlueToothPrint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DuplicateReceiptActivity extends Activity {

	private EditText et_adhar;
	private Button bt_submit, bt_reenter;
	private Spinner spr_date, spr_buyername, spr_invoice;
	private LinearLayout linearLayout;
	private String AADHAAR = null;
	/**
	 * dateInv holds the last real date chosen in the date spinner. The buyer spinner's listener
	 * passes it when filling invoice numbers, and onInvoiceNumberSelect uses it for the line
	 * query, so a date must be picked before either gives results.
	 */
	private String dateInv = null, invoiceInv = null;
	public boolean start = false;
	/**
	 * Written by the worker thread in clickDUPSubmit and read inside its runOnUiThread callback;
	 * it is reset to false before each request so an earlier success cannot carry over.
	 */
	boolean responseValidationSuccess = false;
	String TAG = "DuplicateReceipt";
	ProgressDialog pd;
	CustomProgressDialog progressBar;

	/**
	 * Raw string values from the server reply, one list per XML tag. Entries at the same index are
	 * meant to describe the same bill line, and parseXMLAndStoreData reads them position by
	 * position, sized by invNumber.
	 */
	public static List<String> invDate = new ArrayList<String>();
	public static List<String> invNumber = new ArrayList<String>();
	public static List<String> retailerId = new ArrayList<String>();
	public static List<String> buyerName = new ArrayList<String>();
	public static List<String> buyerAADHAAR = new ArrayList<String>();
	public static List<String> plantName = new ArrayList<String>();
	public static List<String> productName = new ArrayList<String>();
	public static List<String> unitName = new ArrayList<String>();
	public static List<String> unitIdList = new ArrayList<String>();
	public static List<String> qty = new ArrayList<String>();
	public static List<String> price = new ArrayList<String>();
	public static List<String> subsidyDuplicate = new ArrayList<String>();
	public static List<String> amt = new ArrayList<String>();

	/**
	 * Typed values for the lines of the single invoice picked in the spinner. Header fields are
	 * read from index 0, and line rows are built by walking the size of invNumberPrt.
	 */
	public static List<String> invDatePrt = new ArrayList<String>();
	public static List<String> invNumberPrt = new ArrayList<String>();
	public static List<String> retailerIdPrt = new ArrayList<String>();
	public static List<String> buyerNamePrt = new ArrayList<String>();
	public static List<String> buyerAADHAARPrt = new ArrayList<String>();
	public static List<String> plantNamePrt = new ArrayList<String>();
	public static List<String> productNamePrt = new ArrayList<String>();
	public static List<String> unitNamePrt = new ArrayList<String>();
	public static List<Double> qtyPrt = new ArrayList<Double>();
	public static List<Double> pricePrt = new ArrayList<Double>();
	public static List<Double> amtPrt = new ArrayList<Double>();
	public static List<Double> subsidyPrt = new ArrayList<Double>();
	/**
	 * Filled with one subsidy per line while showReceiptAndPrint builds the dialog, and later
	 * summed by generateDuplicateBillPrintData, so the dialog must be built before print data is
	 * generated.
	 */
	public static List<Double> subsidyMasterDuplicate = new ArrayList<Double>();

	/**
	 * Printer connection state, set only by mHandler in the shown code.
	 */
	private static boolean isConnected;
	private static IPrinterOpertion myOpertion;
	private static PrinterInstance mPrinter;

	/**
	 * Receipt text built by generateDuplicateBillPrintData just before PrintOperation starts; it
	 * is a static field, so it outlives this activity instance.
	 */
	public static String duplicateBillPrintData = "";
	// Intent request codes
	public static final int CONNECT_DEVICE = 1;
	public static final int ENABLE_BT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getValues must run before clickDUPSubmit, because the request XML is built from the
		// GlobalVariables values it loads. findViews must also run first, because clickDUPSubmit
		// disables the views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duplicate_receipt);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		findViews();
		getValues();
		handleOnClick();
		// The request is sent as soon as the screen opens, without waiting for the submit button.
		// It is built only from GlobalVariables, not from the text typed in et_adhar.
		clickDUPSubmit();
	}

	private void findViews() {
		et_adhar = findViewById(R.id.et_dup_addhar);
		bt_submit = findViewById(R.id.bt_dup_submit);
		bt_reenter = findViewById(R.id.bt_dup_retry);
		spr_date = findViewById(R.id.spr_dup_date);
		spr_buyername = findViewById(R.id.spr_dup_buyername);
		spr_invoice = findViewById(R.id.spr_dup_invoice);
		linearLayout = findViewById(R.id.linearlayout_dup_spr);
		// The spinner area stays hidden until populateInvoiceDateSpinner shows it after a
		// successful fetch.
		linearLayout.setVisibility(View.INVISIBLE);
	}

	private void getValues() {
		DBHelper db1 = new DBHelper(DuplicateReceiptActivity.this);
		// Empties the local duplicate-bill table first, so rows saved by an earlier visit do not
		// mix into the spinners.
		db1.deleteDuplicateTransactionContents();

		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		GlobalVariables.setAgencyName(db.getAgencyName());
		GlobalVariables.setRetailerID(db.getRetailerId());
		GlobalVariables.setRetailerPIN(db.getRetailerPin());
		GlobalVariables.setStateShortName(db.getStateShortName());

		// The Aadhaar flag decides which identifier is loaded. The "yes" branch sets the Aadhaar
		// user id, sent as aadharUserId; the "no" branch sets the mobile number, sent as
		// aadharMobile. Any other value sets neither and leaves the isAADHAAR flag unchanged.
		if (db.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
			GlobalVariables.setIsAADHAAR(true);
			Cursor c = null;
			try {
				DBHelper db2 = new DBHelper(
						DuplicateReceiptActivity.this);
				c = db2.getRetailerAadhaar(GlobalVariables.getAgencyName());
				// Any exception in this lookup is swallowed, which leaves the GlobalVariables
				// values as they were before; the request is still sent with them.
				GlobalVariables.setLoggedInAADHAARNo(c.getString(0));

				DBHelper db3 = new DBHelper(
						DuplicateReceiptActivity.this);

				GlobalVariables.setAadharUserId(db3.getUserAadhaarId(c
						.getString(0)));
			} catch (Exception ex) {

			}
		} else if ((db.getIsAadhaarEnabled()).equalsIgnoreCase("no")) {
			GlobalVariables.setIsAADHAAR(false);
			Cursor c = null;
			try {
				DBHelper db2 = new DBHelper(
						DuplicateReceiptActivity.this);

				c = db2.getRetailerMobile(GlobalVariables.getAgencyName());
				GlobalVariables.setLoggedInMobileNo(c.getString(0));
			} catch (Exception ex) {

			}
		}
		db.close();

	}

	private void handleOnClick() {
		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDUPSubmit();
			}
		});

		spr_date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Each selection is passed on as text; onDateSelect ignores the placeholder label,
				// so only a real date moves the cascade forward.
				String dateNameSel = parent.getSelectedItem().toString();
				onDateSelect(dateNameSel);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		spr_buyername.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				String buyerName = parent.getSelectedItem().toString();
				// Uses the dateInv field rather than a parameter, so this lists invoices for the
				// most recently chosen date and this buyer.
				populateInvoiceNumberSpinner(dateInv, buyerName);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		spr_invoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				String invoiceNumber = parent.getSelectedItem().toString();
				onInvoiceNumberSelect(invoiceNumber);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}

	public void clickDUPSubmit() {
		// Input and submit are disabled so a second request cannot start while one is in flight;
		// they stay disabled until clickReEnter turns them back on.
		et_adhar.setEnabled(false);
		bt_submit.setEnabled(false);
		responseValidationSuccess = false;

		showProgressBar();
		// Networking runs off the main thread because Android forbids network calls on the UI
		// thread. Results come back to the UI through runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String requestXML = generateDuplicateReceiptRequestXML();

				if (requestXML != null) {
					try {
						String response = CallWebServices.hitHttpUrlConnection(
								"https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml",
								requestXML);
						// A null or empty reply sets a connection failure message. A reply that
						// parses but has no invoice number also fails, and then shows whatever
						// "description" text the parser stored as the fail message.
						if (response != null && !response.equalsIgnoreCase("")) {
							responseValidationSuccess = parseXMLAndStoreData(response);
						} else {
							GlobalVariables
									.setFailMsg("Connection error. Please try again.");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Invoking the thread's result from UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressBar();
						if (responseValidationSuccess) {
							populateInvoiceDateSpinner();
						} else {
							showAlert(GlobalVariables.getFailMsg());
						}
						// Resets the shared fail message after every attempt, so a later failure
						// with no server description shows this generic text instead of an old
						// one.
						GlobalVariables
								.setFailMsg("Connection error.");
					}
				});

			}
		}).start();

	}

	/**
	 * Unlocks the input, hides the spinners and empties the local table. It does not send a new
	 * request; that needs the submit button.
	 */
	public void clickReEnter(View v) {
		et_adhar.setEnabled(true);
		bt_submit.setEnabled(true);
		et_adhar.setText("");
		linearLayout.setVisibility(View.INVISIBLE);

		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		db.deleteDuplicateTransactionContents();
	}

	public String generateDuplicateReceiptRequestXML() {
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setOutput(writer);
			// Produces a single root element with one child per field. When isAADHAAR is true the
			// child is aadharUserId, otherwise it is aadharMobile, so exactly one identity tag is
			// sent.
			xmlSerializer.startTag("", "root");

			// rid
			xmlSerializer.startTag("", "rid");
			xmlSerializer.text(GlobalVariables.getRetailerID());
			xmlSerializer.endTag("", "rid");
			// pin
			xmlSerializer.startTag("", "pin");
			xmlSerializer.text(GlobalVariables.getRetailerPIN());
			xmlSerializer.endTag("", "pin");
			// mac
			xmlSerializer.startTag("", "mac");
			xmlSerializer.text(GlobalVariables.getMacId());
			xmlSerializer.endTag("", "mac");

			if (GlobalVariables.isAADHAAR()) {
				// aadhar
				xmlSerializer.startTag("", "aadharUserId");
				xmlSerializer.text(GlobalVariables.getAadharUserId());
				xmlSerializer.endTag("", "aadharUserId");
			} else {
				// mobile number
				xmlSerializer.startTag("", "aadharMobile");
				xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
				xmlSerializer.endTag("", "aadharMobile");
			}

			// Interface Type
			xmlSerializer.startTag("", "interfaceType");
			xmlSerializer.text("7");
			xmlSerializer.endTag("", "interfaceType");

			// stateShortName
			xmlSerializer.startTag("", "stateShortName");
			xmlSerializer.text(GlobalVariables.getStateShortName());
			xmlSerializer.endTag("", "stateShortName");

			xmlSerializer.startTag("", "entity");
			xmlSerializer.text("genduplicatebillpos_1");
			xmlSerializer.endTag("", "entity");

			xmlSerializer.endTag("", "root");
			xmlSerializer.endDocument();
			// Any serializer exception returns null, and clickDUPSubmit then skips the network
			// call and reports failure.
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean parseXMLAndStoreData(String responseXMLFile) {
		// Every raw list is cleared before parsing, so each fetch starts from empty lists instead
		// of adding to the previous reply.
		invDate.clear();
		invNumber.clear();
		retailerId.clear();

		buyerName.clear();
		buyerAADHAAR.clear();

		plantName.clear();
		productName.clear();

		qty.clear();
		amt.clear();

		unitName.clear();
		price.clear();
		subsidyDuplicate.clear();

		if (parseResponseXML(responseXMLFile)) {
			Log.e(TAG, "invNumber list..." + invNumber.toString());
			Log.e(TAG, "invDate list..." + invDate.toString());
			Log.e(TAG, "invNumber list..." + invNumber.toString());
			// save in db
			if (invNumber.size() > 0) {
				// Each row reads every list at the same index. If any list is shorter than
				// invNumber, get throws and the empty catch skips that row, so only rows with a
				// value in every list reach the table.
				for (int loop = 0; loop < invNumber.size(); loop++) {
					try {
						DBHelper db = new DBHelper(
								DuplicateReceiptActivity.this);
						db.insertDuplicateBillData(invDate.get(loop),
								invNumber.get(loop), retailerId.get(loop),
								buyerName.get(loop), buyerAADHAAR.get(loop),
								plantName.get(loop), productName.get(loop),
								unitName.get(loop), qty.get(loop),
								price.get(loop), amt.get(loop),
								subsidyDuplicate.get(loop), "");
					} catch (Exception exc) {

					}
				}
				// Returns true whenever parsing found at least one invoice number, whether or not
				// every row was stored.
				return true;
			}

			return true;
		} else {
			return false;
		}
	}

	public void populateInvoiceDateSpinner() {
		// Resets the cascade by giving the date spinner a fresh list from the table and removing
		// the buyer and invoice adapters, so choices from an earlier date are not shown. The CLOSE
		// button of the receipt dialog calls this too.
		linearLayout.setVisibility(View.VISIBLE);

		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		List<String> labels = db.getInvoiceDateList();

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_spinner_item,
				labels);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		spr_date.setAdapter(dataAdapter);
		spr_invoice.setAdapter(null);
		spr_buyername.setAdapter(null);

	}

	public void onDateSelect(String dateSelected) {
		// The placeholder label is skipped, so dateInv keeps its previous value until a real date
		// is chosen.
		if (!dateSelected.equals("Select Date")) {
			dateInv = dateSelected;
			populateBuyerNameSpinner(dateInv);
		}

	}

	public void populateInvoiceNumberSpinner(String dateInv, String buyerName) {

		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		// Lists invoice numbers for the date and buyer pair; the invoice spinner's listener then
		// passes the choice to onInvoiceNumberSelect.
		List<String> labels = db.getInvoiceNumberList(dateInv, buyerName);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_spinner_item,
				labels);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		spr_invoice.setAdapter(dataAdapter);
	}

	public void populateBuyerNameSpinner(String dateInv) {
		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		List<String> labels = db.getBuyerNameList(dateInv);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(), android.R.layout.simple_spinner_item,
				labels);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		spr_buyername.setAdapter(dataAdapter);
	}

	public void onInvoiceNumberSelect(String invoiceNumberSelected) {

		// The placeholder label is ignored. For a real invoice, every Prt list is cleared before
		// loading, so only this invoice's lines are shown and printed.
		if (!invoiceNumberSelected.equals("Select Invoice Number")) {

			invDatePrt.clear();
			invNumberPrt.clear();
			retailerIdPrt.clear();
			buyerNamePrt.clear();
			buyerAADHAARPrt.clear();
			plantNamePrt.clear();
			productNamePrt.clear();
			unitNamePrt.clear();
			qtyPrt.clear();
			pricePrt.clear();
			amtPrt.clear();
			subsidyPrt.clear();

			DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
			Cursor c = db.getTransactionDuplicateBill(dateInv,
					invoiceNumberSelected);

			// Column positions 0 to 11 must match the column order returned by
			// getTransactionDuplicateBill; quantity, price, amount and subsidy are read as
			// doubles. The cursor is closed only when it had rows.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					invDatePrt.add(c.getString(0));
					invNumberPrt.add(c.getString(1));
					retailerIdPrt.add(c.getString(2));
					buyerNamePrt.add(c.getString(3));
					buyerAADHAARPrt.add(c.getString(4));
					plantNamePrt.add(c.getString(5));
					productNamePrt.add(c.getString(6));
					unitNamePrt.add(c.getString(7));
					qtyPrt.add(c.getDouble(8));
					pricePrt.add(c.getDouble(9));
					amtPrt.add(c.getDouble(10));
					subsidyPrt.add(c.getDouble(11));
				} while (c.moveToNext());
				c.close();
				if (invNumberPrt.size() > 0) {

					// Cleared here because showReceiptAndPrint adds one entry per line to each of
					// these lists.
					subsidyMasterDuplicate.clear();
					unitIdList.clear();

					showReceiptAndPrint();
				}
			}
		}
	}

	public void showReceiptAndPrint() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.dialogLayout);
		// PRINT is set as the negative button and CLOSE as the positive one. The print text is
		// generated before the background task starts, because PrintOperation prints whatever
		// duplicateBillPrintData holds at that moment.
		builder.setNegativeButton("PRINT",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// passing bill data for printing
						generateDuplicateBillPrintData();

						try {

							PrintOperation myPrint = new PrintOperation();
							myPrint.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									"duplicate_bill");
						} catch (Exception e) {
							Log.e("Printing", e.toString(), e);
						}

					}

				});

		builder.setPositiveButton("CLOSE",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						populateInvoiceDateSpinner();
					}

				});

		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle("Duplicate Bill");

		AlertDialog alertDialog = builder.create();

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dup_receipt_layout, null);

		alertDialog.setView(dialogLayout, 0, 0, 0, 0);

		TextView tv_date = dialogLayout
				.findViewById(R.id.tv_dup_invoicedate);
		tv_date.setText("INVOICE DATE : " + invDatePrt.get(0));

		TextView tv_invno = dialogLayout
				.findViewById(R.id.tv_dup_invoiceno);
		tv_invno.setText("INVOICE NUMBER : " + invNumberPrt.get(0));

		TextView tv_buyername = dialogLayout
				.findViewById(R.id.tv_dup_buyername);
		tv_buyername.setText("BUYER NAME : " + buyerNamePrt.get(0));

		TextView tv_buyeradhar = dialogLayout
				.findViewById(R.id.tv_dup_buyeradhar);
		// The label is chosen by the trimmed length of the buyer id: 10 shows EPIC, 16 shows KCC
		// and 12 shows Aadhaar. Any other length leaves the field with its layout default text.
		if (buyerAADHAARPrt.get(0).trim().length() == 10) {
			tv_buyeradhar.setText("EPIC NO. : " + buyerAADHAARPrt.get(0));
		} else if (buyerAADHAARPrt.get(0).trim().length() == 16) {
			tv_buyeradhar.setText("KCC NO. : " + buyerAADHAARPrt.get(0));
		} else if (buyerAADHAARPrt.get(0).trim().length() == 12) {
			tv_buyeradhar.setText("BUYER AADHAAR NO. : " + buyerAADHAARPrt.get(0));
		}

		TableLayout tbl = dialogLayout.findViewById(R.id.tbl_dup);
		for (int loopCount = 0; loopCount < invNumberPrt.size(); loopCount++) {

			// a new row for every bill line
			TableRow tbr = new TableRow(this);

			TableRow.LayoutParams lp = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT);
			tbr.setLayoutParams(lp);

			TextView textView;

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			textView.setText("" + plantNamePrt.get(loopCount));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.LEFT);
			tbr.addView(textView); // adding our textView to the row

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			textView.setText("" + productNamePrt.get(loopCount));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.LEFT);
			tbr.addView(textView); // adding our textView to the row

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			// Quantity, price and amount are shown with two decimals, for example 2.5 becomes
			// "2.50".
			textView.setText(String.format("%.2f", qtyPrt.get(loopCount)));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			tbr.addView(textView); // adding our textView to the row

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			textView.setText("" + unitNamePrt.get(loopCount));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			tbr.addView(textView); // adding our textView to the row

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			textView.setText(String.format("%.2f", pricePrt.get(loopCount)));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			tbr.addView(textView); // adding our textView to the row

			textView = new TextView(this);
			textView.setTextSize(12); // setting text size
			textView.setText(String.format("%.2f", amtPrt.get(loopCount)));
			textView.setTextColor(getResources()
					.getColor(R.color.buttonText));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			tbr.addView(textView); // adding our textView to the row

			// we add it to the table
			tbl.addView(tbr);

			DBHelper unitdb = new DBHelper(DuplicateReceiptActivity.this);
			// getUnitId returns nothing used here; the next line reads
			// GlobalVariables.getTempUnitId, so this call must come first for the unit id to match
			// this row.
			unitdb.getUnitId(unitNamePrt.get(loopCount));
			unitdb.close();

			unitIdList.add(GlobalVariables.getTempUnitId());

			subsidyMasterDuplicate.add(subsidyPrt.get(loopCount));
		}

		// The subsidy total is only logged here; the printed total is computed again in
		// generateDuplicateBillPrintData.
		Double Totalsubsidy = 0.0d;
		try {
			for (int loopCount = 0; loopCount < subsidyMasterDuplicate.size(); loopCount++) {
				Totalsubsidy = Totalsubsidy
						+ subsidyMasterDuplicate.get(loopCount);
			}
		} catch (Exception ex) {

		}
		Log.e(TAG, "duplicate subsidy........" + Totalsubsidy);

		alertDialog.show();

	}

	public boolean parseResponseXML(String strServerResponse) {
		XmlPullParser xmlPullParserObj = Xml.newPullParser();
		InputStream is = null;

		String tagName = "";
		try {
			xmlPullParserObj
					.setFeature(
							XmlPullParser.FEATURE_PROCESS_NAMESPACES,
							false);
			is = new ByteArrayInputStream(
					strServerResponse.getBytes(StandardCharsets.UTF_8));

			xmlPullParserObj.setInput(is, null);

			// The parser tracks the most recent start tag and files the next TEXT event under it.
			// An element with no text produces no TEXT event, so nothing is added for it and that
			// list ends up shorter than the others.
			while (xmlPullParserObj.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xmlPullParserObj.getEventType()) {
					case XmlPullParser.START_TAG:
						tagName = xmlPullParserObj.getName();
						break;
					case XmlPullParser.TEXT: {
						String text = xmlPullParserObj.getText();

						// A "description" element stores its text as the fail message that the UI
						// shows when no invoice numbers come back.
						if (tagName.equals("description")) {
							GlobalVariables.setFailMsg(text);
						} else if (tagName.equals("invoiceDate")) {
							invDate.add(text);
						} else if (tagName.equals("invoiceNumber")) {
							invNumber.add(text);
						} else if (tagName.equals("retailerId")) {
							retailerId.add(text);
						} else if (tagName.equals("buyerName")) {
							buyerName.add(text);
						} else if (tagName.equals("buyerAadharNo")) {
							buyerAADHAAR.add(text);
						} else if (tagName.equals("plantShortName")) {
							plantName.add(text);
						} else if (tagName.equals("productName")) {
							productName.add(text);
						} else if (tagName.equals("quantity")) {
							qty.add(text);
						} else if (tagName.equals("amount")) {
							amt.add(text);
						} else if (tagName.equals("unitName")) {
							unitName.add(text);
						} else if (tagName.equals("price")) {
							price.add(text);
						} else if (tagName.equals("subsidyPaid")) {
							subsidyDuplicate.add(text);
						}

						// only the first text after a start tag is taken
						tagName = "";
						break;
					}
					default:
						break;
				}

				xmlPullParserObj.next();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// Success means at least one invoiceNumber was read; a reply that carries only a
		// description returns false.
		if (invNumber.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the local table on exit, so fetched bills are kept only while this screen is
		// open.
		DBHelper db = new DBHelper(DuplicateReceiptActivity.this);
		db.deleteDuplicateTransactionContents();
		super.onDestroy();
	}

	private void showAlert(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		// Sets the dialog window size to 600 by 400 pixels before showing it; the dialog cannot be
		// cancelled by touching outside or pressing back, only by OK.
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

	private void generateDuplicateBillPrintData() {

		StringBuilder sb = new StringBuilder();

		sb.append("\n\n");
		sb.append("        DUPLICATE COPY\n");
		sb.append("      CASH/CREDIT RECEIPT       \n\n");
		sb.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
		String retID = GlobalVariables.getRetailerID();
		// Keeps the last three characters of the trimmed retailer id; for example, "R12345" prints
		// as "345". The trimmed id needs at least three characters, otherwise substring throws.
		retID = retID.trim().substring(retID.trim().length() - 3);
		sb.append("Retailer Id Last 3 Digits : " + retID + "\n");
		sb.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
		sb.append("Invoice No: " + invNumberPrt.get(0) + "\n");
		sb.append("Date : " + invDatePrt.get(0) + "\n");
		sb.append("................................\n");
		sb.append("Buyer Name : " + buyerNamePrt.get(0) + "\n");
		// Masks the buyer id so only its last four characters are printed. A 10-character id shows
		// six stars plus substring(6), a 16-character id twelve stars plus substring(12), and a
		// 12-character id eight stars plus substring(8). Other lengths print no id line.
		if (buyerAADHAARPrt.get(0).trim().length() == 10) {
			sb.append("Epic No. : ******"
					+ buyerAADHAARPrt.get(0).trim().substring(6) + "\n");
		} else if (buyerAADHAARPrt.get(0).trim().length() == 16) {
			sb.append("Kcc No. : ************"
					+ buyerAADHAARPrt.get(0).trim().substring(12) + "\n");
		} else if (buyerAADHAARPrt.get(0).trim().length() == 12) {
			sb.append("Aadhaar No. : ********"
					+ buyerAADHAARPrt.get(0).trim().substring(8) + "\n");
		}
		sb.append("................................\n");
		sb.append("Product-Plant\n");
		sb.append("Qty(Unit) | Unit/Price | Amt\n" + "................................\n");

		Double totalAmt = 0.0;
		for (int loopCount = 0; loopCount < invNumberPrt.size(); loopCount++) {
			// Each line prints price times quantity as its amount, for example 266.5 × 2.0 prints
			// 533.0. The total below sums the stored amount values instead. Doubles are joined as
			// text, so they print in Java's default form, such as "533.0".
			sb.append(productNamePrt.get(loopCount) + "-"
					+ plantNamePrt.get(loopCount) + "\n"
					+ String.valueOf(qtyPrt.get(loopCount)) + "("
					+ unitNamePrt.get(loopCount) + ") | "
					+ String.valueOf(pricePrt.get(loopCount)) + " | "
					+ pricePrt.get(loopCount) * qtyPrt.get(loopCount) + "\n\n");

			totalAmt = totalAmt + amtPrt.get(loopCount);
		}
		sb.append("................................\n");
		sb.append("TOTAL AMOUNT (Rs) :     " + totalAmt + "\n");
		sb.append("................................\n\n");

		Double Totalsubsidy = 0.0d;
		try {
			for (int loopCount = 0; loopCount < subsidyMasterDuplicate.size(); loopCount++) {
				Totalsubsidy = Totalsubsidy
						+ subsidyMasterDuplicate.get(loopCount);
			}
		} catch (Exception ex) {

		}
		sb.append("Subsidy Paid by Government\n");
		// The subsidy sum from subsidyMasterDuplicate is rounded to two places before printing.
		sb.append("to the company (Rs) : " + round(Totalsubsidy, 2) + "\n\n");
		sb.append("      ### Thank You ###");
		sb.append("\n\n\n\n\n");

		duplicateBillPrintData = sb.toString();
		Log.e(TAG, "duplicateBillPrintData...." + duplicateBillPrintData);
	}

	/**
	 * Rounds half up by scaling: for round(3.14159, 2) the factor is 100, 314.159 rounds to 314,
	 * and 314 / 100 gives 3.14. A negative places value throws IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		long tmp = Math.round(value * factor);
		return (double) tmp / factor;
	}

	/**
	 * Runs the Bluetooth print call off the UI thread; params[0] is the print type,
	 * "duplicate_bill" when started from the receipt dialog. Errors are only logged.
	 */
	private class PrintOperation extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				BlueToothPrint myPrint = new BlueToothPrint(
						DuplicateReceiptActivity.this);
				myPrint.printCall(params[0]);
			} catch (Exception e) {
				Log.e("Printing", e.toString(), e);
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				// A chosen device is opened on a new thread with the returned Intent, keeping the
				// connection work off the UI thread.
				case CONNECT_DEVICE:
					if (resultCode == Activity.RESULT_OK) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Log.e(TAG, "inside connect device..............");
								myOpertion.open(data);
							}
						}).start();
					}
					break;
				// If Bluetooth was enabled the device chooser opens; if the user declined, a toast
				// reports it. Any exception in either case is only logged.
				case ENABLE_BT:
					if (resultCode == Activity.RESULT_OK) {
						myOpertion.chooseDevice();
					} else {
						Toast.makeText(this, R.string.bt_not_enabled,
								Toast.LENGTH_SHORT).show();
					}
			}
		} catch (Exception e) {
			Log.e(TAG, "onActivityResult exc..." + e);
		}
	}

	// printer connection states: 101 connected, 102 disconnected, 103 failed
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Once connected, the handler fetches the printer and prints the duplicate bill
				// straight away.
				case 101:
					isConnected = true;
					mPrinter = myOpertion.getPrinter();
					BlueToothPrint blueToothPrint = new BlueToothPrint(
							DuplicateReceiptActivity.this);
					blueToothPrint.printDuplicateBill(getResources(), mPrinter);
					break;
				case 102:
					isConnected = false;
					break;
				case 103:
					isConnected = false;
					break;
				default:
					break;
			}
		}
	};

	private void showProgressBar() {
		// A new dialog is made on every call, and the field keeps only the latest one; touching
		// outside does not close it.
		progressBar = new CustomProgressDialog(DuplicateReceiptActivity.this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.show();
	}

	private void dismissProgressBar() {
		// The worker thread's callback can arrive after the user has left, so the dismiss is
		// skipped once the activity is finishing or destroyed.
		if (!isFinishing() && !isDestroyed() && progressBar != null) {
			progressBar.dismiss();
		}
	}

}
