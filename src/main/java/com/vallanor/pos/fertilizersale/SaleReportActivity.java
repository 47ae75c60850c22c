/*
 * Shows retailer reports on a landscape screen. A grid menu starts a sale report for today or for
 * a chosen date range, a receipt acknowledgement report, or the duplicate receipt screen. Each
 * report follows the same steps: clear the shared static lists, show a progress dialog, build an
 * XML request on a worker thread, post it to the web service, and parse the XML reply into
 * index-aligned static lists. Back on the UI thread, it then either draws those lists in a table
 * dialog or shows the failure text. The dialog's PRINT button turns the lists into a text block
 * before they are cleared. Dates move through GlobalVariables as dd/MM/yyyy text, and a Handler
 * reacts to printer connection messages by printing the report named by reportType.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class SaleReportActivity extends Activity {

    /**
     * The screen's date fields and the two fields of the range dialog. They are held statically,
     * and inputSaleReport and inputSaleReport2 are replaced each time getFromToDate builds a new
     * range dialog.
     */
    public static EditText inputSaleReport;
    public static EditText from;
    public static EditText to;
    public static EditText inputSaleReport2;
    /**
     * Parallel result lists filled by the XML parsers. Entry i of each list belongs to the same
     * report row, and the display and print code reads every list at index i while looping over
     * retailerName's size. Because the lists are static and shared by every report type, each
     * request clears them first through clearALLVariables.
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
     * Print text for each report, built when PRINT is pressed. Being public static, it stays
     * reachable from other classes after the result lists are cleared.
     */
    public static String stockReportPrintData = "";
    public static String saleReportPrintData2 = "";
    public static String receiptAckReportPrintData = "";
    /**
     * Request codes matched in onActivityResult. On RESULT_OK, ENABLE_BT leads to chooseDevice
     * (otherwise a toast is shown), and CONNECT_DEVICE opens the returned intent on a worker
     * thread.
     */
    public static final int CONNECT_DEVICE = 1;
    public static final int ENABLE_BT = 2;
    /**
     * Printer state shared across instances. Within this class, mPrinter and isConnected are
     * written only by mHandler when connection messages arrive.
     */
    private static PrinterInstance mPrinter = null;
    private static IPrinterOpertion myOpertion;
    private static boolean isConnected = false;
    /**
     * Date picker dialogs shared by the screen fields and the range dialog fields. Every click and
     * focus handler opens one only when neither is showing, so at most one picker is up at a time.
     */
    FromDialogMonthlySalesReport fromDialog;
    ToDialogMonthlySalesReport toDialog;
    CustomProgressDialog progressBar;
    public boolean start = false;
    /**
     * The report most recently picked from the grid. mHandler reads it to decide which report to
     * print once a printer connects.
     */
    String reportType = "";
    /**
     * Outcome of the last request of each kind. It is written on the worker thread and read in the
     * runOnUiThread callback that follows, and each click method resets its flag to false before
     * starting a new request.
     */
    boolean stockReportResponseValidationSuccess = false;
    boolean saleReportResponseValidationSuccess = false;
    boolean receiptAckReportResponseValidationSuccess = false;
    String TAG = "SaleReportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. findViews creates the dialogs and fields that handleOnClick's
        // listeners use, and getValues fills the retailer globals that every request builder
        // reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_report);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        findViews();
        getValues();
        handleOnClick();
        setGridView();
    }

    private void findViews() {
        // Both pickers are created once per activity and reused by every date field on this
        // screen.
        fromDialog = new FromDialogMonthlySalesReport(this, "saleReport");
        toDialog = new ToDialogMonthlySalesReport(this, "saleReport");

        from = findViewById(R.id.startDate);
        // With TYPE_NULL the field takes no typed input, so its date comes only from the picker
        // opened by the click handler.
        from.setInputType(InputType.TYPE_NULL);

        to = findViewById(R.id.endDate);
        to.setInputType(InputType.TYPE_NULL);
    }

    private void getValues() {
        // Loads machine settings first, then copies agency, retailer id, PIN and state short name
        // into GlobalVariables, where the request builders read them.
        new DBHelper(this).initializeMachineVariablesFromDB();
        DBHelper dbHelper = new DBHelper(this);
        GlobalVariables.setAgencyName(dbHelper.getAgencyName());
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
        GlobalVariables.setStateShortName(dbHelper.getStateShortName());
        // The Aadhaar flag decides which login identifier is stored: "yes" stores the Aadhaar
        // number and its user id, and "no" stores the mobile number. generateSaleReportRequestXML
        // later sends one or the other based on the same flag. Any other value changes neither.
        if(dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("yes")){
            GlobalVariables.setIsAADHAAR(true);
            // Any failure in the lookup is swallowed, leaving the earlier global values in place.
            try {
                Cursor cursor = new DBHelper(this).getRetailerAadhaar(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInAADHAARNo(cursor.getString(0));
                GlobalVariables.setAadharUserId(new DBHelper(this).getUserAadhaarId(cursor.getString(0)));
            } catch (Exception e) {

            }
        }else if(dbHelper.getIsAadhaarEnabled().equalsIgnoreCase("no")){
            GlobalVariables.setIsAADHAAR(false);
            try {
                Cursor cursor = new DBHelper(this).getRetailerMobile(GlobalVariables.getAgencyName());
                GlobalVariables.setLoggedInMobileNo(cursor.getString(0));
            } catch (Exception e) {

            }
        }
        dbHelper.close();
    }

    private void handleOnClick() {
        // Focus moves to the field before its picker opens. The check against both dialogs stops a
        // second picker from stacking on an open one.
        findViewById(R.id.startDate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fromDialog.isShowing() && !toDialog.isShowing()) {
                    from.requestFocus();
                    fromDialog.show();
                }
            }
        });

        findViewById(R.id.endDate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!fromDialog.isShowing() && !toDialog.isShowing()) {
                    to.requestFocus();
                    toDialog.show();
                }
            }
        });
    }

    private void setGridView() {
        // Builds the report grid from loadMenuList. Taps are handled by position, not by the
        // entries' contents.
        List<GridMenuDto> GridMenuDtoList = loadMenuList();
        GridView miscellaneousMenu = findViewById(R.id.nflMenuGrid);
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        miscellaneousMenu
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        try {
                            // Position 0 runs the sale report for today only, 1 asks for a date
                            // range first, 2 fetches the receipt acknowledgement report and 3
                            // opens the duplicate receipt screen. reportType is recorded each time
                            // so that mHandler later prints the matching report.
                            if (position == 0) {
                                getFromToDate("sale", true);
                                reportType = "sale";
                            } else if (position == 1) {
                                getFromToDate("sale", false);
                                reportType = "sale";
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

    private List<GridMenuDto> loadMenuList() {
        // Each entry pairs a display label with a second string. The tap listener in setGridView
        // goes only by position, so that string decides nothing here.
        List<GridMenuDto> GridMenuDtoList = new ArrayList<GridMenuDto>();
        GridMenuDto todayMenu = new GridMenuDto("Today's Transaction", "clickMonthlyStockReport");
        GridMenuDto rangeMenu = new GridMenuDto("From Date - To Date Transaction", "clickSaleReport");
        GridMenuDtoList.add(todayMenu);
        GridMenuDtoList.add(rangeMenu);
        return GridMenuDtoList;
    }

    /**
     * With todayOnly, both global dates are set to today in dd/MM/yyyy and the report starts at
     * once. Otherwise it builds a dialog with two date fields, both prefilled with today, and
     * starts the report only after Submit passes its checks. The reportType parameter shadows the
     * field of the same name, so the field is not read here.
     */
    private void getFromToDate(final String reportType, boolean todayOnly) {
        if (todayOnly) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            GlobalVariables.setFromDate(sdf.format(new Date()));
            GlobalVariables.setToDate(sdf.format(new Date()));
            if (reportType.equalsIgnoreCase("stock")) {
                clickMonthlyStockReport();
            } else if (reportType.equalsIgnoreCase("sale")) {
                clickSaleReport();
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Enter Date");
            LinearLayout lay = new LinearLayout(this);
            inputSaleReport = new EditText(this);
            // Like the screen fields, this field takes no typed input. GlobalVariables gets today
            // as the default from date, so Submit works even if the picker is never opened.
            inputSaleReport.setInputType(InputType.TYPE_NULL);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            inputSaleReport.setText(sdf.format(new Date()));
            GlobalVariables.setFromDate(sdf.format(new Date()));
            // Both fields wrap their content and are centred inside the vertical layout added
            // below.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            inputSaleReport.setLayoutParams(lp);
            inputSaleReport.setGravity(Gravity.CENTER);
            inputSaleReport.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!fromDialog.isShowing() && !toDialog.isShowing()) {
                        inputSaleReport.requestFocus();
                        fromDialog.show();
                    }
                }
            });
            // Gaining focus opens the picker as well as a click does, behind the same check that
            // no picker is already showing.
            inputSaleReport.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View arg0, boolean hasfocus) {
                    if (hasfocus && !fromDialog.isShowing() && !toDialog.isShowing()) {
                        inputSaleReport.requestFocus();
                        fromDialog.show();
                    }
                }
            });

            // The to-date field mirrors the from-date field but opens toDialog and seeds
            // GlobalVariables' to date.
            inputSaleReport2 = new EditText(this);
            inputSaleReport2.setInputType(InputType.TYPE_NULL);
            inputSaleReport2.setText(sdf.format(new Date()));
            GlobalVariables.setToDate(sdf.format(new Date()));
            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp2.gravity = Gravity.CENTER;
            inputSaleReport2.setLayoutParams(lp2);
            inputSaleReport2.setGravity(Gravity.CENTER);
            inputSaleReport2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!fromDialog.isShowing() && !toDialog.isShowing()) {
                        inputSaleReport2.requestFocus();
                        toDialog.show();
                    }

                }
            });
            inputSaleReport2.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View arg0, boolean hasfocus) {
                    if (hasfocus && !fromDialog.isShowing() && !toDialog.isShowing()) {
                        inputSaleReport2.requestFocus();
                        toDialog.show();
                    }

                }
            });

            lay.setGravity(Gravity.CENTER);
            lay.addView(inputSaleReport);
            lay.addView(inputSaleReport2);
            lay.setOrientation(LinearLayout.VERTICAL);
            alertDialog.setView(lay);
            alertDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // These checks look only at the fields' text. The range check below reads the
                    // dates from GlobalVariables, so the pickers must keep the globals in step
                    // with the fields.
                    if (inputSaleReport.getText().toString().trim().equalsIgnoreCase("")) {
                        showAlert("Please Enter the From Date");
                    } else if (inputSaleReport2.getText().toString().trim().equalsIgnoreCase("")) {
                        showAlert("Please Enter the To Date");
                    } else {
                        // The range dialog closes before the dates are parsed, so a refused range
                        // shows its alert without the dialog behind it.
                        dialog.cancel();
                        try {
                            // Each dd/MM/yyyy global is parsed and rewritten as yyyy-MM-dd, then
                            // parsed again so the two Date values can be compared. The
                            // day-month-year text thus becomes year-month-day before the
                            // comparison.
                            String fromDateStr = GlobalVariables.getFromDate();
                            DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            Date fromDateFormat = format.parse(fromDateStr);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String from = simpleDateFormat.format(fromDateFormat);

                            String toDateStr = GlobalVariables.getToDate();
                            DateFormat format2 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            Date toDateFormat = format2.parse(toDateStr);
                            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String to = simpleDateFormat2.format(toDateFormat);

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date d1 = sdf.parse(from);
                            Date d2 = sdf.parse(to);

                            // Equal dates pass and give a one-day range. Only a from date later
                            // than the to date is refused, for example a from date one day after
                            // the to date gives compareTo greater than zero.
                            if (d1.compareTo(d2) > 0) {
                                showAlert("From date is not greater than To date");
                            } else {
                                // The "stock" branch runs the stock request and the "sale" branch
                                // runs the sale request. Any other value starts nothing.
                                if (reportType.equalsIgnoreCase("stock")) {
                                    clickMonthlyStockReport();

                                } else if (reportType.equalsIgnoreCase("sale")) {
                                    clickSaleReport();

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Clears the lists and the success flag on the UI thread, then does the network call and
     * parsing on a worker thread. Finally it returns to the UI thread to dismiss the progress
     * dialog and show either the table or GlobalVariables' failure text.
     */
    public void clickMonthlyStockReport() {
        clearALLVariables();
        stockReportResponseValidationSuccess = false;
        showProgressBar();
        new Thread(new Runnable() {

            public void run() {
                String xmlData = generateMonthlyStockReportRequestXML();
                // A null request, which comes from a serializer exception, skips the call. The
                // flag then stays false and the failure text is shown.
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData/xml", xmlData);
                        if (responseData != null) {
                            stockReportResponseValidationSuccess = parseMonthlyStockResponseXML(responseData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This callback is posted on every path, including after a caught exception, so
                // the progress dialog is always dismissed.
                runOnUiThread(new Runnable() {

                    public void run() {
                        dismissProgressBar();
                        if (stockReportResponseValidationSuccess) {
                            displayMonthlyStockReport();
                        } else{
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // The failure text is reset only after it has been shown, so a description
                        // element parsed from the next reply can replace it.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a root element holding rid, pin, mac, a fixed interfaceType, the entity name and the
     * global from and to dates, in that order. Returns null if serialization throws, which
     * clickMonthlyStockReport treats as a failed request.
     */
    public String generateMonthlyStockReportRequestXML() {
        String xml = null;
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
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Walks the reply with a pull parser. It remembers the name of the last start tag and, on the
     * text that follows, adds that text to the list named by the tag. A description element's text
     * becomes the failure message and is also shown at once on the UI thread. Success means at
     * least one companyName was read. A parse error ends the walk but keeps the rows added before
     * it.
     */
    public boolean parseMonthlyStockResponseXML(String responseXML){
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // With namespace processing off, getName returns each tag name exactly as written in
            // the reply.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The reply is turned into UTF-8 bytes, and the null encoding argument lets the parser
            // choose the encoding itself.
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            int eventType = xmlPullParser.getEventType();
            String tagName = "";
            // The loop rereads the event type on each pass, and next() at the bottom moves to the
            // following event. Without that call the loop would never reach END_DOCUMENT.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                eventType = xmlPullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(text);
                                }
                            });
                        }
                        else if (tagName.equals("retailerName")) {
                            retailerName.add(text);
                        } else if (tagName.equals("companyName")) {
                            companyName.add(text);
                        } else if (tagName.equals("plantName")) {
                            plantName.add(text);
                        } else if (tagName.equals("productName")) {
                            productName.add(text);
                        } else if (tagName.equals("ob")) {
                            openingBal.add(text);
                        } else if (tagName.equals("recvd")) {
                            received.add(text);
                        } else if (tagName.equals("sold")) {
                            soldList.add(text);
                        } else if (tagName.equals("cb")) {
                            closingBal.add(text);
                        }
                        // Clearing tagName after each text means whitespace or end tags that
                        // follow the element are not added to any list. Only the first text after
                        // a start tag is kept.
                        tagName = "";
                        break;

                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only companyName decides success, while the display methods loop over retailerName's
        // size.
        return (companyName.size() > 0 ? true : false);
    }

    /**
     * Empties every shared result list. It is called before each request and again after a report
     * dialog is closed or printed.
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
     * The dialog is built only when retailerName has rows. Each row shows plant, product and four
     * quantities parsed as doubles and printed with three decimals, so "12.5" shows as 12.500. A
     * quantity that is not a number makes Double.valueOf throw here.
     */
    public void displayMonthlyStockReport() {
        if (retailerName.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SaleReportActivity.this, R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("MONTHLY STOCK REPORT");
            // CLOSE and PRINT both clear the lists. PRINT first builds stockReportPrintData from
            // them, so that step must stay ahead of the clearing.
            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    clearALLVariables();
                }
            });
            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    GenerateStockReportPrintData();
                    clearALLVariables();
                }
            });
            AlertDialog dialog = builder.create();
            // The shared table layout is inflated fresh for each dialog, and only its monthly
            // report title section is made visible.
            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            dialog.setView(dialogLayout, 0, 0, 0, 0);
            LinearLayout layout = dialogLayout.findViewById(R.id.monthlyReportTitle);
            layout.setVisibility(View.VISIBLE);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            //Table Row
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(lp);
            TableRow tbr1;
            TextView textView;
            for (int loop = 0; loop < retailerName.size(); loop++) {
                tbr1 = new TableRow(this);
                TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(lp1);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(plantName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(productName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(String.format("%.3f", Double.valueOf(openingBal.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(String.format("%.3f", Double.valueOf(received.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(String.format("%.3f", Double.valueOf(soldList.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(String.format("%.3f", Double.valueOf(closingBal.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                tbl.addView(tbr1);
            }
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from either branch are swallowed. CONNECT_DEVICE opens the selected device on
        // a new thread so the UI thread is not held while connecting.
        try {
            switch (requestCode) {
                case ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        myOpertion.chooseDevice();
                    } else {
                        Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CONNECT_DEVICE:
                    if (resultCode == Activity.RESULT_OK) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                myOpertion.open(data);
                            }
                        }).start();
                    }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The Handler is created without a Looper argument, so it uses the looper of the thread that
     * builds the activity. handleMessage switches on msg.what.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // printer connected
                case 101:
                    isConnected = true;
                    mPrinter = myOpertion.getPrinter();
                    // Each printing branch constructs a BlueToothPrint with this activity and then
                    // calls its static print method with the resources and the printer just taken
                    // from myOpertion.
                    if (reportType.equalsIgnoreCase("stock")) {
                        new BlueToothPrint(SaleReportActivity.this);
                        BlueToothPrint.printStockReport(getResources(), mPrinter);
                    }
                    if (reportType.equalsIgnoreCase("sale")) {
                        new BlueToothPrint(SaleReportActivity.this);
                        BlueToothPrint.printSaleReport(getResources(), mPrinter);
                    }
                    if (reportType.equalsIgnoreCase("receipt")) {
                        new BlueToothPrint(SaleReportActivity.this);
                        BlueToothPrint.printReceiptReport(getResources(), mPrinter);
                    }
                    if (reportType.equalsIgnoreCase("duplicate")) {

                    }
                    break;
                // connection failed
                case 102:
                    isConnected = false;
                    break;
                // connection lost
                case 103:
                    isConnected = false;
                    break;
            }
        }
    };

    /**
     * Same worker-thread steps as clickMonthlyStockReport, but it builds the receipt
     * acknowledgement request and fills received and stockDateList instead of the balance lists.
     */
    public void clickReceiptAckReport() {
        clearALLVariables();
        receiptAckReportResponseValidationSuccess = false;
        showProgressBar();
        new Thread(new Runnable() {

            public void run() {
                String xmlData = generateReceiptAckReportRequestXML();
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData/xml", xmlData);
                        if (responseData != null) {
                            receiptAckReportResponseValidationSuccess = parseReceiptAckReportResponseXML(responseData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {

                    public void run() {
                        dismissProgressBar();
                        if (receiptAckReportResponseValidationSuccess) {
                            displayReceiptAckReport();
                        } else{
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Same envelope as the stock request, with its own entity name and no fromDate or toDate, so
     * the reply does not depend on the chosen range.
     */
    public String generateReceiptAckReportRequestXML() {
        String xml = null;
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
            xmlSerializer.startTag("", "entity");
            xmlSerializer.text("rtdatewiserecev");
            xmlSerializer.endTag("", "entity");
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Same walk as parseMonthlyStockResponseXML, collecting stockDate and recvd for each row. Here
     * a description only sets the failure message, which clickReceiptAckReport's callback shows
     * when no companyName arrived.
     */
    public boolean parseReceiptAckReportResponseXML(String responseXML){
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            int eventType = xmlPullParser.getEventType();
            String tagName = "";
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                eventType = xmlPullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                        } else if (tagName.equals("retailerName")) {
                            retailerName.add(text);
                        } else if (tagName.equals("companyName")) {
                            companyName.add(text);
                        } else if (tagName.equals("plantName")) {
                            plantName.add(text);
                        } else if (tagName.equals("productName")) {
                            productName.add(text);
                        } else if (tagName.equals("stockDate")) {
                            stockDateList.add(text);
                        } else if (tagName.equals("recvd")) {
                            received.add(text);
                        }
                        tagName = "";
                        break;
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (companyName.size() > 0 ? true : false);
    }

    /**
     * Each row shows plant, product, stock date as received, and the received quantity with three
     * decimals. The lists are read through the class name, but they are the same static lists the
     * parser filled.
     */
    public void displayReceiptAckReport() {
        if (SaleReportActivity.retailerName.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SaleReportActivity.this, R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("RECEIPT ACKNOWLEDGEMENT REPORT");
            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    clearALLVariables();
                }
            });
            // PRINT builds receiptAckReportPrintData from the lists before clearing them. This
            // handler does not start a print task itself.
            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    generateReceiptAckReportPrintData();
                    clearALLVariables();
                }
            });
            AlertDialog dialog = builder.create();
            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            dialog.setView(dialogLayout, 0, 0, 0, 0);
            // Only the receipt acknowledgement title section of the shared layout is made visible.
            LinearLayout layout = dialogLayout.findViewById(R.id.receiptAckReportTitle);
            layout.setVisibility(View.VISIBLE);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            //Table Row
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(lp);
            TableRow tbr1;
            TextView textView;
            for (int loop = 0; loop < SaleReportActivity.retailerName.size(); loop++) {

                tbr1 = new TableRow(this);
                TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(lp1);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(SaleReportActivity.plantName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(SaleReportActivity.productName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(SaleReportActivity.stockDateList.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(20);
                textView.setText(String.format("%.3f", Double.valueOf(SaleReportActivity.received.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);

                tbl.addView(tbr1);
            }
            dialog.show();
        }
    }

    /**
     * Same worker-thread steps as the other reports, posting the sale request to its own endpoint
     * path and, on success, drawing the sale table.
     */
    public void clickSaleReport() {
        clearALLVariables();
        saleReportResponseValidationSuccess = false;
        showProgressBar();
        new Thread(new Runnable() {

            public void run() {
                String xmlData = generateSaleReportRequestXML();
                if (xmlData != null) {
                    try {
                        String responseData = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml", xmlData);
                        if (responseData != null) {
                            saleReportResponseValidationSuccess = parseSaleReportResponseXML(responseData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {

                    public void run() {
                        dismissProgressBar();
                        if (saleReportResponseValidationSuccess) {
                            displaySaleReport();
                        }else{
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the login identity chosen by the Aadhaar flag from getValues: aadharUserId when the
     * flag is set, otherwise aadharMobile. It also sends stateShortName and the global from and to
     * dates. Returns null on any serializer exception, which clickSaleReport treats as a failed
     * request.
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
            return null;
        }
    }

    /**
     * Collects stockDate and sold for each row, alongside the shared name lists. A description
     * sets the failure message and shows an alert at once from the worker thread through
     * runOnUiThread.
     */
    public boolean parseSaleReportResponseXML(String responseXML){
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream stream = new ByteArrayInputStream(responseXML.getBytes(StandardCharsets.UTF_8));
            xmlPullParser.setInput(stream, null);
            int eventType = xmlPullParser.getEventType();
            String tagName = "";
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                eventType = xmlPullParser.getEventType();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText();
                        if (tagName.equals("description")) {
                            GlobalVariables.setFailMsg(text);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showAlert(text);
                                }
                            });
                        } else if (tagName.equals("retailerName")) {
                            retailerName.add(text);
                        } else if (tagName.equals("companyName")) {
                            companyName.add(text);
                        } else if (tagName.equals("plantName")) {
                            plantName.add(text);
                        } else if (tagName.equals("productName")) {
                            productName.add(text);
                        } else if (tagName.equals("stockDate")) {
                            stockDateList.add(text);
                        } else if (tagName.equals("sold")) {
                            soldList.add(text);
                        }
                        tagName = "";
                        break;
                    default:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (companyName.size() > 0 ? true : false);
    }

    /**
     * Fills a black header table with column titles and then adds one data row for each
     * retailerName entry. The first loop runs exactly once and exists only to build that header
     * row.
     */
    public void displaySaleReport() {
        if (SaleReportActivity.retailerName.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SaleReportActivity.this, R.style.dialogLayout);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle("Fertilizer Sale Report");
            builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    clearALLVariables();
                }
            });
            // PRINT builds saleReportPrintData2, starts PrintOperation on the thread pool with the
            // "sale_report" tag, and then clears the lists. The task receives only the tag, not
            // the lists.
            builder.setNegativeButton("PRINT", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    generatesaleReportPrintData2();
                    try {
                        new PrintOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "sale_report");
                    } catch (Exception e) {
                        Log.e("Printing", e.toString(), e);
                    }
                    clearALLVariables();
                }
            });
            AlertDialog dialog = builder.create();
            View dialogLayout = getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
            dialog.setView(dialogLayout, 0, 0, 0, 0);

            TableLayout tbl_stock_title = dialogLayout.findViewById(R.id.tbl_stock_title);
            TableLayout tbl_sale_title = dialogLayout.findViewById(R.id.tbl_sale_title);
            TableLayout tbl_received_title = dialogLayout.findViewById(R.id.tbl_received_title);
            // Only the sale title table is shown; the stock and received title tables are hidden.
            tbl_stock_title.setVisibility(View.GONE);
            tbl_sale_title.setVisibility(View.VISIBLE);
            tbl_received_title.setVisibility(View.GONE);
            tbl_sale_title.setBackgroundColor(Color.BLACK);

            TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
            //Table Row
            TableRow tbr = new TableRow(this);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            tbr.setLayoutParams(lp);
            TableRow tbr1;
            TextView textView;
            for (int loop = 0; loop < 1; loop++) {
                tbr1 = new TableRow(this);
                TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(lp1);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setPadding(10, 0, 0, 0);
                // The fixed width of 250 on the name columns matches the width used in the data
                // rows below, which keeps the columns lined up.
                textView.setWidth(250);
                textView.setText("Plant name");
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setWidth(250);
                textView.setText("Product name");
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setText("Stock date");
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setText("Sold qty");
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                tbl_sale_title.addView(tbr1);
            }
            for (int loop = 0; loop < SaleReportActivity.retailerName.size(); loop++) {

                tbr1 = new TableRow(this);
                TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbr1.setLayoutParams(lp1);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setWidth(250);
                textView.setText(SaleReportActivity.plantName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setWidth(250);
                textView.setText(SaleReportActivity.productName.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.LEFT);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                textView.setText(SaleReportActivity.stockDateList.get(loop));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);
                textView = new TextView(this);
                textView.setTextSize(12);
                // Sold quantities are parsed as doubles and shown with three decimals, so "3"
                // shows as 3.000.
                textView.setText(String.format("%.3f", Double.valueOf(SaleReportActivity.soldList.get(loop))));
                textView.setTextColor(getResources().getColor(R.color.buttonText));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr1.addView(textView);

                tbl.addView(tbr1);
            }
            dialog.show();
        }
    }

    /**
     * Opens the duplicate receipt screen directly, with no request or progress dialog.
     */
    public void clickDuplicateInvoice() {
        startActivity(new Intent(this, DuplicateReceiptActivity.class));
    }

    /**
     * A non-cancelable alert with one OK button, so it closes only through OK. It touches views,
     * so callers on worker threads post it through runOnUiThread.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(SaleReportActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the stock print text: a header with today's date and time, then for each row a
     * product-plant line and a line of four quantities to three decimals separated by bars. For
     * example, 10, 2.5, 1 and 11.5 become "10.000 | 2.500 | 1.000 | 11.500". Blank lines are added
     * at the end.
     */
    private void GenerateStockReportPrintData() {
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("******RETAILER STOCK REPORT*****\n\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : " + time + "\n");
        textData.append("-------------------------------\n");
        textData.append("Product-Plant\n");
        textData.append("O-Bal | Received | Sale | C-Bal\n");
        textData.append("-------------------------------\n");
        for (int loop = 0; loop < SaleReportActivity.retailerName.size(); loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(String.format("%.3f", Double.valueOf(openingBal.get(loop))) + " | " + String.format("%.3f", Double.valueOf(received.get(loop))) + " | " + String.format("%.3f", Double.valueOf(soldList.get(loop))) + " | " + String.format("%.3f", Double.valueOf(closingBal.get(loop))) + "\n\n");
        }
        textData.append("-------------------------------\n\n");
        textData.append("\n\n\n\n\n\n\n");
        stockReportPrintData = textData.toString();
    }

    /**
     * Builds the sale print text: agency, retailer id text, tin number, the current time, the
     * requested from and to dates and the generation date. It then adds, for each row, a
     * product-plant line and a line with stock date and sold quantity to three decimals.
     */
    private void generatesaleReportPrintData2() {
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("      RETAILER SALE REPORT\n\n");
        textData.append("Agency Name : " + GlobalVariables.getAgencyName() + "\n");
        String retId = GlobalVariables.getRetailerID();
        retId = retId.trim().substring(3);
        textData.append("Retailer Id Last 3 Digits : " + retId + "\n");
        textData.append("Tin No. : " + GlobalVariables.getTinNumber() + "\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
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
        for (int loop = 0; loop < SaleReportActivity.retailerName.size(); loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(stockDateList.get(loop) + " | " + String.format("%.3f", Double.valueOf(soldList.get(loop))) + "\n\n");
        }
        textData.append("...............................\n\n");
        textData.append("\n\n\n\n\n");
        saleReportPrintData2 = textData.toString();
    }

    /**
     * Builds the receipt print text in the same layout as the stock text, but each row's second
     * line holds the stock date and the received quantity to three decimals. The finished text is
     * also written to the log.
     */
    private void generateReceiptAckReportPrintData() {
        StringBuilder textData = new StringBuilder();
        textData.append("\n\n");
        textData.append("*******RECEIPT ACK. REPORT*******\n\n");
        Date todayDate = new Date();
        SimpleDateFormat toDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = toDate.format(todayDate);
        Date todayTime = new Date();
        SimpleDateFormat toTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = toTime.format(todayTime);
        textData.append("Date : " + date + "\nTime : " + time + "\n");
        textData.append("-------------------------------\n");
        textData.append("Product-Plant\n");
        textData.append("Stock Date | Received\n");
        textData.append("-------------------------------\n");
        for (int loop = 0; loop < SaleReportActivity.retailerName.size(); loop++) {
            textData.append(productName.get(loop) + "-" + plantName.get(loop) + "\n");
            textData.append(stockDateList.get(loop) + " | " + String.format("%.3f", Double.valueOf(received.get(loop))) + "\n\n");
        }
        textData.append("-------------------------------\n\n");
        textData.append("\n\n\n\n\n\n\n");
        receiptAckReportPrintData = textData.toString();
        Log.e(TAG, "receiptAckReportPrintData..." + receiptAckReportPrintData);
    }

    /**
     * Each call creates a new dialog, and progressBar keeps only the latest one, which is the one
     * dismissProgressBar closes.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    private void dismissProgressBar() {
        // Dismissal is skipped once the activity is finishing or destroyed, because the worker's
        // reply can arrive after the screen has closed.
        if (!isFinishing() && !isDestroyed() && progressBar != null) {
            progressBar.dismiss();
        }
    }

    /**
     * Runs BlueToothPrint.printCall off the UI thread, passing the first parameter as the job tag.
     * Any error is logged, and the task returns no result.
     */
    private class PrintOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                BlueToothPrint printing = new BlueToothPrint(SaleReportActivity.this);
                printing.printCall(params[0]);
            } catch (Exception e) {
                Log.e("Printing", e.toString(), e);
            }
            return (null);
        }
    }
}
