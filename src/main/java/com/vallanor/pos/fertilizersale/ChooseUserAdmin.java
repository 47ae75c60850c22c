/*
 * Landscape chooser between the user menu and the admin menu. It logs the agency name and TIN from
 * GlobalVariables, then builds a two-entry grid: position 0 opens ChooseMenuActivity and position
 * 1 opens ChooseAdminMenuActivity. Neither tap finishes this screen, so back from either menu
 * returns here. Exceptions thrown while starting a screen are swallowed.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class ChooseUserAdmin extends Activity {

    String TAG = "ChooseUserAdmin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_user_admin);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Both values are read from GlobalVariables as they stand when this screen is created; a
        // null is concatenated as the text "null", not thrown.
        Log.e(TAG, "Agency name......" + GlobalVariables.getAgencyName());
        Log.e(TAG, "Tin number......" + GlobalVariables.getTinNumber());

        List<GridMenuDto> GridMenuDtoList = loadMenuList();

        GridView miscellaneousMenu = findViewById(R.id.nflMenuGrid);
        miscellaneousMenu.setAdapter(new MiscellaneousAdapter(this, GridMenuDtoList));
        miscellaneousMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (position == 0) {
                        startActivity(new Intent(ChooseUserAdmin.this, ChooseMenuActivity.class));
                    } else if (position == 1) {
                        startActivity(new Intent(ChooseUserAdmin.this, ChooseAdminMenuActivity.class));
                    }
                }catch (Exception e){}
            }
        });
    }

    /**
     * The second constructor argument is empty for both entries; navigation depends only on the
     * list order.
     */
    private List<GridMenuDto> loadMenuList() {
        List<GridMenuDto> GridMenuDtoList = new ArrayList<>();

        GridMenuDto GridMenuDto1 = new GridMenuDto("User", "");
        GridMenuDto GridMenuDto2 = new GridMenuDto("Admin", "");

        GridMenuDtoList.add(GridMenuDto1);
        GridMenuDtoList.add(GridMenuDto2);

        return GridMenuDtoList;
    }

    /**
     * Default back handling only; this closes the chooser and returns to whichever screen launched
     * it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
