/*
 * Fetches a buyer's recommendation and land details from a web service, stores them in a local
 * database for as long as the screen lives, and lets the user browse fertilizer recommendations by
 * survey number and crop. onCreate builds an XML request on a worker thread, posts it, and parses
 * the XML reply into GlobalVariables and a set of parallel list fields. Back on the UI thread, a
 * successful reply is written to the database through DBHelper, and then the owner details and the
 * survey spinner are shown. Picking a survey fills the crop spinner from the database, and picking
 * a crop opens a dialog table of fertilizers and quantities. onDestroy empties the recommendation
 * table, so the stored rows last only while this screen exists.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class RecommendationActivity extends Activity{

    /**
     * Serial numbers of previous purchases. sNo, prdName and saleQty are filled from the reply and
     * read together by index in clickShowPervSale.
     */
    List<String> sNo=new ArrayList<String>();
    List<String> prdName=new ArrayList<String>();
    List<String> saleQty=new ArrayList<String>();
    /**
     * Holds a survey number for each crop entry. One value is added each time a cropName is added,
     * so surveyNo and cropName always have equal length and matching indexes.
     */
    List<String> surveyNo=new ArrayList<String>();
    List<String> cropName=new ArrayList<String>();
    /**
     * The fertilizer name, required quantity and combo serial number lists are read at the same
     * index as cropName when rows are inserted, so each one needs an entry for every crop entry.
     */
    List<String> fertName=new ArrayList<String>();
    List<String> fertReq=new ArrayList<String>();
    List<String> comboSerialNo=new ArrayList<String>();
    /**
     * Set on the worker thread only when the reply was parsed and GlobalVariables reports isFound.
     * Read on the UI thread to choose between storing the data and showing the failure alert.
     */
    boolean responseValidationSuccess = false;
    /**
     * Kept in a field so the UI-thread callback that runs after the request can dismiss it.
     */
    CustomProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Called before the request thread starts. The request reads the retailer id, PIN and MAC
        // from GlobalVariables.
        DBHelper dbHelper = new DBHelper(this);
        dbHelper.initializeMachineVariablesFromDB();

        showProgressBar();
        // The network call and the parsing run off the UI thread. Results come back through
        // runOnUiThread, because views and dialogs can only be touched there.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String getRecommDetailXML = generateGetBuyerRecommDetailXML(GlobalVariables.getOwnerAdharNumber());
                // A null request means serialization failed. The network call is then skipped, and
                // the alert later shows whatever fail message GlobalVariables already holds.
                if (getRecommDetailXML != null) {
                    try {
                        // Posts the request XML to the requestMfmsData path on the host held in
                        // GlobalVariables and returns the reply body as a string.
                        String xmlResponse = CallWebServices.hitHttpUrlConnection("https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData/xml", getRecommDetailXML);
                        // A null or empty reply counts as a connection failure and sets the
                        // message the alert will show.
                        if (xmlResponse != null && !xmlResponse.equalsIgnoreCase("")) {
                            parseBuyerDetailsXML(xmlResponse);
                            if (GlobalVariables.isFound()) {
                                responseValidationSuccess = true;
                            }
                        }else{
                            GlobalVariables.setFailMsg("Connection error. Please try again.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                        if (isFinishing() || isDestroyed()) {
                            // the screen was left before the answer came: nothing to store or show
                        } else if (responseValidationSuccess) {
                            // All three inserts must finish before showOwnerDetails runs, because
                            // the survey spinner, and later the crop spinner, read their entries
                            // back from the database.
                            insertRecommVales();
                            insertServeyNoWiseCropNames();
                            insertServeyNo();
                            showOwnerDetails();
                        } else {
                            showAlert(GlobalVariables.getFailMsg());
                        }
                        // Resets the shared fail message to a default once it has been used, so a
                        // description from this reply does not carry over into the next failure.
                        GlobalVariables.setFailMsg("Connection error.");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fills the owner fields from values the parser stored in GlobalVariables and wires up the
     * survey spinner. It must run after the inserts, so that the spinner lists the freshly stored
     * rows.
     */
    private void showOwnerDetails() {
        TextView tvBuyerName=findViewById(R.id.tv_recom_buyername);
        tvBuyerName.setText(GlobalVariables.getBuyerName());

        TextView tvBuyerFatherName=findViewById(R.id.tv_recom_buyerfathername);
        tvBuyerFatherName.setText(GlobalVariables.getBuyerFatherName());

        TextView tvCultivatedLand=findViewById(R.id.tv_recom_cultivatedland);
        tvCultivatedLand.setText(GlobalVariables.getCultivatedLand());

        TextView tvOwnerAdhar=findViewById(R.id.tv_recom_owner_adhar);
        tvOwnerAdhar.setText(GlobalVariables.getOwnerAdharNumber());

        Spinner spr_survey=findViewById(R.id.spr_survey);
        loadSurveyNoData(spr_survey);
        // Android calls onItemSelected for the initial selection once the adapter is set, so the
        // first entry also goes through onSurveySelected, which filters out the prompt.
        spr_survey.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String surveyno=parent.getSelectedItem().toString();
                onSurveySelected(surveyno);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Builds the request body as a root element with the children rid, pin, mac, interfaceType,
     * entity and aadharNo, in that order. The first three come from GlobalVariables. Returns null
     * if the serializer throws, and the caller then skips the network call.
     */
    public String generateGetBuyerRecommDetailXML(String aadhaarNo) {
        XmlSerializer xmlSerializer;
        StringWriter writer;
        String xmlString = null;
        try {
            xmlSerializer = Xml.newSerializer();
            writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            // startDocument is never called, so the output begins directly with the root element
            // and carries no XML declaration.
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
            xmlSerializer.text("get_aadhar_details_1");
            xmlSerializer.endTag("", "entity");

            xmlSerializer.startTag("", "aadharNo");
            xmlSerializer.text(aadhaarNo);
            xmlSerializer.endTag("", "aadharNo");

            xmlSerializer.endTag("", "root");
            // endDocument flushes the serializer into the StringWriter, so it must come before
            // toString or the string may be incomplete.
            xmlSerializer.endDocument();
            xmlString = writer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xmlString;
    }

    /**
     * Entries come from the database through getSurveyList, not from the in-memory lists.
     */
    public void loadSurveyNoData(Spinner surveySpinner) {
        DBHelper dataBaseHelper = new DBHelper(this);
        List<String> companyNameList =dataBaseHelper.getSurveyList();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_item, companyNameList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        surveySpinner.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the crop spinner for the chosen survey on each selection. When the prompt entry is
     * selected, nothing happens and the crop spinner keeps its previous contents.
     */
    public void onSurveySelected(String surveyno){
        if(!surveyno.equals("Select Survey Number")){
            Spinner spr_crop=findViewById(R.id.spr_crop);
            DBHelper dataBaseHelper = new DBHelper(this);
            List<String> companyNameList =dataBaseHelper.getCropNameList(surveyno);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_spinner_item, companyNameList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            spr_crop.setAdapter(dataAdapter);
            // The listener ignores its arguments. onCropSelected reads the current selection of
            // both spinners itself.
            spr_crop.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onCropSelected();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Walks the reply with a pull parser, remembering the most recent start tag and routing the
     * next text event by that tag's name. Single values go to GlobalVariables, and repeated values
     * are appended to the list fields. Exceptions are caught and logged, so whatever was parsed
     * before the failure stays in place.
     */
    public void parseBuyerDetailsXML(String xmlResponse){
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // The reply string is turned into UTF-8 bytes. Passing null as the encoding lets the
            // parser detect the encoding from the stream.
            InputStream is = new ByteArrayInputStream(xmlResponse.getBytes(StandardCharsets.UTF_8));
            parser.setInput(is, null);
            parser.getEventType();
            String currentTag = "";
            String surveyno="";
            // Each pass handles the current event and then advances with next(). END_TAG and every
            // other event type fall through the switch untouched.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        final String data = parser.getText();
                        if(currentTag.equals("buyerName")){
                            GlobalVariables.setBuyerName(data);
                        }
                        else if(currentTag.equals("buyerFatherName")){
                            GlobalVariables.setBuyerFatherName(data);
                        }
                        else if(currentTag.equals("pattadarName")){
                            GlobalVariables.setPattadarName(data);
                        }
                        else if(currentTag.equals("pattadarFatherName")){
                            GlobalVariables.setPattadarFatherName(data);
                        }
                        else if(currentTag.equals("stateId")){
                            GlobalVariables.setStateId(data);
                        }
                        else if (currentTag.equals("stateName")) {
                            GlobalVariables.setStateName(data);
                        }
                        else if(currentTag.equals("districtId")){
                            GlobalVariables.setDistrictId(data);
                        }
                        else if(currentTag.equals("districtName")){
                            GlobalVariables.setDistrictName(data);
                        }
                        else if(currentTag.equals("subDistrictId")){
                            GlobalVariables.setSubDistrictId(data);
                        }
                        else if(currentTag.equals("subDistrictName")){
                            GlobalVariables.setSubDistrictName(data);
                        }
                        else if(currentTag.equals("villageId")){
                            GlobalVariables.setVillageId(data);
                        }
                        else if(currentTag.equals("villageName")){
                            GlobalVariables.setVillageName(data);
                        }
                        else if(currentTag.equals("totalCultLand")){
                            GlobalVariables.setCultivatedLand(data);
                        }
                        else if(currentTag.equals("description")){
                            // A description value is stored as the fail message and is also shown
                            // right away as a toast.
                            GlobalVariables.setFailMsg(data);
                            // parsing runs on a worker thread; toasts must be shown on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RecommendationActivity.this, data, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else if(currentTag.equals("isFound")){
                            // Any value other than "S" sets isFound to false.
                            if(data.equals("S")){
                                GlobalVariables.setIsFound(true);
                            }
                            else{
                                GlobalVariables.setIsFound(false);
                            }
                        }

                        else if(currentTag.equals("sNo")){
                            sNo.add(data);
                        }
                        else if(currentTag.equals("productName")){
                            prdName.add(data);
                        }
                        else if(currentTag.equals("saleQuantity")){
                            saleQty.add(data);
                        }
                        else if (currentTag.equals("surveyNo")) {
                            surveyno=data;
                        }
                        else if(currentTag.equals("cropName")){
                            cropName.add(data);
                            surveyNo.add(surveyno);
                        }
                        else if(currentTag.equals("fertName")){
                            fertName.add(data);
                        }
                        else if(currentTag.equals("fertReq")){
                            fertReq.add(data);
                        }
                        else if (currentTag.equals("comboSerialNo")) {
                            comboSerialNo.add(data);
                        }
                        // Clearing the tag means only the first text event after a start tag is
                        // used. Whitespace between an end tag and the next start tag is therefore
                        // not stored under the previous name.
                        currentTag = "";
                        break;
                }
                parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts one (survey, crop) pair for each run of equal adjacent pairs, comparing each pair
     * only with the one before it. Example: (A,X),(A,X),(B,X),(A,X) inserts (A,X),(B,X),(A,X), so
     * a repeat that is not adjacent is inserted again.
     */
    public void insertServeyNoWiseCropNames(){
        String cnm="", snm="";
        DBHelper db=new DBHelper(this);
        for (int loop = 0; loop < cropName.size(); loop++) {
            if(!cnm.equals(cropName.get(loop)) || !snm.equals(surveyNo.get(loop))){
                db.insertServeyNoWiseCropName(surveyNo.get(loop),cropName.get(loop));
                cnm=cropName.get(loop);
                snm=surveyNo.get(loop);
            }
        }
        db.close();
    }

    /**
     * Inserts one recommendation row per crop entry with no deduplication. Each index of cropName
     * and surveyNo is paired with the same index of fertName, fertReq and comboSerialNo.
     */
    public void insertRecommVales(){
        DBHelper db=new DBHelper(this);
        for (int loop = 0; loop < cropName.size(); loop++) {
            db.insertRecommendation(surveyNo.get(loop),cropName.get(loop), fertName.get(loop), fertReq.get(loop), comboSerialNo.get(loop));
        }
        db.close();
    }

    /**
     * Uses the same adjacent-only check on survey numbers alone. Example: [A, A, B, B] inserts A
     * and then B, but [A, B, A] inserts A three times in total.
     */
    public void insertServeyNo(){
        String s="";
        DBHelper db=new DBHelper(this);
        for (int loop = 0; loop < surveyNo.size(); loop++) {
            if(!s.equals(surveyNo.get(loop))){
                db.insertServey(surveyNo.get(loop));
                s=surveyNo.get(loop);
            }
        }
        db.close();
    }

    /**
     * Shows the stored recommendations for the selected survey and crop in a dialog table, or a
     * toast when there are none. The prompt entry "Select Crop" is ignored.
     */
    public void onCropSelected(){
        Spinner sp_crop=findViewById(R.id.spr_crop);
        Spinner sp_survey=findViewById(R.id.spr_survey);
        if(!sp_crop.getSelectedItem().toString().equals("Select Crop")){
            DBHelper db=new DBHelper(this);
            // The cursor columns are used as follows: column 0 is the fertilizer name, column 1
            // the quantity, and column 2 a code that picks the row's colour.
            Cursor cursor=db.getFertilizerQtyList(sp_survey.getSelectedItem().toString(),sp_crop.getSelectedItem().toString());
            cursor.moveToFirst();

            // The do-while below reads the first row before moving, so it relies on this count
            // check to guarantee that a row exists.
            if(cursor.getCount()>0){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle("RECOMMENDATION");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                View dialogLayout = this.getLayoutInflater().inflate(R.layout.recomm_table_layout,null);
                // Zero spacing around the view lets the inflated table fill the dialog's content
                // area.
                alertDialog.setView(dialogLayout, 0, 0, 0, 0);

                TableLayout tbl=dialogLayout.findViewById(R.id.tbl_cust);
                TableRow tbr=new TableRow(this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                tbr.setLayoutParams(lp);

                TextView tvFertHeader=new TextView(this);
                tvFertHeader.setTextSize(30);
                tvFertHeader.setText("FERTILIZER NAME");
                tvFertHeader.setTextColor(getResources().getColor(R.color.buttonText));
                tbr.addView(tvFertHeader);

                TextView tvQtyHeader=new TextView(this);
                tvQtyHeader.setTextSize(30);
                tvQtyHeader.setText("RECOMMENDED QUANTITY");
                tvQtyHeader.setTextColor(getResources().getColor(R.color.buttonText));
                tvQtyHeader.setGravity(Gravity.CENTER_HORIZONTAL);
                tbr.addView(tvQtyHeader);

                tbl.addView(tbr);

                do{
                    TableRow tbr2=new TableRow(this);
                    tbr2.setLayoutParams(lp);
                    // The codes "1", "2" and "3" each give a fixed opaque background colour. Any
                    // other code leaves the row with its default background.
                    if(cursor.getString(2).equals("1")){
                        tbr2.setBackgroundColor(0xffED1014);
                    }
                    else if(cursor.getString(2).equals("2")){
                        tbr2.setBackgroundColor(0xff49EA25);
                    }
                    else if(cursor.getString(2).equals("3")){
                        tbr2.setBackgroundColor(0xff6873DF);
                    }
                    TextView tvFertName=new TextView(this);
                    tvFertName.setTextSize(20);
                    tvFertName.setText(cursor.getString(0));
                    tvFertName.setTextColor(getResources().getColor(R.color.buttonText));
                    tbr2.addView(tvFertName);

                    TextView tvfertqty=new TextView(this);
                    tvfertqty.setTextSize(20);
                    tvfertqty.setText(cursor.getString(1));
                    tvfertqty.setTextColor(getResources().getColor(R.color.buttonText));
                    tvfertqty.setGravity(Gravity.CENTER_HORIZONTAL);
                    tbr2.addView(tvfertqty);
                    tbl.addView(tbr2);
                }while(cursor.moveToNext());
                cursor.close();
                alertDialog.show();
            }
            else{
                Toast.makeText(this, "NO RECOMMENDATION FOUND", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a dialog table of previous purchases from the parsed lists. The row count is taken
     * from sNo, and prdName and saleQty are read at the same indexes. With no parsed purchases,
     * only the header row appears.
     */
    public void clickShowPervSale(View v){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.dialogLayout);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle("PREVIOUS PURCHASE DETAILS");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        View dialogLayout = this.getLayoutInflater().inflate(R.layout.recomm_table_layout, null);
        alertDialog.setView(dialogLayout, 0, 0, 0, 0);

        TableLayout tbl = dialogLayout.findViewById(R.id.tbl_cust);
        TableRow tbr = new TableRow(this);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
        tbr.setLayoutParams(lp);

        TextView tvSrNoHeader = new TextView(this);
        tvSrNoHeader.setTextSize(30);
        tvSrNoHeader.setText("Sr.No.");
        tvSrNoHeader.setTextColor(getResources().getColor(R.color.buttonText));
        tvSrNoHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        tbr.addView(tvSrNoHeader);

        TextView tvProductHeader = new TextView(this);
        tvProductHeader.setTextSize(30);
        tvProductHeader.setText("PRODUCT NAME");
        tvProductHeader.setTextColor(getResources().getColor(R.color.buttonText));
        tbr.addView(tvProductHeader);

        TextView tvPurchasedHeader = new TextView(this);
        tvPurchasedHeader.setTextSize(30);
        tvPurchasedHeader.setText("PURCHASED QUANTITY");
        tvPurchasedHeader.setTextColor(getResources().getColor(R.color.buttonText));
        tvPurchasedHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        tbr.addView(tvPurchasedHeader);

        tbl.addView(tbr);

        for(int i=0;i<sNo.size();i++){
            TableRow tbr2 = new TableRow(this);
            tbr2.setLayoutParams(lp);

            TextView tvSrNo = new TextView(this);
            tvSrNo.setTextSize(20);
            tvSrNo.setText(sNo.get(i));
            tvSrNo.setTextColor(getResources().getColor(R.color.buttonText));
            tvSrNo.setGravity(Gravity.CENTER_HORIZONTAL);
            tbr2.addView(tvSrNo);

            TextView tvproduct = new TextView(this);
            tvproduct.setTextSize(20);
            tvproduct.setText(prdName.get(i));
            tvproduct.setTextColor(getResources().getColor(R.color.buttonText));
            tbr2.addView(tvproduct);

            TextView tvsqty = new TextView(this);
            tvsqty.setTextSize(20);
            tvsqty.setText(saleQty.get(i));
            tvsqty.setTextColor(getResources().getColor(R.color.buttonText));
            tvsqty.setGravity(Gravity.CENTER_HORIZONTAL);
            tbr2.addView(tvsqty);

            tbl.addView(tbr2);
        }
        alertDialog.show();
    }

    @Override
    protected void onDestroy(){
        // Clearing the recommendation table here means the rows stored for this buyer do not
        // remain after the screen is destroyed.
        DBHelper db=new DBHelper(this);
        db.deleteRecommTableContents();
        db.close();
        super.onDestroy();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. It stays until dismissProgressBar runs
     * from the worker's UI callback.
     */
    private void showProgressBar() {
        progressBar = new CustomProgressDialog(this);
        progressBar.setCanceledOnTouchOutside(false);
        progressBar.show();
    }

    /**
     * Skipped once the activity is finishing or destroyed, because its window may already be gone.
     */
    private void dismissProgressBar() {
        if (!isFinishing() && !isDestroyed()) {
            if (progressBar != null) {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Shows msg in a non-cancelable dialog whose only button dismisses it. The window size is set
     * before show.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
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
}
