/*
 * Routes at start-up: with no stored retailer it opens GetUidStatusRegActivity; with a retailer
 * but no Aadhaar id it opens AadhaarVerifyActivity; otherwise it opens WelcomeActivity. It
 * finishes itself in each case, so Back does not return here.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CheckActivity extends Activity {
	String TAG = "CheckActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check);

		// Stores the Resources globally before any other screen runs.
		GlobalVariables.setResources(getResources());

		Log.e(TAG, "retailer exist..."
				+ new DBHelper(CheckActivity.this).checkForRetailerExist());
		if (!new DBHelper(CheckActivity.this).checkForRetailerExist()) {
			finish();
			startActivity(new Intent(CheckActivity.this,
					GetUidStatusRegActivity.class));
		} else {
			Log.e(TAG,
					"aadhar id exist..."
							+ new DBHelper(CheckActivity.this)
									.checkForAadharIdExist());
			if (!new DBHelper(CheckActivity.this).checkForAadharIdExist()) {
				finish();
				startActivity(new Intent(CheckActivity.this,
						AadhaarVerifyActivity.class));
			} else {
				finish();
				startActivity(new Intent(CheckActivity.this,
						WelcomeActivity.class));
			}
		}
	}
}
