/*
 * Offers a menu of fertilizer reports, fetches the stock, sale and received reports from a web
 * service, shows each one in a table dialog, and can print it. A grid click picks the report. For
 * the stock report, a date dialog first stores a From and To range in GlobalVariables. Each fetch
 * builds a request XML, posts it from a worker thread and parses the reply into the shared static
 * parallel lists, then goes back to the UI thread to show a table or an alert. Printing turns the
 * same lists into plain text before they are cleared. It then starts either a background Bluetooth
 * print task or a USB device choice, and in the USB case a Handler message later triggers the
 * print routine.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ReportActivity extends Activity {

    /**
     * Both date pickers are created once in findViews. Every click and focus handler opens one
     * only when neither is showing, so at most one date dialog is up at any time.
     */
    FromDialogMonthlySalesReport fromDialog;
    ToDialogMonthlySalesReport toDialog;
    /**
     * These are static handles to date fields. findViews binds from and to to this layout.
     * getFromToDate replaces input and input2 with new EditTexts on each call, so they refer to
     * the most recently built date dialog.
     */
    public static EditText from;
    public static EditText to;
    public static EditText input;
    public static EditText input2;

    /**
     * These parallel result lists are shared by all three reports. The parsers append one entry
     * per matching element. Display and print code treat index i of every list as one row and
     * count rows by retailerName.size(). Because the lists are static, they survive across
     * activity instances until clearALLVariables empties them.
     */
    public static List<String> retailerName = new ArrayList<String>();
    public static List<String> companyName = new ArrayList<String>();
    public static List<String> productName = new ArrayList<String>();
    public static List<String> plantName = new ArrayList<String>();
    public static List<String> openingBal = new ArrayList<String>();
    public static List<String> received = new ArrayList<String>();
    public static List<String> soldList = new ArrayList<String>();
    public static List<String> closingBal = new ArrayList<String>();
    public static List<String> stockDateList = new ArrayList<String>();
    /**
     * These hold the plain-text print bodies. Each one is rebuilt just before its report is
     * printed and is left in place when the lists are cleared afterwards.
     */
    public static String stockReportPrintData = "";
    public static String saleReportPrintData = "";
    public static String receiptAckReportPrintData = "";

    /**
     * showProgressBar replaces this with a new dialog each time, so dismissProgressBar only ever
     * dismisses the most recent one.
     */
    CustomProgressDialog progressBar;
    public boolean start = false;
    /**
     * The grid click sets this before a report is fetched. mHandler reads it later to pick the
     * print routine when a printer connects. It keeps the last value chosen until another menu
     * item is tapped.
     */
    String reportType = "";

    /**
     * Each flag is written on the worker thread and read inside the runOnUiThread block posted
     * after that write. Each fetch method resets its own flag to false before starting, so a
     * failed request does not reuse an earlier success.
     */
    boolean stockReportResponseValidationSuccess = false;
    boolean saleReportResponseValidationSuccess = false;
    boolean receiptAckReportResponseValidationSuccess = false;

    String TAG = "ReportActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // The activity is locked to landscape, so turning the device does not rotate or recreate
        // it while a fetch thread is running.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The order here is required. findViews creates the date dialogs that the listeners in
        // handleOnClick test. getValues loads the retailer ID, PIN, state and login identity that
        // every request XML later reads from GlobalVariables.
        findViews();

        getValues();

        handleOnClick();

        setGridView();
    }

    private void findViews() {
        fromDialog = new FromDialogMonthlySalesReport(ReportActivity.this, "report");
        toDialog = new ToDialogMonthlySalesReport(ReportActivity.this, "report");

        from = findViewById(R.id.startDate);
        // TYPE_NULL keeps the soft keyboard from opening. The only way to change these fields is
        // through the click handlers that open the date dialogs.
        from.setInputType(InputType.TYPE_NULL);
        to = findViewById(R.id.endDate);
        to.setInputType(InputType.TYPE_NULL);

    }

    /**
     * Copies stored settings into GlobalVariables: the machine variables, then the agency name,
     * retailer ID, PIN and state short name. The Aadhaar flag string chooses which identity is
     * loaded. A value of yes loads the Aadhaar number and user id, and no loads the mobile number.
     * Any other value leaves isAADHAAR and both identities unchanged.
     */
    private void getValues() {
        DBHelper db = new DBHelper(ReportActivity.this);
        db.initializeMachineVariablesFromDB();

        DBHelper dbHelper = new DBHelper(ReportActivity.this);
        GlobalVariables.setAgencyName(dbHelper.getAgencyName());
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());

        if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes"))
        {
            GlobalVariables.setIsAADHAAR(true);
            // Errors from the cursor are swallowed, for example when there is no current row. The
            // previous Aadhaar number and user id then stay in GlobalVariables, and the requests
            // send those.
            try
            {
                Cursor c = new DBHelper(ReportActivity.this).getRetailerAadhaar(GlobalVariables.getAgencyName());
                // getString(0) reads the first column of the cursor's current row. The same number
                // is then used to look up the Aadhaar user id.
                GlobalVariables.setLoggedInAADHAARNo(c.getString(0));
                GlobalVariables.setAadharUserId(new DBHelper(ReportActivity.this).getUserAadhaarId(c.getString(0)));
            }
            catch (Exception e)
            {

            }
        }
        else if (dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no"))
        {
            GlobalVariables.setIsAADHAAR(false);
            try
            {
                // This follows the same pattern for non-Aadhaar logins. If the lookup throws, the
                // previous mobile number stays and is sent as aadharMobile.
                GlobalVariables.setLoggedInMobileNo(new DBHelper(ReportActivity.this).getRetailerMobile(GlobalVariables.getAgencyName()).getString(0));
            }
            catch (Exception e)
            {

            }
        }

        dbHelper.close();
    }

    private void handleOnClick() {
        // Focus is moved to the tapped field before its dialog opens. The isShowing checks stop a
        // second tap from stacking another dialog over the first one.
        findViewById(R.id.startDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                    from.requestFocus();
                    fromDialog.show();
                }
            }
        });
        findViewById(R.id.endDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                    to.requestFocus();
                    toDialog.show();
                }
            }
        });
    }

    /**
     * Grid positions follow the order of loadMenuList. Position 0 asks for dates and then fetches
     * stock, 1 opens SaleReportActivity, 2 fetches the received report, and 3 opens the duplicate
     * bill screen. The action strings stored in each GridMenuDto are not read here; only the
     * position chooses the branch.
     */
    private void setGridView() {
        final List<GridMenuDto> GridMenuDtoList = loadMenuList();

        final GridView miscellaneousMenu;
        miscellaneousMenu = findViewById(R.id.nflMenuGrid);
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        miscellaneousMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (position == 0) {
                        // The date dialog does not block, so the field is already "stock" by the
                        // time Submit is pressed and the fetch starts. The argument passed here is
                        // the dialog's own local copy of the type.
                        getFromToDate("stock");
                        reportType = "stock";
                    } else if (position == 1) {
                        startActivity(new Intent(ReportActivity.this, SaleReportActivity.class));
                    } else if (position == 2) {
                        reportType = "receipt";
                        clickReceiptAckReport();
                    } else if (position == 3) {
                        reportType = "duplicate";
                        clickDuplicateInvoice();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The order of this list defines the positions that setGridView tests. Inserting or reordering
     * an item changes which action every later position triggers.
     */
    private List<GridMenuDto> loadMenuList() {
        List<GridMenuDto> GridMenuDtoList = new ArrayList<>();
        GridMenuDto GridMenuDto1 = new GridMenuDto("Fertilizer Stock Report", "clickMonthlyStockReport");
        GridMenuDto GridMenuDto2 = new GridMenuDto("Fertilizer Sale Report", "clickSaleReport");
        GridMenuDto GridMenuDto3 = new GridMenuDto("Fertilizer Received Report", "clickReceiptAckReport");
        GridMenuDto GridMenuDto4 = new GridMenuDto("Print Bill in Duplicate", "clickDuplicateInvoice");
        GridMenuDtoList.add(GridMenuDto1);
        GridMenuDtoList.add(GridMenuDto2);
        GridMenuDtoList.add(GridMenuDto3);
        GridMenuDtoList.add(GridMenuDto4);
        return GridMenuDtoList;
    }

    /**
     * Builds a two-field date dialog. Both fields are prefilled with today's date in dd/MM/yyyy,
     * and the same text is stored in GlobalVariables as the From and To dates, so pressing Submit
     * without changes asks for a one-day range. The parameter hides the reportType field. Submit
     * fetches the stock report for "stock" and the sale report for "sale". Any other value closes
     * the dialog without fetching.
     */
    private void getFromToDate(final String reportType) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportActivity.this);
        alertDialog.setTitle("Enter Date");
        LinearLayout lay = new LinearLayout(this);
        input = new EditText(ReportActivity.this);
        input.setInputType(InputType.TYPE_NULL);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        input.setText(sdf.format(new Date()));
        // Submit parses and the requests send the global From date, not the text shown in input.
        // The field text is only checked for being empty.
        GlobalVariables.setFromDate(sdf.format(new Date()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        input.setLayoutParams(lp);
        input.setGravity(Gravity.CENTER);
        // A tap and a gain of focus both open the From dialog. The first tap on an unfocused
        // EditText can give it focus without producing a click.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                    input.requestFocus();
                    fromDialog.show();
                }
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                        input.requestFocus();
                        fromDialog.show();
                    }
                }
            }
        });

        input2 = new EditText(ReportActivity.this);
        input2.setInputType(InputType.TYPE_NULL);
        input2.setText(sdf.format(new Date()));
        GlobalVariables.setToDate(sdf.format(new Date()));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp2.gravity = Gravity.CENTER;
        input2.setLayoutParams(lp2);
        input2.setGravity(Gravity.CENTER);
        // This mirrors the From field, but opens toDialog and is tied to the global To date.
        input2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                    input2.requestFocus();
                    toDialog.show();
                }
            }
        });
        input2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    if (!fromDialog.isShowing() && !toDialog.isShowing() ) {
                        input2.requestFocus();
                        toDialog.show();
                    }
                }
            }
        });

        lay.setGravity(Gravity.CENTER);
        lay.addView(input);
        lay.addView(input2);
        lay.setOrientation(LinearLayout.VERTICAL);
        // The two fields are stacked vertically and centred, with From above To.
        alertDialog.setView(lay);

        // Setting "Submit" Button
        alertDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The empty checks read the visible text. The dates that are compared and sent
                // come from GlobalVariables, which the same dialog seeded.
                if (input.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please Enter the From Date");
                } else if (input2.getText().toString().trim().equalsIgnoreCase("")) {
                    showAlert("Please Enter the To Date");
                } else {
                    // The dialog is cancelled before the range check. A reversed range therefore
                    // leaves only the alert on screen, and the user has to pick the report from
                    // the grid again.
                    dialog.cancel();
                    try {
                            // Each global date is parsed as dd/MM/yyyy and reformatted as
                            // yyyy-MM-dd. The converted strings only feed the comparison below and
                            // are not stored back, so the requests carry the globals in whatever
                            // form they hold, which must parse as dd/MM/yyyy to get this far.
                            String fromDateStr = GlobalVariables.getFromDate();
                            DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            Date fromDateFormat = format.parse(fromDateStr);
                            format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String from = format.format(fromDateFormat);

                            String toDateStr = GlobalVariables.getToDate();
                            format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            Date toDateFormat = format.parse(toDateStr);
                            format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String to = format.format(toDateFormat);

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date d1 = sdf.parse(from);
                            Date d2 = sdf.parse(to);
                            // compareTo returns a positive value only when From is later than To,
                            // and equal dates pass. For example, From on the 5th and To on the 3rd
                            // of the same month is positive and shows the alert instead of
                            // fetching.
                            if (d1.compareTo(d2) > 0) {
                                showAlert("From date is not greater than To date");
                            } else {
                                if (reportType.equalsIgnoreCase("stock")) {
                                    clickMonthlyStockReport();
                                } else if (reportType.equalsIgnoreCase("sale")) {
                                    clickSaleReport();
                                }
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Clears the shared lists and the success flag, then shows the progress dialog. Request
     * building, the network call and parsing run on a new thread. The outcome is shown through
     * runOnUiThread because views may only be touched from the UI thread.
     */
    public void clickMonthlyStockReport() {
        clearALLVariables();
        stockReportResponseValidationSuccess = false;
        showProgressBar();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String requestXML = generateMonthlyStockReportRequestXML();

                if (requestXML != null) {
                    try {
                        // The host comes from GlobalVariables, and all three reports post to this
                        // same path. They differ only in the entity element and the date elements
                        // of the body. If the call returns null, the flag stays false and the
                        // failure alert is shown.
                        final String responseXML = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", requestXML);

                        if (responseXML != null)
                        {
                            // Parsing appends to the static lists from this worker thread. The UI
                            // reads them only in the runnable posted afterwards.
                            stockReportResponseValidationSuccess = parseMonthlyStockResponseXML(responseXML);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // This runnable is posted on every path, including a null request or an exception
                // from the call. The progress dialog is therefore always dismissed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if(stockReportResponseValidationSuccess)
                        {
                            displayMonthlyStockReport();
                        }
                        else
                        {
                            // failMsg holds either the description text from the server reply or
                            // the default set after the previous fetch.
                            showAlert(GlobalVariables.getFailMsg());
                        }

                        // The failure text is reset to its default after each outcome. A later
                        // failure whose reply has no description element then shows "Connection
                        // error." instead of an older server message.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Writes a flat root element with the retailer ID, PIN and MAC, then aadharUserId or
     * aadharMobile depending on isAADHAAR, then interfaceType, state short name, entity and the
     * date range. No startDocument call is made, so the output has no XML declaration. endDocument
     * closes any open tags and flushes into the StringWriter.
     */
    public String generateMonthlyStockReportRequestXML() {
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

            if (GlobalVariables.isAADHAAR())
            {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            }
            else
            {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("rtposmonthstk");
            xmlSerializer.endTag("", "entity");
            xmlSerializer.startTag("", "fromDate");
            xmlSerializer.text(GlobalVariables.getFromDate());
            xmlSerializer.endTag("", "fromDate");
            xmlSerializer.startTag("", "toDate");
            xmlSerializer.text(GlobalVariables.getToDate());
            xmlSerializer.endTag("", "toDate");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks the pull-parser events. It remembers the name of the last start tag and sends the next
     * text event into the matching list. Success depends only on companyName gaining at least one
     * entry, so a reply holding only a description element returns false.
     */
    public boolean parseMonthlyStockResponseXML(String responseXML) {
        boolean valid = false;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // With namespace processing off, getName returns each tag name as written, prefix
            // included. A prefixed element name would not match any of the plain names tested
            // below.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The reply string is re-encoded as UTF-8 bytes. setInput receives a null encoding, so
            // the parser works out the encoding from the bytes or from an XML declaration.
            InputStream is = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(is, null);

            xmlPullParser.getEventType();
            String tagValue = "";

            // The event type is re-read at the top of each pass. next() at the bottom advances by
            // exactly one event, so every start tag and text event is seen once.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagValue = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String value = xmlPullParser.getText();

                        // A description element stores its text in failMsg and also posts an alert
                        // right away. If the reply also has no companyName, the failure branch of
                        // clickMonthlyStockReport shows that same text in a second alert.
                        if (tagValue.equals("description")) {
                            GlobalVariables.setFailMsg(value);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(value);
                                }
                            });
                        } else if (tagValue.equals("retailerName")) {
                            retailerName.add(value);
                        } else if (tagValue.equals("companyName")) {
                            companyName.add(value);
                        } else if (tagValue.equals("plantName")) {
                            plantName.add(value);
                        } else if (tagValue.equals("productName")) {
                            productName.add(value);
                        } else if (tagValue.equals("ob")) {
                            openingBal.add(value);
                        } else if (tagValue.equals("recvd")) {
                            received.add(value);
                        } else if (tagValue.equals("sold")) {
                            soldList.add(value);
                        } else if (tagValue.equals("cb")) {
                            closingBal.add(value);
                        }

                        // Clearing the tag after the first text event means only text directly
                        // after a start tag is captured. Whitespace or text following a closing
                        // tag is ignored. An empty element such as <ob/> produces no text event,
                        // so its list gets no entry, and later values in that list line up with
                        // earlier rows of the other lists.
                        tagValue = "";
                        break;

                    default:
                        break;
                }

                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (companyName.size() > 0) {
            valid = true;
        }

        return valid;
    }

    /**
     * Empties all nine result lists. The print text fields are not touched, so the last generated
     * print body stays available.
     */
    public void clearALLVariables() {
        retailerName.clear();
        companyName.clear();
        plantName.clear();
        productName.clear();
        openingBal.clear();
        received.clear();
        soldList.clear();
        closingBal.clear();
        stockDateList.clear();
    }

    /**
     * The dialog is built only when retailerName has entries. A reply that passes the companyName
     * check but has no retailerName shows nothing at all. The number of rows follows retailerName,
     * and each row reads the same index from the other lists.
     */
    public void displayMonthlyStockReport() {
        if (retailerName.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("Fertilizer Stock Report");

            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Closing the dialog empties the lists, so the next report starts from empty
                    // lists even if it is not fetched through a click method.
                    dialogInterface.dismiss();

                    clearALLVariables();
                }
            });

            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The order here is required. The print text is built from the lists first and
                    // the lists are cleared last. The print task receives only the key
                    // "stock_report".
                    dialogInterface.dismiss();

/////////////////////////////////////  PRINTING STARTS HERE /////////////////////////////////////

                    GenerateStockReportPrintData();

                    /////////////////// printing after generating data //////////////////////
                    try {
                        // THREAD_POOL_EXECUTOR runs the print in parallel instead of queueing it
                        // behind other AsyncTasks on the default serial executor.
                        new PrintOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"stock_report"});
                    } catch (Exception e) {
                        Log.e("Printing", e.toString(), e);
                    }

/////////////////////////////////////  PRINTING ENDS HERE /////////////////////////////////////

                    clearALLVariables();
                }
            });

            AlertDialog dialog = builder.create();

            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            // The zero spacing makes the inflated table fill the dialog's content area without
            // extra padding.
            dialog.setView(dialogLayout, 0, 0, 0, 0);

            TableLayout tbl_stock_title = dialogLayout.findViewById(R.id.tbl_stock_title);
            TableLayout tbl_sale_title = dialogLayout.findViewById(R.id.tbl_sale_title);
            TableLayout tbl_received_title = dialogLayout.findViewById(R.id.tbl_received_title);

            // The shared layout holds a title table for each report, and only the stock title is
            // shown here. Its rows are added below with white text on this black background.
            tbl_stock_title.setVisibility(View.VISIBLE);
            tbl_sale_title.setVisibility(View.GONE);
            tbl_received_title.setVisibility(View.GONE);

            tbl_stock_title.setBackgroundColor(Color.BLACK);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams layoutparam = new TableRow.LayoutParams(
                    android.widget.TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(layoutparam);

//////////////////////////////  TITLE ROWS ///////////////////////
            for (int loop = 0; loop < 1; loop++) {
                TableRow tbr1 = new TableRow(this);
                TableRow.LayoutParams layoutparam1 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(layoutparam1);

                TextView textView = new TextView(this);
                textView.setTextSize(12);
                textView.setTextColor(Color.WHITE);
                // setWidth takes pixels. The plant and product columns get a fixed 250 px, while
                // the four quantity columns are sized to their text.
                textView.setWidth(250);
                textView.setPadding(10, 0, 0, 0);
                textView.setText("Plant name");
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);

                TextView textView1 = new TextView(this);
                textView1.setTextSize(12);
                textView1.setTextColor(Color.WHITE);
                textView1.setWidth(250);
                textView1.setText("Product name");
                textView1.setGravity(Gravity.LEFT);
                tbr1.addView(textView1);

                TextView textView2 = new TextView(this);
                textView2.setTextSize(12);
                textView2.setTextColor(Color.WHITE);
                textView2.setText("Open. bal.");
                textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView2);

                TextView textView3 = new TextView(this);
                textView3.setTextSize(12);
                textView3.setTextColor(Color.WHITE);
                textView3.setText("Rcvd. qty.");
                textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView3);

                TextView textView4 = new TextView(this);
                textView4.setTextSize(12);
                textView4.setTextColor(Color.WHITE);
                textView4.setText("Sold qty.");
                textView4.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView4);

                TextView textView5 = new TextView(this);
                textView5.setTextSize(12);
                textView5.setTextColor(Color.WHITE);
                textView5.setText("Close. bal.");
                textView5.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView5);

                tbl_stock_title.addView(tbr1);
            }

//////////////////////////////  TITLE ROWS ///////////////////////

//////////////////////////////  EXECUTING RESULT ARRAY IN ROWS ///////////////////////

            for (int loop = 0; loop < retailerName.size(); loop++) {
                try {
                    TableRow tbr1 = new TableRow(this);
                    TableRow.LayoutParams layoutparam1 = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT);
                    tbr1.setLayoutParams(layoutparam1);

                    TextView textView = new TextView(this);
                    textView.setTextSize(12);
                    textView.setWidth(250);
                    textView.setText(plantName.get(loop));
                    textView.setTextColor(getResources().getColor(R.color.buttonText));
                    textView.setGravity(Gravity.LEFT);
                    tbr1.addView(textView);

                    TextView textView1 = new TextView(this);
                    textView1.setTextSize(12);
                    textView1.setWidth(250);
                    textView1.setText(productName.get(loop));
                    textView1.setTextColor(getResources().getColor(R.color.buttonText));
                    textView1.setGravity(Gravity.LEFT);
                    tbr1.addView(textView1);

                    TextView textView2 = new TextView(this);
                    textView2.setTextSize(12);
                    // Quantities arrive as strings and are shown with three decimals in the
                    // default locale, so "12.5" becomes "12.500". A value that is not numeric
                    // throws NumberFormatException.
                    textView2.setText(String.format("%.3f", Double.valueOf(openingBal.get(loop))));
                    textView2.setTextColor(getResources().getColor(R.color.buttonText));
                    textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView2);

                    TextView textView3 = new TextView(this);
                    textView3.setTextSize(12);
                    textView3.setText(String.format("%.3f", Double.valueOf(received.get(loop))));
                    textView3.setTextColor(getResources().getColor(R.color.buttonText));
                    textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView3);

                    TextView textView4 = new TextView(this);
                    textView4.setTextSize(12);
                    textView4.setText(String.format("%.3f", Double.valueOf(soldList.get(loop))));
                    textView4.setTextColor(getResources().getColor(R.color.buttonText));
                    textView4.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView4);

                    TextView textView5 = new TextView(this);
                    textView5.setTextSize(12);
                    textView5.setText(String.format("%.3f", Double.valueOf(closingBal.get(loop))));
                    textView5.setTextColor(getResources().getColor(R.color.buttonText));
                    textView5.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView5);

                    tbl.addView(tbr1);
                } catch (Exception e) {
                }
            }

            dialog.show();
        }
    }

    /**
     * Printer state is static, so it is shared across activity instances. myOpertion is assigned
     * only by the sale report's PRINT button, and both onActivityResult and mHandler call methods
     * on it.
     */
    private static boolean isConnected;
    private static PrinterInstance mPrinter;
    private static IPrinterOpertion myOpertion;
    /**
     * These are the requestCode values that onActivityResult handles.
     */
    public static final int CONNECT_DEVICE = 1;
    public static final int ENABLE_BT = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For CONNECT_DEVICE with RESULT_OK, the device is opened with the returned Intent on a
        // new thread, keeping that work off the UI thread. Exceptions thrown on the calling thread
        // in either case are swallowed.
        switch (requestCode) {
            case CONNECT_DEVICE:
                try {
                    if (resultCode == RESULT_OK) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                myOpertion.open(data);
                            }
                        }).start();
                    }
                } catch (Exception ex) {

                }
                break;
            case ENABLE_BT:

                try {
                    if (resultCode == RESULT_OK) {
                        // Bluetooth has been turned on; proceed to connect to a device
                        myOpertion.chooseDevice();
                    } else {
                        // User did not enable Bluetooth or an error occurred
                        Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }
                break;
        }
    }

    /**
     * The Handler is created during construction on the UI thread, so its messages run on the UI
     * thread. On message 101 it stores the connected printer and calls the BlueToothPrint routine
     * that matches reportType. Only one of the three string checks can match, and "duplicate"
     * prints nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:

                    isConnected = true;
                    mPrinter = myOpertion.getPrinter();

                    if (reportType.equalsIgnoreCase("stock")) {
                        BlueToothPrint blth = new BlueToothPrint(ReportActivity.this);
                        blth.printStockReport(getResources(), mPrinter);
                    }
                    if (reportType.equalsIgnoreCase("sale")) {
                        BlueToothPrint blth = new BlueToothPrint(ReportActivity.this);
                        blth.printSaleReport(getResources(), mPrinter);

                    }
                    if (reportType.equalsIgnoreCase("receipt")) {
                        BlueToothPrint blth = new BlueToothPrint(ReportActivity.this);
                        blth.printReceiptReport(getResources(), mPrinter);
                    }
                    // falls through to case 102
                case 102:

                    // Because case 101 has no break, isConnected is true only while a print
                    // routine runs inside this call. It is false again once the handler returns.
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
     * This uses the same worker-thread pattern as the stock fetch. No date dialog is shown first,
     * because this request carries no range.
     */
    public void clickReceiptAckReport() {
        clearALLVariables();
        receiptAckReportResponseValidationSuccess = false;
        showProgressBar();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String requestXML = generateReceiptAckReportRequestXML();

                if (requestXML != null) {
                    try {
                        // It posts to the same endpoint as the other reports. Only the entity
                        // value differs, and no date elements are sent.
                        final String responseXML = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", requestXML);

                        if (responseXML != null)
                        {
                            receiptAckReportResponseValidationSuccess = parseReceiptAckReportResponseXML(responseXML);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if(receiptAckReportResponseValidationSuccess)
                        {
                            displayReceiptAckReport();
                        }
                        else
                        {
                            showAlert(GlobalVariables.getFailMsg());
                        }

                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });

        t.start();
    }

    /**
     * The body matches the stock request except for the entity value and the missing fromDate and
     * toDate elements. Failure to serialize returns null, and the caller treats that as a failed
     * fetch.
     */
    public String generateReceiptAckReportRequestXML() {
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

            if (GlobalVariables.isAADHAAR()) {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            } else {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("rtdatewiserecev");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            return writer.toString();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /////////////////////////////////// PARSING SERVER RESPONSE /////////////////////////////////////

    public boolean parseReceiptAckReportResponseXML(String responseXML) {
        // Unlike the stock and sale parsers, a description element here only sets failMsg and
        // posts no alert of its own, so the message appears once, through the failure branch. Rows
        // collect stockDate and recvd instead of balances.
        boolean valid = false;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream is = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(is, null);

            xmlPullParser.getEventType();
            String tagValue = "";

            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagValue = xmlPullParser.getName();

                        break;

                    case XmlPullParser.TEXT:
                        String value = xmlPullParser.getText();
                        if (tagValue.equals("description")) {
                            GlobalVariables.setFailMsg(value);
                        }

                        else if (tagValue.equals("retailerName")) {
                            retailerName.add(value);
                        } else if (tagValue.equals("companyName")) {
                            companyName.add(value);
                        } else if (tagValue.equals("plantName")) {
                            plantName.add(value);
                        } else if (tagValue.equals("productName")) {
                            productName.add(value);
                        } else if (tagValue.equals("stockDate")) {
                            stockDateList.add(value);
                        } else if (tagValue.equals("recvd")) {
                            received.add(value);
                        }
                        // As in the stock parser, the tag is cleared after its first text event.
                        // An empty stockDate or recvd element leaves its list one entry short.
                        tagValue = "";
                        break;
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success depends on companyName. Display and print then count rows by retailerName, which
        // may differ if the reply lacks one of the two.
        if (companyName.size() > 0)
            valid = true;
        return valid;
    }

    /**
     * Shows the received table when retailerName has entries. There are four columns: plant,
     * product, the date from stockDateList, and the received quantity. Its CLOSE and PRINT buttons
     * follow the stock dialog, using the received print text and the key "received_report".
     */
    public void displayReceiptAckReport()
    {
        if (retailerName.size() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("Fertilizer Received Report");

            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();

                    clearALLVariables();
                }
            });

            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The print text must be generated before clearALLVariables empties the lists
                    // it reads.
                    dialogInterface.dismiss();

/////////////////////////////////////  PRINTING STARTS HERE /////////////////////////////////////

                    generateReceiptAckReportPrintData();

                    /////////////////// printing after generating data //////////////////////
                    try {
                        new PrintOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"received_report"});
                    } catch (Exception e) {
                        Log.e("Printing", e.toString(), e);
                    }

/////////////////////////////////////  PRINTING ENDS HERE /////////////////////////////////////

                    clearALLVariables();
                }
            });

            AlertDialog dialog = builder.create();

            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            dialog.setView(dialogLayout, 0, 0, 0, 0);

            TableLayout tbl_stock_title = dialogLayout.findViewById(R.id.tbl_stock_title);
            TableLayout tbl_sale_title = dialogLayout.findViewById(R.id.tbl_sale_title);
            TableLayout tbl_received_title = dialogLayout.findViewById(R.id.tbl_received_title);

            tbl_stock_title.setVisibility(View.GONE);
            tbl_sale_title.setVisibility(View.GONE);
            // Only the received title table is shown. The stock and sale titles in the shared
            // layout are hidden.
            tbl_received_title.setVisibility(View.VISIBLE);

            tbl_received_title.setBackgroundColor(Color.BLACK);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams layoutparam = new TableRow.LayoutParams(
                    android.widget.TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(layoutparam);

//////////////////////////////  TITLE ROWS ///////////////////////
            for (int loop = 0; loop < 1; loop++) {
                TableRow tbr1 = new TableRow(this);
                TableRow.LayoutParams layoutparam1 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(layoutparam1);

                TextView textView = new TextView(this);
                textView.setTextSize(12);
                textView.setWidth(250);
                textView.setPadding(10, 0, 0, 0);
                textView.setText("Plant name");
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);

                TextView textView1 = new TextView(this);
                textView1.setTextSize(12);
                textView1.setWidth(250);
                textView1.setText("Product name");
                textView1.setTextColor(Color.WHITE);
                textView1.setGravity(Gravity.LEFT);
                tbr1.addView(textView1);

                TextView textView2 = new TextView(this);
                textView2.setTextSize(12);
                textView2.setText("Stock date");
                textView2.setTextColor(Color.WHITE);
                textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView2);

                TextView textView3 = new TextView(this);
                textView3.setTextSize(12);
                textView3.setText("Rcvd. qty.");
                textView3.setTextColor(Color.WHITE);
                textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView3);

                tbl_received_title.addView(tbr1);
            }

//////////////////////////////  TITLE ROWS ///////////////////////

//////////////////////////////  EXECUTING RESULT ARRAY IN ROWS ///////////////////////

            for (int loop = 0; loop < retailerName.size(); loop++) {
                try {
                    TableRow tbr1 = new TableRow(this);
                    TableRow.LayoutParams layoutparam1 = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT);
                    tbr1.setLayoutParams(layoutparam1);

                    TextView textView = new TextView(this);
                    textView.setTextSize(12);
                    textView.setWidth(250);
                    textView.setText(plantName.get(loop));
                    textView.setTextColor(getResources().getColor(R.color.buttonText));
                    textView.setGravity(Gravity.LEFT);
                    tbr1.addView(textView);

                    TextView textView1 = new TextView(this);
                    textView1.setTextSize(12);
                    textView1.setWidth(250);
                    textView1.setText(productName.get(loop));
                    textView1.setTextColor(getResources().getColor(R.color.buttonText));
                    textView1.setGravity(Gravity.LEFT);
                    tbr1.addView(textView1);

                    TextView textView2 = new TextView(this);
                    textView2.setTextSize(12);
                    // The value shown under the stock date heading comes straight from the reply
                    // without reformatting.
                    textView2.setText(stockDateList.get(loop));
                    textView2.setTextColor(getResources().getColor(R.color.buttonText));
                    textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView2);

                    TextView textView3 = new TextView(this);
                    textView3.setTextSize(12);
                    // The received quantity is shown with three decimals, so "3" becomes "3.000".
                    // A non-numeric value throws, and the catch below skips the row.
                    textView3.setText(String.format("%.3f", Double.valueOf(received.get(loop))));
                    textView3.setTextColor(getResources().getColor(R.color.buttonText));
                    textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr1.addView(textView3);

                    tbl.addView(tbr1);
                } catch (Exception e) {
                }
            }

            dialog.show();
        }
    }

    /////////////////// method for SALE REPORT ///////////////////

    public void clickSaleReport()
    {
        // Reached from the "sale" branch of the date dialog. It uses the same worker-thread
        // pattern as the stock fetch, with the sale entity and the global date range.
        clearALLVariables();
        saleReportResponseValidationSuccess = false;
        showProgressBar();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String requestXML = generateSaleReportRequestXML();
                if (requestXML != null) {
                    try {
                        // The sale request goes to the same path as the other reports. If the call
                        // returns null, the flag stays false and failMsg is shown.
                        final String responseXML = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", requestXML);
                        if (responseXML != null)
                        {
                            saleReportResponseValidationSuccess = parseSaleReportResponseXML(responseXML);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if(saleReportResponseValidationSuccess)
                        {
                            displaySaleReport();
                        }
                        else
                        {
                            showAlert(GlobalVariables.getFailMsg());
                        }

                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Identical to the stock request except for the entity value. The same GlobalVariables From
     * and To dates are sent.
     */
    public String generateSaleReportRequestXML() {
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

            if (GlobalVariables.isAADHAAR())
            {
                xmlSerializer.startTag("", "aadharUserId");
                xmlSerializer.text(GlobalVariables.getAadharUserId());
                xmlSerializer.endTag("", "aadharUserId");
            }
            else
            {
                xmlSerializer.startTag("", "aadharMobile");
                xmlSerializer.text(GlobalVariables.getLoggedInMobileNo());
                xmlSerializer.endTag("", "aadharMobile");
            }

            xmlSerializer.startTag("", "interfaceType");
            xmlSerializer.text("7");
            xmlSerializer.endTag("", "interfaceType");

            xmlSerializer.startTag("", "stateShortName");
            xmlSerializer.text(GlobalVariables.getStateShortName());
            xmlSerializer.endTag("", "stateShortName");

            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("rtdatewisesale");
            xmlSerializer.endTag("", "entity");
            xmlSerializer.startTag("", "fromDate");
            xmlSerializer.text(GlobalVariables.getFromDate());
            xmlSerializer.endTag("", "fromDate");
            xmlSerializer.startTag("", "toDate");
            xmlSerializer.text(GlobalVariables.getToDate());
            xmlSerializer.endTag("", "toDate");

            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();

            return writer.toString();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like the stock parser, a description element both sets failMsg and posts an immediate alert,
     * so a failed reply can show the message twice. Rows collect stockDate and sold.
     */
    public boolean parseSaleReportResponseXML(String responseXML) {
        boolean valid = false;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream is = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));

            xmlPullParser.setInput(is, null);

            xmlPullParser.getEventType();
            String tagValue = "";

            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagValue = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        String value = xmlPullParser.getText();

                        if (tagValue.equals("description"))
                        {
                            GlobalVariables.setFailMsg(value);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(value);
                                }
                            });
                        }

                        else if (tagValue.equals("retailerName"))
                        {
                            retailerName.add(value);
                        }

                        else if (tagValue.equals("companyName"))
                        {
                            companyName.add(value);
                        }

                        else if (tagValue.equals("plantName"))
                        {
                            plantName.add(value);
                        }

                        else if (tagValue.equals("productName"))
                        {
                            productName.add(value);
                        }

                        else if (tagValue.equals("stockDate")) {
                            stockDateList.add(value);
                        } else if (tagValue.equals("sold"))
                        {
                            soldList.add(value);
                        }

                        // The tag is reset after the first text event. An empty sold or stockDate
                        // element leaves that list short by one, so its later values shift against
                        // the other lists.
                        tagValue = "";
                        break;
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success depends only on companyName having entries, even though the display counts rows
        // by retailerName.
        if(companyName.size()>0)
            valid = true;
        return valid;
    }

    /**
     * Shows the sale table with plant, product, stock date and sold quantity at text size 20. This
     * loop has no per-row try, so a list shorter than retailerName or a non-numeric sold value
     * throws out of the method and no dialog appears.
     */
    public void displaySaleReport() {
        if(retailerName.size()>0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("SALE REPORT");

            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    clearALLVariables();
                }
            });

            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The print text is built before the lists are cleared. The sale report prints
                    // through a USB operation rather than the background Bluetooth task the other
                    // two reports use.
                    dialogInterface.dismiss();

/////////////////////////////////////  PRINTING STARTS HERE ////////////////////////////////////
                    generateSaleReportPrintData();

                    /////////////////// printing after generating data //////////////////////
                    try {
                        // A new UsbOperation receives mHandler, and chooseDevice starts device
                        // selection. The actual printing happens later, when mHandler receives
                        // message 101 and reportType is "sale".
                        myOpertion = new UsbOperation(ReportActivity.this, mHandler);
                        myOpertion.chooseDevice();
                    } catch (Exception e) {
                        Log.e("Printing", e.toString(), e);
                    }

/////////////////////////////////////  PRINTING ENDS HERE /////////////////////////////////////
                    clearALLVariables();
                }
            });

            AlertDialog dialog = builder.create();

            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            dialog.setView(dialogLayout, 0, 0, 0, 0);

            LinearLayout saleReportTitle = dialogLayout.findViewById(R.id.saleReportTitle);
            // The sale report uses a separate title container, saleReportTitle, instead of the
            // three title tables.
            saleReportTitle.setVisibility(View.VISIBLE);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams layoutparam = new TableRow.LayoutParams(
                    android.widget.TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(layoutparam);

            for (int loop = 0; loop < retailerName.size() ; loop++) {
                TableRow tbr1 = new TableRow(this);
                TableRow.LayoutParams layoutparam1 = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(layoutparam1);

                TextView textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(plantName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);

                TextView textView2 = new TextView(this);
                textView2.setTextSize(20);
                textView2.setText(productName.get(loop));
                textView2.setTextColor(getResources().getColor(R.color.buttonText));
                textView2.setGravity(Gravity.LEFT);
                tbr1.addView(textView2);

                TextView textView3 = new TextView(this);
                textView3.setTextSize(20);
                textView3.setText(stockDateList.get(loop));
                textView3.setTextColor(getResources().getColor(R.color.buttonText));
                textView3.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView3);


                TextView textView6 = new TextView(this);
                textView6.setTextSize(20);
                // Sold quantities are shown with three decimals, so "7.25" becomes "7.250".
                textView6.setText(String.format("%.3f", Double.valueOf(soldList.get(loop))));
                textView6.setTextColor(getResources().getColor(R.color.buttonText));
                textView6.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView6);

                tbl.addView(tbr1);
            }

            dialog.show();
        }
    }

    ///////////////////////// method for Duplicate Invoice ///////////////////////

    public void clickDuplicateInvoice() {
        // The duplicate bill screen starts directly and needs no fetch or date range.
        Intent intent = new Intent(ReportActivity.this,DuplicateReceiptActivity.class);
        startActivity(intent);
    }

    ///////////////////////// method for Alert Box ///////////////////////

    private void showAlert(String msg) {


            // Shows a non-cancelable alert with one OK button, so back presses and outside taps do
            // not close it. It must run on the UI thread, which is why the parsers wrap their
            // calls in runOnUiThread.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("DBT in Fertilizer");
            alertDialog.setCancelable(false);
            // The window size is set to 600 by 400 pixels before the dialog is shown.
            alertDialog.getWindow().setLayout(600, 400);
            alertDialog.setMessage(msg);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

    }

/////////////////////////////  PRINTING TASK STARTS HERE  /////////////////////////

    private void GenerateStockReportPrintData() {

        // Builds the plain-text stock print body. The header holds the agency, retailer ID, TIN,
        // time and range, followed by two lines per row: product-plant, then the four quantities
        // with three decimals. For example, ob "10", recvd "2.5", sold "1" and cb "11.5" print as
        // "10.000 | 2.500 | 1.000 | 11.500". Blank lines follow the last row.
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("      RETAILER STOCK REPORT\n\n");
        textData.append("Agency Name : " + GlobalVariables.getAgencyName() + "\n");

        String retId = GlobalVariables.getRetailerID();
        // substring(3) keeps everything after the first three characters of the trimmed ID, so
        // "ABC12345" gives "12345". An ID shorter than three characters throws
        // StringIndexOutOfBoundsException, and the PRINT handler that calls this method does not
        // catch it.
        retId = retId.trim().substring(3);
        textData.append("Retailer Id Last 3 Digits : " + retId + "\n");

        textData.append("Tin No. : " + GlobalVariables.getTinNumber() + "\n");

        //  Getting today's date
        Date todayDate = new Date();
        // The time goes into the header. The date goes into the "Report Generated On" line, which
        // comes after the range.
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        //  Getting today's time
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Time : " + time + "\n");

        textData.append("From Date : " + GlobalVariables.getFromDate() + "\n");
        textData.append("To Date : " + GlobalVariables.getToDate() + "\n");
        textData.append("...............................\n");
        textData.append("Report Generated On " + date + "\n");
        textData.append("* All Quantity is in MT\n");
        textData.append("...............................\n");
        textData.append("Product-Plant\n");
        textData.append("O-Bal | Received | Sale | C-Bal\n");
        textData.append("...............................\n");

        // Rows come from the shared lists, so this must run before clearALLVariables. A
        // non-numeric quantity throws here, because this loop has no per-row catch.
        for (int loop = 0; loop < retailerName.size() ; loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(String.format("%.3f", Double.valueOf(openingBal.get(loop))) + " | "+
                    String.format("%.3f", Double.valueOf(received.get(loop))) + " | " +
                    String.format("%.3f", Double.valueOf(soldList.get(loop))) + " | " +
                    String.format("%.3f", Double.valueOf(closingBal.get(loop))) + "\n\n");
        }
        textData.append("...............................\n\n");
        textData.append("\n\n\n\n\n");

        // The result is kept in the static field, which clearALLVariables does not touch, and is
        // logged in full.
        stockReportPrintData = textData.toString();
        Log.e(TAG, "stockReportPrintData..." + stockReportPrintData);
    }

    /**
     * Builds the sale print body with the same header as the stock print. Each row gives
     * product-plant, then the stock date and the sold quantity, so "4" prints as "4.000".
     */
    private void generateSaleReportPrintData() {

        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("      RETAILER SALE REPORT\n\n");
        textData.append("Agency Name : " + GlobalVariables.getAgencyName() + "\n");

        String retId = GlobalVariables.getRetailerID();
        // The same substring(3) rule as the stock print applies, and an ID shorter than three
        // characters throws.
        retId = retId.trim().substring(3);
        textData.append("Retailer Id Last 3 Digits : " + retId + "\n");

        textData.append("Tin No. : " + GlobalVariables.getTinNumber() + "\n");

        //  Getting today's date
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        //  Getting today's time
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Time : " + time + "\n");

        textData.append("From Date : " + GlobalVariables.getFromDate() + "\n");
        textData.append("To Date : " + GlobalVariables.getToDate() + "\n");
        textData.append("...............................\n");
        textData.append("Report Generated On " + date + "\n");
        textData.append("* All Quantity is in MT\n");
        textData.append("...............................\n");
        textData.append("Product-Plant\n");
        textData.append("Stock Date | Sold\n");
        textData.append("...............................\n");

        // Reads productName, plantName, stockDateList and soldList at each index. A list shorter
        // than retailerName throws IndexOutOfBoundsException.
        for (int loop = 0; loop < retailerName.size() ; loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(stockDateList.get(loop) + " | " + String.format("%.3f", Double.valueOf(soldList.get(loop))) + "\n\n");
        }
        textData.append("...............................\n\n");
        textData.append("\n\n\n\n\n");

        saleReportPrintData = textData.toString();
        Log.e(TAG, "saleReportPrintData..." + saleReportPrintData);
    }

    /**
     * Builds the received print body. The header matches the other prints but has no From or To
     * line, because this report is fetched without a range. Each row lists the received date and
     * the quantity with three decimals.
     */
    private void generateReceiptAckReportPrintData() {

        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("      RECEIVED REPORT\n\n");
        textData.append("Agency Name : " + GlobalVariables.getAgencyName() + "\n");

        String retId = GlobalVariables.getRetailerID();
        // The same substring(3) rule applies, so "XYZ987" prints as "987".
        retId = retId.trim().substring(3);
        textData.append("Retailer Id Last 3 Digits : " + retId + "\n");

        textData.append("Tin No. : " + GlobalVariables.getTinNumber() + "\n");

        //  Getting today's date
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        //  Getting today's time
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Time : " + time + "\n");

        textData.append("...............................\n");
        textData.append("Report Generated On " + date + "\n");
        textData.append("* All Quantity is in MT\n");
        textData.append("...............................\n");
        textData.append("Product-Plant\n");
        textData.append("Rcvd. Date | Rcvd. Qty.\n");
        textData.append("...............................\n");

        // Reads stockDateList and received at each index alongside product and plant. A
        // non-numeric quantity throws and ends the method.
        for (int loop = 0; loop < retailerName.size() ; loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(stockDateList.get(loop) + " | " + String.format("%.3f", Double.valueOf(received.get(loop))) + "\n\n");
        }
        textData.append("...............................\n\n");
        textData.append("\n\n\n\n\n");

        receiptAckReportPrintData = textData.toString();
        Log.e(TAG, "receiptAckReportPrintData..." + receiptAckReportPrintData);
    }

/////////////////////////////  PRINTING TASK ENDS HERE    /////////////////////////

///////////////////////////// Progress Bar-related methods /////////////////////////////

    private void showProgressBar() {
        // Creates a new progress dialog on each call, replacing the field. Outside taps do not
        // dismiss it, so it stays until dismissProgressBar runs.
        progressBar = new CustomProgressDialog(ReportActivity.this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // The activity-state checks skip the dismissal when the worker thread finishes after the
        // user has left this screen or the activity has been destroyed.
        if (!isFinishing() && !isDestroyed() && progressBar != null)
        {
            progressBar.dismiss();
        }
    }

    /**
     * Runs BlueToothPrint.printCall off the UI thread with the key passed to execute, either
     * "stock_report" or "received_report". The PRINT handlers build the matching static print text
     * before starting it. Errors are only logged, so the user gets no message when a print fails.
     */
    private class PrintOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                BlueToothPrint blth = new BlueToothPrint(ReportActivity.this);
                blth.printCall(strings[0]);
            } catch (Exception e) {
                Log.e("Printing", e.toString(), e);
            }

            return null;
        }
    }
}
