/*
 * Receipt acknowledgement sub-menu, held in landscape, with two grid entries. Position 0 opens
 * ReceiptAcknowledgementActivity with a "fromActivity" tag and finishes this screen. Position 1
 * opens AcknowledgeRoActivity and keeps this screen underneath. When launched with "fromActivity"
 * equal to "ReceiptAcknowledgementActivity", it shows the global failure message in a blocking
 * dialog, whose OK button resets that message to "Connection error.".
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

public class ChooseReceiptAckActivity extends Activity {

    String TAG = "ChooseReceiptAckActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_receipt_ack);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        List<GridMenuDto> GridMenuDtoList = loadMenuList();

        GridView miscellaneousMenu = findViewById(R.id.nflMenuGrid);
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        miscellaneousMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (position == 0) {
                        Intent intent = new Intent(ChooseReceiptAckActivity.this, ReceiptAcknowledgementActivity.class);
                        Bundle bundle = new Bundle();
                        // Uses the same "fromActivity" key that onCreate here reads, so the value
                        // passed back on return can select the alert.
                        bundle.putString("fromActivity","ChooseReceiptAckActivity");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing here means a return from the receipt screen needs a new launch
                        // of this activity, which is what the alert check below relies on.
                        finish();
                    } else if (position == 1) {
                        startActivity(new Intent(ChooseReceiptAckActivity.this, AcknowledgeRoActivity.class));
                    }
                }catch (Exception e){}
            }
        });
        // Missing extras or a missing key throw a NullPointerException, which is swallowed, so a
        // plain launch shows no alert. Only "ReceiptAcknowledgementActivity" matches here, unlike
        // the main menu, which also accepts the initial stock screen.
        try{
            Bundle extras = getIntent().getExtras();
            String fromActivity = extras.getString("fromActivity");
            if(fromActivity.equalsIgnoreCase("ReceiptAcknowledgementActivity"))
                showAlert(GlobalVariables.getFailMsg());
        }catch (Exception e) {}
    }

    /**
     * The empty second arguments do not affect navigation; the click listener goes by position, so
     * entry 0 must stay the older receipts and entry 1 the RO receipts.
     */
    private List<GridMenuDto> loadMenuList() {
        List<GridMenuDto> GridMenuDtoList = new ArrayList<>();

        GridMenuDto GridMenuDto1 = new GridMenuDto("Acknowledgement of receipts prior to RO module", "");
        GridMenuDto GridMenuDto2 = new GridMenuDto("Acknowledgement of RO module receipts", "");

        GridMenuDtoList.add(GridMenuDto1);
        GridMenuDtoList.add(GridMenuDto2);

        return GridMenuDtoList;
    }

    /**
     * Same non-cancelable 600 by 400 alert as the main menu. OK restores the default "Connection
     * error." text for later alerts.
     */
    private void showAlert(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(ChooseReceiptAckActivity.this).create();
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
