/*
 * Runs a fertilizer sale without an Aadhaar number: it loads the retailer's settings from the
 * local database, fetches opening stock from a web service on a worker thread, and builds one
 * editable table row per product. Per-product data lives in parallel static lists indexed by row
 * position, and each row's TableRow id is that index plus one. Watchers on each row's unit
 * spinner, quantity and price write checked values back into unit, unitId, saleQtyList and mrpCust
 * at that index. Submitting totals the chosen rows, posts them as sale XML, and on a "0" status
 * builds the receipt text and asks a USB printer operation to choose a device, whose handler
 * message prints the bill and closes the screen.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SaleFertilizerWithoutAadhaarActivity extends Activity
{
    /**
     * Request codes matched in onActivityResult: CONNECT_DEVICE opens the returned device on a
     * worker thread, and ENABLE_BT asks myOpertion to choose a device again or shows a toast when
     * the user declines.
     */
    public static final int CONNECT_DEVICE = 1;
    public static final int ENABLE_BT = 2;
    /**
     * Written by mHandler: true when message 101 arrives, false on 102 and 103.
     */
    private static boolean isConnected = false;

    public static int fontsize = 20;
    /**
     * Two-decimal total written by calculateFinalBillAmt and printed on both receipt copies, so it
     * must be computed before generateOriginalBillPrintDataWithoutAadhaar runs.
     */
    public static String finalAmount = "";
    /**
     * Gets one entry per sNo element in the opening-stock response. Its size is the row count and
     * bounds every loop over the per-product lists, so each parallel list must hold at least that
     * many entries or get() throws.
     */
    public static List<String> srNo = new ArrayList<>();
    public static List<String> retailId = new ArrayList<>();
    public static List<String> plantId = new ArrayList<>();
    public static List<String> companyId = new ArrayList<>();
    public static List<String> productId = new ArrayList<>();
    public static List<Double> openingStock = new ArrayList<>();
    /**
     * Filled together from each stockInMT value: as is, times 2 and times 50. For example
     * stockInMT "3" adds 3.0, 6.0 and 150.0, which are the limits a quantity is checked against
     * for unitNameList entries 0, 1 and 2.
     */
    public static List<Double> openingStock50kg = new ArrayList<>();
    public static List<Double> openingStock20kg = new ArrayList<>();
    public static List<Double> openingStockkg = new ArrayList<>();
    public static List<Double> mrp = new ArrayList<>();
    /**
     * Each mrp value multiplied by unitConversionFactor entries 0, 1 and 2 and cut to two
     * decimals. A value of 0 here lifts the price cap in textChangedPrice, so any positive price
     * is accepted.
     */
    public static List<Double> mrp50kg = new ArrayList<>();
    public static List<Double> mrp20kg = new ArrayList<>();
    public static List<Double> mrpkg = new ArrayList<>();
    /**
     * Price the user typed for each row. It starts at 0.0 for each mrp element and stays 0.0 until
     * textChangedPrice accepts a value, which keeps the row out of the sale.
     */
    public static List<Double> mrpCust = new ArrayList<>();
    /**
     * Checked quantity per row, 0.0 meaning not sold. populateOpeningStockForm appends one entry
     * per row and textChangedSaleQTY overwrites it.
     */
    public static List<Double> saleQtyList = new ArrayList<>();
    /**
     * Unit id string per row, copied from GlobalVariables.getTempUnitId when a unit is selected.
     * It picks the subsidy divisor and is sent as unitId in the sale XML.
     */
    public static List<String> unitId = new ArrayList<>();
    /**
     * Unit names read from the database in processSale. Positions 0, 1 and 2 decide which stock
     * and mrp lists a row's quantity and price are checked against; spinner text is matched by
     * equals, so names outside these three positions are never checked.
     */
    public static List<String> unitNameList = new ArrayList<>();
    /**
     * Multipliers read from the database before parsing. The mrp branch reads entries 0 to 2, so
     * fewer than three makes get() throw, and parseOpeningStockXML's catch then stops parsing at
     * that element.
     */
    public static List<Double> unitConversionFactor = new ArrayList<>();
    /**
     * Unit name last selected for each row, set by setStockPriceOnSelectingUnit.
     */
    public static List<String> unit = new ArrayList<>();
    /**
     * Raw subsidyAmount text per product. It is parsed to a double only when the quantity watcher
     * or generateSaleUpdateXML uses it.
     */
    public static List<String> subsidyAmount = new ArrayList<>();
    /**
     * Subsidy of each sold row, rebuilt by generateSaleUpdateXML and summed into the subsidy line
     * of both receipt copies.
     */
    public static List<Double> subsidyMaster = new ArrayList<>();
    /**
     * Full two-copy receipt text, built after a successful sale and before the printer is chosen.
     */
    public static String originalBillPrintDataWithoutAadhaar = "";

    CustomProgressDialog progressBar;
    ProgressDialog progressDialog;
    /**
     * False while populateOpeningStockForm builds rows, so textChangedSaleQTY and textChangedPrice
     * do nothing until every row and its list entries exist.
     */
    public boolean start=false;
    /**
     * Set on worker threads and read inside the runOnUiThread callbacks that follow them.
     */
    boolean saleResponseValidationSuccess = false, getOpeningStockResponseValidationSuccess = false;
    String TAG = "SaleFertWithoutAadhaar";
    /**
     * Static so the handler and onActivityResult can reach the printer operation created in
     * clickSaleWithoutAadhaarSubmit. Both need a submit to have run first.
     */
    private static PrinterInstance mPrinter;
    private static IPrinterOpertion myOpertion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_fertilizer_without_aadhaar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The setup steps run before processSale, so the database and preference values are
        // already in GlobalVariables when the opening-stock request is built on the worker thread.
        initializeMachineVariables();
        getValues();
        getMacId();
        // Returns at once; the rows appear later when the worker posts back to the UI thread.
        processSale();
    }

    /**
     * Clears FertilizerSaleActivity.selfAADHAARNo so the receipt takes the EPIC or KCC branch
     * instead of printing an Aadhaar number left over from an earlier sale.
     */
    private void initializeMachineVariables() {
        //initialize selfAadhaar variable of FertilizerSaleActivity
        FertilizerSaleActivity.selfAADHAARNo = "";

        //used to get the values of variables from the database and set in the GlobalVariables.
        DBHelper db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
        db.initializeMachineVariablesFromDB();
    }

    //General method to get mac id
    private void getMacId()
    {
        try {
            String myMacId = "";
            SharedPreferences sharedPreferencesTemp = getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            // Falls back to the given default when no MacId was stored. Any exception is swallowed
            // and leaves the MAC in GlobalVariables as it was. The value is sent in the mac
            // element of the sale XML.
            myMacId = sharedPreferencesTemp.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception e) {
        }
    }

    private void getValues() {
        //read the machine variables from the database into GlobalVariables
        DBHelper db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
        // These values feed the rid, pin and stateShortName elements of the sale XML and the
        // agency-name lookups that follow.
        GlobalVariables.setAgencyName(db.getAgencyName());
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setStateShortName(db.getStateShortName());

        // The flag is compared case-insensitively against "yes" and "no". Any other value matches
        // neither branch and leaves IsAADHAAR and the logged-in identifiers unchanged.
        if (db.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            try {
                DBHelper db1 = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
                // Column 0 is read straight from the returned cursor. If the read throws, the
                // exception is swallowed and the logged-in Aadhaar number and user id keep their
                // previous values.
                Cursor res = db1.getRetailerAadhaar(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(res.getString(0));
                GlobalVariables.setAadharUserId(db.getUserAadhaarId(res.getString(0)));
            } catch (Exception e) {
            }
        }
        else if (db.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
            GlobalVariables.setIsAADHAAR(false);
            try {
                DBHelper db1 = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
                Cursor res = db1.getRetailerMobile(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInMobileNo(res.getString(0));
            } catch (Exception e) {
            }
        }

        db.close();
    }

    private void processSale() {
        // The progress dialog is shown on the UI thread before the worker starts. The callback at
        // the end dismisses it whichever path the worker takes.
        showProgressBar();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request XML is built off the UI thread. A null result skips the network
                // call, so the success flag stays false and the alert is shown.
                String xmlOpeningStockRequestData = new XMLServices(SaleFertilizerWithoutAadhaarActivity.this).
                        generateSaleOpeningStockRequestXML();

                if (xmlOpeningStockRequestData != null) {
                    try {
                        // Sends the request to the requestMfmsData.xml path of the configured host
                        // over https. A null response skips parsing and leaves the flag false.
                        String responseData = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", xmlOpeningStockRequestData);
                        if (responseData != null) {
                            DBHelper db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
                            // Loaded before parsing, because the mrp branch multiplies by these
                            // factors and the watchers compare spinner text against unitNameList.
                            unitConversionFactor = db.getUnitConversionFactorList();
                            unitNameList = db.getUnitList();

                            // The per-product lists are static and outlive the screen, so without
                            // this they would be emptied nowhere else and a second load would
                            // append to old rows. saleQtyList, unit and unitId are emptied here
                            // too, and populateOpeningStockForm appends one entry per row to them.
                            clearList();
                            // Stored in a field so the UI-thread callback below can read the
                            // result after the worker finishes.
                            getOpeningStockResponseValidationSuccess = parseOpeningStockXML(responseData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Table views may only be changed on the UI thread, so the form is built inside
                // this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if (getOpeningStockResponseValidationSuccess) {
                            populateOpeningStockForm();
                        } else {
                            // Shows the description text from the response if parsing saw one,
                            // otherwise the message last left in GlobalVariables.
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // Resets the message so a later failure that sets no description shows
                        // "Connection error.".
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one header row in tbl_title_sale_fertilizer and one row per srNo entry in
     * tbl_sale_fertilizer. Children of each data row have fixed positions: 0 blank, 1 plant, 2
     * product, 3 stock, 4 unit spinner, 5 quantity, 6 price, 7 amount, 8 subsidy. The watchers and
     * setStockPriceOnSelectingUnit find siblings by these indexes, so inserting or reordering a
     * view shifts every lookup.
     */
    public void populateOpeningStockForm() {
        start=false;
        TableLayout tbTile = findViewById(R.id.tbl_title_sale_fertilizer);
        TableLayout tbl = findViewById(R.id.tbl_sale_fertilizer);
        DBHelper db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);

        Cursor cursor_Sales;
        Log.e(TAG,"srNo.size()...."+srNo.size());
        Log.e(TAG,"saleQtyList...."+saleQtyList.toString());
        Log.e(TAG,"companyId...."+companyId.toString());
        Log.e(TAG,"plantId...."+plantId.toString());
        Log.e(TAG,"productId...."+productId.toString());
        // Runs once and builds only the header row.
        for (int loop = 0; loop < 1; loop++) {
            try {
                TableRow tableRow = new TableRow(this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tableRow.setId(loop + 1);
                tableRow.setLayoutParams(lp);

                final TextView textView = new TextView(this);
                textView.setText("");
                textView.setWidth(80);
                textView.setTextSize(16);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tableRow.addView(textView);

                TextView plantNameTxt = new TextView(this);
                plantNameTxt.setWidth(120);
                plantNameTxt.setText("Plant name");
                plantNameTxt.setTextColor(Color.WHITE);
                plantNameTxt.setTextSize(12);
                tableRow.addView(plantNameTxt);

                TextView productNameTxt = new TextView(this);
                productNameTxt.setWidth(120);
                productNameTxt.setText("Product name");
                productNameTxt.setTextColor(Color.WHITE);
                productNameTxt.setTextSize(12);
                tableRow.addView(productNameTxt);

                TextView stockAvailTxt = new TextView(this);
                stockAvailTxt.setWidth(70);
                stockAvailTxt.setGravity(Gravity.CENTER_HORIZONTAL);
                stockAvailTxt.setText("In stock");
                stockAvailTxt.setTextColor(Color.WHITE);
                stockAvailTxt.setTextSize(12);
                tableRow.addView(stockAvailTxt);

                TextView unitStockTxt = new TextView(this);
                unitStockTxt.setPadding(90,0,0,0);
                unitStockTxt.setWidth(70);
                unitStockTxt.setGravity(4);
                unitStockTxt.setText("Unit");
                unitStockTxt.setTextColor(Color.WHITE);
                unitStockTxt.setTextSize(12);
                tableRow.addView(unitStockTxt);

                TextView saleQtyTxt = new TextView(this);
                saleQtyTxt.setPadding(70,0,0,0);
                saleQtyTxt.setWidth(70);
                saleQtyTxt.setText("Sale qty.");
                saleQtyTxt.setTextColor(Color.WHITE);
                saleQtyTxt.setTextSize(12);
                tableRow.addView(saleQtyTxt);

                TextView priceLbl = new TextView(this);
                priceLbl.setWidth(50);
                priceLbl.setText("Price");
                priceLbl.setTextColor(Color.WHITE);
                priceLbl.setTextSize(12);
                tableRow.addView(priceLbl);

                TextView amountLbl = new TextView(this);
                amountLbl.setPadding(50,0,0,0);
                amountLbl.setText("Amt.");
                amountLbl.setTextColor(Color.WHITE);
                amountLbl.setTextSize(12);
                amountLbl.setWidth(100);
                tableRow.addView(amountLbl);

                TextView subsidyAmountlbl = new TextView(this);
                subsidyAmountlbl.setText("Sub. amt.");
                subsidyAmountlbl.setTextColor(Color.WHITE);
                subsidyAmountlbl.setTextSize(12);
                tableRow.addView(subsidyAmountlbl);

                tbTile.addView(tableRow);
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e(TAG, "parse exc. stock avail...." + exception.toString());
            }
        }
        for (int loop = 0; loop < srNo.size(); loop++)
        {
            final int location = loop;
            try {
                // The row's list entries are appended first, so index loop exists before any
                // watcher calls set on it. They stay aligned with srNo even if building the rest
                // of the row throws.
                saleQtyList.add(0.0);
                unit.add("");unitId.add("");

                TableRow tableRow = new TableRow(this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                // Row ids start at 1; every handler subtracts one to reach the list index, so the
                // third row has id 3 and uses index 2.
                tableRow.setId(loop + 1);
                tableRow.setLayoutParams(lp);

                // Columns 1 and 2 of this cursor give the plant and product names shown in the
                // row.
                cursor_Sales = db.getCompanyPlantProductName(companyId.get(loop), plantId.get(loop), productId.get(loop));

                TextView textView = new TextView(this);
                textView.setText("");
                textView.setTextSize(16);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tableRow.addView(textView);

                TextView plantNameTxt = new TextView(this);
                plantNameTxt.setWidth(150);
                plantNameTxt.setText(cursor_Sales.getString(1));
                plantNameTxt.setTextSize(12);
                tableRow.addView(plantNameTxt);

                TextView productNameTxt = new TextView(this);
                productNameTxt.setWidth(150);
                productNameTxt.setText(cursor_Sales.getString(2));
                productNameTxt.setTextSize(12);
                tableRow.addView(productNameTxt);

                // The helper is closed here and replaced with a new one a few lines below for the
                // unit list.
                cursor_Sales.close();db.close();

                TextView stockAvailTxt = new TextView(this);
                stockAvailTxt.setWidth(50);
                // Until a unit is chosen, the stock shown is the openingStock50kg value rounded to
                // two decimals.
                stockAvailTxt.setText(String.valueOf(round(openingStock50kg.get(loop),2)));
                stockAvailTxt.setTextSize(12);
                tableRow.addView(stockAvailTxt);

                // Create a Spinner.
                final Spinner spinnerUnit = new Spinner(this, Spinner.MODE_DROPDOWN);
                spinnerUnit.setMinimumHeight(8);
                spinnerUnit.setMinimumWidth(20);
                spinnerUnit.setPrompt("Select Unit");
                spinnerUnit.setBackgroundColor(0xc60004ff);
                spinnerUnit.setPopupBackgroundResource(R.color.spinnerBackground);
                spinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        // Android also calls this for the spinner's first selection, so each row
                        // gets its unit, unitId and stock label without user action.
                        setStockPriceOnSelectingUnit(parent.getSelectedItem().toString(), spinnerUnit);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                //create a adapter for unit list
                db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
                // The unit names are read again for each row. Spinner text is later matched
                // against unitNameList by equals, so both reads must return the same strings.
                List<String> unitList = db.getUnitList();

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, unitList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
                spinnerUnit.setAdapter(dataAdapter);

                tableRow.addView(spinnerUnit);

                final EditText editText = new EditText(this);
                editText.setTextSize(12);
                // Quantity accepts digits only, while the price field below also allows a decimal
                // point.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setSingleLine();
                editText.setText("");
                editText.setHint("Qty.");
                editText.setGravity(Gravity.CENTER);
                editText.setCursorVisible(false);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {//nothing
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {//nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Validation runs first, then the amount is recomputed from the raw texts
                        // whether or not the quantity was accepted. For example, quantity 4 and
                        // price 250.5 show 1002.0.
                        textChangedSaleQTY(editText);
                        TableRow tbr = (TableRow) editText.getParent();
                        // Siblings are found by position in the row: 6 price, 7 amount, 8 subsidy.
                        TextView originalAmount = (TextView) tbr.getChildAt(7);
                        EditText priceTxt = (EditText) tbr.getChildAt(6);
                        TextView subsidyAmountTxt = (TextView) tbr.getChildAt(8);
                        try {
                            // An empty or unparsable quantity or price lands in the catch and
                            // shows 0.0.
                            originalAmount.setText(String.valueOf(round(Double.parseDouble(editText.getText().toString()) * Double.parseDouble(priceTxt.getText().toString()), 2)));
                        }
                        catch(Exception ex){
                            Log.e(TAG,"exc..."+ex);
                            originalAmount.setText("0.0");
                        }
                        try {
                            // The divisor follows the unit id that setStockPriceOnSelectingUnit
                            // stored for this row. For example, subsidyAmount "500" with unit id
                            // "2" and quantity 3 gives 500 / 20 * 3 = 75.0. Other unit ids leave
                            // the text unchanged, and a parse failure shows 0.0.
                            if(unitId.get(location).equalsIgnoreCase("2"))
                                subsidyAmountTxt.setText(String.valueOf(round((Double.parseDouble(subsidyAmount.get(location)) / 20) * Double.parseDouble(editText.getText().toString()), 2)));
                            else if(unitId.get(location).equalsIgnoreCase("3"))
                                subsidyAmountTxt.setText(String.valueOf(round((Double.parseDouble(subsidyAmount.get(location)) / 40) * Double.parseDouble(editText.getText().toString()), 2)));
                            else if(unitId.get(location).equalsIgnoreCase("4"))
                                subsidyAmountTxt.setText(String.valueOf(round(Double.parseDouble(subsidyAmount.get(location)) / 1000 * Double.parseDouble(editText.getText().toString()), 2)));
                        }
                        catch(Exception ex){
                            Log.e(TAG,"exc subsidy amt..."+ex);
                            subsidyAmountTxt.setText("0.0");
                        }
                    }
                });
                tableRow.addView(editText);

                final EditText priceTxt = new EditText(this);
                priceTxt.setTextSize(12);
                priceTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                priceTxt.setSingleLine();
                priceTxt.setText("");
                priceTxt.setHint("Price");
                priceTxt.setGravity(Gravity.CENTER);
                priceTxt.setCursorVisible(false);
                priceTxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
                priceTxt.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {//nothing
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {//nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A price change recomputes only the amount; the subsidy depends on
                        // quantity and unit alone.
                        textChangedPrice(priceTxt);
                        TableRow tbr = (TableRow) editText.getParent();
                        TextView originalAmount = (TextView) tbr.getChildAt(7);
                        // This local hides the outer priceTxt but refers to the same view at child
                        // 6.
                        EditText priceTxt = (EditText) tbr.getChildAt(6);
                        try {
                            originalAmount.setText(String.valueOf(round(Double.parseDouble(editText.getText().toString()) * Double.parseDouble(priceTxt.getText().toString()), 2)));
                        }
                        catch(Exception ex){
                            Log.e(TAG,"exc..."+ex);
                            originalAmount.setText("0.0");
                        }
                    }
                });

                tableRow.addView(priceTxt);

                TextView amountTxt = new TextView(this);
                amountTxt.setGravity(Gravity.CENTER);
                amountTxt.setText("0.0");
                amountTxt.setTextSize(12);
                amountTxt.setWidth(40);
                tableRow.addView(amountTxt);

                TextView subsidyAmountTxt = new TextView(this);
                subsidyAmountTxt.setGravity(Gravity.CENTER);
                subsidyAmountTxt.setText("0.0");
                subsidyAmountTxt.setTextSize(12);
                subsidyAmountTxt.setWidth(40);
                tableRow.addView(subsidyAmountTxt);

                tbl.addView(tableRow);
            } catch (Exception exception) {
                exception.printStackTrace();
                Log.e(TAG, "parse exc. stock avail...." + exception.toString());
            }
        }
        start=true;
    }

    /**
     * Empties each per-product list that parseOpeningStockXML or populateOpeningStockForm appends
     * to. The unit lists, conversion factors and subsidyMaster are not touched here.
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
        saleQtyList.clear();
        unit.clear();
        unitId.clear();
    }

    /**
     * Walks the pull-parser events, remembering the last start-tag name and applying it to the
     * next text event, then clearing it so whitespace after an end tag is ignored. Each product
     * field appends to its own list, so the lists stay aligned only when every product carries
     * each field once. A statusCode or description element makes the result false, and a
     * description's text becomes the fail message.
     */
    public boolean parseOpeningStockXML(String xml)
    {
        String tagName = "";
        boolean parseSuccess = true;
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try
        {
            // With namespace processing off, getName returns the tag name exactly as written,
            // which is what the equals checks compare.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The string is encoded as UTF-8 bytes, and passing a null encoding lets the parser
            // find the encoding itself.
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(inputStream, null);

            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                switch (xmlPullParser.getEventType())
                {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (tagName.equals("sNo"))
                            srNo.add(text);
                        else if(tagName.equals("retailerId"))
                            retailId.add(text);
                        else if (tagName.equals("companyId"))
                            companyId.add(text);
                        else if (tagName.equals("plantId"))
                            plantId.add(text);
                        else if (tagName.equals("productId"))
                            productId.add(text);
                        else if (tagName.equals("stockInMT")) {
                            // For example stockInMT "2.5" adds 2.5, 5.0 and 125.0 to the three
                            // stock lists.
                            openingStock50kg.add(Double.valueOf(text));
                            openingStock20kg.add(Double.valueOf(text) * 2);
                            openingStockkg.add(Double.valueOf(text) * 50);
                        }
                        else if (tagName.equals("mrp"))
                        {
                            // A price slot of 0.0 is added with each mrp element, so mrpCust has
                            // one entry per product before the user types anything.
                            mrpCust.add(0.0);
                            // Example: mrp "10" and a factor of 0.5 give "5.00" and store 5.0.
                            mrp50kg.add(Double.valueOf(String.format("%.2f", Double.valueOf(text) * unitConversionFactor.get(0))));
                            mrp20kg.add(Double.valueOf(String.format("%.2f", Double.valueOf(text) * unitConversionFactor.get(1))));
                            mrpkg.add(Double.valueOf(String.format("%.2f", Double.valueOf(text) * unitConversionFactor.get(2))));
                        }
                        else if(tagName.equals("subsidyAmount"))
                            subsidyAmount.add((text));
                        else if(tagName.equals("statusCode")) {
                            // Any statusCode marks failure whatever its value; a successful stock
                            // response is expected to have none.
                            parseSuccess = false;
                        }
                        else if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                            parseSuccess = false;
                        }

                        // Cleared so later text, such as whitespace after an end tag, is not
                        // stored under the same tag.
                        tagName = "";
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
        return parseSuccess;
    }

    /**
     * Stores the typed quantity in saleQtyList for this row only when it is under 999.99, positive
     * and no more than the stock list that matches the selected unit. Otherwise it stores 0.0 and
     * marks the field. For example, with unit 1 selected and openingStock20kg 6, typing 7 shows
     * "Invalid Quantity" and stores 0.0, while 5 stores 5.0.
     */
    public void textChangedSaleQTY(View v) {
        if(start)
        {
            // Get SALES QTY value
            EditText et_Stock = (EditText) v;

            // Get the row the clicked button is in
            TableRow tbr = (TableRow) et_Stock.getParent();

            // Storing current tablerow ID to perform operation based on function
            int selectedId = tbr.getId();

            Spinner spr = (Spinner) tbr.getChildAt(4);

            String unit = spr.getSelectedItem().toString();
            Log.d("unit changeQTY", unit);

            // An empty field sets the row's saleQtyList entry to 0, which keeps the row out of the sale.
            if (!et_Stock.getText().toString().isEmpty()) {
                try {
                    // The 999.99 limit is checked before stock, so a quantity of 999.99 or more
                    // always gets the limit error even when stock would allow it.
                    if (Double.valueOf(et_Stock.getText().toString()) < 999.99) {
                        // If the selected name matches none of the first three unit names, the
                        // row's entry keeps its previous value.
                        if (unit.equals(unitNameList.get(0))) {
                            if (Double.valueOf(et_Stock.getText().toString().trim()) <= openingStock50kg.get(selectedId - 1) &&
                                    Double.valueOf(et_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(selectedId - 1, Double.valueOf(et_Stock.getText().toString().trim()));
                            } else {
                                et_Stock.setError("Invalid Quantity");
                                saleQtyList.set(selectedId - 1, 0.0);
                            }
                        } else if (unit.equals(unitNameList.get(1))) {
                            if (Double.valueOf(et_Stock.getText().toString().trim()) <= openingStock20kg.get(selectedId - 1) &&
                                    Double.valueOf(et_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(selectedId - 1, Double.valueOf(et_Stock.getText().toString().trim()));
                            } else {
                                et_Stock.setError("Invalid Quantity");
                                saleQtyList.set(selectedId - 1, 0.0);
                            }
                        } else if (unit.equals(unitNameList.get(2))) {
                            if (Double.valueOf(et_Stock.getText().toString().trim()) <= openingStockkg.get(selectedId - 1) &&
                                    Double.valueOf(et_Stock.getText().toString().trim()) > 0) {
                                saleQtyList.set(selectedId - 1, Double.valueOf(et_Stock.getText().toString().trim()));
                            } else {
                                et_Stock.setError("Invalid Quantity");
                                saleQtyList.set(selectedId - 1, 0.0);
                            }
                        }
                    } else {
                        et_Stock.setError("Cannot exceed 999.99");
                        saleQtyList.set(selectedId - 1, 0.0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    saleQtyList.set(selectedId - 1, 0.0);
                }
            } else {
                saleQtyList.set(selectedId - 1, 0.0);
            }
        }
    }

    /**
     * Stores the typed price in mrpCust when it is positive and no higher than the matching mrp
     * list value; an mrp of 0 lifts the cap. For example, with mrp50kg 266.5, typing 300 shows the
     * cap error and clears the field, while 250 stores 250.0. Clearing the field calls this
     * watcher again with empty text, which stores 0.0 and resets the amount to 0.0.
     */
    public void textChangedPrice(View v) {
        if(start)
        {
            // Get price value
            EditText et_price = (EditText) v;

            // Get the row the clicked button is in
            TableRow tbr = (TableRow) et_price.getParent();

            // Storing current tablerow ID to perform operation based on function
            int selectedId = tbr.getId();

            Spinner spr = (Spinner) tbr.getChildAt(4);

            String unit = spr.getSelectedItem().toString();
            Log.d("unit changePrice", unit);

            if (!et_price.getText().toString().isEmpty()) {
                try {
                    if (unit.equals(unitNameList.get(0))) {
                        if (mrp50kg.get(selectedId - 1) > 0 && Double.valueOf(et_price.getText().toString().trim()) > mrp50kg.get(selectedId - 1)) {
                            et_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrp50kg.get(selectedId - 1)));
                            // Clearing the text calls this method again with an empty string, and
                            // the return stops the outer call from carrying on with the old text.
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                            return;
                        } else if ((Double.valueOf(et_price.getText().toString().trim()) <= mrp50kg.get(selectedId - 1)
                                || mrp50kg.get(selectedId - 1) == 0) &&
                                Double.valueOf(et_price.getText().toString().trim()) > 0) {
                            mrpCust.set(selectedId - 1, Double.valueOf(et_price.getText().toString().trim()));
                        } else {
                            // Reached for a price of zero or below, which is cleared and stored as
                            // 0.0.
                            et_price.setError("Invalid Amount");
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                        }
                    } else if (unit.equals(unitNameList.get(1))) {
                        if (mrp20kg.get(selectedId - 1) > 0 && Double.valueOf(et_price.getText().toString().trim()) > mrp20kg.get(selectedId - 1)) {
                            et_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrp20kg.get(selectedId - 1)));
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                            return;
                        } else if ((Double.valueOf(et_price.getText().toString().trim()) <= mrp20kg.get(selectedId - 1)
                                || mrp20kg.get(selectedId - 1) == 0) &&
                                Double.valueOf(et_price.getText().toString().trim()) > 0) {
                            mrpCust.set(selectedId - 1, Double.valueOf(et_price.getText().toString().trim()));
                        } else {
                            et_price.setError("Invalid Amount");
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                        }
                    } else if (unit.equals(unitNameList.get(2))) {
                        if (mrpkg.get(selectedId - 1) > 0 && Double.valueOf(et_price.getText().toString().trim()) > mrpkg.get(selectedId - 1)) {
                            et_price.setError("Price should be less than or equal to Rs." + String.valueOf(mrpkg.get(selectedId - 1)));
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                            return;
                        } else if ((Double.valueOf(et_price.getText().toString().trim()) <= mrpkg.get(selectedId - 1)
                                || mrpkg.get(selectedId - 1) == 0) &&
                                Double.valueOf(et_price.getText().toString().trim()) > 0) {
                            mrpCust.set(selectedId - 1, Double.valueOf(et_price.getText().toString().trim()));
                        } else {
                            et_price.setError("Invalid Amount");
                            et_price.setText("");
                            mrpCust.set(selectedId - 1, 0.0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    mrpCust.set(selectedId - 1, 0.0);
                }
            }
            else{
                mrpCust.set(selectedId - 1, 0.0);
            }
        }
    }

    /**
     * Not guarded by start, so it also runs for the spinner's first selection. It records the unit
     * name and id for the row, clears the quantity, and shows the stock and clears the price for
     * the matching unit. For example, choosing the third unit name shows the openingStockkg value.
     */
    public void setStockPriceOnSelectingUnit(String unitName, Spinner spr) {
        try {
            // Get the row the clicked button is in
            TableRow tbr = (TableRow) spr.getParent();

            int selectedId = tbr.getId();

            // Get stock available and price value
            TextView tvStock = (TextView) tbr.getChildAt(3);
            EditText priceTxt = (EditText) tbr.getChildAt(6);
            EditText etSaleQty = (EditText) tbr.getChildAt(5);

            unit.set(selectedId - 1, unitName);

            // resolve the unit id into GlobalVariables
            DBHelper unitDb = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
            // getUnitId stores its result in GlobalVariables instead of returning it, so
            // getTempUnitId must be read right after it.
            unitDb.getUnitId(unitName);
            unitDb.close();
            unitId.set(selectedId - 1,  GlobalVariables.getTempUnitId());
            // Changing the unit clears quantity and price, because the stored values were checked
            // against the previous unit's stock and mrp. Clearing the price resets mrpCust through
            // its watcher. Clearing the quantity sets the row's saleQtyList entry to 0 through
            // its watcher.
            etSaleQty.setText("");

            // An unmatched unit name still clears the quantity, but leaves the stock label and
            // price as they were.
            if (unitName.equals(unitNameList.get(0))) {
                // calculation for 50kg unit

                tvStock.setText(String.valueOf(round(openingStock50kg.get(selectedId - 1),2)));
                priceTxt.setText("");
            } else if (unitName.equals(unitNameList.get(1))) {
                // calculation for 20kg unit
                tvStock.setText(String.valueOf(round(openingStock20kg.get(selectedId - 1),2)));
                priceTxt.setText("");
            } else if (unitName.equals(unitNameList.get(2))) {
                tvStock.setText(String.valueOf(round(openingStockkg.get(selectedId - 1),2)));
                priceTxt.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A row counts as sold only when both its quantity and its price are above zero; quantity 5
     * with price 0 is left out. The total, the sale XML and the receipt all use this test, so they
     * agree on which rows are in the sale.
     */
    public boolean selectProductsFromListForSale(int loop) {
        boolean flgSelect = false;

        if (saleQtyList.get(loop) > 0) {
            if (mrpCust.get(loop) > 0) {
                flgSelect = true;
            }
        }

        return flgSelect;
    }

    public void clickSaleWithoutAadhaarBack(View v)
    {
        finish();
    }

    public void clickSaleWithoutAadhaarSubmit(View v) {
        final Button bt = (Button) v;
        // Disabled before the worker starts, so repeated taps cannot send the sale twice. It is
        // enabled again only when the sale fails.
        bt.setEnabled(false);
        bt.setBackgroundResource(R.drawable.disabled_btn);
        showProgressBar();

        // The total is computed first because the totalAmount element reads it from
        // GlobalVariables.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //calculate final bill amount and set in GlobalVariables
                calculateFinalBillAmt();

                // A null result from a serializer error skips the request, and the failure alert
                // is shown.
                String xmldata = generateSaleUpdateXML();
                if (xmldata != null)
                {
                    try
                    {
                        String response = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/salePos.xml", xmldata);
                        // A null or empty response sets its own message; a response whose status
                        // is not "0" keeps the description the parser stored.
                        if (response != null && !response.equalsIgnoreCase("")) {
                            saleResponseValidationSuccess = parseSendResponseXML(response);

                            if (saleResponseValidationSuccess) {
                                // The receipt is built only after success, using the invoice
                                // number generateSaleUpdateXML stored.
                                generateOriginalBillPrintDataWithoutAadhaar();

                                try {
                                    // call device to print bill if available
                                    myOpertion = new UsbOperation(SaleFertilizerWithoutAadhaarActivity.this, mHandler);
                                    // mHandler receives this operation's printer messages, and the
                                    // bill is printed when message 101 arrives. The sale variables
                                    // are cleared once this call returns, after the receipt text
                                    // has been stored.
                                    myOpertion.chooseDevice();

                                    // clear all variables
                                    GlobalVariables.clearAllSaleVariables();
                                } catch (Exception e) {
                                    Log.e("Printing", e.toString(), e);
                                }
                            }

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
                        } else {
                            // An exception from the request or parsing is swallowed, leaving the
                            // flag false so the current fail message is shown.
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }
                    } catch (Exception e) {
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        // On success the progress dialog is dismissed and the screen stays open
                        // until the handler finishes it after printing.
                        if (!saleResponseValidationSuccess) {
                            bt.setEnabled(true);
                            bt.setBackgroundResource(R.drawable.menu);
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // Reset so the next failure that sets no message shows "Connection
                        // error.".
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Handler that receives the printer connection messages
     */
    private final Handler mHandler = new Handler() {
        // The handler is created with the activity on the main thread, so these messages are
        // handled on the UI thread where finish() can be called.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // printer connected: print the bill and close the screen
                    isConnected = true;
                    // The printer comes from the same operation that sent the message, which was
                    // created in clickSaleWithoutAadhaarSubmit.
                    mPrinter = myOpertion.getPrinter();

                    // The instance is not kept; printing goes through the static method with the
                    // resources and the printer.
                    new BlueToothPrint(SaleFertilizerWithoutAadhaarActivity.this);
                    BlueToothPrint.printOriginalBillWithoutAadhaar(getResources(), mPrinter);

                    finish();
                    break;
                case 102:
                    // Messages 102 and 103 only clear isConnected; nothing is printed and the
                    // screen stays open.
                    isConnected = false;
                    break;
                case 103:
                    isConnected = false;
                    break;
            }
        }
    };
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Any exception, including one from myOpertion when no submit has run, is caught and
        // logged.
        try {
            switch (request) {
                case CONNECT_DEVICE:
                    if (result == Activity.RESULT_OK) {
                        // open is run on a new thread with the returned intent, off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "inside connect device..............");
                                myOpertion.open(data);
                            }
                        }).start();
                    }
                    break;
                case ENABLE_BT:
                    if (result == Activity.RESULT_OK) {
                        myOpertion.chooseDevice();
                    } else {
                        Toast.makeText(SaleFertilizerWithoutAadhaarActivity.this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        catch(Exception ex){
            Log.e(TAG, "onActivityResult exc..."+ex);
        }
    }
    public void saveSaleTransaction()
    {
        //does nothing
    }

    /**
     * Stores the current date and time in GlobalVariables, builds the invoice number from the
     * retailer id followed by the date without slashes and the time without colons, and writes one
     * retailerSaleDetails element per sold row. It also rebuilds subsidyMaster for the receipt. On
     * any exception it returns null, and no request is sent.
     */
    public String generateSaleUpdateXML()
    {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy");
        GlobalVariables.setDate(dateformat.format(new Date()));

        SimpleDateFormat dateformat1 = new SimpleDateFormat("HH:mm:ss");
        GlobalVariables.setTime(dateformat1.format(new Date()));

        String tagName = "";
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            // start DOCUMENT
            tagName = "root";
            xmlSerializer.startTag("", tagName);
            //retailer login id
            tagName = "rid";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", tagName);
            //retailer pin
            tagName = "pin";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", tagName);
            //retailer MAC id
            tagName = "mac";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", tagName);
            //interface type
            tagName = "interfaceType";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text("7");
            xmlSerializer.endTag("", tagName);

            tagName = "stateShortName";
            xmlSerializer.startTag("", tagName);
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", tagName);

            //RETAILERSALELIST XML TAG
            tagName = "retailerSaleList";
            xmlSerializer.startTag("", tagName);

            // Starting RETAILERSALE
            tagName = "retailerSale";
            xmlSerializer.startTag("", tagName);

            // The other-id type and number come from GlobalVariables, filled before this screen;
            // the receipt masks the same number.
            xmlSerializer.startTag("", "otherIdType");
            xmlSerializer.text(GlobalVariables.getOtherIdType());
            xmlSerializer.endTag("", "otherIdType");

            xmlSerializer.startTag("", "otherIdNumber");
            xmlSerializer.text(GlobalVariables.getEpiKcc());
            xmlSerializer.endTag("", "otherIdNumber");

            xmlSerializer.startTag("", "buyerName");
            xmlSerializer.text(GlobalVariables.getFarmerName());
            xmlSerializer.endTag("", "buyerName");

            // The location and land fields are sent as fixed "0" text.
            xmlSerializer.startTag("", "stateId");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "stateId");

            xmlSerializer.startTag("", "districtId");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "districtId");

            xmlSerializer.startTag("", "districtName");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "districtName");

            xmlSerializer.startTag("", "subDistrictId");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "subDistrictId");

            xmlSerializer.startTag("", "subDistrictName");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "subDistrictName");

            xmlSerializer.startTag("", "villageId");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "villageId");

            xmlSerializer.startTag("", "villageName");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "villageName");

            xmlSerializer.startTag("", "totalCultLand");
            xmlSerializer.text("0");
            xmlSerializer.endTag("", "totalCultLand");

            xmlSerializer.startTag("", "invoiceDate");
            xmlSerializer.text(GlobalVariables.getDate());
            xmlSerializer.endTag("", "invoiceDate");

            String dateWithoutSlash = GlobalVariables.getDate().replace("/", "");
            String timeWithoutColon = GlobalVariables.getTime().replace(":", "");
            // Stored in GlobalVariables so both receipt copies print the same invoice number that
            // was sent.
            GlobalVariables.setInvoiceNumber((GlobalVariables.getRetailerID() + dateWithoutSlash + timeWithoutColon));
            xmlSerializer.startTag("", "invoiceNumber");
            xmlSerializer.text(GlobalVariables.getInvoiceNumber());
            xmlSerializer.endTag("", "invoiceNumber");

            xmlSerializer.startTag("", "totalAmount");
            xmlSerializer.text(GlobalVariables.getFinalBillAmt());
            xmlSerializer.endTag("", "totalAmount");

            xmlSerializer.startTag("", "retailerSaleDetailsList");

            int srno = 0;
            // Cleared so the receipt's subsidy total covers only this sale.
            subsidyMaster.clear();
            for (int loop = 0; loop < srNo.size(); loop++) {
                // Item numbers count only the sold rows and start at 1, so they stay consecutive
                // when rows are skipped: if rows 0 and 2 are sold, they become items 1 and 2.
                if (selectProductsFromListForSale(loop)) {
                    srno += 1;

                    // Starting RETAILERSALEDETAILS
                    tagName = "retailerSaleDetails";
                    xmlSerializer.startTag("", tagName);

                    xmlSerializer.startTag("", "posInvoiceItemNo");
                    xmlSerializer.text(String.valueOf(srno));
                    xmlSerializer.endTag("", "posInvoiceItemNo");

                    xmlSerializer.startTag("", "companyId");
                    xmlSerializer.text(companyId.get(loop));
                    xmlSerializer.endTag("", "companyId");

                    xmlSerializer.startTag("", "plantId");
                    xmlSerializer.text(plantId.get(loop));
                    xmlSerializer.endTag("", "plantId");

                    xmlSerializer.startTag("", "productId");
                    xmlSerializer.text(productId.get(loop));
                    xmlSerializer.endTag("", "productId");

                    xmlSerializer.startTag("", "price");
                    xmlSerializer.text(String.format("%.2f", mrpCust.get(loop)));
                    xmlSerializer.endTag("", "price");

                    xmlSerializer.startTag("", "unitId");
                    xmlSerializer.text(unitId.get(loop));
                    xmlSerializer.endTag("", "unitId");

                    xmlSerializer.startTag("", "quantity");
                    xmlSerializer.text(String.format("%.2f", saleQtyList.get(loop)));
                    xmlSerializer.endTag("", "quantity");

                    xmlSerializer.startTag("", "amount");
                    // Amount is quantity times price with two decimals, so 5 at 250.0 is sent as
                    // "1250.00".
                    xmlSerializer.text(String.format("%.2f", saleQtyList.get(loop) * mrpCust.get(loop)));
                    xmlSerializer.endTag("", "amount");

                    // Ending RETAILERSALEDETAILS
                    tagName = "retailerSaleDetails";
                    xmlSerializer.endTag("", tagName);

                    // Uses the same divisors as the quantity watcher. For example subsidyAmount
                    // "800", unit id "4" and quantity 500 add 400.0. Other unit ids add no entry.
                    if (unitId.get(loop).equalsIgnoreCase("2"))
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(loop).toString()) / 20) * saleQtyList.get(loop));
                    else if (unitId.get(loop).equalsIgnoreCase("3"))
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(loop).toString()) / 40) * saleQtyList.get(loop));
                    else if (unitId.get(loop).equalsIgnoreCase("4"))
                        subsidyMaster.add((Double.parseDouble(subsidyAmount.get(loop).toString()) / 1000) * saleQtyList.get(loop));
                }
            }

            // Ending RETAILERSALEDETAILSLIST
            tagName = "retailerSaleDetailsList";
            xmlSerializer.endTag("", tagName);

            // Ending RETAILERSALE
            tagName = "retailerSale";
            xmlSerializer.endTag("", tagName);

            // Ending RETAILERSALELIST
            tagName = "retailerSaleList";
            xmlSerializer.endTag("", tagName);

            // ending DOCUMENT
            tagName = "root";
            xmlSerializer.endTag("", tagName);
            xmlSerializer.endDocument();

            return writer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sums price times quantity over the sold rows and writes the two-decimal result to both
     * GlobalVariables and finalAmount. For example 5 at 250.0 plus 2 at 100.5 gives "1451.00".
     */
    public void calculateFinalBillAmt() {
        double sumAmt = 0.0;
        for (int loop = 0; loop < srNo.size(); loop++) {
               if (selectProductsFromListForSale(loop)) {
                   sumAmt += mrpCust.get(loop) * saleQtyList.get(loop);
               }
        }

        if (sumAmt >= 0) {
            GlobalVariables.setFinalBillAmt(String.format("%.2f", sumAmt));
            finalAmount = String.format("%.2f", sumAmt);
        }
    }
    /**
     * Returns true only when a statusCode element's text is "0". A description element stores its
     * text as the fail message but does not change the result, and a parse error returns whatever
     * had been found so far.
     */
    public boolean parseSendResponseXML(String xml) {
        String tagName = "";
        Boolean returnValue = false;
        boolean execute = true;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(inputStream, null);
            while ((xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)
                    && execute) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (tagName.equals("statusCode")) {
                            if (text.equalsIgnoreCase("0")) {

                                returnValue = true;
                            }
                        }
                        else if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        }
                        tagName = "";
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
     * Scales by 10 to the power places, rounds half up with Math.round, and scales back.
     * round(12.3456, 2) gives 1234.56, then 1235, then 12.35. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * A new dialog is created on each call, and the field keeps only the latest one for
     * dismissProgressBar.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(SaleFertilizerWithoutAadhaarActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // The dismiss is skipped when the activity is finishing or destroyed, so a worker that
        // returns after the user has left does not touch a dialog whose window is going away.
        if (!this.isFinishing() && !this.isDestroyed()) {
            if (progressBar != null)
                progressBar.dismiss();
        }
    }

    private void showAlert(String msg)
    {
        // Not cancelable, so only the OK button closes it; the window is fixed at 600 by 400
        // pixels.
        AlertDialog alertDialog = new AlertDialog.Builder(SaleFertilizerWithoutAadhaarActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        window.setLayout(600,400);

        alertDialog.setMessage(msg);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Builds the retailer copy and then the customer copy with the same body and stores the text
     * in originalBillPrintDataWithoutAadhaar. Each copy reads the clock for its own date and time,
     * so the two copies can differ by a few seconds.
     */
    private void generateOriginalBillPrintDataWithoutAadhaar() {
        DBHelper db = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this);
        // Agency name, TIN and GSTIN are reread from the database so the header shows stored
        // values.
        GlobalVariables.setAgencyName(db.getAgencyName());
        GlobalVariables.setTinNumber(db.getTinNumber());
        GlobalVariables.setGstinNumber(db.getGstinNumber());

        Cursor res;
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("         RETAILER COPY\n");
        textData.append("       CASH/CREDIT RECEIPT\n\n");
        textData.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
        String retId = GlobalVariables.getRetailerID();
        // The last three characters are printed after "***": "2100101" prints
        // "***101". An id shorter than three characters throws here.
        retId = retId.trim().substring(retId.trim().length() - 3);
        textData.append("Retailer Id"+"\n"+"Last 3 Digits : ***" + retId + "\n");
        textData.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No: " + GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No: " + GlobalVariables.getInvoiceNumber() + "\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Date : " + date + "\n");
        textData.append("Time : " + time + "\n");
        textData.append("................................\n");
        textData.append("Buyer Name : " + GlobalVariables.getFarmerName() + "\n");
        // Only the tail of the id is printed: Aadhaar from index 8, EPIC from 6 and KCC from 12,
        // so a 12-character Aadhaar shows eight stars and its last four characters. A shorter
        // string makes substring throw.
        if (FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : ********" + FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        else if (GlobalVariables.getOtherIdType().equalsIgnoreCase("EPIC"))
            textData.append("Epic No. : ******" + GlobalVariables.getEpiKcc().trim().substring(6) + "\n");
        else if (GlobalVariables.getOtherIdType().equalsIgnoreCase("KCC"))
            textData.append("Kcc No. : ************" + GlobalVariables.getEpiKcc().trim().substring(12) + "\n");
        textData.append("................................\n");
        textData.append("Product-Plant" + "\n");
        textData.append("Qty(Unit) | Unit/Price | Amt\n");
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
        for(int eachSale = 0; eachSale < srNo.size(); eachSale++)
        {
            Log.e("BluetoothPrintOriginal","selectProductsFromListForSale....."+selectProductsFromListForSale(eachSale));
            // Only rows that pass the same sold-row test as the total and the XML are printed.
            if(selectProductsFromListForSale(eachSale)) {
                String plant_name = "";
                String product_name = "";
                // get product name and plant name
                res = db.getCompanyPlantProductName(companyId.get(eachSale), plantId.get(eachSale), productId.get(eachSale));
                // Plant and product names come from the database when a row is found; otherwise
                // the ids are printed in their place.
                if (res.moveToFirst()) {
                    if (res.getCount() > 0) {
                        plant_name = res.getString(1);
                        product_name = res.getString(2);
                    } else {
                        plant_name = plantId.get(eachSale);
                        product_name = productId.get(eachSale);
                    }
                } else {
                    plant_name = plantId.get(eachSale);
                    product_name = productId.get(eachSale);
                }
                res.close();
                // The printed unit name is looked up from the row's unit id, not from the spinner
                // text.
                String unit_name = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this).getUnitName(unitId.get(eachSale));

                textData.append(product_name + "-" + plant_name +"\n");
                // Values use Double's default text rather than two decimals, so 5 at 250 prints
                // "5.0(unit) | 250.0 | 1250.0".
                textData.append(saleQtyList.get(eachSale) + "(" + unit_name + ") | " + mrpCust.get(eachSale) + " | " + (mrpCust.get(eachSale) * saleQtyList.get(eachSale)) +"\n\n");
            }
        }
        textData.append("................................\n");
        textData.append("TOTAL AMOUNT (Rs) :     " + finalAmount + "\n");
        textData.append("................................\n\n");
        // The subsidy line is the sum of the per-row subsidies from generateSaleUpdateXML, rounded
        // to two decimals.
        Double subsidyAmt = 0.0;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt+=subsidyMaster.get(i);
            }
        }catch(Exception ex){}
        textData.append("Subsidy Paid by Govt. of India\n");
        textData.append("to the company (Rs) : " + round(subsidyAmt,2) + "\n");
        textData.append("\n");
        textData.append("\n\n");

        // Customer copy
        textData.append("         CUSTOMER COPY\n");
        // The customer copy repeats the header, buyer and item sections with its own date and time
        // and ends with a thank-you line.
        textData.append("      CASH/CREDIT RECEIPT\n\n");
        textData.append("Agency Name: " + GlobalVariables.getAgencyName() + "\n");
        retId = GlobalVariables.getRetailerID();
        retId = retId.trim().substring(retId.trim().length() - 3);
        textData.append("Retailer Id" + "\n" +"Last 3 Digits : ***" + retId + "\n");
        textData.append("Tin No: " + GlobalVariables.getTinNumber() + "\n");
        textData.append("Gstin No: " + GlobalVariables.getGstinNumber() + "\n");
        textData.append("Invoice No: " + GlobalVariables.getInvoiceNumber() + "\n");
        todayDate = new Date();
        toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        date = toDate.format(todayDate);
        todayTime = new Date();
        toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        time = toTime.format(todayTime);
        textData.append("Date : " + date + "\n");
        textData.append("Time : " + time + "\n");
        textData.append("................................\n");
        textData.append("Buyer Name : " + GlobalVariables.getFarmerName() + "\n");
        if (FertilizerSaleActivity.selfAADHAARNo.trim().length()>0)
            textData.append("Aadhaar No. : ********" + FertilizerSaleActivity.selfAADHAARNo.trim().substring(8) + "\n");
        else if (GlobalVariables.getOtherIdType().equalsIgnoreCase("EPIC"))
            textData.append("Epic No. : ******" + GlobalVariables.getEpiKcc().trim().substring(6) + "\n");
        else if (GlobalVariables.getOtherIdType().equalsIgnoreCase("KCC"))
            textData.append("Kcc No. : ************" + GlobalVariables.getEpiKcc().trim().substring(12) + "\n");
        textData.append("................................\n");
        textData.append("Product-Plant" + "\n");
        textData.append("Qty(Unit) | Unit/Price | Amt\n");
        textData.append("................................\n");

        for(int eachSale = 0; eachSale < srNo.size(); eachSale++)
        {
            if(selectProductsFromListForSale(eachSale)) {
                String plant_name = "";
                String product_name = "";
                // get product name and plant name
                res = db.getCompanyPlantProductName(companyId.get(eachSale), plantId.get(eachSale), productId.get(eachSale));
                if (res.moveToFirst()) {
                    if (res.getCount() > 0) {
                        plant_name = res.getString(1);
                        product_name = res.getString(2);
                    } else {
                        plant_name = plantId.get(eachSale);
                        product_name = productId.get(eachSale);
                    }
                } else {
                    plant_name = plantId.get(eachSale);
                    product_name = productId.get(eachSale);
                }
                res.close();
                String unit_name = new DBHelper(SaleFertilizerWithoutAadhaarActivity.this).getUnitName(unitId.get(eachSale));

                textData.append(product_name + "-" + plant_name +"\n");
                textData.append(saleQtyList.get(eachSale) + "(" + unit_name + ") | " + mrpCust.get(eachSale) + " | " + (mrpCust.get(eachSale) * saleQtyList.get(eachSale)) +"\n\n");
            }
        }
        textData.append("................................\n");
        textData.append("TOTAL AMOUNT (Rs) :     " + finalAmount + "\n");
        textData.append("................................\n\n");
        subsidyAmt = 0.0;
        try{
            for(int i=0;i<subsidyMaster.size();i++){
                subsidyAmt+=Double.parseDouble(subsidyMaster.get(i).toString());
            }
        }catch(Exception ex){}
        textData.append("Subsidy Paid by Govt. of India\n");
        textData.append("to the company (Rs) : " + round(subsidyAmt,2) + "\n\n\n");
        textData.append("      ### Thank You ###");
        textData.append("\n\n\n\n\n");

        Log.e("Bluetoothprint","original bill......"+ textData.toString());
        // Stored in the static field for the printer call that runs when message 101 arrives.
        originalBillPrintDataWithoutAadhaar = textData.toString();

        db.close();
    }
}
