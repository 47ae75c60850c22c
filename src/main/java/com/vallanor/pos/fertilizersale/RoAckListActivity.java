/*
 * Displays the stock records from a service XML reply in a table, lets the retailer enter how much
 * of each was received, and posts those quantities back as XML. onCreate takes the reply from the
 * launching intent, loads the retailer identity into GlobalVariables and calls parseRecptAckXML,
 * which fills the parallel lists so that each index is one record. populateList then builds one
 * table row per record and seeds rcvQty with the balance, and each row's quantity field updates
 * rcvQty through textChanged. clickRcpAckSubmit checks the quantities with checkEnteredQty, builds
 * the payload with generateRcptACKSendDataXML, sends it on a worker thread and hands the reply to
 * parseRcptAckSubmitReponseXML on the UI thread.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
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

public class RoAckListActivity extends Activity {
    /**
     * Raw XML reply passed in by the launching screen under the "responseData" extra.
     */
    String respData;
    /**
     * Parallel per-record lists: index i in each list belongs to the i-th record of the reply, in
     * document order, and invoiceNo's size is the record count used by every loop.
     */
    List<String> invoiceNo = new ArrayList<>();
    List<String> plantId = new ArrayList<>();
    List<String> productId = new ArrayList<>();
    List<String> uniId = new ArrayList<>();
    List<Double> balQty = new ArrayList<>();
    List<String> challanNo = new ArrayList<>();
    /**
     * Quantity entered for each record; populateList seeds it from balQty and textChanged
     * overwrites it, so it must be filled before checkEnteredQty or the XML builder reads it.
     */
    List<Double> rcvQty = new ArrayList<>();
    List<String> txnId = new ArrayList<>();
    List<String> txnType = new ArrayList<>();
    List<String> sellerId = new ArrayList<>();
    List<String> invoiceDate = new ArrayList<>();
    List<String> companyId = new ArrayList<>();
    ProgressDialog pd;
    String TAG = "RoAckListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ro_ack_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Bundle b = new Bundle();
        b = getIntent().getExtras();

        // The extras bundle is read directly, so this screen expects to be started with a
        // "responseData" string extra.
        respData = b.getString("responseData");
        //it is string object that is received from service

        Log.e(TAG, "respData......." + respData);

        DBHelper dbh = new DBHelper(RoAckListActivity.this);

        // Machine variables are loaded before the retailer fields below, which are then copied
        // into GlobalVariables for the XML payload and the receiver check.
        dbh.initializeMachineVariablesFromDB();
        // This function initialise variables from database

        DBHelper db = new DBHelper(RoAckListActivity.this);
        GlobalVariables.setRetailerID(db.getRetailerId());
        GlobalVariables.setRetailerPIN(db.getRetailerPin());
        GlobalVariables.setStateShortName(db.getStateShortName());
        db.close();
        TextView txt = findViewById(R.id.tv_rcptack_retail_id);
        txt.setText(GlobalVariables.getRetailerID());
        // A false result means the reply carried a "description" element, whose text is already
        // stored as the fail message.
        if (parseRecptAckXML(respData)) {
            // The case-insensitive match of the logged-in retailer against the reply's receiverId
            // decides whether the table is shown directly or only after the user confirms.
            if (GlobalVariables.getRetailerID().equalsIgnoreCase(GlobalVariables.getReceiverId())) {
                populateList();
            } else {
                // prompt user
                AlertDialog.Builder builder = new AlertDialog.Builder(RoAckListActivity.this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.app_name);
                builder.setMessage("Stock is not meant for you. Do you still want to receive ?");

                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                populateList();
                            }
                        });


                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                               // Declining closes the screen without building any rows.
                               finish();
                            }
                        });

                AlertDialog dialog = builder.create();


                // The window size is fixed in pixels before show so the prompt opens at 800 by
                // 600.
                dialog.getWindow().setLayout(800, 600);
                dialog.show();
            }
        } else {
            // Shows the message stored by parseRecptAckXML when it met a "description" element.
            showAlert(GlobalVariables.getFailMsg());
        }
    }

    /**
     * Parses a reply and fills the table without the receiver prompt; both branches call
     * populateList, so a receiver mismatch is not asked about here. Records are appended to the
     * same lists, so calling it after onCreate adds to the records already parsed.
     */
    public void populateRecptAckRequestForm(String xmlResponseData) {

        if (parseRecptAckXML(xmlResponseData)) {
            if (GlobalVariables.getRetailerID().equalsIgnoreCase(GlobalVariables.getReceiverId())) {
                populateList();
            } else {
                populateList();
            }
        } else {
            showAlert(GlobalVariables.getFailMsg());
        }

    }

    /**
     * Builds one row per parsed record; the rows must be built in index order because textChanged
     * maps a row back to its list index through the row id.
     */
    private void populateList() {
        TextView txt = findViewById(R.id.tv_rcptack_retail_id);
        txt.setText(GlobalVariables.getRetailerID());
        TableLayout tbl = findViewById(R.id.tbl_rcptackList);

        DBHelper db = new DBHelper(RoAckListActivity.this);
        for (int loop = 0; loop < invoiceNo.size(); loop++) {
            try {
                // Added first in the loop so rcvQty gets an entry for the record even when
                // building the rest of the row throws and the row is skipped.
                rcvQty.add(balQty.get(loop));
                TableRow tableRow = new TableRow(this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                // Ids start at 1, so the row for index 0 has id 1; textChanged subtracts 1 to get
                // the index back.
                tableRow.setId(loop + 1);
                tableRow.setLayoutParams(lp);
                // Get the plant, product and unit names from their IDs
                Cursor cursor = db.getPlantProductUnitName(plantId.get(loop), productId.get(loop), uniId.get(loop));

                {
                    TextView label_etx = new TextView(this);
                    label_etx.setText(invoiceNo.get(loop));
                    label_etx.setTextSize(20);
                    label_etx.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    label_etx.setGravity(Gravity.CENTER_HORIZONTAL);
                    tableRow.addView(label_etx);

                    TextView tv_plantname = new TextView(this);
                    tv_plantname.setText(cursor.getString(0));
                    tv_plantname.setTextSize(20);
                    tableRow.addView(tv_plantname);

                    TextView tv_product = new TextView(this);
                    tv_product.setText(cursor.getString(1));
                    tv_product.setTextSize(20);
                    tableRow.addView(tv_product);

                    TextView tv_unitname = new TextView(this);
                    tv_unitname.setText(cursor.getString(2));
                    tv_unitname.setTextSize(20);
                    tableRow.addView(tv_unitname);
                    cursor.close();

                    TextView tv_balQty = new TextView(this);
                    // Balance shown with two decimals, e.g. 12.5 is displayed as 12.50.
                    tv_balQty.setText(String.format("%.2f", balQty.get(loop)));
                    tv_balQty.setTextSize(20);
                    tableRow.addView(tv_balQty);

                    final EditText et_rcvQty = new EditText(this);
                    et_rcvQty.setTextSize(20);
                    et_rcvQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    et_rcvQty.setSingleLine();
                    // The field starts at the full balance, matching the value just put into
                    // rcvQty, so an untouched row submits its whole balance.
                    et_rcvQty.setText(String.format("%.2f", balQty.get(loop)));
                    et_rcvQty.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    et_rcvQty.setGravity(Gravity.CENTER_HORIZONTAL);
                    // set text change listener
                    et_rcvQty.addTextChangedListener(new TextWatcher() {

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // Runs after every edit, so rcvQty always follows the field's current
                            // text.
                            textChanged(et_rcvQty);
                        }
                    });

                    tableRow.addView(et_rcvQty);
                    TextView tv_challanNo = new TextView(this);
                    // challanNo may hold fewer entries than invoiceNo because an element with no
                    // text adds nothing to its list; a missing entry is shown as a blank.
                    tv_challanNo.setText(challanNo.size() > loop ? challanNo.get(loop) : " ");
                    tv_challanNo.setTextSize(20);
                    tableRow.addView(tv_challanNo);
                    tbl.addView(tableRow);
                }
            } catch (Exception ex) {
                // A failing row is only logged, and the loop moves on to the next record.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Walks the reply with a pull parser, remembering the name of the last opened element and
     * appending the text that follows it to the matching list. Returns false only when a
     * "description" element with text was seen; when parsing throws, it stops and returns true
     * with whatever was collected so far.
     */
    public boolean parseRecptAckXML(String xmlData) {

        XmlPullParser parse = Xml.newPullParser();
        String temp = "";
        boolean result = true;
        try {
            // Namespace processing is off, so getName returns the element name as written in the
            // reply.
            parse.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            InputStream stream = new ByteArrayInputStream(
                    xmlData.getBytes(StandardCharsets.UTF_8));
            parse.setInput(stream, null);

            // Starts at the initial event and advances with next at the end of each pass until the
            // end of the document.
            while (parse.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parse.getEventType()) {
                    case XmlPullParser.START_TAG:
                        temp = parse.getName();
                        break;
                    case XmlPullParser.TEXT:

                        String str = parse.getText();
                        if (temp.equals("invoiceNumber")) {
                            invoiceNo.add(str);
                        } else if (temp.equals("companyId")) {
                            companyId.add(str);
                        } else if (temp.equals("plantId")) {
                            plantId.add(str);
                        } else if (temp.equals("productId")) {
                            productId.add(str);
                        } else if (temp.equals("unitId")) {
                            uniId.add(str);
                        } else if (temp.equals("balanceQty")) {
                            // Balances are parsed as numbers here, e.g. "40.5" becomes 40.5; text
                            // that is not a number throws and ends parsing.
                            balQty.add(Double.valueOf(str));
                        } else if (temp.equals("challanNo")) {
                            challanNo.add(str);
                        } else if (temp.equals("txnId")) {
                            txnId.add(str);
                        } else if (temp.equals("txnType")) {
                            txnType.add(str);
                        } else if (temp.equals("sellerId")) {
                            sellerId.add(str);
                        } else if (temp.equals("invoiceDate")) {
                            invoiceDate.add(str);
                        } else if (temp.equals("statusCode")) {
                            //Do Nothing
                        } else if (temp.equals("description")) {
                            // A "description" marks the reply as a failure; its text becomes the
                            // fail message and is shown right away.
                            result = false;
                            GlobalVariables.setFailMsg(str);
                            showAlert(GlobalVariables.getFailMsg());
                        } else if (temp.equals("receiverId")) {
                            // The receiver id is a single value, not a list; if it appears more
                            // than once, the last one wins.
                            GlobalVariables.setReceiverId(str);
                        }

                        // Cleared after each text event so that whitespace between closing and
                        // opening tags is not added to the list of the element just read.
                        temp = "";
                        break;
                }
                parse.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
        return result;
    }

    /**
     * Called by each row's text watcher; reads the row id to find the record index and stores the
     * typed value in rcvQty, e.g. typing 12 in the second row sets rcvQty[1] to 12.0.
     */
    public void textChanged(View v) {
        try {
            final EditText et_qty = (EditText) v;
            TableRow tbr = (TableRow) et_qty.getParent();
            int position = tbr.getId();
            if (!et_qty.getText().toString().trim().isEmpty()) {
                // An amount above the balance is still stored; the error mark only warns, and
                // checkEnteredQty blocks the submit later.
                rcvQty.set(position - 1, Double.valueOf(et_qty.getText().toString()));
                if (Double.valueOf(et_qty.getText().toString()) > balQty.get(position - 1)) {
                    et_qty.setError("Cannot Exceed Balance Quantity");
                }
            } else {
                // An empty field counts as zero received.
                rcvQty.set(position - 1, 0.0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns false if any entered quantity is above its record's balance; equal amounts and zero
     * pass. For example, balance 10.0 with 10.0 entered passes, but 10.5 fails.
     */
    public boolean checkEnteredQty() {
        boolean result = true;
        for (int loop = 0; loop < invoiceNo.size(); loop++) {
            if (rcvQty.get(loop) > balQty.get(loop)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the submit payload: a root holding the retailer credentials and flags, followed by
     * one acknowledgement element per record, read from the same index in every parallel list.
     * Returns null if the serializer throws.
     */
    public String generateRcptACKSendDataXML() {
        String xmlPayload = null;

        // Every record's receiptDate gets today's date in day/month/year form, e.g. 05/03/2024.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        String currentDate = sdf.format(new Date());

        try {
            XmlSerializer serializer = Xml.newSerializer();

            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);

            serializer.startTag("", "root");

            //***Add Retailer ID***/
            serializer.startTag("", "rid");
            serializer.text(GlobalVariables.getRetailerID());
            serializer.endTag("", "rid");

            //***Add Retailer Pin***/
            serializer.startTag("", "pin");
            serializer.text(GlobalVariables.getRetailerPIN());
            serializer.endTag("", "pin");

            //***Add MAC ID***/
            serializer.startTag("", "mac");
            serializer.text(GlobalVariables.getMacId());
            serializer.endTag("", "mac");

            //***Add interfaceType ***/
            serializer.startTag("", "interfaceType");
            // Fixed values sent with every submit: interfaceType "7" here and isRoModule "Y"
            // below.
            serializer.text("7");
            serializer.endTag("", "interfaceType");

            //***Add stateShortName ***/
            serializer.startTag("", "stateShortName");
            serializer.text(GlobalVariables.getStateShortName());
            serializer.endTag("", "stateShortName");

            //***Add isRoModule ***/
            serializer.startTag("", "isRoModule");

            serializer.text("Y");
            // Yes
            serializer.endTag("", "isRoModule");

            //****Add Stock List****
            serializer.startTag("", "posRetailerAcknowledgementList");
            //****Stock Start *****
            for (int loopCount = 0; loopCount < invoiceNo.size(); loopCount++) {
                //**Add PosRetailerAcknowledgement**
                serializer.startTag("", "PosRetailerAcknowledgement");
                //**Add TxnID**
                serializer.startTag("", "txnId");
                serializer.text(txnId.get(loopCount));
                serializer.endTag("", "txnId");

                serializer.startTag("", "txnType");
                serializer.text(txnType.get(loopCount));
                serializer.endTag("", "txnType");


                //***Add invoiceNumber***/
                serializer.startTag("", "invoiceNumber");
                serializer.text(invoiceNo.get(loopCount));
                serializer.endTag("", "invoiceNumber");

                //***Add invoiceDate***/
                serializer.startTag("", "invoiceDate");
                serializer.text(invoiceDate.get(loopCount));
                serializer.endTag("", "invoiceDate");

                //**Add CompanyId**
                serializer.startTag("", "companyId");
                serializer.text(companyId.get(loopCount));
                serializer.endTag("", "companyId");

                //**Add PlantId**
                serializer.startTag("", "plantId");
                serializer.text(plantId.get(loopCount));
                serializer.endTag("", "plantId");


                //**Add ProductId**
                serializer.startTag("", "productId");
                serializer.text(productId.get(loopCount));
                serializer.endTag("", "productId");

                //**Add ReceiveQty**
                serializer.startTag("", "receiveQty");
                // Quantities are sent with two decimals, e.g. 7.0 is sent as 7.00.
                serializer.text(String.format("%.2f", rcvQty.get(loopCount)));
                serializer.endTag("", "receiveQty");

                //**Add UnitId**
                serializer.startTag("", "unitId");
                serializer.text(uniId.get(loopCount));
                serializer.endTag("", "unitId");


                serializer.startTag("", "receiptDate");
                serializer.text(currentDate);
                serializer.endTag("", "receiptDate");

                //**Add IsRetailerFromInvoice**
                serializer.startTag("", "isRetailerFromInvoice");
                // Every record is sent with this flag set to "N".
                serializer.text("N");
                serializer.endTag("", "isRetailerFromInvoice");

                serializer.endTag("", "PosRetailerAcknowledgement");

            }
            //****Stock Finish****

            serializer.endTag("", "posRetailerAcknowledgementList");


            serializer.endTag("", "root");

            // Closes any open tags and flushes the output before the writer's text is read.
            serializer.endDocument();

            xmlPayload = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlPayload;
    }

    /**
     * Called from the layout's submit button. Nothing is sent when a quantity exceeds its balance;
     * when the payload is null, nothing happens and no message is shown.
     */
    public void clickRcpAckSubmit(View view) {
        if (checkEnteredQty()) {
            final String sendData = generateRcptACKSendDataXML();
            if (sendData != null) {
                new Thread(new Runnable() {
                    public void run() {
                        String responseData = null;
                        try {
                            // get blocks this worker thread until the web call finishes, so the UI
                            // thread stays free; an interrupt or an execution failure leaves
                            // responseData null.
                            responseData = new WebServices(RoAckListActivity.this,
                                    sendData, "sendRecptAck").execute("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/sendRetailerAcknowledgePos/xml").get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        final String response = responseData;
                        // The result is handled on the UI thread because it may show dialogs.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Both a null and an empty reply are reported as a connection
                                // error.
                                if (response != null && !response.equalsIgnoreCase("")) {
                                    parseRcptAckSubmitReponseXML(response);
                                } else {
                                    GlobalVariables.setFailMsg("Connection error. Please try again.");
                                    showAlert(GlobalVariables.getFailMsg());
                                }
                            }
                        });
                    }
                }).start();
            }
        } else {
            showAlert("Invalid Entries" + "\n\n" + "Please check the entered quantity");
        }
    }

    /**
     * Scans the submit reply for a "description" element and shows its text in a dialog whose OK
     * button closes the screen; "statusCode" is read but not acted on. Parse errors are only
     * logged.
     */
    public void parseRcptAckSubmitReponseXML(String responseXML) {
        XmlPullParser parse = Xml.newPullParser();
        String temp = "";
        try {
            parse.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            InputStream stream = new ByteArrayInputStream(
                    responseXML.getBytes(StandardCharsets.UTF_8));
            parse.setInput(stream, null);

            while (parse.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parse.getEventType()) {
                    case XmlPullParser.START_TAG:
                        temp = parse.getName();

                        break;
                    case XmlPullParser.TEXT:

                        String txtResult = parse.getText();

                        if (temp.equals("statusCode")) {

                        } else if (temp.equals("description")) {
                            GlobalVariables.setFailMsg(txtResult);
                            // One dialog is built for each description found, and each closes the
                            // screen when confirmed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(RoAckListActivity.this);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(txtResult);
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.getWindow().setLayout(800, 600);
                            dialog.show();
                        }

                        // Reset so whitespace after a closing tag is not treated as a new
                        // description.
                        temp = "";
                        break;
                }
                parse.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable dialog with a single OK button that only dismisses it, unlike the
     * submit reply dialog, which also closes the screen.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                RoAckListActivity.this).create();

        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        // The window size is set before show so the alert opens at 600 by 400 pixels.
        alertDialog.getWindow().setLayout(600, 400);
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
     * Called from the layout's back button; closes the screen without submitting.
     */
    public void clickRoListBack(View view) {
        finish();
    }
}
