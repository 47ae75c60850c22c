/*
 * Main user menu, held in landscape. On creation it reads the login type and the Aadhaar setting
 * from the local database, loads machine variables, and fills a grid with five entries. Each tap
 * position opens one screen: sale, receipt acknowledgement, initial stock reporting, bill
 * cancellation or reports. State is shared through GlobalVariables. Sale variables are reset
 * before the sale and stock flows start. The stored failure message is shown when this screen is
 * reopened from the stock or receipt screens, and is reset after the user presses OK.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class ChooseMenuActivity extends Activity {

    GridView miscellaneousMenu;
    /**
     * Aadhaar setting read from DBHelper in onCreate. clickFertilizerSale compares it
     * case-insensitively with "no" to pick the sale screen. A null value makes that comparison
     * throw, and the grid's catch swallows it, so nothing opens.
     */
    String isAadhaarEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Runs before the grid is built, so isAadhaarEnabled already holds a value when the sale
        // entry can first be tapped.
        getLoginTypeValue();

        initializeMachineVariables();
        initializeGridView();

        // Shows the stored message (the server's answer) only when opened with "fromActivity" set to
        // "InitialStockReportActivity" or "ReceiptAcknowledgementActivity" (case-insensitive). Missing
        // extras or a missing key throw here and are swallowed, so a plain launch shows no alert.
        try{
            Bundle extras = getIntent().getExtras();
            String fromActivity = extras.getString("fromActivity");
            if(fromActivity.equalsIgnoreCase("InitialStockReportActivity") || fromActivity.equalsIgnoreCase("ReceiptAcknowledgementActivity"))
                showAlert(GlobalVariables.getFailMsg());
        }catch (Exception e) {}
    }

    /**
     * Opens a DBHelper, asks it for the login type, keeps only the Aadhaar setting in a field,
     * then closes the helper. The login type itself is read back through GlobalVariables, not from
     * a value returned here.
     */
    private void getLoginTypeValue() {
        final DBHelper dbHelper = new DBHelper(this);
        dbHelper.getLoginType();
        isAadhaarEnabled = dbHelper.getIsAadhaarEnabled();
        dbHelper.close();
        if (GlobalVariables.getLoginType().equals("1")) {
        }
    }

    private void initializeMachineVariables() {
        // Loads machine-level values from the local database through a fresh helper that this
        // class does not keep.
        new DBHelper(this).initializeMachineVariablesFromDB();
    }

    private void initializeGridView() {
        miscellaneousMenu = findViewById(R.id.nflMenuGrid);
        List<GridMenuDto> GridMenuDtoList = loadMenuList();
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        // Routing depends only on the tapped position, which follows the order built in
        // loadMenuList.
        miscellaneousMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Positions: 0 sale, 1 receipt acknowledgement, 2 initial stock, 3 the "Modify
                    // Bill" tile, which opens the cancel menu, and 4 reports. Any other position
                    // does nothing. An exception while starting a screen is swallowed, so the menu
                    // simply stays put.
                    if (position == 0) {
                        clickFertilizerSale();
                    } else if (position == 1) {
                        clickReceiptAcknowledgement();
                    } else if (position == 2) {
                        clickInitialStockReporting();
                    } else if (position == 3) {
                        clickCancelBillReceipt();
                    } else if (position == 4) {
                        clickReports();
                    }
                }catch (Exception e){}
            }
        });
    }

    /**
     * The list order fixes the grid positions the click listener switches on; the second
     * constructor argument plays no part in routing here. Reordering or inserting an entry means
     * changing the position checks too.
     */
    private List<GridMenuDto> loadMenuList() {
        List<GridMenuDto> GridMenuDtoList = new ArrayList<>();

        GridMenuDto GridMenuDto1 = new GridMenuDto("Sale Of Fertilizer", "clickFertilizerSale");
        GridMenuDto GridMenuDto2 = new GridMenuDto("Receipt Acknowledgement", "clickReceiptAcknowledgement");
        GridMenuDto GridMenuDto3 = new GridMenuDto("Initial Stock Reporting", "clickInitialStockReporting");
        GridMenuDto GridMenuDto4 = new GridMenuDto("Modify Bill", "clickReports");
        GridMenuDto GridMenuDto5 = new GridMenuDto("Reports", "clickReports");

        GridMenuDtoList.add(GridMenuDto1);
        GridMenuDtoList.add(GridMenuDto2);
        GridMenuDtoList.add(GridMenuDto3);
        GridMenuDtoList.add(GridMenuDto4);
        GridMenuDtoList.add(GridMenuDto5);

        return GridMenuDtoList;
    }

    /**
     * Sale globals are reset and Aadhaar mode forced on before the sale screen opens, so no values
     * carry over from an earlier sale. A retailer whose Aadhaar setting is "no" gets the sale
     * without Aadhaar.
     */
    private void clickFertilizerSale(){
        GlobalVariables.initializeAllSaleVariables();
        GlobalVariables.setIsAADHAAR(true);
        Intent intent = new Intent(ChooseMenuActivity.this, isAadhaarEnabled.equalsIgnoreCase("no")
                ? FertilizerSaleWithoutAadhaarActivity.class : FertilizerSaleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("from", "ChooseMenuActivity");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Clears sale globals, then asks which stock task to run. "Initial Stock Reporting" opens that
     * screen and finishes this menu. "Add Stock For More Products" opens company selection and
     * leaves this menu on the back stack. The dialog is cancelable, so tapping outside it closes
     * it without navigating.
     */
    private void clickInitialStockReporting(){
        GlobalVariables.initializeAllSaleVariables();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        alertBuilder.setTitle(R.string.app_name);
        alertBuilder.setMessage("Please Select Functionality");
        alertBuilder.setCancelable(true);
        alertBuilder.setPositiveButton("Initial Stock Reporting", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(ChooseMenuActivity.this, InitialStockReportActivity.class));
                // Removes this menu from the back stack, so leaving the stock screen does not
                // return to this instance.
                finish();
            }
        });

        alertBuilder.setNegativeButton("Add Stock For More Products", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(ChooseMenuActivity.this, CompanyWiseSelectionActivity.class));
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }
    private void clickReceiptAcknowledgement(){
        startActivity(new Intent(ChooseMenuActivity.this, ChooseReceiptAckActivity.class));
    }

    private void clickReports() {
        startActivity(new Intent(ChooseMenuActivity.this, ReportActivity.class));
    }

    private void clickCancelBillReceipt() {
        startActivity(new Intent(ChooseMenuActivity.this, ChooseCancelMenuActivity.class));
    }

    private void clickLogout() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Blocking alert with a fixed 600 by 400 window; it cannot be dismissed by back or an outside
     * tap. Pressing OK resets the global failure message to "Connection error.", so a later alert
     * that finds no newer message shows that default.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(ChooseMenuActivity.this).create();
        alertDialog.setTitle("DBT in Fertilizer");
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setLayout(600, 400);
        alertDialog.setMessage(msg);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GlobalVariables.setFailMsg("Connection error.");
            }
        });
        alertDialog.show();
    }
}
