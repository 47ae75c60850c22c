/*
 * Shows the retailer's opening-stock entries fetched from the server as an editable table and
 * sends back the quantities the user types. On creation it loads the stored MAC id and retailer
 * details into GlobalVariables, posts a request built by XMLServices, and parses the reply into
 * parallel lists keyed by entry position. populateRequestForm then builds one table row per entry
 * found in the local database. Each row has a unit spinner and a quantity field whose listeners
 * write into the unitList, unitIdList and stock lists through the row id. On submit those lists
 * are serialized into an update request, the reply's status is parsed, and the user is returned to
 * the menu.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Relies on populateRequestForm running once per instance: it and the parser append to the lists
 * rather than resetting them, so indexes line up only on the first build.
 */
public class InitialStockReportActivity extends Activity {

    /**
     * Parallel lists filled by parseOpeningStockRequestXML, one element per matching tag text in
     * response order; index i in each refers to the same stock entry only when the response gives
     * every field for every entry.
     */
    List<String> srNo = new ArrayList<>();
    List<String> retailId = new ArrayList<>();
    List<String> plantId = new ArrayList<>();
    List<String> companyId = new ArrayList<>();
    List<String> productId = new ArrayList<>();
    /**
     * Quantity typed for each entry, same index as srNo; seeded with 0.0 per entry in
     * populateRequestForm and updated by textChanged, and entries still at 0 are left out of the
     * update request.
     */
    List<Double> stock = new ArrayList<>();
    /**
     * Selected unit name and its id per entry, seeded with empty strings so
     * setStockPriceOnSelectingUnit can set by index; an entry whose spinner never reported a
     * selection keeps the empty id.
     */
    List<String> unitList = new ArrayList<>();
    List<String> unitIdList = new ArrayList<>();

    String TAG = "InitialStockReport";

    /**
     * Runs the whole load on creation; MAC id and retailer values are loaded first so
     * GlobalVariables holds them before the request is generated and before the update XML later
     * reads retailer id, PIN, MAC and state name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initial_stock_report);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getMacId();

        getValues();

        XMLServices xmlServices = new XMLServices(InitialStockReportActivity.this);
        String openingStockRequestXML = xmlServices.generateOpeningStockRequestXML();
        String receivedData = null;
        // When no request XML is produced nothing is fetched and the screen keeps its empty
        // tables.
        if (openingStockRequestXML != null) {
            try {
                // Waits on get() for the web service reply, so building the screen does not
                // continue until the response or an exception arrives.
                receivedData = new WebServices(InitialStockReportActivity.this, openingStockRequestXML, "openingStock").execute("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml").get();
                if (receivedData != null) {
                    populateRequestForm(receivedData);
                } else {
                    // A null reply is treated like a failed connection: a failure message is
                    // stored and the user is sent back to the menu, tagged with this activity as
                    // origin.
                    GlobalVariables.setFailMsg("Connection error. Please try again.");
                    Intent intent = new Intent(InitialStockReportActivity.this, ChooseMenuActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fromActivity", "InitialStockReportActivity");
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                // Any exception from the request takes the same route back to the menu as a null
                // reply.
                e.printStackTrace();
                GlobalVariables.setFailMsg("Connection error. Please try again.");
                Intent intent = new Intent(InitialStockReportActivity.this, ChooseMenuActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fromActivity", "InitialStockReportActivity");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Copies the MAC id saved in the private preferences into GlobalVariables, falling back to a
     * fixed default string when none was saved; any failure is swallowed and leaves the global
     * untouched.
     */
    private void getMacId() {
        try {
            SharedPreferences sharedpreferences = getSharedPreferences("DBT_POS", Context.MODE_PRIVATE);
            String myMacId = sharedpreferences.getString("MacId", "02:00:00:00:00:00");
            GlobalVariables.setMacId(myMacId);
        } catch (Exception ex) {
        }
    }

    /**
     * Loads machine settings and the retailer's name, id, PIN and state short name from the local
     * database into GlobalVariables, then picks the login identity by the Aadhaar flag.
     */
    private void getValues() {
        new DBHelper(InitialStockReportActivity.this).initializeMachineVariablesFromDB();

        DBHelper dbHelper = new DBHelper(this);
        GlobalVariables.setAgencyName(dbHelper.getAgencyName());
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());

        // The flag comparison ignores case; a value other than yes or no sets neither the Aadhaar
        // flag nor a login id.
        if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes")) {
            GlobalVariables.setIsAADHAAR(true);
            // Lookup failures are ignored, so a missing database row leaves whatever
            // GlobalVariables already held.
            try {
                Cursor crsAdhrNo = new DBHelper(this).getRetailerAadhaar(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(crsAdhrNo.getString(0));
                GlobalVariables.setAadharUserId(new DBHelper(this).getUserAadhaarId(crsAdhrNo.getString(0)));
            } catch (Exception ignored) {
            }
        } else if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no")) {
            GlobalVariables.setIsAADHAAR(false);
            try {
                GlobalVariables.setLoggedInMobileNo(new DBHelper(this).getRetailerMobile(GlobalVariables.getAgencyName()).getString(0));
            } catch (Exception ignored) {
            }
        }
        dbHelper.close();
    }

    /**
     * Builds the header and the entry rows only when the parse reports success; otherwise it
     * returns to the menu, where a server description, if one came, has already been stored as the
     * failure message.
     */
    public void populateRequestForm(String receivedXML) {

        if (parseOpeningStockRequestXML(receivedXML)) {

            TextView txt = findViewById(R.id.tv_initialStock_retail_id);
            txt.setText(GlobalVariables.getRetailerID());

            TableLayout tb_title = findViewById(R.id.tbl_title_initialStock);
            TableLayout tbl = findViewById(R.id.tbl_initialStock);
            // Clears the entry table before rows are added; headers go into the separate title
            // table.
            tbl.removeAllViews();
            // Builds a single header row: a narrow spacer then five labels, matching the spacer,
            // company, plant, product, spinner and quantity cells of each entry row.
            for (int loop = 0; loop < 1; loop++) {

                TableRow tableRow = new TableRow(this);

                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);

                tableRow.setId(loop + 1);
                tableRow.setLayoutParams(lp);


                TextView textView = new TextView(this);
                textView.setText("");
                textView.setWidth(5);
                textView.setTextSize(12);
                tableRow.addView(textView);


                textView = new TextView(this);
                textView.setText("Company name");
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                textView.setWidth(130);
                tableRow.addView(textView);

                textView = new TextView(this);
                textView.setText("Plant name");
                textView.setPadding(30, 0, 0, 0);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                textView.setWidth(130);
                tableRow.addView(textView);

                textView = new TextView(this);
                textView.setText("Product name");
                textView.setPadding(50, 0, 0, 0);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                textView.setWidth(130);
                tableRow.addView(textView);

                textView = new TextView(this);
                textView.setText("Unit");
                textView.setPadding(70, 0, 0, 0);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                textView.setWidth(130);
                tableRow.addView(textView);

                textView = new TextView(this);
                textView.setText("Quantity");
                textView.setPadding(50, 0, 0, 0);
                textView.setWidth(130);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                tableRow.addView(textView);

                tb_title.addView(tableRow);
            }

            DBHelper db = new DBHelper(this);

            // Seeds one empty unit name and id per entry so later set calls by index stay in
            // range.
            for (int loop = 0; loop < srNo.size(); loop++) {
                unitList.add("");
                unitIdList.add("");
            }

            for (int loop = 0; loop < srNo.size(); loop++) {
                // A stock slot is added for every entry, including those skipped below, keeping
                // stock aligned with srNo even when a row is not shown.
                stock.add(0.0);

                // Resolves display names for the entry's company, plant and product ids; entries
                // with no local match get no row, so row ids can have gaps, e.g. entries 0 and 2
                // found give rows with ids 1 and 3.
                Cursor cursor = db.getCompanyPlantProductName(companyId.get(loop), plantId.get(loop), productId.get(loop));
                if (cursor.getCount() > 0) {

                    TableRow tableRow = new TableRow(this);

                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);

                    // Row id is the 1-based index into the parsed stock lists
                    tableRow.setId(loop + 1);
                    tableRow.setLayoutParams(lp);

                    TextView textView = new TextView(this);
                    textView.setText("");
                    textView.setWidth(5);
                    textView.setTextSize(12);
                    tableRow.addView(textView);

                    textView = new TextView(this);
                    textView.setText(cursor.getString(0));
                    textView.setTextSize(12);
                    textView.setWidth(150);
                    tableRow.addView(textView);

                    textView = new TextView(this);
                    textView.setText(cursor.getString(1));
                    textView.setTextSize(12);
                    textView.setWidth(150);
                    tableRow.addView(textView);

                    textView = new TextView(this);
                    textView.setText(cursor.getString(2));
                    textView.setTextSize(12);
                    textView.setWidth(130);
                    tableRow.addView(textView);

                    // Each spinner finds its entry through its parent row's id, so it has to be
                    // added directly to tableRow.
                    Spinner spinner_select_unit = new Spinner(this, Spinner.MODE_DROPDOWN);

                    spinner_select_unit.setPrompt("Select Unit");
                    spinner_select_unit.setBackgroundColor(0xC60004FF);
                    spinner_select_unit.setPopupBackgroundResource(R.color.spinnerBackground);

                    spinner_select_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // Passes the spinner itself so the handler can reach the row id.
                            setStockPriceOnSelectingUnit(parent.getSelectedItem().toString(), spinner_select_unit);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // A new helper is opened for each row to read the unit names offered in the
                    // spinner.
                    db = new DBHelper(this);
                    List<String> list = db.getUnitList();
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    spinner_select_unit.setAdapter(dataAdapter);

                    tableRow.addView(spinner_select_unit);

                    EditText editText = new EditText(this);
                    editText.setTextSize(12);
                    editText.setWidth(110);
                    // The number keyboard without a decimal flag offers whole numbers, even though
                    // values are stored as doubles.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editText.setSingleLine();
                    editText.setText("");
                    editText.setGravity(Gravity.CENTER);
                    editText.setHint("Qty.");
                    editText.setCursorVisible(false);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every edit, including the clear done inside textChanged, goes
                            // through textChanged so the stock list tracks the field.
                            textChanged(editText);
                        }
                    });

                    tableRow.addView(editText);

                    tbl.addView(tableRow);
                }
            }
        } else {
            // Reached when the reply carried a status code or description, which the parser treats
            // as failure.
            Intent intent = new Intent(InitialStockReportActivity.this, ChooseMenuActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("fromActivity", "InitialStockReportActivity");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Records the chosen unit for the spinner's row, using row id minus one as the index, e.g. row
     * id 3 writes index 2. The id is read from GlobalVariables.getTempUnitId() after getUnitId
     * runs, whose return value is not used here; any exception is printed and leaves the lists as
     * they were.
     */
    public void setStockPriceOnSelectingUnit(String unitName, Spinner spinner_unit) {

        try {
            TableRow tbr = (TableRow) spinner_unit.getParent();
            int selectedId = tbr.getId();
            unitList.set(selectedId - 1, unitName);
            DBHelper unitDb = new DBHelper(InitialStockReportActivity.this);
            unitDb.getUnitId(unitName);
            unitIdList.set(selectedId - 1, GlobalVariables.getTempUnitId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the reply with a pull parser, appending each text of sNo, retailerId, companyId,
     * plantId and productId to its list. The result starts true and turns false once any
     * statusCode or description element carries text; description text is also stored as the
     * failure message. A parse error stops reading and returns the flag as set so far, keeping
     * entries already appended.
     */
    public boolean parseOpeningStockRequestXML(String xmlString) {

        boolean success = true;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));

            // null encoding lets the parser detect it from the stream
            parser.setInput(stream, null);
            int eventType = parser.getEventType();
            String currentTag = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String text = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only the latest start tag matters; nesting is ignored, so a field is
                        // recognised by name wherever it appears.
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        // Text counts only when it directly follows one of these tags; an element
                        // with no text adds nothing, which shifts that list against the others.
                        if (currentTag.equals("sNo")) {
                            srNo.add(text);
                        } else if (currentTag.equals("retailerId")) {
                            retailId.add(text);
                        } else if (currentTag.equals("companyId")) {
                            companyId.add(text);
                        } else if (currentTag.equals("plantId")) {
                            plantId.add(text);
                        } else if (currentTag.equals("productId")) {
                            productId.add(text);
                        } else if (currentTag.equals("statusCode")) {
                            success = false;
                        } else if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                            success = false;
                        }
                        // Resetting the tag means whitespace after the closing tag is not appended
                        // as a second value for the same field.
                        currentTag = "";
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return success;
    }

    /**
     * Stores the field's number into stock at the row's index. Blank text stores 0.0. A value
     * above 99999 shows an error and clears the field; clearing fires the watcher again, which
     * then stores 0.0. For example, typing 120000 ends with an empty field and stock 0.0, while
     * 250 stores 250.0. Text that Double.valueOf rejects is caught and leaves the previous value.
     */
    public void textChanged(View view) {
        EditText et_Stock = (EditText) view;

        TableRow tbr = (TableRow) et_Stock.getParent();
        if (!et_Stock.getText().toString().trim().isEmpty()) {
            try {
                if (Double.valueOf(et_Stock.getText().toString()) <= 99999) {
                    stock.set(tbr.getId() - 1, Double.valueOf(et_Stock.getText().toString()));
                } else {
                    et_Stock.setError("Quantity should be less than or equal to 99999");
                    et_Stock.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stock.set(tbr.getId() - 1, 0.0);
        }
    }

    /**
     * Builds the update XML, waits on get() for the reply and parses its status. After a reply the
     * user goes to the menu whatever the status; an interrupted or failed request, or a null XML,
     * only finishes this activity.
     */
    public void clickSubmit(View view) {

        String openingStockUpdateXML = generateOpenStockUpdateXML();
        String dbtFertResponse;
        if (openingStockUpdateXML != null) {
            try {
                dbtFertResponse = new WebServices(InitialStockReportActivity.this, openingStockUpdateXML, "updateOpenStock").execute("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/OpeningStockPosDto.xml").get();

                // The parsed status does not change where the user goes; only the stored failure
                // message depends on the reply.
                boolean stockUpdated = parseStockUpdateResponseXML(dbtFertResponse);
                if (stockUpdated) {
                }
                Intent intent = new Intent(InitialStockReportActivity.this, ChooseMenuActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fromActivity", "InitialStockReportActivity");
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
                finish();
            } catch (ExecutionException e) {
                e.printStackTrace();
                finish();
            }

        }

        finish();
    }

    /**
     * Writes the retailer id, PIN, MAC id, a fixed interface type, the entries with a positive
     * quantity and the state short name into one XML document, returning null if serialization
     * throws. It reads stock and unitIdList by the same index as srNo, so populateRequestForm must
     * have sized them first.
     */
    public String generateOpenStockUpdateXML() {
        String xmlString = null;

        // The stock date is today in day/month/year form, shared by every entry.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = df.format(new Date());

        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "root"); //rootElement

            xmlSerializer.startTag("", "rid");
            xmlSerializer.text(GlobalVariables.getRetailerID());
            xmlSerializer.endTag("", "rid");

            xmlSerializer.startTag("", "pin");
            xmlSerializer.text(GlobalVariables.getRetailerPIN());
            xmlSerializer.endTag("", "pin");

            xmlSerializer.startTag("", "mac");  //--------- MAC ADDRESS STARTS ---------- //
            xmlSerializer.text(GlobalVariables.getMacId());
            xmlSerializer.endTag("", "mac");

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "retailerStockList");
            for (int loop = 0; loop < srNo.size(); loop++) {
                // Entries at 0 or cleared are left out; with no positive quantity the list element
                // is sent empty.
                if (stock.get(loop) > 0) {
                    xmlSerializer.startTag("", "retailerOpeningStock");

                    xmlSerializer.startTag("", "companyId");
                    xmlSerializer.text(companyId.get(loop));
                    xmlSerializer.endTag("", "companyId");

                    xmlSerializer.startTag("", "plantId");
                    xmlSerializer.text(plantId.get(loop));
                    xmlSerializer.endTag("", "plantId");

                    xmlSerializer.startTag("", "productId");
                    xmlSerializer.text(productId.get(loop));
                    xmlSerializer.endTag("", "productId");

                    xmlSerializer.startTag("", "stockDate");
                    xmlSerializer.text(currentDate);
                    xmlSerializer.endTag("", "stockDate");

                    xmlSerializer.startTag("", "unitId");
                    xmlSerializer.text(unitIdList.get(loop));
                    xmlSerializer.endTag("", "unitId");

                    xmlSerializer.startTag("", "quantityInMt");
                    // Quantity is sent with two decimals, e.g. 250.0 becomes 250.00.
                    xmlSerializer.text(String.format("%.2f", stock.get(loop)));
                    xmlSerializer.endTag("", "quantityInMt");

                    xmlSerializer.endTag("", "retailerOpeningStock");
                }
            }
            xmlSerializer.endTag("", "retailerStockList");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.endTag("", "root");

            xmlSerializer.endDocument();

            xmlString = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlString;
    }

    /**
     * Returns true only when a statusCode element's text is exactly 0; a later statusCode
     * overrides an earlier one, and description text is stored as the failure message. With no
     * statusCode, or when parsing throws, it returns false.
     */
    public boolean parseStockUpdateResponseXML(String xmlString) {
        boolean stockUpdated = false;

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));

            // null encoding lets the parser detect it from the stream
            parser.setInput(stream, null);
            int eventType = parser.getEventType();
            String currentTag = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String text = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        if (currentTag.equals("statusCode")) {
                            if (text.equals("0")) {
                                stockUpdated = true;
                            } else {

                                stockUpdated = false;
                            }
                        } else if (currentTag.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        }
                        // Cleared for the same reason as in the request parser, so trailing
                        // whitespace is not read as a status.
                        currentTag = "";
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return stockUpdated;
    }

    /**
     * Finishes this screen and opens company-wise selection; finish only ends the activity after
     * this method returns, so the start call still runs.
     */
    public void clickCompanyWiseSelection(View view) {
        finish();
        Intent intent = new Intent(InitialStockReportActivity.this, CompanyWiseSelectionActivity.class);
        startActivity(intent);
    }

    /**
     * Back ends this activity and opens the menu screen explicitly rather than relying on the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        Intent intent = new Intent(InitialStockReportActivity.this, ChooseMenuActivity.class);
        startActivity(intent);
        finish();
    }
}
