/*
 * Collects buyer details for a fertilizer sale without Aadhaar: the buyer name, an EPIC or KCC
 * number chosen by radio buttons and, when the DB flag isAadhaarEnabled is Yes, an enrollment
 * number. onCreate binds the views, loads retailer and Aadhaar settings from DBHelper into
 * GlobalVariables and fields, then wires the listeners. The ID field's input filters are
 * reinstalled on focus, on radio change and on every text change, chosen by epicKccFlag and the
 * current length. Next validates the fields and, on success, stores them in GlobalVariables and
 * opens SaleFertilizerWithoutAadhaarActivity.
 */
package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class FertilizerSaleWithoutAadhaarActivity extends Activity implements View.OnFocusChangeListener {

	EditText farmerName, epi_kcc, enrollmentNo;
	private ProgressDialog progressDialog =null;
	/**
	 * Cleared by the Owner radio, and Next only proceeds while it is true. It starts true, so a
	 * sale can go ahead before any radio is touched.
	 */
	boolean photoIdMatch =true;
	LinearLayout enollLay;
	TextView aadhaarEnrollTv;
	/**
	 * Selects the ID rules. EPIC takes uppercase letters while the field holds at most two
	 * characters, then a numeric keyboard with a 10-char cap; KCC takes a numeric keyboard with a
	 * 16-char cap.
	 */
	String epicKccFlag = "EPIC";
	/**
	 * Set by getValues and compared case-insensitively with Yes, so a null from DBHelper would
	 * throw in getValues and in clickSaleWithoutAadhaarNext.
	 */
	String isAadhaarEnabled="";
    String TAG = "SaleWithoutAadhaar";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale_without_uid);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // findViews must run before getValues, which sets enollLay's visibility.
        findViews();
        getValues();
		initializeMachineVariables();
		SetRadioButtons();
		SetEpiKccRadioButtons();
	}

	private void findViews() {

		progressDialog = new ProgressDialog(this);
		farmerName = findViewById(R.id.et_farmerName);
		farmerName.setFocusable(true);
		farmerName.setOnFocusChangeListener(this);
		enrollmentNo =findViewById(R.id.et_aadhaar_enrollment);
		aadhaarEnrollTv = findViewById(R.id.aadhaarEnrollNo);
		epi_kcc=findViewById(R.id.et_epi_kcc);
		epi_kcc.setOnFocusChangeListener(this);
		enollLay=findViewById(R.id.enrollLayId);
		
	}

    /**
     * Publishes the retailer ID and PIN to GlobalVariables for later screens, and shows the
     * enrollment row only when the flag is Yes in any letter case.
     */
    private void getValues() {
        DBHelper dbHelper = new DBHelper(FertilizerSaleWithoutAadhaarActivity.this);
        GlobalVariables.setRetailerID(dbHelper.getRetailerId());
        GlobalVariables.setRetailerPIN(dbHelper.getRetailerPin());
		isAadhaarEnabled=dbHelper.getIsAadhaarEnabled();
        dbHelper.close();
		if(isAadhaarEnabled.equalsIgnoreCase("Yes"))
		{
			enollLay.setVisibility(View.VISIBLE);
		}
		else
		{
			enollLay.setVisibility(View.GONE);
		}
    }

	private void initializeMachineVariables(){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.initializeMachineVariablesFromDB();
	}
	
	/**
	 * Checking Self sets photoIdMatch and enables Next. Checking Owner clears it and shows an
	 * alert whose OK finishes the activity. When Owner becomes unchecked, its own listener also
	 * enables Next, so both listeners can reach goForSale.
	 */
	private void SetRadioButtons() {
		RadioButton radioSelf = findViewById(R.id.rb_self);
		RadioButton radioOwner = findViewById(R.id.rb_owner);
		radioSelf.setEnabled(true);
		radioOwner.setEnabled(true);
		radioSelf.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				if (b.isChecked()) {
					photoIdMatch =true;
					goForSale();
				}
				else photoIdMatch =false;
			}
		});
		radioOwner.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				if (b.isChecked()) {
					photoIdMatch =false;
					showPhotoIdAlert("Advice Buyer To Bring Another Photo Id");
				}
				else{
					photoIdMatch =true;
					goForSale();
				}	

			}
		});
	}

	/**
	 * Choosing EPIC or KCC clears the ID field, then installs that type's filter and input type.
	 */
	private void SetEpiKccRadioButtons() {
		final RadioButton radioEpic = findViewById(R.id.rb_epic);
		final RadioButton radioKcc = findViewById(R.id.rb_kcc);
		radioEpic.setEnabled(true);
		radioKcc.setEnabled(true);
		radioEpic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				if (b.isChecked()) {
					epicKccFlag = "EPIC";
					epi_kcc.setEnabled(true);
					epi_kcc.setText("");
					// The field was cleared just above, so p is empty here and this branch always
					// installs the uppercase-letter filter.
					final String p = epi_kcc.getText().toString().trim();
					if(p.length() <= 2) {
						InputFilter filter = new InputFilter() {
							// Returning "" drops the whole inserted span if any character is not
							// an uppercase letter, while null keeps the input. For example, typing
							// "a" is rejected and "A" is kept.
							public CharSequence filter(CharSequence source, int start, int end,
													   Spanned dest, int dstart, int dend) {
								for (int i = start; i < end; i++) {
									if (!Character.isLetter(source.charAt(i))) {
										return "";
									}
									else if (!Character.isUpperCase(source.charAt(i))) {
										return "";
									}
								}
								return null;
							}
						};
						// setFilters replaces the whole filter array, so any length cap from the
						// previous ID type is dropped.
						epi_kcc.setFilters(new InputFilter[]{filter});
						epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					} else {
						int maxLengthofEditText = 10;
						epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
						epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
				}
			}
		});

		radioKcc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean flag) {
				if (b.isChecked()) {
					epicKccFlag = "KCC";
					epi_kcc.setEnabled(true);
					epi_kcc.setText("");
					// The KCC field gets a 16-char cap, and Next rejects anything shorter, so a
					// KCC must be exactly 16 characters.
					int maxLengthofEditText = 16;
					epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
					epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
		});

		// Re-chooses the filter after every change, which sets the EPIC layout. "A" and "AB"
		// (length 2) keep the letter filter, so a third digit is rejected. Typing "ABC" passes,
		// and the length 3 switches the field to the numeric, 10-char setup. Deleting back to two
		// characters restores the letter filter.
		epi_kcc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (epicKccFlag.equalsIgnoreCase("EPIC")) {
					final String p = epi_kcc.getText().toString().trim();
					if(p.length() <= 2) {
						InputFilter filter = new InputFilter() {
							public CharSequence filter(CharSequence source, int start, int end,
													   Spanned dest, int dstart, int dend) {
								for (int i = start; i < end; i++) {
									if (!Character.isLetter(source.charAt(i))) {
										return "";
									}
									else if (!Character.isUpperCase(source.charAt(i))) {
										return "";
									}
								}
								return null;
							}
						};
						epi_kcc.setFilters(new InputFilter[]{filter});
						epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					} else {
						int maxLengthofEditText = 10;
						epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
						epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
				} else if (epicKccFlag.equalsIgnoreCase("KCC")){
					int maxLengthofEditText = 16;
					epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
					epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		// Reinstalls the letters-and-spaces filter on every change. The regex is tested against
		// the whole inserted text, so a pasted "Ram 2" is dropped entirely while "Ram" is kept.
		farmerName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				farmerName.setFilters(new InputFilter[] {
						new InputFilter()
						{
							@Override public CharSequence filter(CharSequence cs, int start,
																 int end, Spanned spanned, int dStart, int dEnd)
							{
								// only allow letters and spaces
								if (!cs.equals("") && !cs.toString().matches("[a-zA-Z ]+"))
								{
									return "";
								}

								return cs;
							}

						}
				});

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Installs the same filters when a field gains focus, so the rules also apply to text already
	 * in the field before any further edit.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId()== R.id.et_epi_kcc && hasFocus) {
			if (epicKccFlag.equalsIgnoreCase("EPIC")) {
				final String p = epi_kcc.getText().toString().trim();
				if(p.length() <= 2) {
					InputFilter filter = new InputFilter() {
						public CharSequence filter(CharSequence source, int start, int end,
												   Spanned dest, int dstart, int dend) {
							for (int i = start; i < end; i++) {
								if (!Character.isLetter(source.charAt(i))) {
									return "";
								}
								else if (!Character.isUpperCase(source.charAt(i))) {
									return "";
								}
							}
							return null;
						}
					};
					epi_kcc.setFilters(new InputFilter[]{filter});
					epi_kcc.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else {
					int maxLengthofEditText = 10;
					epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
					epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			} else if (epicKccFlag.equalsIgnoreCase("KCC")){
				int maxLengthofEditText = 16;
				epi_kcc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
				epi_kcc.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		} else if (v.getId()== R.id.et_farmerName && hasFocus) {
			farmerName.setFilters(new InputFilter[] {
					new InputFilter()
					{
						@Override public CharSequence filter(CharSequence cs, int start,
															 int end, Spanned spanned, int dStart, int dEnd)
						{
							// only allow letters and spaces
							if (!cs.equals("") && !cs.toString().matches("[a-zA-Z ]+"))
							{
								return "";
							}

							return cs;
						}

					}
			});
		}
	}
	
	/**
	 * Enables Next and swaps its background. It is called only from the radio listeners, so Next
	 * keeps the state set by the layout until a radio triggers this.
	 */
	public void goForSale() {
		Button bt_next;
		bt_next = findViewById(R.id.btnSaleWithoutAadhaarNext);
		bt_next.setEnabled(true);
		bt_next.setBackgroundResource(R.drawable.menu);	
	}

	public void clickSaleWithoutAadhaarBack (View v) {
		finish();
	}
	
    /**
     * Checks run in order and stop at the first failure, showing its alert. With Aadhaar enabled,
     * the enrollment number must be non-blank and at least 14 characters long before the ID is
     * checked. EPIC needs at least 10 characters, which its filter also caps at 10, and KCC needs
     * at least 16. The length checks use the untrimmed text.
     */
    public void clickSaleWithoutAadhaarNext (View v) {
		if(isAadhaarEnabled.equalsIgnoreCase("yes"))
		{
			if (farmerName.getText().toString().trim().equalsIgnoreCase("")) {
				showAlert("Please Enter Buyer Name");
			} else if (enrollmentNo.getText().toString().trim().equalsIgnoreCase("")) {
				showAlert("Please Enter Enrollment Number");
			}
			else if(enrollmentNo.getText().toString().length()<14)
			{
				showAlert("Please Enter Correct Enrollment Number");
			}
			else if(epicKccFlag.equalsIgnoreCase("EPIC")){
				if (epi_kcc.getText().toString().trim().equalsIgnoreCase("")) {
					showAlert("Please Enter EPIC");
				}
				else if(epi_kcc.getText().toString().length()<10)
				{
					showAlert("Please Enter Correct EPIC");
				}
				else {
					if(photoIdMatch) {
						// Values reach the next screen through GlobalVariables rather than the
						// intent. This screen is finished so that back does not return to it.
						GlobalVariables.setFarmerName(farmerName.getText().toString());
						GlobalVariables.setEnrollmentNo(enrollmentNo.getText().toString());
						GlobalVariables.setEpiKcc(epi_kcc.getText().toString());
						GlobalVariables.setOtherIdType(epicKccFlag);
						finish();
						startActivity(new Intent(FertilizerSaleWithoutAadhaarActivity.this, SaleFertilizerWithoutAadhaarActivity.class));
					}
					else{
						showPhotoIdAlert("Advice Buyer To Bring Another Photo Id");
					}
				}
			} else if (epicKccFlag.equalsIgnoreCase("KCC")){
				if (epi_kcc.getText().toString().trim().equalsIgnoreCase("")) {
					showAlert("Please Enter KCC");
				}
				else if(epi_kcc.getText().toString().length()<16)
				{
					showAlert("Please Enter Correct KCC");
				}
				else{
					if(photoIdMatch) {
						GlobalVariables.setFarmerName(farmerName.getText().toString());
						GlobalVariables.setEnrollmentNo(enrollmentNo.getText().toString());
						GlobalVariables.setEpiKcc(epi_kcc.getText().toString());
						GlobalVariables.setOtherIdType(epicKccFlag);
						finish();
						startActivity(new Intent(FertilizerSaleWithoutAadhaarActivity.this, SaleFertilizerWithoutAadhaarActivity.class));
					}
					else{
						showPhotoIdAlert("Advice Buyer To Bring Another Photo Id");
					}
				}
			}

		}
		else
		{
			// Without Aadhaar the enrollment checks are skipped, but the enrollment field's text,
			// possibly empty, is still stored on success.
			if (farmerName.getText().toString().trim().equalsIgnoreCase("")) {
				showAlert("Please Enter Buyer Name");
			}
			else if(epicKccFlag.equalsIgnoreCase("EPIC")){
				if (epi_kcc.getText().toString().trim().equalsIgnoreCase("")) {
					showAlert("Please Enter EPIC");
				}
				else if(epi_kcc.getText().toString().length()<10)
				{
					showAlert("Please Enter Correct EPIC");
				}
				else {
					if(photoIdMatch) {
						GlobalVariables.setFarmerName(farmerName.getText().toString());
						GlobalVariables.setEnrollmentNo(enrollmentNo.getText().toString());
						GlobalVariables.setEpiKcc(epi_kcc.getText().toString());
						GlobalVariables.setOtherIdType(epicKccFlag);
						finish();
						startActivity(new Intent(FertilizerSaleWithoutAadhaarActivity.this, SaleFertilizerWithoutAadhaarActivity.class));
					}
					else{
						showPhotoIdAlert("Advice Buyer To Bring Another Photo Id");
					}
				}
			} else if (epicKccFlag.equalsIgnoreCase("KCC")){
				if (epi_kcc.getText().toString().trim().equalsIgnoreCase("")) {
					showAlert("Please Enter KCC");
				}
				else if(epi_kcc.getText().toString().length()<16)
				{
					showAlert("Please Enter Correct KCC");
				}
				else{
					if(photoIdMatch) {
						GlobalVariables.setFarmerName(farmerName.getText().toString());
						GlobalVariables.setEnrollmentNo(enrollmentNo.getText().toString());
						GlobalVariables.setEpiKcc(epi_kcc.getText().toString());
						GlobalVariables.setOtherIdType(epicKccFlag);
						finish();
						startActivity(new Intent(FertilizerSaleWithoutAadhaarActivity.this, SaleFertilizerWithoutAadhaarActivity.class));
					}
					else{
						showPhotoIdAlert("Advice Buyer To Bring Another Photo Id");
					}
				}
			}
		}
	}

	private void hideSoftKeyboard(View v) {
	      InputMethodManager imm =(InputMethodManager)
	      this.getSystemService(Service.INPUT_METHOD_SERVICE);
	      imm.hideSoftInputFromWindow(v.getWindowToken(),
	      InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
    private void showProgressBar(){
    	progressDialog = ProgressDialog.show(this, "Loading", "Please Wait...");
    }
    
    private void dismissProgressBar(){
    	progressDialog.dismiss();
    }

	/**
	 * Shows a non-cancelable 600x400 dialog whose OK only dismisses it, leaving the form open for
	 * correction.
	 */
	private void showAlert(String msg){
	  	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setLayout(600, 400);

		// Setting Dialog Message
		alertDialog.setMessage(msg);

		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Same dialog as showAlert, but OK also finishes the activity, ending this sale attempt.
	 */
	private void showPhotoIdAlert(String msg){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DBT in Fertilizer");
		alertDialog.setCancelable(false);
		alertDialog.getWindow().setLayout(600, 400);

		// Setting Dialog Message
		alertDialog.setMessage(msg);

		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}
}
