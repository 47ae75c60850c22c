/*
 * Lets a retailer enter opening stock one table row at a time and sends all entered rows to a web
 * service as XML. Each row holds four cascading spinners (company, plant, product, unit), a
 * quantity field and an add button. Picking an item in one spinner fills the next one from
 * DBHelper and sets activity-wide progress flags that clickAdd checks before it accepts the row.
 * clickAdd copies the temporary ids held in GlobalVariables, plus the quantity, into parallel
 * lists indexed by row id minus one, then locks the row and appends a fresh one. clickSubmit
 * serializes those lists on a worker thread, posts them, parses the status reply and shows the
 * outcome on the UI thread.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * CompanyWiseSelectionActivity
 * 
 * Declares the opening stock company-wise for different products and submits
 * it to the server.
 * */

public class CompanyWiseSelectionActivity extends Activity {

	/**
	 * Static field that onCreate reassigns each time; addNewRow appends rows to whichever table it
	 * last pointed at.
	 */
	private static TableLayout tableLayout;
	ProgressDialog pd;
	CustomProgressDialog progressBar;
	/**
	 * Parallel lists in which index i describes the row whose view id is i + 1. The four id lists
	 * grow only in clickAdd, but stock gets a 0.0 slot for every row addNewRow creates, so stock
	 * is one entry longer than the id lists while a fresh row is open.
	 */
	List<String> plantId = new ArrayList<String>();
	List<String> companyId = new ArrayList<String>();
	List<String> productId = new ArrayList<String>();
	List<String> unitId = new ArrayList<String>();
	List<Double> stock = new ArrayList<Double>();
	/**
	 * Count of committed rows. addNewRow gives the next row the id loop + 1, so row ids run 1, 2,
	 * 3 and map to list index id - 1.
	 */
	private int loop = 0;
	/**
	 * Progress flags shared by all rows rather than kept per row. They track how far the row
	 * currently being edited has been filled, and they are cleared whenever a new row is created
	 * or a company is picked.
	 */
	boolean company = false, plant = false, product = false, unit = false;
	/**
	 * Written on the submit worker thread and read afterwards on the UI thread; it keeps its
	 * previous value when the request throws.
	 */
	boolean responseValidationSuccess = false;
	String TAG = "CompanyWiseSelection";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_wise_selection);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// To get the Mac ID from shared preferences on instance startup
		getMacId();

		// To get all the basic values as Retailer Id, PIN from the local
		// database on instance startup
		getValues();

		// getValues has to run before this, because it loads the retailer id shown here.
		TextView rID = findViewById(R.id.tv_manual_retail_id);
		rID.setText(" " + GlobalVariables.getRetailerID());

		tableLayout = findViewById(R.id.tbl_initialStock_manual);
		tableLayout.setDividerPadding(2);
		// Starts the table with one editable row whose id is 1.
		addNewRow();
	}

	/**
	 * Copies the stored MAC id from the DBT_POS preferences into GlobalVariables, or a fixed
	 * default when none is stored; any exception is swallowed and leaves GlobalVariables
	 * unchanged.
	 */
	private void getMacId() {
		try {
			SharedPreferences sharedPref_MacId = this.getSharedPreferences(
					"DBT_POS", Context.MODE_PRIVATE);
			String myMacId = sharedPref_MacId.getString("MacId",
					"02:00:00:00:00:00");
			GlobalVariables.setMacId(myMacId);
		} catch (Exception e) {

		}
	}

	/**
	 * Loads retailer details from the local database into GlobalVariables, where
	 * generateOpenStockUpdateXML later reads the retailer id, PIN and state short name.
	 */
	private void getValues() {
		// BASIC VALUE OF MOBILE DEVICE INITIALIZATION
		new DBHelper(this).initializeMachineVariablesFromDB();
		// DB HELPER
		DBHelper dbHelper = new DBHelper(this);

		// DATA TO BE RETRIEVED FROM DATABASE

		// Get Retailer Agency Name
		GlobalVariables.setAgencyName(dbHelper.getAgencyName());

		// Get Retailer ID
		GlobalVariables.setRetailerID(dbHelper.getRetailerId());

		// Get Retailer PIN
		GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());

		// Get State Short name
		GlobalVariables.setStateShortName(dbHelper.getStateShortName());

		// CHECK FOR AADHAAR OR MOBILE ENABLED
		if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
			// Set Application to AADHAR Mode
			GlobalVariables.setIsAADHAAR(true);

			// Get Retailer AADHAAR Number From DB
			try {
				// A failed lookup is ignored, so the logged-in number keeps whatever value it had
				// before.
				GlobalVariables
						.setLoggedInAADHAARNo(new DBHelper(this)
								.getRetailerAadhaar(
										GlobalVariables.getAgencyName())
								.getString(0));
			} catch (Exception ep) {
			}
		} else if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
			// Set Application to Mobile Number Mode
			GlobalVariables.setIsAADHAAR(false);

			// Get Retailer Mobile Number From DB
			try {
				// Only the flags yes and no are handled, compared case-insensitively; any other
				// value leaves the mode and both numbers untouched.
				GlobalVariables
						.setLoggedInMobileNo(new DBHelper(this)
								.getRetailerMobile(
										GlobalVariables.getAgencyName())
								.getString(0));
			} catch (Exception ep) {
			}
		}

		dbHelper.close();
	}

	/**
	 * Builds one row whose children must stay in this order, because the handlers look them up by
	 * index: 0 company, 1 plant, 2 product, 3 unit, 4 quantity, 5 add button.
	 */
	public void addNewRow() {
		// Creating a new row for table
		TableRow tbr = new TableRow(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT);
		// The id ties the row to list slot id - 1. For the first row loop is 0, so the id is 1 and
		// the slot is 0.
		tbr.setId(loop + 1);
		tbr.setLayoutParams(lp);
		tbr.setPadding(0, 5, 0, 5);

		// Creating and adding widgets to row
		addCompany(tbr);
		addPlant(tbr);
		addProduct(tbr);
		addUnit(tbr);
		addStock(tbr);
		addSubmitButton(tbr);
		// Reserves this row's stock slot so textChanged can call set on index id - 1 without going
		// out of range.
		stock.add(0.0);
		tableLayout.addView(tbr);
	}

	/**
	 * Only the company spinner is filled when it is created; the other three start without an
	 * adapter and are filled as the choices cascade.
	 */
	public void addCompany(TableRow tbr) {
		// Creating a new Spinner in dropdown mode
		final Spinner spr = new Spinner(this, Spinner.MODE_DROPDOWN);

		// Setting up the Spinner details/properties
		spr.setMinimumWidth(150);
		spr.setPrompt("Select Company");
		spr.setBackgroundColor(0xc60004ff);
		spr.setPopupBackgroundResource(R.color.spinnerBackground);

		spr.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// This callback also runs for the item a spinner shows once an adapter is
				// attached, so onCompanySelected ignores the placeholder text instead of treating
				// it as a choice.
				String companyName = parent.getSelectedItem().toString();
				onCompanySelected(companyName, spr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Loading company names from the database into the Spinner
		loadCompanySpinnerData(spr);

		// Adding Spinner to Row
		tbr.addView(spr);
	}

	public void addPlant(TableRow tbr) {
		// Creating a new Spinner in dropdown mode
		final Spinner spr = new Spinner(this, Spinner.MODE_DROPDOWN);

		// Setting up the Spinner details/properties
		spr.setMinimumWidth(150);
		spr.setPrompt("Select Plant");
		spr.setBackgroundColor(0xc60004ff);
		spr.setPopupBackgroundResource(R.color.spinnerBackground);

		spr.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String plantName = parent.getSelectedItem().toString();
				onCompanyPlantSelected(plantName, spr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		tbr.addView(spr);
	}

	public void addProduct(TableRow tbr) {
		// Creating a new Spinner in dropdown mode
		final Spinner spr = new Spinner(this, Spinner.MODE_DROPDOWN);

		// Setting up the Spinner details/properties
		spr.setMinimumWidth(150);
		spr.setPrompt("Select Product");
		spr.setBackgroundColor(0xc60004ff);
		spr.setPopupBackgroundResource(R.color.spinnerBackground);

		spr.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String productName = parent.getSelectedItem().toString();
				onCompanyPlantProductSelected(productName, spr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		tbr.addView(spr);
	}

	public void addUnit(TableRow tbr) {
		// Creating a new Spinner in dropdown mode
		final Spinner spr = new Spinner(this, Spinner.MODE_DROPDOWN);

		// Setting up the Spinner details/properties
		spr.setMinimumWidth(150);
		spr.setPrompt("Select Unit");
		spr.setBackgroundColor(0xc60004ff);
		spr.setPopupBackgroundResource(R.color.spinnerBackground);

		spr.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String unitName = parent.getSelectedItem().toString();
				onCompanyPlantProductUnitSelected(unitName, spr);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		tbr.addView(spr);
	}

	/**
	 * The quantity field starts disabled and not touch-focusable;
	 * onCompanyPlantProductUnitSelected enables it once a unit is chosen.
	 */
	public void addStock(TableRow tbr) {
		// Creating a new EditText and setting its parameters
		final EditText et_Stock = new EditText(this);
		et_Stock.setTextSize(12);
		et_Stock.setWidth(50);
		et_Stock.setHint("Qty.");
		et_Stock.setCursorVisible(false);
		et_Stock.setGravity(Gravity.CENTER);
		et_Stock.setInputType(InputType.TYPE_CLASS_NUMBER);
		et_Stock.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et_Stock.setSingleLine();
		et_Stock.setText("");
		et_Stock.setEnabled(false);
		et_Stock.setFocusableInTouchMode(false);

		et_Stock.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit comes back through here, including the setText("") that textChanged
				// issues itself.
				textChanged(et_Stock);
			}
		});

		// Adding EditText (Qty) to Row
		tbr.addView(et_Stock);
	}

	public void addSubmitButton(TableRow tbr) {
		final Button button = new Button(this);
		button.setText(R.string.add);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickAdd(button);
			}
		});

		// Adding Submit button to row
		tbr.addView(button);
	}

	/**
	 * Runs once per new row through addCompany, so it also resets the progress flags and each new
	 * row starts with nothing selected.
	 */
	public void loadCompanySpinnerData(Spinner spr) {
		clearAllFlags();

		DBHelper db = new DBHelper(this);
		// Spinner Drop down elements
		List<String> companyNameList = db.getInitialCompanyNames();

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_item, companyNameList);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_item);

		// attaching data adapter to spinner
		spr.setAdapter(dataAdapter);
	}

	/**
	 * Ignores the placeholder. Otherwise it clears the temporary ids in GlobalVariables and all
	 * flags, empties the product and unit spinners of this row, and fills the plant spinner from
	 * DBHelper using the company name.
	 */
	public void onCompanySelected(String companyName, Spinner spr) {
		if (!companyName.equals("Select Company")) {
			GlobalVariables.clearTempCompanyPlantProductUnitId();
			clearAllFlags();
			// The spinner's parent row is used to reach the sibling widgets by child index.
			TableRow tbr = (TableRow) spr.getParent();
			int id = tbr.getId();

			Spinner spr2 = ((Spinner) tbr.getChildAt(2));
			spr2.setAdapter(null);

			Spinner spr3 = ((Spinner) tbr.getChildAt(3));
			spr3.setAdapter(null);

			Spinner selSpr = ((Spinner) tbr.getChildAt(1));

			DBHelper db = new DBHelper(this);

			// Spinner Drop down elements
			List<String> plantNameList = db
					.getPlantsNameListAndSelectedCompanyId(companyName);

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_spinner_item, plantNameList);

			dataAdapter2
					.setDropDownViewResource(android.R.layout.simple_spinner_item);

			// attaching data adapter to spinner
			selSpr.setAdapter(dataAdapter2);

			// Set only after the plant list is loaded, so an exception from DBHelper leaves the
			// company unmarked.
			company = true;
		}
	}

	/**
	 * Refills this row's product spinner from the plant name and empties the unit spinner, since
	 * its units belonged to the previous product.
	 */
	public void onCompanyPlantSelected(String plantName, Spinner spr) {
		if (!plantName.equals("Select Plant")) {
			TableRow tbr = (TableRow) spr.getParent();
			int id = tbr.getId();

			Spinner spr3 = ((Spinner) tbr.getChildAt(3));
			spr3.setAdapter(null);

			// The company and plant flags are kept, so picking another plant keeps the company
			// choice valid.
			product = false;
			unit = false;

			Spinner selSpr = ((Spinner) tbr.getChildAt(2));

			DBHelper db = new DBHelper(this);

			// Spinner Drop down elements
			List<String> productNameList = db
					.getProductsNameListAndSelectedPlantId(plantName);

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_spinner_item, productNameList);

			dataAdapter3
					.setDropDownViewResource(android.R.layout.simple_spinner_item);

			// attaching data adapter to spinner
			selSpr.setAdapter(dataAdapter3);

			plant = true;
		}
	}

	/**
	 * Loads the units for the chosen product into child 3 and marks the product as chosen; the
	 * unit flag stays cleared until a unit is picked again.
	 */
	public void onCompanyPlantProductSelected(String productName, Spinner spr) {
		if (!productName.equals("Select Product")) {
			TableRow tbr = (TableRow) spr.getParent();
			int id = tbr.getId();

			unit = false;
			Spinner selSpr = ((Spinner) tbr.getChildAt(3));

			DBHelper db = new DBHelper(this);

			// Spinner Drop down elements
			List<String> unitNameList = db
					.getUnitsNameListAndSelectedProductId(productName);

			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(
					getApplicationContext(),
					android.R.layout.simple_spinner_item, unitNameList);

			dataAdapter3
					.setDropDownViewResource(android.R.layout.simple_spinner_item);

			// attaching data adapter to spinner
			selSpr.setAdapter(dataAdapter3);

			product = true;
		}
	}

	/**
	 * Enables the quantity field only once a unit is chosen, and asks DBHelper to resolve the id
	 * for the unit name.
	 */
	public void onCompanyPlantProductUnitSelected(String unitName, Spinner spr) {
		if (!unitName.equals("Select Unit")) {
			TableRow tbr = (TableRow) spr.getParent();
			int id = tbr.getId();

			EditText et_stock = ((EditText) tbr.getChildAt(4));

			et_stock.setEnabled(true);
			et_stock.setFocusableInTouchMode(true);

			DBHelper db = new DBHelper(this);
			// Resolve the id of the selected unit
			db.getUnitId(unitName);

			unit = true;
		}
	}

	/**
	 * Stores the typed quantity in the row's stock slot while it is at most 99999. For example,
	 * typing 500 in row 2 sets stock index 1 to 500.0. Typing 120000 sets an error and clears the
	 * field, and that clearing edit comes back here with empty text and returns. Parse failures
	 * are printed and leave the slot unchanged.
	 */
	public void textChanged(View v) {
		EditText et_Stock = ((EditText) v);
		TableRow tbr = (TableRow) et_Stock.getParent();
		if (!et_Stock.getText().toString().trim().isEmpty()) {
			try {
				// Ensure Opening stock quantity is at most 99999
				if (Double.valueOf(et_Stock.getText().toString()) <= 99999) {
					stock.set((tbr.getId() - 1),
							Double.valueOf(et_Stock.getText().toString()));
				} else {
					et_Stock.setError("Quantity should be less than or equal to 99999");
					et_Stock.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void clearAllFlags() {
		company = false;
		plant = false;
		product = false;
		unit = false;
	}

	/**
	 * Reports the first missing selection, in company, plant, product, unit order, and returns
	 * false; returns true only when all four flags are set.
	 */
	public boolean checkFlags() {
		if (!company) {
			showAlert("Please Select Company First");
			return false;
		} else if (!plant) {
			showAlert("Please Select Plant");
			return false;
		} else if (!product) {
			showAlert("Please Select Product");
			return false;
		} else if (!unit) {
			showAlert("Please Select Unit");
			return false;
		}
		return true;
	}

	/**
	 * Commits one row. Once checkFlags passes and the quantity is not empty, it inserts the
	 * temporary ids at index rowPosition - 1 of each id list and writes the quantity to the
	 * matching stock slot. It then disables every widget in the row so the values can no longer
	 * change, increments loop and appends the next row.
	 */
	public void clickAdd(Button button) {
		if (checkFlags()) {
			TableRow tbr = (TableRow) button.getParent();
			final int rowPosition = tbr.getId();
			EditText et_stock = (EditText) tbr.getChildAt(4);

			if (et_stock.getText().toString().trim().isEmpty()) {
				et_stock.setError("Cannot be empty");
			} else {
				try {
					// TESTING THE VALUES
					Log.e(TAG, "getTempCompanyId..." + GlobalVariables.getTempCompanyId());
					Log.e(TAG, "getTempPlantId..." + GlobalVariables.getTempPlantId());
					Log.e(TAG, "getTempProductId..." + GlobalVariables.getTempProductId());
					Log.e(TAG, "getTempUnitId..." + GlobalVariables.getTempUnitId());
					Log.e(TAG, "stock..." + et_stock.getText().toString());

					Log.e(TAG, "companyId..." + companyId.size());
					Log.e(TAG, "plantId..." + plantId.size());
					Log.e(TAG, "productId..." + productId.size());
					Log.e(TAG, "unitId..." + unitId.size());
					Log.e(TAG, "stock..." + stock.size());

					Log.e(TAG, "rowPosition..." + rowPosition);

					// Storing the selected values for this row
					companyId.add(rowPosition - 1,
							GlobalVariables.getTempCompanyId());
					plantId.add(rowPosition - 1,
							GlobalVariables.getTempPlantId());
					productId.add(rowPosition - 1,
							GlobalVariables.getTempProductId());
					unitId.add(rowPosition - 1, GlobalVariables.getTempUnitId());
					// Overwrites any value textChanged already stored, so the committed quantity
					// matches the text on screen.
					stock.set((rowPosition - 1),
							Double.valueOf(et_stock.getText().toString()));

					// Incremented before addNewRow so the new row gets the id loop + 1.
					loop++;

					// DISABLING THE ENTERED DATA OF THIS ROW BEFORE
					// ADDING ANOTHER NEW ROW FOR NEW ADDITION
					Spinner spr0 = ((Spinner) tbr.getChildAt(0));
					spr0.setEnabled(false);

					Spinner spr1 = ((Spinner) tbr.getChildAt(1));
					spr1.setEnabled(false);

					Spinner spr2 = ((Spinner) tbr.getChildAt(2));
					spr2.setEnabled(false);

					Spinner spr3 = ((Spinner) tbr.getChildAt(3));
					spr3.setEnabled(false);

					et_stock.setEnabled(false);
					button.setEnabled(false);

					// TESTING THE VALUES
					Log.e(TAG, "companyId content..." + companyId.toString());
					Log.e(TAG, "plantId content..." + plantId.toString());
					Log.e(TAG, "productId content..." + productId.toString());
					Log.e(TAG, "unitId content..." + unitId.toString());
					Log.e(TAG, "stock content..." + stock.toString());

					// ADDING THE NEW ROW AFTER THE FRESH DATA IS SUBMITTED BY
					// USER
					addNewRow();
				} catch (Exception e) {
					Log.e(TAG, "Exception..." + e.toString());
				}
			}
		}
	}

	/**
	 * Shows the progress dialog, then does the network work on a background thread and returns at
	 * once; the dialog is dismissed in the UI-thread block at the end. Only committed rows, the
	 * ones counted in companyId, are sent, and the open trailing row is not.
	 */
	public void clickSubmit(View view) {
		showProgressBar();
		new Thread(new Runnable() {
			public void run() {
				if (companyId.size() > 0) {
					String dataToSend = generateOpenStockUpdateXML();
					// A null request means serialization failed. Nothing is sent, and whatever
					// fail message is current gets shown.
					if (dataToSend != null) {
						try {
							String dataResponse = CallWebServices
									.hitHttpUrlConnection(
											"https://" + GlobalVariables.getWebServiceURL() + "/services/pos/OpeningStockPosDto.xml",
											dataToSend);
							// The response is retrieved sucessfully
							if (parseStockUpdateResponseXML(dataResponse)) {
								responseValidationSuccess = true;
							} else {
								responseValidationSuccess = false;
							}
						} catch (Exception ep) {
							// The Response has some error and is not yet
							// retrieved successfully
							ep.printStackTrace();
						}
					}
				} else {
					GlobalVariables.setFailMsg("Please Add Stock for Product");
				}

				// The dialogs have to be created on the UI thread, so the result is posted back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Used to Cancel the Progress Dialog if opened
						dismissProgressBar();

						// CHECK FOR RESPONSE VALIDATION SUCCESS
						if (responseValidationSuccess) {
							showResponseAlert(GlobalVariables.getFailMsg());
						} else {
							// With rows present, the response alert is used whether or not the
							// server reported success, and its OK button closes the screen. With
							// no rows, the plain alert keeps the user here to add stock.
							if (companyId.size() > 0) {
								showResponseAlert(GlobalVariables.getFailMsg());
							} else {
								showAlert(GlobalVariables.getFailMsg());
							}
						}
						// Resets the message so that a later attempt which gets no description,
						// such as a connection failure, shows this text.
						GlobalVariables.setFailMsg("Connection error.");
					}
				});
			}
		}).start();
	}

	public void clickBack(View view) {
		finish();
	}

	/**
	 * Serializes the retailer credentials, the committed rows and the state short name into one
	 * XML string, and returns null if serialization throws. Each committed row becomes a
	 * retailerOpeningStock element dated today in dd/MM/yyyy form.
	 */
	public String generateOpenStockUpdateXML() {
		// Request XML
		String SOAP_XML = null;

		// Current date used as the stock date
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String currentDate = df.format(new Date());

		try {
			// Create the XmlSerializer object
			XmlSerializer xmlSerializer = Xml.newSerializer();

			// Writer receiving the serialized XML
			StringWriter writer = new StringWriter();

			// Set the writer to the serailizer
			xmlSerializer.setOutput(writer);

			xmlSerializer.startTag("", "root");

			// Add RID to XML
			xmlSerializer.startTag("", "rid");
			// ----Value-------
			xmlSerializer.text(GlobalVariables.getRetailerID());
			// ----------------
			xmlSerializer.endTag("", "rid");

			// Add PIN to XML
			xmlSerializer.startTag("", "pin");
			// ----Value-------
			xmlSerializer.text(GlobalVariables.getRetailerPIN());
			// ----------------
			xmlSerializer.endTag("", "pin");

			// Add MAC ID to XML
			xmlSerializer.startTag("", "mac");
			// ----Value-------
			xmlSerializer.text(GlobalVariables.getMacId());
			// ----------------
			xmlSerializer.endTag("", "mac");

			// Add InterfaceType to XML
			xmlSerializer.startTag("", "interfaceType");
			// ----Value-------
			xmlSerializer.text("7");
			// ----------------
			xmlSerializer.endTag("", "interfaceType");

			// Add RetailerStockList
			xmlSerializer.startTag("", "retailerStockList");

			// Bounded by companyId, so the extra stock slot of the open row is never read.
			// Quantities are written with two decimals, so 250.0 becomes 250.00.
			for (int loop = 0; loop < companyId.size(); loop++) {
				// Declare RetailerOpeningStock
				xmlSerializer.startTag("", "retailerOpeningStock");

				// Add CompanyId

				xmlSerializer.startTag("", "companyId");
				// ----Value-------
				xmlSerializer.text(companyId.get(loop));
				// ----------------
				xmlSerializer.endTag("", "companyId");

				// Add PlantId

				xmlSerializer.startTag("", "plantId");
				// ----Value-------
				xmlSerializer.text(plantId.get(loop));
				// ----------------
				xmlSerializer.endTag("", "plantId");

				// Add ProductId

				xmlSerializer.startTag("", "productId");
				// ----Value-------
				xmlSerializer.text(productId.get(loop));
				// ----------------
				xmlSerializer.endTag("", "productId");

				// Add StockDate

				xmlSerializer.startTag("", "stockDate");
				// ----Value-------
				xmlSerializer.text(currentDate);
				// ----------------
				xmlSerializer.endTag("", "stockDate");

				// Add UnitId

				xmlSerializer.startTag("", "unitId");
				// ----Value-------
				xmlSerializer.text(unitId.get(loop));
				// ----------------
				xmlSerializer.endTag("", "unitId");

				// Add Quantity in MT

				xmlSerializer.startTag("", "quantityInMt");
				// ----Value-------
				xmlSerializer.text(String.format("%.2f", stock.get(loop)));
				// ----------------
				xmlSerializer.endTag("", "quantityInMt");

				// Close RetailerOpeningStock

				xmlSerializer.endTag("", "retailerOpeningStock");
			}
			xmlSerializer.endTag("", "retailerStockList");

			// Add State short Name

			xmlSerializer.startTag("", "stateShortName");
			// ----Value-------
			xmlSerializer.text(GlobalVariables.getStateShortName());
			// ----------------
			xmlSerializer.endTag("", "stateShortName");

			xmlSerializer.endTag("", "root");
			xmlSerializer.endDocument();

			SOAP_XML = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null here tells clickSubmit to skip the request.
		return SOAP_XML;
	}

	/**
	 * Walks the reply with a pull parser and pairs each text node with the start tag just before
	 * it. statusCode text equal to 0 makes the result true, and description text is stored as the
	 * fail message. For example, <statusCode>0</statusCode><description>Saved</description>
	 * returns true and sets the message to Saved. Malformed or null input is caught, and the
	 * result is whatever status was read up to that point.
	 */
	public boolean parseStockUpdateResponseXML(String xmlResponse) {

		XmlPullParser parser = Xml.newPullParser(); // Create
													// XmlPullParser

		// Name of the element whose text is expected next
		String element = "";
		boolean status = false;

		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			InputStream stream = new ByteArrayInputStream(
					xmlResponse.getBytes(StandardCharsets.UTF_8));
			parser.setInput(stream, null); // Set the Input to the
											// parser

			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
				// Check tag
				case XmlPullParser.START_TAG:
					element = parser.getName();
					break;

				case XmlPullParser.TEXT:
					String text = parser.getText();
					if (element.equals("statusCode")) {
						if (text.equalsIgnoreCase("0")) {
							status = true;
						}
					} else if (element.equals("description")) {
						GlobalVariables.setFailMsg(text);
					}

					// Clearing the element name means only the first text right after a start tag
					// counts, so text that follows an end tag is not matched to the previous
					// element.
					element = "";
					break;

				default:
					break;
				}

				// Move to the next tag
				parser.next();
			}
		} catch (XmlPullParserException pe) {
			pe.printStackTrace();
		} catch (Exception ep) {
			ep.printStackTrace();
		}
		return status;
	}

	// Show custom ProgressBar
	private void showProgressBar() {
		// Creates a new dialog for each submit; the field holds only the latest one for
		// dismissProgressBar.
		progressBar = new CustomProgressDialog(this);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.show();
	}

	// Dismiss custom ProgressBar
	private void dismissProgressBar() {
		// Dismisses only while the activity is still alive, because the worker thread can finish
		// after the user has left the screen.
		if (!isFinishing() && !isDestroyed() && progressBar != null) {
			progressBar.dismiss();
		}
	}

	/**
	 * Informational dialog whose OK button only closes the dialog, so the user stays on this
	 * screen.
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

	/**
	 * Same dialog as showAlert, except that OK also finishes the activity and ends the entry
	 * session.
	 */
	private void showResponseAlert(String msg) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setLayout(600, 400);
		alertDialog.setMessage(msg);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		alertDialog.show();
	}

}
