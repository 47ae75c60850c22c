/*
 * Runs a fertilizer sale screen. On creation it copies retailer settings from the local database
 * into GlobalVariables. A background thread then posts a stock request and parses the XML reply
 * into static parallel lists indexed by stock row, and the UI thread builds one table row per
 * entry. Text watchers and a unit spinner on each row check quantity and price against the stock
 * and maximum price for the chosen unit, then write them back into the same lists. Submitting
 * totals the rows with positive quantity and price, serializes them into a sale XML request, and
 * on a reply builds four bill texts from those lists for SMS, sharing or Bluetooth printing.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SaleFertilizerActivity extends Activity {

    /**
     * Gate for the row watchers. populateOpeningStockForm sets it false while building rows and
     * true once every row is added. textChangedSaleQTY and textChangedPrice therefore write into
     * the lists only after all rows and their list slots exist.
     */
    public boolean start = false;
    public static int fontsize = 20;

    /**
     * Request codes matched in onActivityResult. CONNECT_DEVICE marks the device-picker result,
     * whose intent is passed on to open the port. ENABLE_BT marks the result of the Bluetooth
     * enable prompt.
     */
    public static final int CONNECT_DEVICE = 1;
    public static final int ENABLE_BT = 2;

    /**
     * Printer state kept in statics. mHandler sets isConnected and takes mPrinter from myOpertion
     * when message 101 arrives, and clears isConnected on 102 and 103.
     */
    private static boolean isConnected;
    private static PrinterInstance mPrinter;
    private static IPrinterOpertion myOpertion;

    /**
     * Written by the background threads and read in their runOnUiThread callbacks. They decide
     * between building the form or showing the success dialog, and showing an error alert.
     */
    boolean saleResponseValidationSuccess = false;
    boolean getOpeningStockResponseValidationSuccess = false;

    /**
     * Total of the sold rows, formatted to two decimals by calculateFinalBillAmt. The bill
     * builders parse it back with Double.parseDouble for the GST split and total line, so it must
     * be set before they run.
     */
    public static String finalAmount="";

    /**
     * Parallel per-row lists filled in reply order by parseOpeningStockXML. Index i in each list
     * refers to the same stock entry, and the table row built for it gets id i + 1, which the
     * watchers turn back into an index with id - 1. Being static, the lists outlive the activity
     * and are shared by every instance.
     */
    public static List<String> srNo = new ArrayList<String>();
    public static List<String> retailId = new ArrayList<String>();
    public static List<String> plantId = new ArrayList<String>();
    public static List<String> companyId = new ArrayList<String>();
    public static List<String> productId = new ArrayList<String>();

    /**
     * Stock per unit for each row, all derived from one stockInMT value. The 50kg list holds the
     * value as is, the 20kg list doubles it and the kg list multiplies it by 50.
     */
    public static List<Double> openingStock = new ArrayList<Double>();
    public static List<Double> openingStock50kg = new ArrayList<Double>();
    public static List<Double> openingStock20kg = new ArrayList<Double>();
    public static List<Double> openingStockkg = new ArrayList<Double>();

    /**
     * Maximum price per unit for each row. Each is the reply's mrp times the first, second or
     * third entry of unitConversionFactor, rounded to two decimals by formatting and parsing back.
     * textChangedPrice rejects typed prices above these whenever they are positive.
     */
    public static List<Double> mrp = new ArrayList<Double>();
    public static List<Double> mrp50kg = new ArrayList<Double>();
    public static List<Double> mrp20kg = new ArrayList<Double>();
    public static List<Double> mrpkg = new ArrayList<Double>();

    /**
     * mrpCust and saleQtyList hold the typed price and quantity for each row, and 0.0 when the box
     * is empty or the value was rejected. A row is sold only when both are above zero.
     */
    public static List<Double> mrpCust = new ArrayList<Double>();
    public static List<Double> saleQtyList = new ArrayList<Double>();
    /**
     * unitId and unit hold the id and name of each row's selected unit. unitNameList holds the
     * database unit names; its first three entries are matched to the 50kg, 20kg and kg lists in
     * that order, and unitConversionFactor is indexed the same way.
     */
    public static List<String> unitId = new ArrayList<String>();
    public static List<String> unitNameList = new ArrayList<String>();
    public static List<Double> unitConversionFactor = new ArrayList<Double>();
    public static List<String> unit = new ArrayList<String>();

    /**
     * subsidyAmount keeps the reply's subsidy text per row. subsidyMaster is rebuilt by
     * generateSaleUpdateXML with one scaled subsidy for each sold row whose unit id is 2, 3 or 4,
     * and the bill builders sum it.
     */
    public static List<String> subsidyAmount = new ArrayList<String>();
    public static List<Double> subsidyMaster = new ArrayList<Double>();

    /**
     * Bill texts rebuilt after each sale reply: the soft copy shown in the success dialog, the SMS
     * body, the shared text and the two-copy print text. clickSaleFertilizerSubmit empties them
     * first, so a failed sale leaves none of the previous sale's text behind.
     */
    public static String originalBillPrintData = "";
    public static String originalSoftBillData = "";
    public static String msgBillData = "";
    public static String whatsappBillPrintData = "";

    Button saleSumitButton;

    /**
     * A new dialog is created on each showProgressBar call and this field is overwritten, so
     * dismissProgressBar closes only the most recent one.
     */
    CustomProgressDialog progressBar;
    ProgressDialog progressDialog;

    String TAG = "SaleFertilizerActivity";

    /**
     * Locks the screen to landscape, then runs setup in a fixed order: machine values from the
     * database, the submit button lookup, the stored MAC id and retailer values into
     * GlobalVariables, the background stock load, and the click listener. The button must be found
     * before handleOnClick attaches to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_fertilizer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        initializeMachineVariables();
        findViews();
        getMacId();
        getValues();
        processSale();
        handleOnClick();
    }

    private void initializeMachineVariables() {
        // Delegates loading of the machine values to DBHelper on the UI thread during onCreate,
        // before any other step reads GlobalVariables.
        DBHelper db = new DBHelper(SaleFertilizerActivity.this);
        db.initializeMachineVariablesFromDB();
    }

    private void findViews() {
        saleSumitButton = findViewById(R.id.bt_sale_submit);
    }

    /**
     * Copies the stored MAC id from the private DBT_POS preferences into GlobalVariables, using
     * the fixed default string when none is saved. Any failure is swallowed and leaves
     * GlobalVariables as it was.
     */
    private void getMacId() {
        try {
            String myMacId;
            SharedPreferences pref = getSharedPreferences(
                    "DBT_POS", MODE_PRIVATE);
            myMacId = pref.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the agency, retailer id, PIN and state short name into GlobalVariables, then branches
     * on the Aadhaar flag text compared case-insensitively. "yes" loads the retailer's Aadhaar
     * number and the matching user id. "no" loads the mobile number. Any other text leaves the
     * flag unchanged, and lookup failures are swallowed so earlier values stay.
     */
    private void getValues() {
        DBHelper db = new DBHelper(SaleFertilizerActivity.this);
        GlobalVariables.setAgencyName(db.getAgencyName());
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setStateShortName(db.getStateShortName());
        if (db.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            try {
                Cursor c = new DBHelper(SaleFertilizerActivity.this).getRetailerAadhaar(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(c.getString(0));
                GlobalVariables.setAadharUserId(db.getUserAadhaarId(c.getString(0)));
            } catch (Exception e) {
            }
        } else if (db.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
            GlobalVariables.setIsAADHAAR(false);
            try {
                Cursor c = new DBHelper(SaleFertilizerActivity.this).getRetailerMobile(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInMobileNo(c.getString(0));
            } catch (Exception e) {
            }
        }
        db.close();
    }

    /**
     * The submit button's only action is clickSaleFertilizerSubmit, which disables the button
     * itself until the sale reply has been handled.
     */
    private void handleOnClick() {
        saleSumitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickSaleFertilizerSubmit();
            }
        });
    }

    /**
     * Loads the sale form off the UI thread. It builds the request XML and posts it; on any
     * non-null reply it refreshes unit factors and names, empties the row lists and parses the
     * reply. The UI thread then either builds the table or shows whatever fail message the parser
     * or an earlier step left in GlobalVariables.
     */
    private void processSale() {
        showProgressBar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xmlOpeningStockRequestData = null;
                XMLServices xmlServices = new XMLServices(SaleFertilizerActivity.this);
                String url = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml";
                xmlOpeningStockRequestData = xmlServices.generateSaleOpeningStockRequestXML();
                // A null request means no call is made. The flag then keeps its earlier value and
                // the UI step shows the stored fail message.
                if (xmlOpeningStockRequestData != null) {
                    try {
                        String responseData = CallWebServices.hitHttpUrlConnection(url, xmlOpeningStockRequestData);
                        if (responseData != null) {
                            DBHelper data = new DBHelper(SaleFertilizerActivity.this);
                            // Factors and names must be loaded before parsing. Each mrp tag
                            // multiplies by the first three factors, and the watchers later
                            // compare spinner text against these names.
                            unitConversionFactor = data.getUnitConversionFactorList();
                            unitNameList = data.getUnitList();
                            // Clearing right before the parse makes each list start at index 0,
                            // keeping indices aligned with the rows built next.
                            clearList();
                            getOpeningStockResponseValidationSuccess = parseOpeningStockXML(responseData);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "before dismiss progress bar..........");
                        dismissProgressBar();
                        // The form is built only after a successful parse. Otherwise the rows are
                        // never created and the submit button has no sold rows to send.
                        if (getOpeningStockResponseValidationSuccess) {
                            populateOpeningStockForm();
                        } else {
                            showAlert(GlobalVariables.getFailMsg());

                        }
                        // Resets the shared fail message to its default after it has been shown. A
                        // later failure that sets no message of its own then shows a connection
                        // error.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();

    }

    /**
     * Builds one header row in the title table and one row per srNo entry in the body table. For
     * each row it appends a 0.0 quantity and empty unit slots, so the watchers can call set at
     * index id - 1. Each data row's children sit at fixed positions that the watchers read by
     * index: 0 blank, 1 plant, 2 product, 3 stock, 4 unit spinner, 5 quantity, 6 price, 7 amount,
     * 8 subsidy.
     */
    public void populateOpeningStockForm() {
        start = false;
        TableLayout tbTile = findViewById(R.id.tbl_title_sale_fertilizer);
        TableLayout tbl = findViewById(R.id.tbl_sale_fertilizer);
        DBHelper db = new DBHelper(SaleFertilizerActivity.this);
        Log.e(TAG,"srNo.size()...."+srNo.size());
        Log.e(TAG,"saleQtyList...."+saleQtyList.toString());
        Log.e(TAG,"companyId...."+companyId.toString());
        Log.e(TAG,"plantId...."+plantId.toString());
        Log.e(TAG,"productId...."+productId.toString());
        // Runs once and adds the single header row. Its column widths are set separately from the
        // data rows below.
        for (int i = 0; i < 1; i++) {
            try {
                TableRow tbrow = new TableRow(this);
                TableRow.LayoutParams tbLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbrow.setId(i + 1);
                tbrow.setLayoutParams(tbLayout);
                TextView tvIndex = new TextView(this);
                tvIndex.setText("");
                tvIndex.setWidth(30);
                tvIndex.setTextSize(12);
                tvIndex.setTextAlignment(android.view.View.TEXT_ALIGNMENT_CENTER);
                tvIndex.setGravity(Gravity.CENTER_HORIZONTAL);
                tbrow.addView(tvIndex);


                TextView tvPlantName = new TextView(this);
                tvPlantName.setWidth(170);
                tvPlantName.setText("Plant name");
                tvPlantName.setTextColor(Color.WHITE);
                tvPlantName.setTextSize(12);
                tbrow.addView(tvPlantName);

                TextView tvProductName = new TextView(this);
                tvProductName.setWidth(170);
                tvProductName.setText("Product name");
                tvProductName.setTextColor(Color.WHITE);
                tvProductName.setTextSize(12);
                tbrow.addView(tvProductName);

                TextView tvInStock = new TextView(this);
                tvInStock.setWidth(100);
                tvInStock.setGravity(Gravity.CENTER_HORIZONTAL);
                tvInStock.setText("In stock");
                tvInStock.setTextColor(Color.WHITE);
                tvInStock.setTextSize(12);
                tbrow.addView(tvInStock);

                TextView tvUnit = new TextView(this);
                tvUnit.setWidth(170);
                tvUnit.setGravity(Gravity.CENTER_HORIZONTAL);
                tvUnit.setText("Unit");
                tvUnit.setTextColor(Color.WHITE);
                tvUnit.setTextSize(12);
                tbrow.addView(tvUnit);

                TextView tvQuantity = new TextView(this);
                tvQuantity.setWidth(100);
                tvQuantity.setText("Sale qty.");
                tvQuantity.setTextColor(Color.WHITE);
                tvQuantity.setTextSize(12);
                tbrow.addView(tvQuantity);

                TextView tvPrice = new TextView(this);
                tvPrice.setWidth(100);
                tvPrice.setText("Price");
                tvPrice.setTextColor(Color.WHITE);
                tvPrice.setTextSize(12);
                tbrow.addView(tvPrice);

                TextView tvTotalAmt = new TextView(this);
                tvTotalAmt.setText("Amt.");
                tvTotalAmt.setTextColor(Color.WHITE);
                tvTotalAmt.setTextSize(12);
                tvTotalAmt.setWidth(50);
                tbrow.addView(tvTotalAmt);

                TextView tvSubsidyAmt = new TextView(this);
                tvSubsidyAmt.setText("S.amt.");
                tvSubsidyAmt.setTextColor(Color.WHITE);
                tvSubsidyAmt.setTextSize(12);
                tbrow.addView(tvSubsidyAmt);

                tbTile.addView(tbrow);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < srNo.size(); i++) {
            final int location = i;
            try {
                // These appends give saleQtyList, unit and unitId one slot per row before any
                // watcher or spinner callback calls set on them.
                saleQtyList.add(0.00);
                unit.add("");
                unitId.add("");
                TableRow tbrow = new TableRow(this);
                TableRow.LayoutParams tbLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                // The id is the list index plus one. textChangedSaleQTY, textChangedPrice and
                // setStockPriceOnSelectingUnit read it back from the parent row.
                tbrow.setId(i+1);
                tbrow.setLayoutParams(tbLayout);
                // Column 1 of this cursor gives the plant name and column 2 the product name.
                Cursor cc = db.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                TextView tvIndex = new TextView(this);
                tvIndex.setText("");
                tvIndex.setTextSize(16);
                tvIndex.setTextAlignment(android.view.View.TEXT_ALIGNMENT_CENTER);
                tvIndex.setGravity(Gravity.CENTER_HORIZONTAL);
                tbrow.addView(tvIndex);


                TextView tvPlantName = new TextView(this);
                tvPlantName.setWidth(150);
                tvPlantName.setText(cc.getString(1));
                tvPlantName.setTextSize(12);
                tbrow.addView(tvPlantName);

                TextView tvProductName = new TextView(this);
                tvProductName.setWidth(150);
                tvProductName.setText(cc.getString(2));
                tvProductName.setTextSize(12);
                tbrow.addView(tvProductName);
                cc.close();
                // The helper is closed after this lookup and replaced below by a new one for the
                // unit list. The next row's name lookup then uses that new helper.
                db.close();

                TextView tvInStock = new TextView(this);
                tvInStock.setWidth(50);
                // The stock cell starts with the 50kg figure rounded to two places. The spinner's
                // first selection replaces it with the figure for the chosen unit.
                tvInStock.setText(""+round(openingStock50kg.get(i), 2));
                tvInStock.setTextSize(12);
                tbrow.addView(tvInStock);

                final Spinner spinnerUnit = new Spinner(this, Spinner.MODE_DROPDOWN);
                spinnerUnit.setPrompt("Select Unit");
                spinnerUnit.setBackgroundColor(0xc60004ff);
                spinnerUnit.setPopupBackgroundResource(R.color.spinnerBackground);

                // Choosing a unit calls setStockPriceOnSelectingUnit, which updates the shown
                // stock, records the unit name and id, and clears quantity and price.
                spinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        setStockPriceOnSelectingUnit(parent.getSelectedItem().toString(), spinnerUnit);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                db = new DBHelper(SaleFertilizerActivity.this);
                // The names come from the same getUnitList call that fills unitNameList, so the
                // spinner text can be compared with that list's entries by equals.
                List<String> unit_list = db.getUnitList();
                // Creating adapter for spinner
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        getApplicationContext(), android.R.layout.simple_spinner_item,
                        unit_list);
                // Drop down layout style
                dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
                // attaching data adapter to spinner
                spinnerUnit.setAdapter(dataAdapter);
                tbrow.addView(spinnerUnit);
                final EditText txtQty = new EditText(this);
                txtQty.setTextSize(12);
                txtQty.setHint("Qty.");
                txtQty.setCursorVisible(false);
                txtQty.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Digits only, so the quantity is a whole number. The price box below also accepts
                // a decimal point.
                txtQty.setInputType(InputType.TYPE_CLASS_NUMBER);
                txtQty.setSingleLine();
                txtQty.setText("");
                txtQty.setGravity(Gravity.CENTER);
                txtQty.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The list is updated first. The amount cell is then recomputed from the
                        // raw texts of this box and the price box at child 6: quantity 3 and price
                        // 250.5 show 751.5. An empty or unparseable box makes the amount 0.0.
                        textChangedSaleQTY(txtQty);
                        TableRow tbr = (TableRow) txtQty.getParent();
                        TextView tvAmt = (TextView) tbr.getChildAt(7);
                        EditText tvPr = (EditText) tbr.getChildAt(6);
                        TextView tvSubsidy = (TextView) tbr.getChildAt(8);
                        try {

                            tvAmt.setText(String.valueOf(round(Double.parseDouble(txtQty.getText().toString())
                                    * Double.parseDouble(tvPr.getText().toString()), 2)));

                        } catch (Exception e) {
                            Log.e(TAG,"exc..." + e);
                            tvAmt.setText("0.0");
                        }
                        // The shown subsidy divides the row's subsidyAmount by 20, 40 or 1000 for
                        // unit ids 2, 3 and 4, then multiplies by the quantity. For example, 500
                        // with id 2 and quantity 3 gives 500 / 20 * 3 = 75.0. Any other unit id
                        // leaves the cell unchanged, and a parse failure shows 0.0.
                        try {
                            if(unitId.get(location).equalsIgnoreCase("2")){
                                tvSubsidy.setText(String.valueOf(round((Double.parseDouble(subsidyAmount.get(location)))/20 * Double.parseDouble(txtQty.getText().toString()), 2)));
                            }else if(unitId.get(location).equalsIgnoreCase("3")){
                                tvSubsidy.setText(String.valueOf(round((Double.parseDouble(subsidyAmount.get(location)))/40 * Double.parseDouble(txtQty.getText().toString()), 2)));
                            }else if(unitId.get(location).equalsIgnoreCase("4")){
                                tvSubsidy.setText(String.valueOf(round((Double.parseDouble(subsidyAmount.get(location)))/1000 * Double.parseDouble(txtQty.getText().toString()), 2)));
                            }
                        } catch (Exception e) {
                            Log.e(TAG,"exc subsidy amt..." + e);
                            tvSubsidy.setText("0.0");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });
                tbrow.addView(txtQty);

                final EditText txtPrice = new EditText(this);
                txtPrice.setTextSize(12);
                txtPrice.setHint("Price");
                txtPrice.setCursorVisible(false);
                txtPrice.setImeOptions(EditorInfo.IME_ACTION_DONE);
                txtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                txtPrice.setSingleLine();
                txtPrice.setText("");
                txtPrice.setGravity(Gravity.CENTER);
                txtPrice.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // textChangedPrice may clear this box, which re-enters this watcher with
                        // empty text. Only the amount is refreshed here, since the subsidy depends
                        // on quantity and unit, not on price.
                        textChangedPrice(txtPrice);
                        TableRow tbr = (TableRow) txtQty.getParent();
                        TextView tvAmt = (TextView) tbr.getChildAt(7);
                        EditText tvPr = (EditText) tbr.getChildAt(6);
                        try {

                            tvAmt.setText(String.valueOf(round(Double.parseDouble(txtQty.getText().toString())
                                    * Double.parseDouble(tvPr.getText().toString()), 2)));

                        } catch (Exception e) {
                            Log.e(TAG,"exc..." + e);
                            tvAmt.setText("0.0");
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });
                tbrow.addView(txtPrice);

                // Amount and subsidy cells start at 0.0 and are then written only by the watchers
                // above.
                TextView tvAmt = new TextView(this);
                tvAmt.setGravity(Gravity.CENTER);
                tvAmt.setText("0.0");
                tvAmt.setTextSize(12);
                tvAmt.setWidth(40);
                tbrow.addView(tvAmt);

                TextView tvSubsidyAmt = new TextView(this);
                tvSubsidyAmt.setGravity(Gravity.CENTER);
                tvSubsidyAmt.setText("0.0");
                tvSubsidyAmt.setTextSize(12);
                tvSubsidyAmt.setWidth(40);
                tbrow.addView(tvSubsidyAmt);

                // Rows go into the body table in srNo order, which keeps the row id and the list
                // index in step.
                tbl.addView(tbrow);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"parse exc. stock avail...." + e.toString());
            }
        }
        // Set only after every row exists, so later edits are validated and stored.
        start = true;
    }

    /**
     * Empties every list that parseOpeningStockXML fills, plus unitId and saleQtyList, which
     * populateOpeningStockForm appends to. A new load then starts all of them at index 0.
     */
    private void clearList() {
        srNo.clear();
        retailId.clear();
        companyId.clear();
        plantId.clear();
        productId.clear();

        openingStock50kg.clear();
        openingStock20kg.clear();
        openingStockkg.clear();

        mrpCust.clear();
        mrp50kg.clear();
        mrp20kg.clear();
        mrpkg.clear();

        subsidyAmount.clear();
        unitId.clear();

        saleQtyList.clear();
    }

    /**
     * Pull-parses the stock reply and appends each element's text to the list for its tag. The
     * lists stay aligned only if every record carries each tag once and in record order. The
     * result is true unless a statusCode or description element appears, and a description also
     * becomes the fail message. A parse error is logged, and the flag is returned with whatever
     * had been appended.
     */
    public boolean parseOpeningStockXML(String dataXML) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        boolean returnValue = true;
        String tagName = "";
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            InputStream is = new ByteArrayInputStream(
                    dataXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(is, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // Only the most recent start tag is remembered; end tags are not handled.
                        tagName = xmlPullParser.getName();

                        break;

                    case XmlPullParser.TEXT:
                        String data = xmlPullParser.getText();
                        if (tagName.equals("sNo")) {
                            srNo.add(data);
                        } else if (tagName.equals("retailerId")) {
                            retailId.add(data);
                        } else if (tagName.equals("companyId")) {
                            companyId.add(data);
                        } else if (tagName.equals("plantId")) {
                            plantId.add(data);
                        } else if (tagName.equals("productId")) {
                            productId.add(data);
                        } else if (tagName.equals("stockInMT")) {
                            // A stockInMT of 3 gives 3 in the 50kg list, 6 in the 20kg list and
                            // 150 in the kg list.
                            openingStock50kg.add(Double.valueOf(data));
                            openingStock20kg.add(Double.valueOf(data) * 2);
                            openingStockkg.add(Double.valueOf(data) * 50);
                        } else if (tagName.equals("mrp")) {
                            // mrpCust gets a 0.0 slot per row here, ready for the typed price. An
                            // mrp of 10 with a first factor of 1.5 gives 15.00, parsed back to
                            // 15.0 for the 50kg list.
                            mrpCust.add(0.0);
                            mrp50kg.add(Double.valueOf(String.format("%.2f", Double.valueOf(data) * unitConversionFactor.get(0))));
                            mrp20kg.add(Double.valueOf(String.format("%.2f", Double.valueOf(data) * unitConversionFactor.get(1))));
                            mrpkg.add(Double.valueOf(String.format("%.2f", Double.valueOf(data) * unitConversionFactor.get(2))));
                        } else if (tagName.equals("subsidyAmount")) {
                            subsidyAmount.add(data);
                        } else if (tagName.equals("statusCode")) {
                            // Any status code, whatever its value, marks this stock reply as a
                            // failure.
                            returnValue = false;

                        } else if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(data);
                            returnValue = false;

                        }

                        // Clearing the tag keeps whitespace text between elements, which arrives
                        // without a new start tag, from being taken as a second value of the same
                        // field.
                        tagName = "";
                        break;
                }
                // Advancing at the bottom of the loop lets the switch read the event the parser is
                // currently on, starting with START_DOCUMENT, which matches no case.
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
     * Checks a typed quantity against the stock for the unit chosen in the row's spinner and
     * stores it at index id - 1, or stores 0.0 and sets an error. A value is kept only if it is
     * below 999.99, above zero, and no more than the stock list matching the unit name's position
     * in unitNameList. With 6 in stock for the second unit, 7 is rejected and 6 is kept.
     */
    public void textChangedSaleQTY(View view) {
        if (start) {
            EditText edt_Stock = (EditText) view;
            TableRow tbr = (TableRow) edt_Stock.getParent();
            int id = tbr.getId();
            Spinner spr = (Spinner) tbr.getChildAt(4);
            String unit = spr.getSelectedItem().toString();
            Log.d("unit changeQTY", unit);
            // Empty text or a parse error stores 0.0. A unit matching none of the first three
            // names leaves the slot unchanged.
            if (!edt_Stock.getText().toString().isEmpty()) {
                try {
                    if (Double.valueOf(edt_Stock.getText().toString()) < 999.99) {
                        if (unit.equals(unitNameList.get(0))) {
                            if (Double.valueOf(edt_Stock.getText().toString().trim()) <= openingStock50kg.get(id - 1) && Double.valueOf(edt_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(id - 1, Double.valueOf(edt_Stock.getText().toString().trim()));
                            } else {
                                edt_Stock.setError("Invalid Quantity");
                                saleQtyList.set(id - 1, 0.0);
                            }
                        } else if (unit.equals(unitNameList.get(1))) {
                            if (Double.valueOf(edt_Stock.getText().toString().trim()) <= openingStock20kg.get(id - 1) && Double.valueOf(edt_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(id - 1, Double.valueOf(edt_Stock.getText().toString().trim()));
                            } else {
                                edt_Stock.setError("Invalid Quantity");
                                saleQtyList.set(id - 1, 0.0);
                            }
                        } else if (unit.equals(unitNameList.get(2))) {
                            if (Double.valueOf(edt_Stock.getText().toString().trim()) <= openingStockkg.get(id - 1) && Double.valueOf(edt_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(id - 1, Double.valueOf(edt_Stock.getText().toString().trim()));
                            } else {
                                edt_Stock.setError("Invalid Quantity");
                                saleQtyList.set(id - 1, 0.0);
                            }
                        }

                    } else {
                        edt_Stock.setError("Cannot exceed 999.99");
                        saleQtyList.set(id - 1, 0.0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    saleQtyList.set(id - 1, 0.0);
                }
            } else {
                saleQtyList.set(id - 1, 0.0);
            }
        }
        Log.e(TAG,"saleQtyList entered...."+saleQtyList.toString());
    }

    /**
     * Checks a typed price against the row's maximum for the chosen unit and stores it in mrpCust
     * at id - 1. If that maximum is positive and the price exceeds it, the box is cleared with an
     * error naming the limit. A maximum of 0 lets any positive price through. For a maximum of
     * 266.5, 270 is rejected and 266.5 is kept.
     */
    public void textChangedPrice(View view) {
        if (start) {
            EditText edt_price = (EditText) view;
            TableRow tbr = (TableRow) edt_price.getParent();
            int id = tbr.getId();
            Spinner spr = (Spinner) tbr.getChildAt(4);
            String unit = spr.getSelectedItem().toString();
            Log.d("unit changePrice", unit);
            if (!edt_price.getText().toString().isEmpty()) {
                try {
                    if (unit.equals(unitNameList.get(0))) {
                        if(mrp50kg.get(id-1)>0){
                            if (Double.valueOf(edt_price.getText().toString().trim()) > mrp50kg.get(id - 1)) {
                                edt_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrp50kg.get(id - 1)));
                                // Clearing the text re-enters this method through the watcher with
                                // empty text, which also stores 0.0. The return stops this call
                                // from going on to parse the cleared text.
                                edt_price.setText("");
                                mrpCust.set(id - 1, 0.0);
                                return;
                            }
                        }
                        // Reached when the price is within a positive maximum or the maximum is
                        // zero. Zero or negative input still fails here and is cleared.
                        if ((Double.valueOf(edt_price.getText().toString().trim()) <= mrp50kg.get(id - 1) || (mrp50kg.get(id - 1) == 0))
                                && Double.valueOf(edt_price.getText().toString().trim()) > 0) {
                            mrpCust.set(id - 1, Double.valueOf(edt_price.getText().toString().trim()));

                        } else {
                            edt_price.setError("Invalid Amount");
                            edt_price.setText("");
                            mrpCust.set(id - 1, 0.0);
                        }
                    } else if (unit.equals(unitNameList.get(1))) {
                        if(mrp20kg.get(id-1)>0){
                            if (Double.valueOf(edt_price.getText().toString().trim()) > mrp20kg.get(id - 1)) {
                                edt_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrp20kg.get(id - 1)));
                                edt_price.setText("");
                                mrpCust.set(id - 1, 0.0);
                                return;
                            }
                        }
                        if ((Double.valueOf(edt_price.getText().toString().trim()) <= mrp20kg.get(id - 1) || (mrp20kg.get(id - 1) == 0))
                                && Double.valueOf(edt_price.getText().toString().trim()) > 0) {
                            mrpCust.set(id - 1, Double.valueOf(edt_price.getText().toString().trim()));

                        } else {
                            edt_price.setError("Invalid Amount");
                            edt_price.setText("");
                            mrpCust.set(id - 1, 0.0);
                        }
                    } else if (unit.equals(unitNameList.get(2))) {
                        if(mrpkg.get(id-1)>0){
                            if (Double.valueOf(edt_price.getText().toString().trim()) > mrpkg.get(id - 1)) {
                                edt_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrpkg.get(id - 1)));
                                edt_price.setText("");
                                mrpCust.set(id - 1, 0.0);
                                return;
                            }
                        }
                        if ((Double.valueOf(edt_price.getText().toString().trim()) <= mrpkg.get(id - 1) || (mrpkg.get(id - 1) == 0))
                                && Double.valueOf(edt_price.getText().toString().trim()) > 0) {
                            mrpCust.set(id - 1, Double.valueOf(edt_price.getText().toString().trim()));

                        } else {
                            edt_price.setError("Invalid Amount");
                            edt_price.setText("");
                            mrpCust.set(id - 1, 0.0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mrpCust.set(id - 1, 0.0);
                }
            }else{
                mrpCust.set(id - 1, 0.0);
            }
        }
    }

    /**
     * Applies a unit choice to its row. It records the unit name and its database id at id - 1,
     * shows the stock figure for that unit, and clears the quantity and, for any of the first
     * three names, the price. Clearing those boxes fires their watchers, which reset saleQtyList
     * and mrpCust to 0.0 once start is true, so an old quantity or price is not kept under a new
     * unit.
     */
    public void setStockPriceOnSelectingUnit(String unitNm, Spinner spr) {
        try {
            TableRow tbr = (TableRow) spr.getParent();
            int id = tbr.getId();

            TextView tvStock = (TextView) tbr.getChildAt(3);
            EditText tvPrice = (EditText) tbr.getChildAt(6);
            EditText txtQty = (EditText) tbr.getChildAt(5);

            unit.set(id - 1, unitNm);
            DBHelper db = new DBHelper(SaleFertilizerActivity.this);
            // stores the selected unit's id in GlobalVariables
            db.getUnitId(unitNm);
            db.close();
            // Must follow getUnitId, which puts the id into GlobalVariables for this read.
            unitId.set(id - 1, GlobalVariables.getTempUnitId());
            txtQty.setText("");
            if (unitNm.equals(unitNameList.get(0))) {
                tvStock.setText(String.valueOf(round(openingStock50kg.get(id - 1), 2)));
                tvPrice.setText("");
            } else if (unitNm.equals(unitNameList.get(1))) {
                tvStock.setText(String.valueOf(round(openingStock20kg.get(id - 1), 2)));
                tvPrice.setText("");
            } else if (unitNm.equals(unitNameList.get(2))) {
                tvStock.setText(String.valueOf(round(openingStockkg.get(id - 1), 2)));
                tvPrice.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A row counts as sold only when both its stored quantity and stored price are above zero. The
     * total, the request XML and every bill use this same test, so they all list the same rows.
     */
    public boolean selectProductsFromListForSale(int id) {

        boolean flag = false;
        if (saleQtyList.get(id) > 0){
            if(mrpCust.get(id) > 0)
                flag = true;
        }
        return flag;
    }

    public void clickSaleFertilizerBack(View view){
        finish();
    }

    /**
     * Disables the button while a sale is in progress and empties the bill texts, then totals,
     * builds and posts the sale XML on a background thread. Order matters: calculateFinalBillAmt
     * sets the total that the XML embeds, and generateSaleUpdateXML sets the invoice number and
     * subsidyMaster that the bill builders read. On failure the UI step re-enables the button and
     * shows the fail message.
     */
    public void clickSaleFertilizerSubmit() {
        saleSumitButton.setEnabled(false);
        saleSumitButton.setBackgroundResource(R.drawable.disabled_btn);
        showProgressBar();
        originalSoftBillData = "";
        msgBillData = "";
        whatsappBillPrintData = "";
        originalBillPrintData = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                calculateFinalBillAmt();
                String saleURL = "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/salePos.xml";
                String xmldata = generateSaleUpdateXML();
                if (xmldata != null) {
                    try {
                        String response = CallWebServices.hitHttpUrlConnection(saleURL,
                                xmldata);
                        // The bills are built for any non-empty reply, whether or not
                        // parseSendResponseXML reported success. Only the success flag decides
                        // which dialog appears.
                        if (response != null && !response.equalsIgnoreCase("")) {
                            saleResponseValidationSuccess = parseSendResponseXML(response);
                            Log.e(TAG,"srNo.size()....."+srNo.size());
                            Log.e(TAG,"srNo.toString()....."+srNo.toString());
                            Log.e(TAG,"companyId.size()....."+companyId.size());
                            Log.e(TAG,"companyId.toString()....."+companyId.toString());
                            Log.e(TAG,"plantId.size()....."+plantId.size());
                            Log.e(TAG,"plantId.toString()....."+plantId.toString());
                            Log.e(TAG,"productId.size()....."+productId.size());
                            Log.e(TAG,"productId.toString()....."+productId.toString());
                            Log.e(TAG,"unitId.size()....."+unitId.size());
                            Log.e(TAG,"unitId.toString()....."+unitId.toString());
                            Log.e(TAG,"saleQtyList.size()....."+saleQtyList.size());
                            Log.e(TAG,"saleQtyList.toString()....."+saleQtyList.toString());
                            Log.e(TAG,"mrpCust.size()....."+mrpCust.size());
                            Log.e(TAG,"mrpCust.toString()....."+mrpCust.toString());
                            generateSoftCopyOriginalBill();
                            generateMsgBill();
                            generateWhatsappBillData();
                            generateOriginalBillPrintData();
                        }else{
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if (saleResponseValidationSuccess) {
                            // The success dialog shows the soft-copy text and offers the other
                            // three bill texts built above.
                            showSuccessAlert(originalSoftBillData);
                        } else {
                            saleSumitButton.setEnabled(true);
                            saleSumitButton.setBackgroundResource(R.drawable.menu);
                            showAlert(GlobalVariables.getFailMsg());

                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Receives printer connection messages on the looper of the thread that created the activity.
     * Message 101 records the connection, takes the printer from myOpertion, prints the original
     * bill and closes the activity. Messages 102 and 103 only mark the printer as disconnected.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    isConnected = true;
                    mPrinter = myOpertion.getPrinter();
                    new BlueToothPrint(SaleFertilizerActivity.this);
                    BlueToothPrint.printOriginalBill(getResources(),
                            mPrinter);
                    finish();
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

    /**
     * A device-picker result with RESULT_OK opens the port on a new thread, passing the returned
     * intent. An enable-Bluetooth result with RESULT_OK moves on to choosing a device; otherwise a
     * toast says Bluetooth is not enabled. Any exception is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case CONNECT_DEVICE:
                    // When DeviceList brings the result
                    if (resultCode == Activity.RESULT_OK) {
                        // Open Port
                        new Thread(new Runnable(){
                            public void run() {
                                myOpertion.open(data);
                            }}).start();
                    }
                    break;
                case ENABLE_BT:// When the request to enable Bluetooth returns
                    if (resultCode == Activity.RESULT_OK) {
                        // Bluetooth is now enabled, so set up a session
                        myOpertion.chooseDevice();

                    } else {
                        // User did not enable Bluetooth or an error
                        Toast.makeText(this, R.string.bt_not_enabled,
                                Toast.LENGTH_SHORT).show();

                    }
                    break;

                default:
                    break;
            }
        } catch (Exception exc) {
            Log.e(TAG,"onActivityResult exc..." + exc);
        }
    }

    public void saveSaleTransaction() {

    }

    /**
     * Serializes the sale into the request XML and returns it, or null if serialization throws.
     * While writing, it also stores the current date and time in GlobalVariables, derives the
     * invoice number from them, and rebuilds subsidyMaster for the sold rows. It must therefore
     * run after calculateFinalBillAmt and before the bill builders.
     */
    public String generateSaleUpdateXML() {
        String xmlData = null;
        // Date and time are formatted once here with the default locale. The invoiceDate tag and
        // the invoice number both read these stored values back.
        SimpleDateFormat dateToDB = new SimpleDateFormat("dd/MM/yyyy");
        String date = dateToDB.format(new Date());
        GlobalVariables.setDate(date);
        SimpleDateFormat dateToRenew = new SimpleDateFormat("HH:mm:ss");
        String time = dateToRenew.format(new Date());
        GlobalVariables.setTime(time);
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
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

            xmlSerializer
                    .startTag("", "aadharUserId");
            xmlSerializer.text(GlobalVariables.getAadharUserId());
            xmlSerializer
                    .endTag("", "aadharUserId");

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "retailerSaleList");
            xmlSerializer.startTag("", "retailerSale");

            xmlSerializer.startTag("", "buyerId");
            xmlSerializer.text(GlobalVariables.getBuyerId());
            xmlSerializer.endTag("", "buyerId");

            // One buyer identity form is sent: the owner's Aadhaar number when that mode is on,
            // otherwise the other ID type and number.
            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "ownerAadharNo");
                xmlSerializer.text(GlobalVariables.getOwnerAdharNumber());
                xmlSerializer.endTag("", "ownerAadharNo");

            } else {
                xmlSerializer
                        .startTag("", "otherIDType");
                xmlSerializer
                        .text(GlobalVariables.getIdType());
                xmlSerializer.endTag("", "otherIDType");

                xmlSerializer
                        .startTag("", "otherIDNumber");
                xmlSerializer
                        .text(GlobalVariables.getIdNumber());
                xmlSerializer.endTag("", "otherIDNumber");
            }

            xmlSerializer.startTag("", "buyerName");
            xmlSerializer.text(GlobalVariables.getBuyerName());
            xmlSerializer.endTag("", "buyerName");

            xmlSerializer.startTag("", "fatherSpouseName");
            xmlSerializer.text(GlobalVariables.getFatherSpouseName());
            xmlSerializer.endTag("", "fatherSpouseName");

            xmlSerializer.startTag("", "aadharState");
            xmlSerializer.text(GlobalVariables.getAadharState());
            xmlSerializer.endTag("", "aadharState");

            xmlSerializer.startTag("", "aadharDistrict");
            xmlSerializer.text(GlobalVariables.getAadharDistrict());
            xmlSerializer.endTag("", "aadharDistrict");


            xmlSerializer.startTag("", "invoiceDate");
            xmlSerializer.text(GlobalVariables.getDate());
            xmlSerializer.endTag("", "invoiceDate");

            // The invoice number is the retailer id followed by the date without slashes and the
            // time without colons, which adds 8 + 6 digits for these patterns.
            String invoiceDate = GlobalVariables.getDate();
            invoiceDate = invoiceDate.replace("/","");
            String currentTimeInvoice = GlobalVariables.getTime();
            currentTimeInvoice = currentTimeInvoice.replace(":","");
            GlobalVariables.setInvoiceNumber(GlobalVariables.getRetailerID()+invoiceDate+currentTimeInvoice);

            xmlSerializer.startTag("", "invoiceNumber");
            xmlSerializer.text(GlobalVariables.getInvoiceNumber());
            xmlSerializer.endTag("", "invoiceNumber");

            xmlSerializer.startTag("", "ekycTxnId");
            xmlSerializer.text(GlobalVariables.getekycTxnId());
            xmlSerializer.endTag("", "ekycTxnId");

            xmlSerializer.startTag("", "totalAmount");
            xmlSerializer.text(GlobalVariables.getFinalBillAmt());
            xmlSerializer.endTag("", "totalAmount");

            // k numbers only the rows that are sent, so if rows 0 and 2 are sold they get item
            // numbers 1 and 2.
            int k = 0;
            xmlSerializer.startTag("", "retailerSaleDetailsList");

            // Cleared before the loop so it holds only this sale's rows, in the same order as the
            // detail elements.
            subsidyMaster.clear();
            for (int i = 0; i < srNo.size(); i++) {

                if (selectProductsFromListForSale(i)) {
                    k++;
                    xmlSerializer.startTag("", "retailerSaleDetails");

                    xmlSerializer.startTag("", "posInvoiceItemNo");
                    xmlSerializer.text(String.valueOf(k));
                    xmlSerializer.endTag("", "posInvoiceItemNo");

                    xmlSerializer.startTag("", "companyId");
                    xmlSerializer.text(companyId.get(i));
                    xmlSerializer.endTag("", "companyId");

                    xmlSerializer.startTag("", "plantId");
                    xmlSerializer.text(plantId.get(i));
                    xmlSerializer.endTag("", "plantId");

                    xmlSerializer.startTag("", "productId");
                    xmlSerializer.text(productId.get(i));
                    xmlSerializer.endTag("", "productId");

                    xmlSerializer.startTag("", "price");
                    xmlSerializer.text(String.format("%.2f",mrpCust.get(i)));
                    xmlSerializer.endTag("", "price");

                    xmlSerializer.startTag("", "unitId");
                    xmlSerializer.text(unitId.get(i));
                    xmlSerializer.endTag("", "unitId");

                    xmlSerializer.startTag("", "quantity");
                    xmlSerializer.text(String.format("%.2f",saleQtyList.get(i)));
                    xmlSerializer.endTag("", "quantity");
                    xmlSerializer.startTag("", "amount");
                    // Amount is quantity times price with two decimals: 2 × 250.5 is written as
                    // 501.00.
                    xmlSerializer.text(String.format("%.2f",(saleQtyList.get(i)*mrpCust.get(i))));
                    xmlSerializer.endTag("", "amount");

                    xmlSerializer.endTag("", "retailerSaleDetails");
                    // subsidy of the row, scaled by the divisor of its unit
                    if(unitId.get(i).equalsIgnoreCase("2")){
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(i).toString()))/20 * saleQtyList.get(i));
                    }else if(unitId.get(i).equalsIgnoreCase("3")){
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(i).toString()))/40 * saleQtyList.get(i));
                    }else if(unitId.get(i).equalsIgnoreCase("4")){
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(i).toString()))/1000 * saleQtyList.get(i));
                    }
                }

            }
            xmlSerializer.endTag("", "retailerSaleDetailsList");

            xmlSerializer.endTag("", "retailerSale");
            xmlSerializer.endTag("", "retailerSaleList");
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            xmlData = writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlData;
    }

    /**
     * Sums price times quantity over the sold rows and stores the total, formatted to two
     * decimals, in both GlobalVariables and finalAmount. Rows of quantity 2 at 250.5 and quantity
     * 1 at 100 give 601.00; with no sold rows the total is 0.00.
     */
    public void calculateFinalBillAmt() {
        double amt = 0.0;
        for (int i=0; i<srNo.size();i++){
            if (selectProductsFromListForSale(i)) {
                amt = amt + (mrpCust.get(i)*saleQtyList.get(i));
            }
        }

        if(amt>=0.00){
            GlobalVariables.setFinalBillAmt(String.format("%.2f", amt));
            finalAmount=String.format("%.2f", amt);
        }
    }

    /**
     * Returns true only when a statusCode element's text is 0. A description element's text
     * becomes the fail message in either case. Unlike the stock parser it starts from false, so a
     * reply with no status code, or a parse error before one, counts as a failure.
     */
    public boolean parseSendResponseXML(String response) {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        Boolean returnValue = false;
        String tagName = "";
        boolean success = true;
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            InputStream is = new ByteArrayInputStream(
                    response.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(is, null);
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT
                    && success) {

                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();

                        break;

                    case XmlPullParser.TEXT:
                        String data = xmlPullParser.getText();
                        if (tagName.equals("statusCode")) {

                            if (data.equalsIgnoreCase("0")) {
                                returnValue = true;
                            }

                        } else if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(data);
                        }
                        tagName = "";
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
     * Rounds half up to the given number of decimal places by scaling, rounding to a long and
     * scaling back. For example, 12.3456 with 2 places becomes 1234.56, then 1235, then 12.35.
     * Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Encodes the string as UTF-8 bytes and decodes those bytes as ISO-8859-1, so each byte
     * becomes one character and a non-ASCII character such as é turns into two. Returns null if a
     * charset is unsupported; a null argument throws.
     */
    public static String convertToUTF8(String string) {
        String out = null;
        try {
            out = new String(string.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    /**
     * Each call creates and shows a new non-dismissable progress dialog and keeps it in
     * progressBar.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(SaleFertilizerActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // Skips the dismiss once the activity is finishing or destroyed, so a reply that arrives
        // after the screen has closed does not touch its window.
        if (!isFinishing() && !isDestroyed() && progressBar != null) {
            progressBar.dismiss();
        }
    }

    /**
     * Shows msg in a dialog that back cannot close; its only button dismisses it.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                SaleFertilizerActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the soft-copy bill in a scrolling text view with SMS, print and share buttons. The
     * builder gets null listeners and the real ones are attached in onShow, so tapping SMS or
     * share does not close the dialog and can be repeated. Only print dismisses it and finishes
     * the activity.
     */
    private void showSuccessAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SaleFertilizerActivity.this);

        TextView tv1 = new TextView(SaleFertilizerActivity.this);
        tv1.setVerticalScrollBarEnabled(true);
        tv1.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv1.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        tv1.setBackgroundColor(Color.WHITE);
        tv1.setTextColor(Color.BLACK);
        tv1.setTextSize(11);
        tv1.setText(msg);
        tv1.setPadding(120, 0, 0, 0);
        builder.setPositiveButton("SMS Bill", null);
        builder.setNegativeButton("Print Bill", null);
        builder.setNeutralButton("Whatsapp Bill", null);
        builder.setView(tv1);
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setTitle("DBT in Fertilizer");
        mAlertDialog.setCancelable(false);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens a compose screen for the mms-sms type with msgBillData as the
                        // sms_body extra.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.putExtra("sms_body", msgBillData);
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(sendIntent);
                    }
                });

                b = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Printing runs on the shared thread pool with the sale_bill key, while
                        // the dialog is dismissed and the activity finished at once without
                        // waiting for it.
                        PrintOperation operation1 = new PrintOperation();
                        operation1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sale_bill");
                        mAlertDialog.dismiss();
                        finish();
                    }
                });

                b = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        shareBillInWhatsapp();
                    }
                });

            }
        });
        mAlertDialog.show();
    }

    /**
     * Sends whatsappBillPrintData as plain text to the single package set on the intent. If that
     * package is not installed, ActivityNotFoundException becomes a toast; any other failure is
     * dropped.
     */
    private void shareBillInWhatsapp() {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, whatsappBillPrintData);
            share.setPackage("com.whatsapp");
            try {
                startActivity(share);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(SaleFertilizerActivity.this, "Whatsapp have not been installed", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Builds the print text as a retailer copy followed by a customer copy. Each copy has a
     * header, masked ids, one entry per sold row, the GST split, the total and the summed subsidy,
     * and the result is stored in originalBillPrintData. Agency name, TIN and GSTIN are refreshed
     * from the database first. The date and time printed are the moment of building, read
     * separately from the invoice date.
     */
    private void generateOriginalBillPrintData() {
        DBHelper dept = new DBHelper(SaleFertilizerActivity.this);
        GlobalVariables.setAgencyName(dept.getAgencyName());
        GlobalVariables.setTinNumber(dept.getTinNumber());
        GlobalVariables.setGstinNumber(dept.getGstinNumber());
        StringBuilder textData = new StringBuilder();
        /****************Original Bill**********************/
        textData.append("\n\n");
        textData.append("         RETAILER COPY").append("\n");
        textData.append("      CASH/CREDIT RECEIPT").append("\n\n");
        textData.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
        String retId = GlobalVariables.getRetailerID();
        // Masks the retailer id by trimming it, dropping its first three characters and printing
        // three asterisks in their place: ABC12345 prints as ***12345. An id shorter than three
        // characters throws.
        retId = retId.trim().substring(3);
        textData.append("Retailer Id : ***"+retId + "\n");
        textData.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No: "+ GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No: " + GlobalVariables.getInvoiceNumber() + "\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time=toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : "+time+"\n");
        textData.append("................................\n");
        textData.append("Buyer Name : " + FertilizerSaleActivity.buyer + "\n");
        // When an Aadhaar number is present, only the characters after the eighth are printed,
        // behind eight asterisks, so a twelve-character number shows its last four.
        if(FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : " + "********"+FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        textData.append("................................\n");
        textData.append("Product-Plant"+"\n");
        textData.append("Qty(Unit) | Unit/Price | Amt"+"\n");
        textData.append("................................\n");
        Log.e("BluetoothPrintOriginal","srNo.size()....."+srNo.size());
        Log.e("BluetoothPrintOriginal","srNo.toString()....."+srNo.toString());
        Log.e("BluetoothPrintOriginal","companyId.size()....."+companyId.size());
        Log.e("BluetoothPrintOriginal","companyId.toString()....."+companyId.toString());
        Log.e("BluetoothPrintOriginal","plantId.size()....."+plantId.size());
        Log.e("BluetoothPrintOriginal","plantId.toString()....."+plantId.toString());
        Log.e("BluetoothPrintOriginal","productId.size()....."+productId.size());
        Log.e("BluetoothPrintOriginal","productId.toString()....."+productId.toString());
        Log.e("BluetoothPrintOriginal","unitId.size()....."+unitId.size());
        Log.e("BluetoothPrintOriginal","unitId.toString()....."+unitId.toString());
        Log.e("BluetoothPrintOriginal","saleQtyList.size()....."+saleQtyList.size());
        Log.e("BluetoothPrintOriginal","saleQtyList.toString()....."+saleQtyList.toString());
        Log.e("BluetoothPrintOriginal","mrpCust.size()....."+mrpCust.size());
        Log.e("BluetoothPrintOriginal","mrpCust.toString()....."+mrpCust.toString());

        for (int i=0; i<srNo.size();i++) {
            Log.e("BluetoothPrintOriginal","selectProductsFromListForSale....."+selectProductsFromListForSale(i));
            if (selectProductsFromListForSale(i)) {
                String prdName;
                String plantNm;
                Cursor cc = dept.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                // Names come from the first cursor row, columns 1 and 2. If there is no row, the
                // plant and product ids are printed instead.
                if(cc.moveToFirst()){
                    if(cc.getCount()>0){
                        plantNm = cc.getString(1);
                        prdName = cc.getString(2);
                    }else{
                        plantNm = plantId.get(i);
                        prdName = productId.get(i);
                    }
                }else{
                    plantNm = plantId.get(i);
                    prdName = productId.get(i);
                }
                cc.close();

                DBHelper db1 = new DBHelper(SaleFertilizerActivity.this);
                String unitName = db1.getUnitName(unitId.get(i));
                textData.append(prdName+"-"+plantNm+"\n");
                // Each item line reads quantity(unit) | price | amount using the default double
                // text. For example, 2 units at 250.5 print as 2.0(unit) | 250.5 | 501.0 with no
                // fixed decimals.
                textData.append(saleQtyList.get(i) + "(" + unitName + ") | " + mrpCust.get(i) + " | " + (mrpCust.get(i) * saleQtyList.get(i)) + "\n\n");
            }
        }

        textData.append("...............................\n");
        double totAmtIncGst=Double.parseDouble(finalAmount);
        // The total is taken as including GST at a factor of 1.05. A total of 105.00 prints 100.0
        // excluding GST and a GST amount of 5.0, each rounded to two places.
        double totAmtExcGst=Double.parseDouble(finalAmount)/1.05;
        textData.append("Tot Amt(Exc GST) - Rs:"+round(totAmtExcGst,2) +"\n");
        double gstAmount=round(totAmtIncGst-totAmtExcGst,2);
        textData.append("GST Amt - Rs:"+gstAmount+"\n");
        textData.append("...............................\n");
        textData.append("Tot Amt(Inc GST) - Rs:" + finalAmount + "\n");
        textData.append("...............................\n\n");
        Double subsidyAmt=0.00;
        try{
            // Adds up the per-row subsidies that generateSaleUpdateXML stored for this sale; the
            // sum is rounded to two places when printed.
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt = subsidyAmt + (subsidyMaster.get(i));
            }
        }catch(Exception e){
        }
        textData.append("Subsidy Paid by Govt. of India"+"\n");
        textData.append("to the company - Rs:"+round(subsidyAmt,2)+"\n");
        textData.append("\n");
        textData.append("\n\n");
        /****************Customer Bill**********************/
        textData.append("         CUSTOMER COPY").append("\n");
        textData.append("      CASH/CREDIT RECEIPT").append("\n\n");
        textData.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
        retId = GlobalVariables.getRetailerID().trim().substring(3);
        textData.append("Retailer Id : ***"+retId + "\n");
        textData.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No: "+ GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No: " + GlobalVariables.getInvoiceNumber() + "\n");
        // The customer copy takes a fresh timestamp, so its printed time can differ from the
        // retailer copy's.
        todayDate = new Date();
        toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        date = toDate.format(todayDate);
        todayTime = new Date();
        toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        time=toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : "+time+"\n");
        textData.append("................................\n");
        textData.append("Buyer Name : " + FertilizerSaleActivity.buyer + "\n");
        if(FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : " + "********"+FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        textData.append("................................\n");
        textData.append("Product-Plant"+"\n");
        textData.append("Qty(Unit) | Unit/Price | Amt"+"\n");
        textData.append("................................\n");

        for (int i=0; i<srNo.size();i++) {
            if (selectProductsFromListForSale(i)) {
                String prdName;
                String plantNm;
                Cursor cc = dept.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                if (cc.moveToFirst()) {
                    if (cc.getCount() > 0) {
                        plantNm = cc.getString(1);
                        prdName = cc.getString(2);
                    } else {
                        plantNm = plantId.get(i);
                        prdName = productId.get(i);
                    }
                } else {
                    plantNm = plantId.get(i);
                    prdName = productId.get(i);
                }
                cc.close();

                DBHelper db1 = new DBHelper(SaleFertilizerActivity.this);
                String unitName = db1.getUnitName(unitId.get(i));
                textData.append(prdName+"-"+plantNm+"\n");
                textData.append(saleQtyList.get(i) + "(" + unitName + ") | " + mrpCust.get(i) + " | " + (mrpCust.get(i) * saleQtyList.get(i)) + "\n\n");
            }
        }

        textData.append("...............................\n");
        totAmtIncGst=Double.parseDouble(finalAmount);
        totAmtExcGst=Double.parseDouble(finalAmount)/1.05;
        textData.append("Tot Amt(Exc GST) - Rs:"+round(totAmtExcGst,2) +"\n");
        gstAmount=round(totAmtIncGst-totAmtExcGst,2);
        textData.append("GST Amt - Rs:"+gstAmount+"\n");
        textData.append("...............................\n");
        textData.append("Tot Amt(Inc GST) - Rs:" + finalAmount + "\n");
        textData.append("...............................\n\n");
        subsidyAmt=0.00;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt = subsidyAmt + Double.parseDouble(subsidyMaster.get(i).toString());
            }
        }catch(Exception e){
        }
        textData.append("Subsidy Paid by Govt. of India"+"\n");
        textData.append("to the company - Rs:"+round(subsidyAmt,2)+"\n\n\n");
        textData.append("      ### Thank You ###");
        textData.append("\n\n\n\n\n");
        Log.e("Bluetoothprint", "original bill......" + textData.toString());
        // Stored in the static field, where it outlives this activity and is replaced only by the
        // next sale's build.
        originalBillPrintData = textData.toString();
        dept.close();
    }

    /**
     * Builds the single-copy shared text with the same header, masking, item lines, GST split and
     * subsidy as the print bill but wider separators, and stores it in whatsappBillPrintData.
     */
    private void generateWhatsappBillData() {
        DBHelper dept = new DBHelper(SaleFertilizerActivity.this);
        GlobalVariables.setAgencyName(dept.getAgencyName());
        GlobalVariables.setTinNumber(dept.getTinNumber());
        GlobalVariables.setGstinNumber(dept.getGstinNumber());
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append( "************ INVOICE ************").append("\n\n");
        textData.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
        String retId = GlobalVariables.getRetailerID();
        retId = retId.trim().substring(3);
        textData.append("Retailer Id : ***"+retId + "\n");
        textData.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No: "+ GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No: " + GlobalVariables.getInvoiceNumber() + "\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time=toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : "+time+"\n");
        textData.append("...........................................................\n");
        textData.append("Buyer Name : " + FertilizerSaleActivity.buyer + "\n");
        if(FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : " + "********"+FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        textData.append("...........................................................\n");
        textData.append("Product-Plant"+"\n");
        textData.append("Qty(Unit) | Unit/Price | Amt"+"\n");
        textData.append("...........................................................\n");
        Log.e("BluetoothPrintOriginal","srNo.size()....."+srNo.size());
        Log.e("BluetoothPrintOriginal","srNo.toString()....."+srNo.toString());
        Log.e("BluetoothPrintOriginal","companyId.size()....."+companyId.size());
        Log.e("BluetoothPrintOriginal","companyId.toString()....."+companyId.toString());
        Log.e("BluetoothPrintOriginal","plantId.size()....."+plantId.size());
        Log.e("BluetoothPrintOriginal","plantId.toString()....."+plantId.toString());
        Log.e("BluetoothPrintOriginal","productId.size()....."+productId.size());
        Log.e("BluetoothPrintOriginal","productId.toString()....."+productId.toString());
        Log.e("BluetoothPrintOriginal","unitId.size()....."+unitId.size());
        Log.e("BluetoothPrintOriginal","unitId.toString()....."+unitId.toString());
        Log.e("BluetoothPrintOriginal","saleQtyList.size()....."+saleQtyList.size());
        Log.e("BluetoothPrintOriginal","saleQtyList.toString()....."+saleQtyList.toString());
        Log.e("BluetoothPrintOriginal","mrpCust.size()....."+mrpCust.size());
        Log.e("BluetoothPrintOriginal","mrpCust.toString()....."+mrpCust.toString());

        for (int i=0; i<srNo.size();i++) {
            Log.e("BluetoothPrintOriginal","selectProductsFromListForSale....."+selectProductsFromListForSale(i));
            if (selectProductsFromListForSale(i)) {
                String prdName;
                String plantNm;
                Cursor cc = dept.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                if(cc.moveToFirst()){
                    if(cc.getCount()>0){
                        plantNm = cc.getString(1);
                        prdName = cc.getString(2);
                    }else{
                        plantNm = plantId.get(i);
                        prdName = productId.get(i);
                    }
                }else{
                    plantNm = plantId.get(i);
                    prdName = productId.get(i);
                }
                cc.close();

                DBHelper db1 = new DBHelper(SaleFertilizerActivity.this);
                String unitName = db1.getUnitName(unitId.get(i));
                textData.append(prdName+"-"+plantNm+"\n");
                textData.append(saleQtyList.get(i) + "(" + unitName + ") | " + mrpCust.get(i) + " | " + (mrpCust.get(i) * saleQtyList.get(i)) + "\n\n");
            }
        }

        textData.append("...........................................................\n");
        // Same 1.05 split as the print bill: 210.00 gives 200.0 excluding GST and 10.0 GST.
        double totAmtIncGst=Double.parseDouble(finalAmount);
        double totAmtExcGst=Double.parseDouble(finalAmount)/1.05;
        textData.append("Tot Amt(Exc GST) - Rs:"+round(totAmtExcGst,2) +"\n");
        double gstAmount=round(totAmtIncGst-totAmtExcGst,2);
        textData.append("GST Amt - Rs:"+gstAmount+"\n");
        textData.append("...........................................................\n");
        textData.append("Tot Amt(Inc GST) - Rs:" + finalAmount + "\n");
        textData.append("...........................................................\n\n");
        Double subsidyAmt=0.00;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt = subsidyAmt + (subsidyMaster.get(i));
            }
        }catch(Exception e){
        }
        textData.append("Subsidy Paid by Govt. of India"+"\n");
        textData.append("to the company - Rs:"+round(subsidyAmt,2)+"\n");
        textData.append("\n");
        textData.append("           ### Thank You ###");
        textData.append("\n");
        Log.e("Bluetoothprint", "original bill......" + textData.toString());
        whatsappBillPrintData = textData.toString();
        dept.close();
    }

    /**
     * Builds the SMS text: a greeting to the buyer, one phrase per sold row with product name,
     * quantity, unit and amount, then the total from finalAmount and the subsidy sum.
     */
    private void generateMsgBill() {
        DBHelper dept = new DBHelper(SaleFertilizerActivity.this);
        StringBuilder textData = new StringBuilder();
        textData.append("Dear " + FertilizerSaleActivity.buyer + ",\n");
        textData.append("\t\t\tYou have bought ");
        for (int i=0; i<srNo.size();i++) {
            if (selectProductsFromListForSale(i)) {
                String prdName;
                String plantNm;
                Cursor cc = dept.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                if(cc.moveToFirst()){
                    if(cc.getCount()>0){
                        plantNm = cc.getString(1);
                        prdName = cc.getString(2);
                    }else{
                        plantNm = plantId.get(i);
                        prdName = productId.get(i);
                    }
                }else{
                    plantNm = plantId.get(i);
                    prdName = productId.get(i);
                }
                cc.close();

                DBHelper db1 = new DBHelper(SaleFertilizerActivity.this);
                String unitName = db1.getUnitName(unitId.get(i));
                // The separator depends on the row's position among all srNo rows, not among the
                // sold ones. The last row ends with a full stop, the one before it with and, and
                // earlier rows with a comma.
                if(srNo.size()-i==1) {
                    textData.append(prdName + " of " + String.valueOf(saleQtyList.get(i)) + " (" + unitName + ") for Rs: " + (mrpCust.get(i) * saleQtyList.get(i)) + ". ");
                }else if(srNo.size()-i==2) {
                    textData.append(prdName + " of " + String.valueOf(saleQtyList.get(i)) + " (" + unitName + ") for Rs: " + (mrpCust.get(i) * saleQtyList.get(i)) + " and ");
                }else{
                    textData.append(prdName + " of " + String.valueOf(saleQtyList.get(i)) + " (" + unitName + ") for Rs: " + (mrpCust.get(i) * saleQtyList.get(i)) + ", ");
                }
            }
        }

        textData.append("Your Total Bill amount is Rs: " + finalAmount + ". ");
        Double subsidyAmt;

        subsidyAmt=0.00;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt = subsidyAmt + Double.parseDouble(subsidyMaster.get(i).toString());
            }
        }catch(Exception e){
        }
        // The subsidy is printed as the raw double sum here, without the two-place rounding the
        // other bills apply.
        textData.append("Subsidy amount provided by Govt. is Rs: " + subsidyAmt + ". ");
        textData.append("Thank You !");
        msgBillData = textData.toString();
    }

    /**
     * Builds the single-copy invoice text shown in the success dialog, laid out like the print
     * bill with wider separators, and stores it in originalSoftBillData.
     */
    private void generateSoftCopyOriginalBill() {
        DBHelper dept = new DBHelper(SaleFertilizerActivity.this);
        GlobalVariables.setAgencyName(dept.getAgencyName());
        GlobalVariables.setTinNumber(dept.getTinNumber());
        GlobalVariables.setGstinNumber(dept.getGstinNumber());
        StringBuilder textData = new StringBuilder();
        /****************Original Bill**********************/
        textData.append("                  INVOICE").append("\n\n");
        textData.append("Agency Name : " + GlobalVariables.getAgencyName() + "\n");
        String retId = GlobalVariables.getRetailerID();
        retId = retId.trim().substring(3);
        textData.append("Retailer Id : ***"+retId + "\n");
        textData.append("Tin No : " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No : "+ GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No : " + GlobalVariables.getInvoiceNumber() + "\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time=toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : "+time+"\n");
        textData.append("............................................................\n");
        textData.append("Buyer Name : " + FertilizerSaleActivity.buyer + "\n");
        if(FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : " + "********"+FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        textData.append("............................................................\n");
        textData.append("Product-Plant"+"\n");
        textData.append("Qty(Unit) | Unit/Price | Amt"+"\n");
        textData.append("............................................................\n");

        for (int i=0; i<srNo.size();i++) {
            if (selectProductsFromListForSale(i)) {
                String prdName;
                String plantNm;
                Cursor cc = dept.getCompanyPlantProductName(companyId.get(i), plantId.get(i), productId.get(i));
                if(cc.moveToFirst()){
                    if(cc.getCount()>0){
                        plantNm = cc.getString(1);
                        prdName = cc.getString(2);
                    }else{
                        plantNm = plantId.get(i);
                        prdName = productId.get(i);
                    }
                }else{
                    plantNm = plantId.get(i);
                    prdName = productId.get(i);
                }
                cc.close();

                DBHelper db1 = new DBHelper(SaleFertilizerActivity.this);
                String unitName = db1.getUnitName(unitId.get(i));
                textData.append(prdName+"-"+plantNm+"\n");
                textData.append(saleQtyList.get(i) + "(" + unitName + ") | " + mrpCust.get(i) + " | " + (mrpCust.get(i) * saleQtyList.get(i)) + "\n\n");
            }
        }

        textData.append("............................................................\n");
        double totAmtIncGst=Double.parseDouble(finalAmount);
        double totAmtExcGst=Double.parseDouble(finalAmount)/1.05;
        textData.append("Tot Amt(Exc GST) - Rs:"+round(totAmtExcGst,2) +"\n");
        double gstAmount=round(totAmtIncGst-totAmtExcGst,2);
        textData.append("GST Amt - Rs:"+gstAmount+"\n");
        textData.append("............................................................\n");
        textData.append("Tot Amt(Inc GST) - Rs:" + finalAmount + "\n");
        textData.append("............................................................\n\n");
        Double subsidyAmt=0.00;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt = subsidyAmt + Double.parseDouble(subsidyMaster.get(i).toString());
            }
        }catch(Exception e){
        }
        textData.append("Subsidy Paid by Govt. of India"+"\n");
        textData.append("to the company - Rs:"+round(subsidyAmt,2)+"\n\n");
        textData.append("      ### Thank You ###\n");
        // This is the text clickSaleFertilizerSubmit passes to showSuccessAlert once the sale
        // succeeds.
        originalSoftBillData = textData.toString();
        dept.close();
    }

    /**
     * Runs a BlueToothPrint printCall off the UI thread, using the first argument as the print
     * key. Any exception is logged, and the task returns no result.
     */
    private class PrintOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... arr) {
            try {
                BlueToothPrint printing = new BlueToothPrint(SaleFertilizerActivity.this);
                printing.printCall(arr[0]);
            } catch (Exception e) {
                Log.e("Printing", e.toString(), e);
            }
            return null;
        }

    }


}
