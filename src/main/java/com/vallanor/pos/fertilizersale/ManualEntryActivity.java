/*
 * Collects buyer identity and address by hand when no ID card is scanned, then opens the sale
 * screen. The ID-type spinner enables the ID field; confirming the ID reveals the buyer section
 * and wires a state, district, sub-district and village cascade, where each choice reloads the
 * next spinner from DBHelper. Submit validates every field in screen order, copies the values into
 * the static GlobalVariables store, and hands off to SaleFertilizerActivity. The sale screen reads
 * the buyer only from that shared store, so it must be filled before the hand-off.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class ManualEntryActivity extends Activity {
	public Spinner spr_id,spr_state,spr_dist,spr_subdist,spr_village;
	public EditText et_id,et_buyer,et_father;
	public Button bt_done,bt_submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_entry);

		DBHelper db = new DBHelper(ManualEntryActivity.this);
		// Runs once before any view is bound, so later DBHelper lookups in this screen start from
		// whatever state it sets up.
		db.initializeMachineVariablesFromDB();

		spr_state = findViewById(R.id.spr_state);
		spr_dist = findViewById(R.id.spr_district);
		spr_subdist = findViewById(R.id.spr_subdist);
		spr_village = findViewById(R.id.spr_village);

		et_id = findViewById(R.id.et_reg_id);
		// The ID field cannot take touch focus until onIDSelected sees a real ID type, so nothing
		// can be typed before a type is chosen.
		et_id.setFocusableInTouchMode(false);
		et_buyer = findViewById(R.id.et_reg_buyername);
		et_father = findViewById(R.id.et_reg_buyer_fathername);

		bt_done = findViewById(R.id.bt_id_done);
		bt_submit = findViewById(R.id.bt_reg_submit);

		spr_id = findViewById(R.id.spr_reg_id);
		// The listener fires whenever the spinner's selection is set, including the first item
		// once the adapter is attached, so the placeholder check in onIDSelected must cope with an
		// early call.
		spr_id.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				onIDSelected(arg0.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}

	/**
	 * "SELECT ID" is the placeholder entry: choosing it turns the ID field and Done button back
	 * off, and any other entry turns them on and records the type globally. Switching back to the
	 * placeholder does not clear an ID type stored earlier.
	 */
	public void onIDSelected(String idtype) {
		if (!idtype.equals("SELECT ID")) {
			bt_done.setEnabled(true);
			et_id.setEnabled(true);
			et_id.setFocusableInTouchMode(true);
			GlobalVariables.setIdType(idtype);
		}
		else {
			bt_done.setEnabled(false);
			et_id.setEnabled(false);
			et_id.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Takes a View, so it can serve as a click handler. A blank ID only shows an inline error;
	 * otherwise the ID controls are locked, so the ID can't change after the address cascade is
	 * built.
	 */
	public void onClickDoneId(View v) {
		if(et_id.getText().toString().isEmpty())
			et_id.setError("Cannot be left blank");
		else {
			spr_id.setEnabled(false);
			et_id.setEnabled(false);
			bt_done.setEnabled(false);
			GlobalVariables.setIdNumber(et_id.getText().toString());

			LinearLayout ll = findViewById(R.id.layout_buyerdetails);
			ll.setVisibility(View.VISIBLE);
			ll = findViewById(R.id.layout_reg_submit);
			ll.setVisibility(View.VISIBLE);

			// States are loaded before the listeners are attached, and each listener only fills
			// the level below it. The district, sub-district and village spinners therefore stay
			// empty until a state is chosen.
			loadStateData(spr_state);
			spr_state.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					onStateSelected(arg0.getSelectedItem().toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			spr_dist.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					onDistrictSelected(arg0.getSelectedItem().toString());
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			spr_subdist.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					onSubDistrictSelected(arg0.getSelectedItem().toString());
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			spr_village.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					onVillageSelected(arg0.getSelectedItem().toString());
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}
	}

	public void loadStateData(Spinner spr) {
		DBHelper db = new DBHelper(ManualEntryActivity.this);
		List<String> companyNameList = db.getStateNames();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_item,companyNameList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spr.setAdapter(dataAdapter);
	}
	/**
	 * Picking a real state fills the districts and clears both lower spinners. For example,
	 * switching from state A to state B drops A's sub-districts and villages, so a village from A
	 * cannot stay selected under B. Choosing the placeholder changes nothing.
	 */
	public void onStateSelected(String state_name) {
		if (!state_name.equals("Select State")) {
			DBHelper db = new DBHelper(ManualEntryActivity.this);
			List<String> companyNameList = db.getStateIdDistrictNames(state_name);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getApplicationContext(),android.R.layout.simple_spinner_item,companyNameList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spr_dist.setAdapter(dataAdapter);
			spr_subdist.setAdapter(null);
			spr_village.setAdapter(null);
		}
	}
	/**
	 * Same pattern one level down: new sub-districts are loaded and the village list is emptied,
	 * so it can only refill from the new sub-district.
	 */
	public void onDistrictSelected(String dist_name) {
		if (!dist_name.equals("Select District")) {
			DBHelper db = new DBHelper(ManualEntryActivity.this);
			List<String> companyNameList = db.getDistrictIdSubDistrictNames(dist_name);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getApplicationContext(),android.R.layout.simple_spinner_item,companyNameList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spr_subdist.setAdapter(dataAdapter);
			spr_village.setAdapter(null);
		}
	}
	public void onSubDistrictSelected(String subdist_name) {
		if (!subdist_name.equals("Select Sub-District")) {
			DBHelper db = new DBHelper(ManualEntryActivity.this);
			List<String> companyNameList = db.getSubDistrictIdVillageNames(subdist_name);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getApplicationContext(),android.R.layout.simple_spinner_item,companyNameList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spr_village.setAdapter(dataAdapter);
		}
	}
	/**
	 * Runs a village lookup in DBHelper for a real village; the value it returns is not stored
	 * here.
	 */
	public void onVillageSelected(String vil_name) {
		if (!vil_name.equals("Select Village")) {
			DBHelper db = new DBHelper(ManualEntryActivity.this);
			db.getVillageId(vil_name);
		}
	}


	/**
	 * Checks run in screen order and stop at the first problem. Text fields get an inline error;
	 * an unchosen spinner, matched by its placeholder text, gets a toast.
	 */
	public void onClickSubmit(View v) {
		if(et_buyer.getText().toString().isEmpty())
			et_buyer.setError("Cannot be blank");
		else if (et_father.getText().toString().isEmpty())
			et_father.setError("Cannot be blank");
		else if (spr_state.getSelectedItem().toString().equals("Select State"))
			Toast.makeText(ManualEntryActivity.this, "Select State", Toast.LENGTH_SHORT).show();
		else if (spr_dist.getSelectedItem().toString().equals("Select District"))
			Toast.makeText(ManualEntryActivity.this, "Select District", Toast.LENGTH_SHORT).show();
		else if (spr_subdist.getSelectedItem().toString().equals("Select Sub-District"))
			Toast.makeText(ManualEntryActivity.this, "Select Sub-District", Toast.LENGTH_SHORT).show();
		else if (spr_village.getSelectedItem().toString().equals("Select Village"))
			Toast.makeText(ManualEntryActivity.this, "Select Village", Toast.LENGTH_SHORT).show();
		else {
			GlobalVariables.setBuyerName(et_buyer.getText().toString());
			GlobalVariables.setBuyerFatherName(et_father.getText().toString());

			GlobalVariables.setStateName(spr_state.getSelectedItem().toString());
			GlobalVariables.setDistrictName(spr_dist.getSelectedItem().toString());
			GlobalVariables.setSubDistrictName(spr_subdist.getSelectedItem().toString());
			GlobalVariables.setVillageName(spr_village.getSelectedItem().toString());

			// The typed ID number is also stored as the buyer's Aadhaar number. Cultivated land is
			// fixed at "0.0" because this form has no input for it.
			GlobalVariables.setBuyerAdharNumber(et_id.getText().toString());
			GlobalVariables.setCultivatedLand("0.0");

			// This screen is finished before the sale screen starts, so Back from the sale screen
			// does not return to this form.
			finish();
			startActivity(new Intent(this,SaleFertilizerActivity.class));
		}
	}
}
