package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Modify Bill menu: Cancel Bill (position 0) or Cancel Receipt (position 1).
 */
public class ChooseCancelMenuActivity extends Activity {

    String TAG = "ChooseCancelMenuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_cancel_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        List<GridMenuDto> GridMenuDtoList = loadMenuList();

        GridView miscellaneousMenu = (GridView) findViewById(R.id.nflMenuGrid);
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        miscellaneousMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (position == 0) {
                        startActivity(new Intent(ChooseCancelMenuActivity.this, CancelBillActivity.class));
                    } else if (position == 1) {
                        startActivity(new Intent(ChooseCancelMenuActivity.this, CancelReceiptActivity.class));
                    }
                }catch (Exception e){}
            }
        });
    }

    /**
     * The order must stay Cancel Bill then Cancel Receipt to match the position checks.
     */
    private List<GridMenuDto> loadMenuList() {
        List<GridMenuDto> GridMenuDtoList = new ArrayList<>();

        GridMenuDto GridMenuDto1 = new GridMenuDto("Cancel Bill", "");
        GridMenuDto GridMenuDto2 = new GridMenuDto("Cancel Receipt", "");

        GridMenuDtoList.add(GridMenuDto1);
        GridMenuDtoList.add(GridMenuDto2);

        return GridMenuDtoList;
    }
}
