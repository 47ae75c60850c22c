/*
 * Lets a retailer acknowledge receipt of dispatched stock. It loads the retailer's identity from
 * the local database into the shared GlobalVariables values, then gets a stock response, either
 * passed in the intent as responseData or fetched from the web service, and parses it into
 * parallel lists. It builds one table row per invoice line, each with an editable received
 * quantity. The lists share one index per line, each row id is that index plus one, and
 * textChanged keeps rcvQty in step with the fields. On submit, checkEnteredQty must pass before
 * the lists are serialized into one of two XML payloads, which a background thread posts before
 * the reply is parsed and the screen moves on.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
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

import static com.vallanor.pos.fertilizersale.GlobalVariables.*;

/**
 * All screen state lives in instance fields and nothing is written to savedInstanceState, so
 * recreating the activity reruns onCreate's database load and response handling from empty lists.
 */
public class ReceiptAcknowledgementActivity extends Activity
{
    /**
     * Parallel lists filled by parseRecptAckXML in document order. Index i of invoiceNo, plantId,
     * productId, uniId, balQty, txnId, txnType, invoiceDate and companyId together describe one
     * invoice line, which holds only while every line in the response carries each tag exactly
     * once. No method clears them, so parsing a second response appends to the first.
     */
    List<String> invoiceNo = new ArrayList<String>();
    List<String> plantId = new ArrayList<String>();
    List<String> productId = new ArrayList<String>();
    List<String> uniId = new ArrayList<String>();
    /**
     * Balance quantity per line. It is the upper bound for a received quantity in textChanged and
     * checkEnteredQty, and it is the text preset into each row's editable field.
     */
    List<Double> balQty = new ArrayList<Double>();
    /**
     * Received quantity per line, appended while rows are built and then overwritten by
     * textChanged at index row id minus one. A value of 0.0 marks an empty or over-balance entry,
     * which checkEnteredQty rejects.
     */
    List<Double> rcvQty = new ArrayList<Double>();
    List<String> txnId = new ArrayList<String>();
    List<String> txnType = new ArrayList<String>();
    List<String> sellerId = new ArrayList<String>();
    List<String> invoiceDate = new ArrayList<String>();
    List<String> companyId = new ArrayList<String>();
    /**
     * Challan numbers can be fewer than invoice lines, so the row builders check this list's size
     * before reading an index instead of assuming it lines up.
     */
    List<String> challanNo = new ArrayList<String>();
    /**
     * Set true only by the mismatch branch of populateRecptAckRequestForm2, and read once at the
     * end of onCreate.
     */
    boolean retailerIdDiff = false;
    /**
     * Written by the submit worker thread and read afterwards in the UI-thread callback that the
     * same thread posts. It stays null when the request throws.
     */
    String response = null;
    /**
     * Built on the UI thread in clickRcpAckSubmit before the worker thread starts, and read by
     * that thread as the request body.
     */
    String xmlData = "";
    ProgressDialog pd;
    /**
     * Created fresh on each submit by showProgressBar; dismissProgressBar checks it for null.
     */
    CustomProgressDialog progressBar;
    String TAG = "ReceiptAcknowledgement";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The layout must supply the retailer id label, the title and body tables and the submit
        // button that later lookups find by id.
        setContentView( R.layout.activity_receipt_acknowledgement_two );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Must run before the retailer id label is filled and before any request XML is built,
        // because both read the values that getValues stores.
        getValues();
        TextView txt = findViewById( R.id.tv_rcptack_retail_id );
        txt.setText( getRetailerID() );
        try
        {
            // A responseData extra means the caller already holds the response, so it is rendered
            // by the variant that also builds a header row. Otherwise a request is generated and
            // sent from here. Intent extras that are absent make this line throw inside the try,
            // which only prints the trace and leaves the table without rows.
            String responseData = getIntent().getExtras().getString( "responseData" );
            if( responseData != null )
            {
                populateRecptAckRequestForm2( responseData );
            }
            else
            {
                // The request XML comes from the values getValues stored. It is posted to the
                // requestMfmsData endpoint, and get() waits for the reply here on the UI thread
                // before the string goes to the parser.
                String requestXML = new XMLServices( ReceiptAcknowledgementActivity.this ).generateReceiptAckRequestXML();
                populateRecptAckRequestForm( new WebServices( ReceiptAcknowledgementActivity.this, requestXML, "recptAck" ).execute( "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/requestMfmsData.xml" ).get() );
            }
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }
        // Only the responseData path can set this flag, and in that case its own Yes/No dialog is
        // already showing. This second alert hides the body table until OK is pressed, and CANCEL
        // closes the screen.
        if( retailerIdDiff )
        {
            showOtherRetailerIdAlert( "Stock is not meant for you. Do you still want to receive ?" );
        }
        // Submission happens only through this button. The handler disables the button before it
        // validates anything.
        findViewById( R.id.bt_rcptack_submit ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                clickRcpAckSubmit();
            }
        } );
    }

    /**
     * Copies agency name, retailer id, PIN and state short name from DBHelper into the shared
     * setters. Depending on the Aadhaar flag, it then loads either the Aadhaar number and Aadhaar
     * user id or the mobile number.
     */
    private void getValues()
    {
        DBHelper db_helper = new DBHelper( ReceiptAcknowledgementActivity.this );
        setAgencyName( db_helper.getAgencyName() );
        setRetailerID( db_helper.getRetailerId() );
        setRetailerPIN( db_helper.getRetailerPin() );
        setStateShortName( db_helper.getStateShortName() );
        // The comparison ignores case. A value other than yes or no leaves isAADHAAR and both
        // identifiers as they were before this call.
        if( db_helper.getIsAadhaarEnabled().equalsIgnoreCase( "yes" ) )
        {
            setIsAADHAAR( true );
            try
            {
                DBHelper dbHelper = new DBHelper( ReceiptAcknowledgementActivity.this );
                // The cursor is read at column 0 without being moved. Any exception, such as an
                // empty result, is swallowed and leaves the Aadhaar values unset.
                Cursor cursor = dbHelper.getRetailerAadhaar( getAgencyName() );
                setLoggedInAADHAARNo( cursor.getString( 0 ) );
                // The user id is looked up by the Aadhaar number just read. It is later written as
                // aadharUserId in generateRcptACKSendDataXML.
                setAadharUserId( db_helper.getUserAadhaarId( cursor.getString( 0 ) ) );
            }
            catch( Exception exception )
            {
            }
        }
        else if( db_helper.getIsAadhaarEnabled().equalsIgnoreCase( "no" ) )
        {
            setIsAADHAAR( false );
            try
            {
                DBHelper dbHelper = new DBHelper( ReceiptAcknowledgementActivity.this );
                // Same pattern as the Aadhaar branch: column 0 is read directly, and a failed
                // lookup leaves the mobile number unset without any message.
                Cursor cursor = dbHelper.getRetailerMobile( getAgencyName() );
                setLoggedInMobileNo( cursor.getString( 0 ) );
            }
            catch( Exception exception )
            {
            }
        }
        // Only the first helper is closed here. The helpers created inside the branches are used
        // only for their cursor reads.
        db_helper.close();
    }

    /**
     * Handles a response fetched in onCreate. When the parse reports failure, it returns to
     * ChooseReceiptAckActivity. When the receiver matches, it builds the rows at once with the
     * balance preset as received. Otherwise it asks for confirmation and builds the rows only
     * after Yes.
     */
    public void populateRecptAckRequestForm( String xmlResponseData )
    {
        if( parseRecptAckXML( xmlResponseData ) )
        {
            // equalsIgnoreCase returns false for a null argument, so a response without a
            // receiverId element takes the mismatch branch.
            if( getRetailerID().equalsIgnoreCase( getReceiverId() ) )
            {
                TextView txt = findViewById( R.id.tv_rcptack_retail_id );
                txt.setText( getRetailerID() );
                TableLayout tbl = findViewById( R.id.tbl_rcptack );
                DBHelper db = new DBHelper( ReceiptAcknowledgementActivity.this);
                // One row per invoiceNo entry, with the other lists read at the same index. An
                // index beyond any shorter list throws, and the empty catch drops that row without
                // notice.
                for ( int loop = 0; loop < invoiceNo.size(); loop++ )
                {
                    try
                    {
                        // Appended before anything that can throw, so rcvQty keeps one entry per
                        // line even when a later step drops the row. The preset equals the
                        // displayed balance, so an untouched screen passes checkEnteredQty
                        // whenever every balance is above zero.
                        rcvQty.add( balQty.get( loop ) );
                        final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                        TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                        // textChanged subtracts one from this id to find the list index, so the
                        // two must change together. Row ids also restart for each table built.
                        rowTmp.setId( loop + 1 );
                        rowTmp.setLayoutParams( lp );

                        // Columns 0, 1 and 2 of this cursor supply the plant, product and unit
                        // names. The cursor is read without being moved and is closed once those
                        // three cells are filled.
                        Cursor cursor = db.getPlantProductUnitName( plantId.get( loop ), productId.get( loop ), uniId.get( loop ) );

                        TextView invNo = new TextView( ReceiptAcknowledgementActivity.this );
                        invNo.setText( invoiceNo.get( loop ) );
                        invNo.setTextSize( 16 );
                        invNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        invNo.setGravity( Gravity.CENTER_HORIZONTAL );
                        rowTmp.addView( invNo );

                        TextView plantName = new TextView( ReceiptAcknowledgementActivity.this );
                        plantName.setText( cursor.getString( 0 ) );
                        plantName.setTextSize( 16 );
                        rowTmp.addView( plantName );

                        TextView productName = new TextView( ReceiptAcknowledgementActivity.this );
                        productName.setText( cursor.getString( 1 ) );
                        productName.setTextSize( 16 );
                        rowTmp.addView( productName );

                        TextView uniName = new TextView( ReceiptAcknowledgementActivity.this );
                        uniName.setText( cursor.getString( 2 ) );
                        uniName.setTextSize( 16 );
                        rowTmp.addView( uniName );

                        cursor.close();

                        TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                        // Three decimals are shown, so a balance of 12.5 appears as 12.500.
                        tv_dispatchQty.setText( String.format( "%.3f", balQty.get( loop ) ) );
                        tv_dispatchQty.setTextSize( 16 );
                        rowTmp.addView( tv_dispatchQty );

                        final EditText editText = new EditText( ReceiptAcknowledgementActivity.this );
                        editText.setTextSize( 16 );
                        editText.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                        // The filter caps the field at five digits before the decimal point and
                        // three after it, and rejects any keystroke or deletion that would leave
                        // text outside that shape.
                        InputFilter filter = new InputFilter()
                        {
                            final int maxDigitsBeforeDecimalPoint = 5;
                            final int maxDigitsAfterDecimalPoint = 3;

                            @Override
                            public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
                            {
                                // Builds the text as it would look after the edit, so the whole
                                // result is validated instead of just the inserted characters.
                                StringBuilder builder = new StringBuilder( dest );
                                builder.replace( dstart, dend, source.subSequence( start, end ).toString() );
                                // The pattern allows one digit plus up to four more, then an
                                // optional point with up to three digits. For example 12345.678
                                // passes, 123456 fails on the sixth integer digit, and 1.2345
                                // fails on the fourth decimal. An empty string, 1. and a lone
                                // point also match.
                                if( !builder.toString().matches( "(([0-9]{1})([0-9]{0," + ( maxDigitsBeforeDecimalPoint - 1 ) + "})?)?(\\.[0-9]{0,"
                                        + maxDigitsAfterDecimalPoint + "})?" ) )
                                {
                                    // An empty source means a deletion. Returning the deleted span
                                    // puts it back, so deleting the point in 12345.678, which
                                    // would give the eight-digit 12345678, is undone instead of
                                    // accepted.
                                    if( source.length() == 0 )
                                        return dest.subSequence( dstart, dend );
                                    return "";
                                }

                                // Null tells the framework to keep the edit as typed.
                                return null;
                            }
                        };
                        editText.setFilters( new InputFilter[] {filter} );
                        editText.setSingleLine();
                        // This text is set before the watcher is attached, so it does not reach
                        // textChanged. rcvQty already holds the same value from the append above.
                        editText.setText( String.format( "%.3f", balQty.get( loop ) ) );
                        editText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        editText.setGravity( Gravity.CENTER_HORIZONTAL );
                        // Only onTextChanged does work. Each keystroke that passes the filter
                        // re-validates the field and updates this line in rcvQty.
                        editText.addTextChangedListener( new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged( CharSequence s, int start, int count, int after )
                            {
                            }

                            @Override
                            public void onTextChanged( CharSequence s, int start, int before, int count )
                            {
                                textChanged( editText );
                            }

                            @Override
                            public void afterTextChanged( Editable s )
                            {
                            }
                        } );
                        rowTmp.addView( editText );
                        // The row joins the table only after all six cells are added. A throw
                        // earlier in this iteration leaves no partial row.
                        tbl.addView( rowTmp );
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            else
            {
                // Showing a dialog for an activity that is finishing or destroyed fails in the
                // window manager, so the prompt appears only while the screen is live. Otherwise
                // only a log line is written.
                if( !isFinishing() && !isDestroyed() )
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder( ReceiptAcknowledgementActivity.this );
                    alert.setIcon( R.mipmap.ic_launcher );
                    alert.setTitle( R.string.app_name );
                    alert.setMessage( "Stock is not meant for you. Do you still want to receive ?" );
                    // Yes builds the same six-column rows as the matching branch, inside the click
                    // handler.
                    alert.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();
                            TextView txt = findViewById( R.id.tv_rcptack_retail_id );
                            txt.setText( getRetailerID() );
                            TableLayout tbl = findViewById( R.id.tbl_rcptack );
                            DBHelper db = new DBHelper( ReceiptAcknowledgementActivity.this );
                            for ( int loop = 0; loop < invoiceNo.size(); loop++ )
                            {
                                try
                                {
                                    // Each line starts at 0.0 here, so checkEnteredQty accepts a
                                    // submit only after every field has been edited to a positive
                                    // amount within its balance.
                                    rcvQty.add( 0.0 );
                                    final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                                    TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                                    rowTmp.setId( loop + 1 );
                                    rowTmp.setLayoutParams( lp );

                                    // Same name lookup as the matching branch. A missing plant,
                                    // product or unit makes the cursor read throw and the row is
                                    // skipped.
                                    Cursor cursor = db.getPlantProductUnitName( plantId.get( loop ), productId.get( loop ), uniId
                                            .get( loop ) );

                                    TextView invNo = new TextView( ReceiptAcknowledgementActivity.this );
                                    invNo.setText( invoiceNo.get( loop ) );
                                    invNo.setTextSize( 16 );
                                    invNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                                    invNo.setGravity( Gravity.CENTER_HORIZONTAL );
                                    rowTmp.addView( invNo );

                                    TextView plantName = new TextView( ReceiptAcknowledgementActivity.this );
                                    plantName.setText( cursor.getString( 0 ) );
                                    plantName.setTextSize( 16 );
                                    rowTmp.addView( plantName );

                                    TextView productName = new TextView( ReceiptAcknowledgementActivity.this );
                                    productName.setText( cursor.getString( 1 ) );
                                    productName.setTextSize( 16 );
                                    rowTmp.addView( productName );

                                    TextView uniName = new TextView( ReceiptAcknowledgementActivity.this );
                                    uniName.setText( cursor.getString( 2 ) );
                                    uniName.setTextSize( 16 );
                                    rowTmp.addView( uniName );

                                    cursor.close();

                                    TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                                    tv_dispatchQty.setText( String.format( "%.3f", balQty.get( loop ) ) );
                                    tv_dispatchQty.setTextSize( 16 );
                                    rowTmp.addView( tv_dispatchQty );

                                    // The editable field has the same five-plus-three digit filter
                                    // and the same watcher as the matching branch, so textChanged
                                    // treats both branches alike.
                                    final EditText editText = new EditText( ReceiptAcknowledgementActivity.this );
                                    editText.setTextSize( 16 );
                                    editText.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                                    InputFilter filter = new InputFilter()
                                    {
                                        final int maxDigitsBeforeDecimalPoint = 5;
                                        final int maxDigitsAfterDecimalPoint = 3;

                                        @Override
                                        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
                                        {
                                            StringBuilder builder = new StringBuilder( dest );
                                            builder.replace( dstart, dend, source.subSequence( start, end ).toString() );
                                            if( !builder.toString().matches( "(([0-9]{1})([0-9]{0," + ( maxDigitsBeforeDecimalPoint - 1 ) + "})?)?(\\.[0-9]{0,"
                                                    + maxDigitsAfterDecimalPoint + "})?" ) )
                                            {
                                                if( source.length() == 0 )
                                                    return dest.subSequence( dstart, dend );
                                                return "";
                                            }

                                            return null;
                                        }
                                    };
                                    editText.setFilters( new InputFilter[] {filter} );
                                    editText.setSingleLine();
                                    editText.setText( String.format( "%.3f", balQty.get( loop ) ) );
                                    editText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                                    editText.setGravity( Gravity.CENTER_HORIZONTAL );
                                    editText.addTextChangedListener( new TextWatcher()
                                    {
                                        @Override
                                        public void beforeTextChanged( CharSequence s, int start, int count, int after )
                                        {
                                        }

                                        @Override
                                        public void onTextChanged( CharSequence s, int start, int before, int count )
                                        {
                                            textChanged( editText );
                                        }

                                        @Override
                                        public void afterTextChanged( Editable s )
                                        {
                                        }
                                    } );
                                    rowTmp.addView( editText );
                                    tbl.addView( rowTmp );
                                }
                                catch( Exception ex )
                                {
                                }
                            }
                        }
                    } );
                    // Declining closes the activity without building any rows or sending anything.
                    alert.setNegativeButton( "No", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();
                            finish();
                        }
                    } );
                    AlertDialog alert1 = alert.create();
                    // The window is sized in pixels before show(), giving the prompt a fixed 800
                    // by 600 area on the landscape screen.
                    alert1.getWindow().setLayout( 800, 600 );
                    alert1.show();
                }
                else
                {
                    Log.e( TAG, "ERROR......." );
                }
            }
        }
        else
        {
            // The parse reported failure, which happens when the response carried a description.
            // The retailer is sent back to ChooseReceiptAckActivity with fromActivity set, and
            // this screen is finished.
            Intent intent = new Intent( ReceiptAcknowledgementActivity.this, ChooseReceiptAckActivity.class );
            Bundle bundle = new Bundle();
            bundle.putString( "fromActivity", "ReceiptAcknowledgementActivity" );
            intent.putExtras( bundle );
            startActivity( intent );
            finish();
        }
    }

    /**
     * Variant for a response handed over in the intent. It also adds a header row to the separate
     * title table, clears the body table before filling it, and appends a challan number column to
     * each row.
     */
    public void populateRecptAckRequestForm2( String xmlResponseData )
    {
        // Reset so that only this call's receiver comparison decides whether onCreate raises the
        // extra alert.
        retailerIdDiff = false;
        if( parseRecptAckXML( xmlResponseData ) )
        {
            if( getRetailerID().equalsIgnoreCase( getReceiverId() ) )
            {
                TextView txt = findViewById( R.id.tv_rcptack_retail_id );
                txt.setText( getRetailerID() );
                TableLayout tbl_title = findViewById( R.id.tbl_title__rcptack );
                TableLayout tbl = findViewById( R.id.tbl_rcptack );
                // Only the body table is cleared. The title table gets a new header row on each
                // call.
                tbl.removeAllViews();
                DBHelper db = new DBHelper( ReceiptAcknowledgementActivity.this );

                // Runs exactly once. The loop only wraps the single header row in its own try.
                for ( int loop = 0; loop < 1; loop++ )
                {
                    try
                    {
                        final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                        TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                        rowTmp.setId( loop + 1 );
                        rowTmp.setLayoutParams( lp );

                        TextView invNo = new TextView( ReceiptAcknowledgementActivity.this );
                        // The fixed pixel widths and paddings on these header cells, together with
                        // the widths on the body cells below, keep each label over its column, so
                        // changing one side means adjusting the other.
                        invNo.setPadding( 40, 0, 0, 0 );
                        invNo.setWidth( 160 );
                        invNo.setText( "Invoice no." );
                        invNo.setTextColor( Color.WHITE );
                        invNo.setTextSize( 12 );
                        invNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        invNo.setGravity( Gravity.CENTER_HORIZONTAL );
                        rowTmp.addView( invNo );

                        TextView plantName = new TextView( ReceiptAcknowledgementActivity.this );
                        plantName.setText( "Plant name" );
                        plantName.setWidth( 160 );
                        plantName.setPadding( 40, 0, 0, 0 );
                        plantName.setTextColor( Color.WHITE );
                        plantName.setTextSize( 12 );
                        rowTmp.addView( plantName );

                        TextView productName = new TextView( ReceiptAcknowledgementActivity.this );
                        productName.setPadding( 40, 0, 0, 0 );
                        productName.setWidth( 160 );
                        productName.setText( "Product name" );
                        productName.setTextColor( Color.WHITE );
                        productName.setTextSize( 12 );
                        rowTmp.addView( productName );

                        TextView uniName = new TextView( ReceiptAcknowledgementActivity.this );
                        uniName.setPadding( 40, 0, 0, 0 );
                        uniName.setText( "Unit" );
                        uniName.setTextColor( Color.WHITE );
                        uniName.setTextSize( 12 );
                        rowTmp.addView( uniName );

                        TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_dispatchQty.setPadding( 80, 0, 0, 0 );
                        tv_dispatchQty.setText( "Dispatch qty.(MT)" );
                        tv_dispatchQty.setTextColor( Color.WHITE );
                        tv_dispatchQty.setTextSize( 12 );
                        rowTmp.addView( tv_dispatchQty );

                        TextView rcvdqty = new TextView( ReceiptAcknowledgementActivity.this );
                        rcvdqty.setText( "Rcvd. qty.(MT)" );
                        rcvdqty.setTextColor( Color.WHITE );
                        rcvdqty.setTextSize( 12 );
                        rowTmp.addView( rcvdqty );

                        TextView chalnno = new TextView( ReceiptAcknowledgementActivity.this );
                        chalnno.setText( "Chal. no." );
                        chalnno.setTextColor( Color.WHITE );
                        chalnno.setGravity( 4 );
                        chalnno.setTextSize( 12 );
                        rowTmp.addView( chalnno );

                        // The header goes into the title table, which is separate from the body
                        // table where rcvQty rows and their ids live. Its row id of 1 therefore
                        // never collides with the body rows in textChanged.
                        tbl_title.addView( rowTmp );
                    }
                    catch( Exception ex )
                    { }
                }

                // Dumps every parsed list to the log at error level before the matching rows are
                // built.
                Log.e( TAG, "inside if.........." );
                Log.e( TAG, "invoiceNo.........." + invoiceNo.toString() );
                Log.e( TAG, "companyId.........." + companyId.toString() );
                Log.e( TAG, "plantId.........." + plantId.toString() );
                Log.e( TAG, "productId.........." + productId.toString() );
                Log.e( TAG, "uniId.........." + uniId.toString() );
                Log.e( TAG, "balQty.........." + balQty.toString() );
                Log.e( TAG, "txnId.........." + txnId.toString() );
                Log.e( TAG, "txnType.........." + txnType.toString() );
                Log.e( TAG, "sellerId.........." + sellerId.toString() );
                Log.e( TAG, "invoiceDate.........." + invoiceDate.toString() );
                Log.e( TAG, "challanNo.........." + challanNo.toString() );

                // Body rows, one per invoiceNo entry, with the same index alignment and row id
                // rule as populateRecptAckRequestForm.
                for ( int loop = 0; loop < invoiceNo.size(); loop++ )
                {
                    try
                    {
                        // Appended first so the rcvQty index equals the row index, with the
                        // balance preset as the received amount.
                        rcvQty.add( balQty.get( loop ) );
                        final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                        TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                        rowTmp.setId( loop + 1 );
                        rowTmp.setLayoutParams( lp );

                        // Plant, product and unit names come from columns 0 to 2 of this cursor. A
                        // lookup that throws drops the row, and the catch below logs it.
                        Cursor cursor = db.getPlantProductUnitName( plantId.get( loop ), productId.get( loop ), uniId.get( loop ) );

                        TextView tv_invoiceNo = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_invoiceNo.setText( invoiceNo.get( loop ) );
                        tv_invoiceNo.setTextSize( 12 );
                        tv_invoiceNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        tv_invoiceNo.setGravity( Gravity.CENTER_HORIZONTAL );
                        rowTmp.addView( tv_invoiceNo );

                        TextView tv_plantName = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_plantName.setText( cursor.getString( 0 ) );
                        tv_plantName.setTextSize( 12 );
                        // Plant and product cells are given fixed widths so long names wrap
                        // instead of pushing the quantity and challan columns aside.
                        tv_plantName.setWidth( 120 );
                        rowTmp.addView( tv_plantName );

                        TextView tv_productName = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_productName.setWidth( 120 );
                        tv_productName.setText( cursor.getString( 1 ) );
                        tv_productName.setTextSize( 12 );
                        rowTmp.addView( tv_productName );

                        TextView tv_uniName = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_uniName.setText( cursor.getString( 2 ) );
                        tv_uniName.setTextSize( 12 );
                        rowTmp.addView( tv_uniName );

                        cursor.close();

                        TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                        tv_dispatchQty.setText( String.format( "%.3f", balQty.get( loop ) ) );
                        tv_dispatchQty.setTextSize( 12 );
                        rowTmp.addView( tv_dispatchQty );

                        // The editable field has the same digit filter and watcher as the other
                        // builders, so rcvQty updates through textChanged.
                        final EditText editText = new EditText( ReceiptAcknowledgementActivity.this );
                        editText.setTextSize( 12 );
                        editText.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                        InputFilter filter = new InputFilter()
                        {
                            final int maxDigitsBeforeDecimalPoint = 5;
                            final int maxDigitsAfterDecimalPoint = 3;

                            @Override
                            public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
                            {
                                StringBuilder builder = new StringBuilder( dest );
                                builder.replace( dstart, dend, source.subSequence( start, end ).toString() );
                                if( !builder.toString().matches( "(([0-9]{1})([0-9]{0," + ( maxDigitsBeforeDecimalPoint - 1 ) + "})?)?(\\.[0-9]{0,"
                                        + maxDigitsAfterDecimalPoint + "})?" ) )
                                {
                                    if( source.length() == 0 )
                                        return dest.subSequence( dstart, dend );
                                    return "";
                                }

                                return null;
                            }
                        };
                        editText.setFilters( new InputFilter[] {filter} );
                        editText.setSingleLine();
                        editText.setText( String.format( "%.3f", balQty.get( loop ) ) );
                        editText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                        editText.setGravity( Gravity.CENTER_HORIZONTAL );
                        editText.addTextChangedListener( new TextWatcher()
                        {
                            @Override
                            public void beforeTextChanged( CharSequence s, int start, int count, int after )
                            {
                            }

                            @Override
                            public void onTextChanged( CharSequence s, int start, int before, int count )
                            {
                                textChanged( editText );
                            }

                            @Override
                            public void afterTextChanged( Editable s )
                            {
                            }
                        } );
                        rowTmp.addView( editText );

                        // If the response carried fewer challanNo elements than invoice lines, the
                        // trailing rows get an empty cell so every row keeps seven columns. For
                        // example, three invoices with two challans leave the third row's cell
                        // blank. Challans pair with lines by position only.
                        if( challanNo.size() > loop )
                        {
                            TextView tv_challanNo = new TextView( ReceiptAcknowledgementActivity.this );
                            tv_challanNo.setText( challanNo.get( loop ) );
                            tv_challanNo.setWidth(100);
                            tv_challanNo.setGravity( 4 );
                            tv_challanNo.setTextSize( 12 );
                            rowTmp.addView( tv_challanNo );
                        }
                        else
                        {
                            TextView tv_challanNo = new TextView( ReceiptAcknowledgementActivity.this );
                            tv_challanNo.setText( "" );
                            tv_challanNo.setWidth(100);
                            tv_challanNo.setGravity( 4 );
                            tv_challanNo.setTextSize( 12 );
                            rowTmp.addView( tv_challanNo );
                        }

                        tbl.addView( rowTmp );
                    }
                    catch( Exception ex )
                    {
                        // Unlike the other builders, a dropped row is logged here with its
                        // exception.
                        Log.e( TAG, "inside if catch.........." + ex.toString() );
                    }
                }
            }
            else
            {
                // Mismatch branch: the parsed lists are logged, and rows are built only if the
                // retailer confirms.
                Log.e( TAG, "inside else.........." );
                Log.e( TAG, "invoiceNo.........." + invoiceNo.toString() );
                Log.e( TAG, "companyId.........." + companyId.toString() );
                Log.e( TAG, "plantId.........." + plantId.toString() );
                Log.e( TAG, "productId.........." + productId.toString() );
                Log.e( TAG, "uniId.........." + uniId.toString() );
                Log.e( TAG, "balQty.........." + balQty.toString() );
                Log.e( TAG, "txnId.........." + txnId.toString() );
                Log.e( TAG, "txnType.........." + txnType.toString() );
                Log.e( TAG, "sellerId.........." + sellerId.toString() );
                Log.e( TAG, "invoiceDate.........." + invoiceDate.toString() );
                Log.e( TAG, "challanNo.........." + challanNo.toString() );

                // Set before the dialog is shown. onCreate reads it right after this method
                // returns and raises showOtherRetailerIdAlert.
                retailerIdDiff = true;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ReceiptAcknowledgementActivity.this );
                // set title
                alertDialogBuilder.setTitle( "DBT in Fertilizer" );
                // set dialog message
                alertDialogBuilder.setMessage( "Stock is not meant for you. Do you still want to receive ?" ).setCancelable( false ).setPositiveButton( "Yes", new DialogInterface.OnClickListener()
                {
                    // Yes clears the body table, adds a header row and then builds the body rows
                    // with the balance preset as received.
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                        TextView txt = findViewById( R.id.tv_rcptack_retail_id );
                        txt.setText( getRetailerID() );
                        TableLayout tbl_title = findViewById( R.id.tbl_title__rcptack );
                        TableLayout tbl = findViewById( R.id.tbl_rcptack );
                        tbl.removeAllViews();
                        DBHelper db = new DBHelper( ReceiptAcknowledgementActivity.this );

                        for ( int loop = 0; loop < 1; loop++ )
                        {
                            try
                            {
                                final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                                TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                                rowTmp.setId( loop + 1 );
                                rowTmp.setLayoutParams( lp );

                                TextView invNo = new TextView( ReceiptAcknowledgementActivity.this );
                                invNo.setPadding( 40, 0, 0, 0 );
                                invNo.setText( "Invoice no." );
                                invNo.setTextColor( Color.WHITE );
                                invNo.setTextSize( 12 );
                                invNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                                invNo.setGravity( Gravity.CENTER_HORIZONTAL );
                                rowTmp.addView( invNo );

                                TextView plantName = new TextView( ReceiptAcknowledgementActivity.this );
                                plantName.setText( "Plant name" );
                                plantName.setPadding( 40, 0, 0, 0 );
                                plantName.setTextColor( Color.WHITE );
                                plantName.setTextSize( 12 );
                                rowTmp.addView( plantName );

                                TextView productName = new TextView( ReceiptAcknowledgementActivity.this );
                                productName.setPadding( 40, 0, 0, 0 );
                                productName.setText( "Product name" );
                                productName.setTextColor( Color.WHITE );
                                productName.setTextSize( 12 );
                                rowTmp.addView( productName );

                                TextView uniName = new TextView( ReceiptAcknowledgementActivity.this );
                                uniName.setPadding( 40, 0, 0, 0 );
                                uniName.setText( "Unit" );
                                uniName.setTextColor( Color.WHITE );
                                uniName.setTextSize( 12 );
                                rowTmp.addView( uniName );

                                TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_dispatchQty.setPadding( 80, 0, 0, 0 );
                                tv_dispatchQty.setText( "Dispatch qty. (MT)" );
                                tv_dispatchQty.setTextColor( Color.WHITE );
                                tv_dispatchQty.setTextSize( 12 );
                                rowTmp.addView( tv_dispatchQty );

                                TextView rcvdqty = new TextView( ReceiptAcknowledgementActivity.this );
                                rcvdqty.setText( "Recvd. qty. (MT)" );
                                rcvdqty.setTextColor( Color.WHITE );
                                rcvdqty.setTextSize( 12 );
                                rowTmp.addView( rcvdqty );

                                TextView chalnno = new TextView( ReceiptAcknowledgementActivity.this );
                                chalnno.setText( "Chal. no." );
                                chalnno.setTextColor( Color.WHITE );
                                chalnno.setGravity( 4 );
                                chalnno.setTextSize( 12 );
                                rowTmp.addView( chalnno );

                                tbl_title.addView( rowTmp );
                            } catch( Exception ex )
                            {
                            }
                        }

                        // Body rows for the confirmed mismatch follow the same index and row id
                        // rules as the matching branch.
                        for ( int loop = 0; loop < invoiceNo.size(); loop++ )
                        {
                            try
                            {
                                // Unlike the first method's mismatch path, each line is preset to
                                // its full balance here.
                                rcvQty.add( balQty.get( loop ) );
                                final TableRow rowTmp = new TableRow( ReceiptAcknowledgementActivity.this );
                                TableRow.LayoutParams lp = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT );
                                rowTmp.setId( loop + 1 );
                                rowTmp.setLayoutParams( lp );

                                Cursor cursor = db.getPlantProductUnitName( plantId.get( loop ), productId.get( loop ), uniId.get( loop ) );

                                TextView tv_invoiceNo = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_invoiceNo.setText( invoiceNo.get( loop ) );
                                tv_invoiceNo.setTextSize( 12 );
                                tv_invoiceNo.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                                tv_invoiceNo.setGravity( Gravity.CENTER_HORIZONTAL );
                                rowTmp.addView( tv_invoiceNo );

                                TextView tv_plantName = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_plantName.setText( cursor.getString( 0 ) );
                                tv_plantName.setTextSize( 12 );
                                rowTmp.addView( tv_plantName );

                                TextView tv_productName = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_productName.setText( cursor.getString( 1 ) );
                                tv_productName.setTextSize( 12 );
                                rowTmp.addView( tv_productName );

                                TextView tv_uniName = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_uniName.setText( cursor.getString( 2 ) );
                                tv_uniName.setTextSize( 12 );
                                rowTmp.addView( tv_uniName );

                                cursor.close();

                                TextView tv_dispatchQty = new TextView( ReceiptAcknowledgementActivity.this );
                                tv_dispatchQty.setText( String.format( "%.3f", balQty.get( loop ) ) );
                                tv_dispatchQty.setTextSize( 12 );
                                rowTmp.addView( tv_dispatchQty );

                                final EditText editText = new EditText( ReceiptAcknowledgementActivity.this );
                                editText.setTextSize( 12 );
                                editText.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                                InputFilter filter = new InputFilter()
                                {
                                    final int maxDigitsBeforeDecimalPoint = 5;
                                    final int maxDigitsAfterDecimalPoint = 3;

                                    @Override
                                    public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
                                    {
                                        StringBuilder builder = new StringBuilder( dest );
                                        builder.replace( dstart, dend, source.subSequence( start, end ).toString() );
                                        if( !builder.toString().matches( "(([0-9]{1})([0-9]{0," + ( maxDigitsBeforeDecimalPoint - 1 ) + "})?)?(\\.[0-9]{0,"
                                                + maxDigitsAfterDecimalPoint + "})?" ) )
                                        {
                                            if( source.length() == 0 )
                                                return dest.subSequence( dstart, dend );
                                            return "";
                                        }

                                        return null;
                                    }
                                };
                                editText.setFilters( new InputFilter[] {filter} );
                                editText.setSingleLine();
                                editText.setText( String.format( "%.3f", balQty.get( loop ) ) );
                                editText.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                                editText.setGravity( Gravity.CENTER_HORIZONTAL );
                                editText.addTextChangedListener( new TextWatcher()
                                {
                                    @Override
                                    public void beforeTextChanged( CharSequence s, int start, int count, int after )
                                    {
                                    }

                                    @Override
                                    public void onTextChanged( CharSequence s, int start, int before, int count )
                                    {
                                        textChanged( editText );
                                    }

                                    @Override
                                    public void afterTextChanged( Editable s )
                                    {
                                    }
                                } );
                                rowTmp.addView( editText );

                                TextView tv_challanNo = new TextView( ReceiptAcknowledgementActivity.this );
                                // A single space fills the challan cell when this line has no
                                // challan entry.
                                tv_challanNo.setText( challanNo.size() > loop ? challanNo.get( loop ) : " " );
                                tv_challanNo.setTextSize( 12 );
                                tv_challanNo.setWidth( 100 );
                                tv_challanNo.setGravity( 4 );
                                rowTmp.addView( tv_challanNo );
                                tbl.addView( rowTmp );

                                rowTmp.addView( editText );

                                if( challanNo.size() > loop )
                                {
                                    TextView tv_challan = new TextView( ReceiptAcknowledgementActivity.this );
                                    tv_challan.setText( challanNo.get( loop ) );
                                    tv_challan.setWidth(100);
                                    tv_challan.setGravity( 4 );
                                    tv_challan.setTextSize( 12 );
                                    rowTmp.addView( tv_challan );
                                }
                                else
                                {
                                    TextView tv_challan = new TextView( ReceiptAcknowledgementActivity.this );
                                    tv_challan.setText( " " );
                                    tv_challan.setWidth(100);
                                    tv_challan.setGravity( 4 );
                                    tv_challan.setTextSize( 12 );
                                    rowTmp.addView( tv_challan );
                                }

                                tbl.addView( rowTmp );
                            }
                            catch( Exception ex )
                            {
                            }
                        }
                    }
                } ).setNegativeButton( "No", new DialogInterface.OnClickListener()
                {
                    // Declining closes the screen without building rows or sending anything.
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                        finish();
                    }
                } );

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
        else
        {
            // The parse reported failure. Navigation matches the other builder: back to
            // ChooseReceiptAckActivity with fromActivity set.
            Intent intent = new Intent( ReceiptAcknowledgementActivity.this, ChooseReceiptAckActivity.class );
            Bundle bundle = new Bundle();
            bundle.putString( "fromActivity", "ReceiptAcknowledgementActivity" );
            intent.putExtras( bundle );
            startActivity( intent );
            finish();
        }
    }

    /**
     * Pull-parses the response once, routing text into the list or setter for the current tag
     * name. It returns false only when a description element with text was seen. Otherwise it
     * returns true, even when parsing stopped on an exception partway and left the lists partly
     * filled.
     */
    public boolean parseRecptAckXML( String xmlData )
    {
        // Stays true unless a description text arrives. A null response throws at getBytes, is
        // caught, and still yields true with empty lists.
        boolean flag = true;
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try
        {
            xmlPullParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            // With a null encoding the parser works out the encoding from the bytes and any
            // declaration. The text is given to it as UTF-8.
            InputStream inputStream = new ByteArrayInputStream( xmlData.getBytes( StandardCharsets.UTF_8 ) );
            xmlPullParser.setInput( inputStream, null );
            int eventType = xmlPullParser.getEventType();
            String currentTag = "";
            // Only START_TAG and TEXT events do work. END_TAG and every other event fall through
            // to next().
            while( eventType != XmlPullParser.END_DOCUMENT )
            {
                switch( eventType )
                {
                    case XmlPullParser.START_TAG:
                        // END_TAG does not clear this value. An element with no text therefore
                        // passes its name to the next text event, so whitespace after an empty
                        // challanNo element would be recorded as a challan number.
                        currentTag = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                    {
                        // Only the first text after a start tag belongs to that tag
                        String text = xmlPullParser.getText();
                        if( currentTag.equals( "invoiceNumber" ) )
                        {
                            invoiceNo.add( text );
                        }
                        else if( currentTag.equals( "companyId" ) )
                        {
                            companyId.add( text );
                        }
                        else if( currentTag.equals( "plantId" ) )
                        {
                            plantId.add( text );
                        }
                        else if( currentTag.equals( "productId" ) )
                        {
                            productId.add( text );
                        }
                        else if( currentTag.equals( "unitId" ) )
                        {
                            uniId.add( text );
                        }
                        else if( currentTag.equals( "balanceQty" ) )
                        {
                            // A balanceQty text such as 12.5 parses. A non-numeric text throws
                            // NumberFormatException, which the outer catch takes, so parsing ends
                            // with the lists partly filled.
                            balQty.add( Double.valueOf( text ) );
                        }
                        else if( currentTag.equals( "txnId" ) )
                        {
                            txnId.add( text );
                        }
                        else if( currentTag.equals( "txnType" ) )
                        {
                            txnType.add( text );
                        }
                        else if( currentTag.equals( "sellerId" ) )
                        {
                            sellerId.add( text );
                        }
                        else if( currentTag.equals( "invoiceDate" ) )
                        {
                            invoiceDate.add( text );
                        }
                        else if( currentTag.equals( "statusCode" ) )
                        {
                        }
                        else if( currentTag.equals( "description" ) )
                        {
                            // Any description text marks the parse as failed and stores the
                            // message for the next screen, whatever statusCode said.
                            flag = false;
                            setFailMsg( text );
                        }
                        else if( currentTag.equals( "receiverId" ) )
                        {
                            // The receiver id is compared with the retailer id by both table
                            // builders.
                            setReceiverId( text );
                        }
                        else if( currentTag.equals( "challanNo" ) )
                        {
                            challanNo.add( text );
                        }

                        // Cleared so that later text before the next start tag, such as whitespace
                        // after an end tag, is not counted for the same tag again.
                        currentTag = "";
                        break;
                    }
                }
                // Reading the event type back after next() keeps the loop condition on the event
                // now current.
                xmlPullParser.next();
                eventType = xmlPullParser.getEventType();
            }
        }
        catch( XmlPullParserException e )
        {
            e.printStackTrace();
        }
        catch( Exception ep )
        {
            ep.printStackTrace();
        }
        // The result reflects only whether a description was seen. Callers use it to choose
        // between building rows and going back.
        return flag;
    }

    /**
     * Finishes without sending anything, returning to the previous screen on the back stack.
     */
    public void clickRcpAckBack( View view )
    {
        finish();
    }

    /**
     * Validates one edited field and writes its value into rcvQty at the index taken from the
     * parent row's id. An entry over the balance, or an empty entry, is stored as 0.0 so
     * checkEnteredQty rejects it.
     */
    public void textChanged( View view )
    {
        try
        {
            EditText et_qty = (EditText) view;
            // The field must sit directly in a TableRow whose id is its list index plus one, as
            // every row builder sets it.
            TableRow tbr = (TableRow) et_qty.getParent();
            int position = tbr.getId();
            // Whitespace-only text counts as empty. Because the digit filter allows an empty
            // field, clearing it is possible and lands in the else branch.
            if( !et_qty.getText().toString().trim().isEmpty() )
            {
                // With a balance of 10.000, typing 9.5 stores 9.5 and typing 10.5 shows the error
                // and stores 0.0. A lone point passes the filter but throws here, so rcvQty keeps
                // its previous value and only a log line is written.
                if( Double.valueOf( et_qty.getText().toString() ) <= balQty.get( position - 1 ) )
                {
                    rcvQty.set( position - 1, Double.valueOf( et_qty.getText().toString() ) );
                }
                else
                {
                    et_qty.setError( "Cannot Exceed Balance Quantity" );
                    rcvQty.set( position - 1, 0.0 );
                }
            }
            else
            {
                // The error stays on the field until the next accepted edit. The line is stored as
                // 0.0 so submission fails.
                et_qty.setError( "Cannot be Empty" );
                rcvQty.set( position - 1, 0.0 );
            }
        }
        catch( Exception exc )
        {
            // Covers a non-numeric entry, a parent that is not a TableRow, and an index outside
            // rcvQty or balQty.
            Log.e( TAG, "recvd qty exc........" + exc );
        }
    }

    /**
     * Returns true only when every line's received quantity is above zero and no greater than its
     * balance. One bad line makes the whole set invalid, and an empty invoice list returns true.
     */
    public boolean checkEnteredQty()
    {
        boolean flag = true;
        for( int looopCount = 0; looopCount < invoiceNo.size(); looopCount++ )
        {
            // With a balance of 5.0, an entry of 5.0 passes, while 0.0 and 5.001 fail. The loop
            // keeps going after a failure, but the result is already false.
            if( rcvQty.get( looopCount ) <= 0.0 || rcvQty.get( looopCount ) > balQty.get( looopCount ) )
            {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Serializes the retailer id, PIN, MAC id and interface type, then one
     * PosRetailerAcknowledgement element per invoice line, then stateShortName and aadharUserId.
     * Returns null if any serializer call throws.
     */
    public String generateRcptACKSendDataXML()
    {
        // Uses the device's default time zone. Every line gets the same receipt date, taken once
        // per call.
        SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
        String currentDate = sdf.format( new Date() );

        String s;

        try
        {
            // startDocument is never called, so the output has no XML declaration and starts at
            // the root element.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput( writer );
            serializer.startTag( "", "root" );

            serializer.startTag( "", "rid" );
            serializer.text( getRetailerID() );
            serializer.endTag( "", "rid" );

            serializer.startTag( "", "pin" );
            serializer.text( getRetailerPIN() );
            serializer.endTag( "", "pin" );

            serializer.startTag( "", "mac" );
            serializer.text( getMacId() );
            serializer.endTag( "", "mac" );

            serializer.startTag( "", "interfaceType" );
            serializer.text( "7" );
            serializer.endTag( "", "interfaceType" );

            serializer.startTag( "", "posRetailerAcknowledgementList" );
            // Every list is read at the same index, so a list shorter than invoiceNo throws and
            // the whole method returns null.
            for ( int loopCount = 0; loopCount < invoiceNo.size(); loopCount++ )
            {
                serializer.startTag( "", "PosRetailerAcknowledgement" );

                serializer.startTag( "", "txnId" );
                serializer.text( txnId.get( loopCount ) );
                serializer.endTag( "", "txnId" );

                serializer.startTag( "", "txnType" );
                serializer.text( txnType.get( loopCount ) );
                serializer.endTag( "", "txnType" );

                serializer.startTag( "", "invoiceNumber" );
                serializer.text( invoiceNo.get( loopCount ) );
                serializer.endTag( "", "invoiceNumber" );

                serializer.startTag( "", "invoiceDate" );
                serializer.text( invoiceDate.get( loopCount ) );
                serializer.endTag( "", "invoiceDate" );

                serializer.startTag( "", "companyId" );
                serializer.text( companyId.get( loopCount ) );
                serializer.endTag( "", "companyId" );

                serializer.startTag( "", "plantId" );
                serializer.text( plantId.get( loopCount ) );
                serializer.endTag( "", "plantId" );

                serializer.startTag( "", "productId" );
                serializer.text( productId.get( loopCount ) );
                serializer.endTag( "", "productId" );

                serializer.startTag( "", "receiveQty" );
                // The quantity is sent with two decimals although the field accepts three, so an
                // entry of 7.456 goes out as 7.46.
                serializer.text( String.format( "%.2f", rcvQty.get( loopCount ) ) );
                serializer.endTag( "", "receiveQty" );

                serializer.startTag( "", "unitId" );
                serializer.text( uniId.get( loopCount ) );
                serializer.endTag( "", "unitId" );

                serializer.startTag( "", "receiptDate" );
                serializer.text( currentDate );
                serializer.endTag( "", "receiptDate" );

                serializer.endTag( "", "PosRetailerAcknowledgement" );
            }
            serializer.endTag( "", "posRetailerAcknowledgementList" );

            serializer.startTag( "", "stateShortName" );
            serializer.text( getStateShortName() );
            serializer.endTag( "", "stateShortName" );

            serializer.startTag( "", "aadharUserId" );
            // If this value, or any other passed to text(), is unusable by the serializer, the
            // throw is caught below and no payload is produced.
            serializer.text( getAadharUserId() );
            serializer.endTag( "", "aadharUserId" );

            serializer.endTag( "", "root" );
            // Closes any open tags and flushes into the writer, so the string is read only after
            // this call.
            serializer.endDocument();
            s = writer.toString();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // A null result makes clickRcpAckSubmit skip the request entirely.
            s = null;
        }

        return s;
    }

    /**
     * Payload for the AcknowledgeRoActivity flow. It writes stateShortName before the list, adds
     * isRoModule Y at root level and isRetailerFromInvoice Y on every line, and has no
     * aadharUserId element.
     */
    public String generateRcptACKSendDataWithoutAadhaarXML()
    {
        SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
        String currentDate = sdf.format( new Date() );

        String s;

        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput( writer );
            serializer.startTag( "", "root" );

            serializer.startTag( "", "rid" );
            serializer.text( getRetailerID() );
            serializer.endTag( "", "rid" );

            serializer.startTag( "", "pin" );
            serializer.text( getRetailerPIN() );
            serializer.endTag( "", "pin" );

            serializer.startTag( "", "mac" );
            serializer.text( getMacId() );
            serializer.endTag( "", "mac" );

            serializer.startTag( "", "interfaceType" );
            serializer.text( "7" );
            serializer.endTag( "", "interfaceType" );

            // Here the state short name comes ahead of the acknowledgement list instead of after
            // it.
            serializer.startTag( "", "stateShortName" );
            serializer.text( getStateShortName() );
            serializer.endTag( "", "stateShortName" );

            serializer.startTag( "", "isRoModule" );
            serializer.text( "Y" );
            serializer.endTag( "", "isRoModule" );

            serializer.startTag( "", "posRetailerAcknowledgementList" );
            // Lines are written in the same per-index order as the Aadhaar payload, including its
            // receipt date taken once per call.
            for ( int loopCount = 0; loopCount < invoiceNo.size(); loopCount++ )
            {
                serializer.startTag( "", "PosRetailerAcknowledgement" );

                serializer.startTag( "", "txnId" );
                serializer.text( txnId.get( loopCount ) );
                serializer.endTag( "", "txnId" );

                serializer.startTag( "", "txnType" );
                serializer.text( txnType.get( loopCount ) );
                serializer.endTag( "", "txnType" );

                serializer.startTag( "", "invoiceNumber" );
                serializer.text( invoiceNo.get( loopCount ) );
                serializer.endTag( "", "invoiceNumber" );

                serializer.startTag( "", "invoiceDate" );
                serializer.text( invoiceDate.get( loopCount ) );
                serializer.endTag( "", "invoiceDate" );

                serializer.startTag( "", "companyId" );
                serializer.text( companyId.get( loopCount ) );
                serializer.endTag( "", "companyId" );

                serializer.startTag( "", "plantId" );
                serializer.text( plantId.get( loopCount ) );
                serializer.endTag( "", "plantId" );

                serializer.startTag( "", "productId" );
                serializer.text( productId.get( loopCount ) );
                serializer.endTag( "", "productId" );

                serializer.startTag( "", "receiveQty" );
                // Two decimal places here as well, so three-decimal entries are rounded on the way
                // out.
                serializer.text( String.format( "%.2f", rcvQty.get( loopCount ) ) );
                serializer.endTag( "", "receiveQty" );

                serializer.startTag( "", "unitId" );
                serializer.text( uniId.get( loopCount ) );
                serializer.endTag( "", "unitId" );

                serializer.startTag( "", "receiptDate" );
                serializer.text( currentDate );
                serializer.endTag( "", "receiptDate" );

                // Set to Y on every line regardless of the parsed data.
                serializer.startTag( "", "isRetailerFromInvoice" );
                serializer.text( "Y" );
                serializer.endTag( "", "isRetailerFromInvoice" );

                serializer.endTag( "", "PosRetailerAcknowledgement" );
            }
            serializer.endTag( "", "posRetailerAcknowledgementList" );

            serializer.endTag( "", "root" );
            serializer.endDocument();
            s = writer.toString();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    /**
     * Validates the entered quantities, picks the payload type from the intent's fromActivity
     * extra, and posts the payload on a worker thread. The result is handled on the UI thread,
     * which then leaves this screen.
     */
    public void clickRcpAckSubmit()
    {
        // Disabled first so repeated taps cannot send the acknowledgement twice. No path here
        // enables it again, so a null payload leaves the screen waiting with the button off.
        findViewById( R.id.bt_rcptack_submit ).setEnabled( false );
        // checkEnteredQty reads rcvQty as textChanged last left it. Invalid data skips the request
        // and returns to the choosing screen.
        if( checkEnteredQty()  )
        {
            // The fromActivity extra alone decides the payload. Every other caller gets the
            // version that carries aadharUserId.
            if( getIntent().getExtras().getString( "fromActivity" ).equalsIgnoreCase( "AcknowledgeRoActivity" ) )
            {
                xmlData = generateRcptACKSendDataWithoutAadhaarXML();
            }
            else
            {
                xmlData = generateRcptACKSendDataXML();
            }
            if( xmlData != null )
            {
                // The progress dialog is shown before the thread starts and dismissed only in the
                // UI callback.
                showProgressBar();
                // The wait on get() happens on this worker thread so the UI thread stays free
                // while the acknowledgement is sent.
                new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Posts to the sendRetailerAcknowledgePos endpoint. An interrupt or
                            // execution failure is only printed and leaves response null.
                            response = new WebServices( ReceiptAcknowledgementActivity.this, xmlData, "sendRecptAck" ).execute( "https://" + GlobalVariables.getWebServiceURL() + "/services/pos/sendRetailerAcknowledgePos.xml" ).get();
                        }
                        catch( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                        catch( ExecutionException e )
                        {
                            e.printStackTrace();
                        }

                        // View and navigation work must run on the UI thread, so the result is
                        // handed back here.
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dismissProgressBar();
                                // An empty or null reply counts as a connection error. Any
                                // non-empty reply is parsed and then moves on to the menu.
                                if( response != null && !response.equalsIgnoreCase( "" ) )
                                {
                                    // Parsing only stores the description as the message.
                                    // Navigation to ChooseMenuActivity follows whatever the status
                                    // was.
                                    parseRcptAckSubmitReponseXML( response );
                                    Intent intent = new Intent( ReceiptAcknowledgementActivity.this, ChooseMenuActivity.class );
                                    Bundle bundle = new Bundle();
                                    bundle.putString( "fromActivity", "ReceiptAcknowledgementActivity" );
                                    intent.putExtras( bundle );
                                    startActivity( intent );
                                    finish();
                                }
                                else
                                {
                                    // The message is stored for the screen that is resumed after
                                    // this activity finishes.
                                    setFailMsg( "Connection error. Please try again." );
                                    finish();
                                }
                            }
                        } );
                    }
                } ).start();
            }
        }
        else
        {
            // Rejected quantities send the retailer back to ChooseReceiptAckActivity with this
            // message. The entered values are discarded.
            setFailMsg( "Invalid Entries" );
            Intent intent = new Intent( ReceiptAcknowledgementActivity.this, ChooseReceiptAckActivity.class );
            Bundle bundle = new Bundle();
            bundle.putString( "fromActivity", "ReceiptAcknowledgementActivity" );
            intent.putExtras( bundle );
            startActivity( intent );
            finish();
        }
    }

    /**
     * Scans the submit reply, storing any description text through setFailMsg. statusCode is read
     * but ignored, and parse errors are only printed.
     */
    public void parseRcptAckSubmitReponseXML( String responseXML )
    {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try
        {
            xmlPullParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
            InputStream inputStream = new ByteArrayInputStream( responseXML.getBytes( StandardCharsets.UTF_8 ) );
            xmlPullParser.setInput( inputStream, null );
            int eventType = xmlPullParser.getEventType();
            String currentTag = "";
            while( eventType != XmlPullParser.END_DOCUMENT )
            {
                switch( eventType )
                {
                    case XmlPullParser.START_TAG:
                        currentTag = xmlPullParser.getName();
                        break;

                    case XmlPullParser.TEXT:
                    {
                        String text = xmlPullParser.getText();
                        // The status code does not change what happens next.
                        if( currentTag.equals( "statusCode" ) )
                        {

                        }
                        else if( currentTag.equals( "description" ) )
                        {
                            // The last description in the reply wins, since each one overwrites
                            // the stored message.
                            setFailMsg( text );
                        }

                        // Cleared after the first text so that whitespace that follows is not
                        // taken as a second description.
                        currentTag = "";
                        break;
                    }
                }
                xmlPullParser.next();
                eventType = xmlPullParser.getEventType();
            }
        }
        catch( XmlPullParserException e )
        {
            e.printStackTrace();
        }
        catch( Exception ep )
        {
            ep.printStackTrace();
        }
    }

    /**
     * Creates a new dialog on each call and keeps it in progressBar so dismissProgressBar can
     * close that instance.
     */
    private void showProgressBar()
    {
        progressBar = new CustomProgressDialog( ReceiptAcknowledgementActivity.this );
        // Taps outside do not close the dialog, so it stays up until the reply is handled.
        progressBar.setCanceledOnTouchOutside( false );
        progressBar.show();
    }

    private void dismissProgressBar()
    {
        // Skipped once the activity is finishing or destroyed, when the dialog's window is going
        // away along with it.
        if( !isFinishing() && !isDestroyed() )
        {
            if( progressBar != null )
            {
                progressBar.dismiss();
            }
        }
    }

    /**
     * Hides the body table behind a modal prompt. OK shows the table again, and CANCEL finishes
     * the activity.
     */
    private void showOtherRetailerIdAlert( String msg )
    {
        TableLayout tbl_rcptack = findViewById( R.id.tbl_rcptack );
        // The rows stay hidden until the retailer accepts, so no quantity can be edited before
        // confirming.
        tbl_rcptack.setVisibility( View.GONE );
        AlertDialog alertDialog = new AlertDialog.Builder( ReceiptAcknowledgementActivity.this ).create();
        alertDialog.setTitle( "DBT in Fertilizer" );
        // Back presses and outside taps cannot dismiss the prompt, so one of the two buttons must
        // be chosen.
        alertDialog.setCancelable( false );
        // Sized in pixels before show(), which fixes the prompt at 600 by 400.
        alertDialog.getWindow().setLayout( 600, 400 );
        alertDialog.setMessage( msg );
        alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                TableLayout tbl_rcptack = findViewById( R.id.tbl_rcptack );
                // The table is looked up again by id, so the rows built earlier become visible for
                // editing.
                tbl_rcptack.setVisibility( View.VISIBLE );
            }
        } );
        alertDialog.setButton( AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                // Declining closes the screen without sending any acknowledgement.
                finish();
            }
        } );
        alertDialog.show();
    }
}
