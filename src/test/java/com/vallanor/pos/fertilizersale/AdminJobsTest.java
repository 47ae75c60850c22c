package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs J26-J33: the admin menu's device details, users, master data update, mobile, PIN, date, app update, retailer info. */
public class AdminJobsTest extends TestSupport {

	private static final String MAC = "3C:5A:B4:21:01:01";

	/** Taps the admin menu tile with this title and opens nothing: the caller reads what the app started. */
	private void adminTile(String title) {
		ChooseAdminMenuActivity menu = open(ChooseAdminMenuActivity.class);
		GridView grid = (GridView) menu.findViewById(R.id.nflMenuGrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((GridMenuDto) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no tile " + title);
	}

	private static String wrongOtp() {
		return String.format("%06d", (Integer.parseInt(lastOtp().otp) + 1) % 1000000);
	}

	/** Taps a radio button (the app listens to its checked change, not to a click). */
	private static void choose(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
		assertTrue(((RadioButton) screen.findViewById(id)).isChecked());
	}

	private static void selectUser(AddDeleteUserActivity screen, String name) {
		choose(screen, R.id.rb_delete_user);
		Spinner users = (Spinner) screen.findViewById(R.id.spr_delete_user);
		users.setSelection(new DBHelper(screen).getUsersList().indexOf(name));
		idle();
	}

	/** How many alerts with this message are up. */
	private static long showing(String message) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	@Test
	public void j26DeviceDetailsShowTheStoredMac() throws Exception {
		loggedIn("2100101");
		app.getSharedPreferences("DBT_POS", 0).edit().putString("MacId", MAC).commit();
		adminTile("Device Details");
		Activity screen = openNext();
		assertEquals(MAC, ((TextView) screen.findViewById(R.id.deviceId)).getText().toString());
	}

	@Test
	public void j27AddsAnAadhaarUserWithFingerAndDeletesIt() throws Exception {
		loggedIn("2100101");
		adminTile("Maintenance");
		AddDeleteUserActivity screen = (AddDeleteUserActivity) openNext();
		choose(screen, R.id.rb_add_user);
		type(screen, R.id.et_add_user_aaddha_no, "683140597216");
		type(screen, R.id.et_add_username, "Anita Mohanty");
		type(screen, R.id.et_add_mobileno, "9437000103");
		screen.clickAddUser(null);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // consent: Agree
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // finger: Scan
		waitFor("the request", () -> !screen.progressBar.isShowing());
		assertEquals("the answer's own alert and the result's", 2, showing("User added successfully"));
		assertEquals("User added successfully", alertMessage());
		assertEquals("2", retailer("2100101").userByAadhaar("683140597216").type);
		assertTrue(new DBHelper(app).getUsersList().contains("Anita Mohanty"));

		selectUser(screen, "Anita Mohanty");
		screen.onClickDelete(null);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("User deleted successfully", alertMessage());
		assertNull(retailer("2100101").userByAadhaar("683140597216"));
		assertNotNull(retailer("2100101").userByAadhaar("628193057418"));
		assertFalse(new DBHelper(app).getUsersList().contains("Anita Mohanty"));
	}

	@Test
	public void j27AddsAUserByOtpAndDeletesIt() throws Exception {
		loggedIn("3600202");
		AddDeleteUserActivity screen = open(AddDeleteUserActivity.class);
		choose(screen, R.id.rb_add_user);
		type(screen, R.id.et_add_username, "Kavya Reddy");
		type(screen, R.id.et_add_mobileno, "9849000203");
		click(screen, R.id.bt_get_otp);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		type(screen, R.id.et_otp, lastOtp().otp);
		screen.clickAddUser(null);
		assertEquals("User added successfully", alertMessage());
		assertEquals("Kavya Reddy", retailer("3600202").userByMobile("9849000203").name);
		assertTrue(new DBHelper(app).getUsersList().contains("Kavya Reddy"));

		selectUser(screen, "Kavya Reddy");
		screen.onClickDelete(null);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("User deleted successfully", alertMessage());
		assertNull(retailer("3600202").userByMobile("9849000203"));
		assertFalse(new DBHelper(app).getUsersList().contains("Kavya Reddy"));
	}

	@Test
	public void j27ASecondOtpRequestThatFailsIsNotShownAsSent() throws Exception {
		loggedIn("3600202");
		AddDeleteUserActivity screen = open(AddDeleteUserActivity.class);
		choose(screen, R.id.rb_add_user);
		type(screen, R.id.et_add_username, "Kavya Reddy");
		type(screen, R.id.et_add_mobileno, "9849000203");
		click(screen, R.id.bt_get_otp);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		GlobalVariables.setWebServiceURL("127.0.0.1:1/mFMS2.0"); // no server there
		click(screen, R.id.bt_get_otp);
		assertEquals("Connection error. Please try again.", alertMessage());
	}

	@Test
	public void j27UserMistakesShowTheCodesMessages() throws Exception {
		loggedIn("2100101");
		AddDeleteUserActivity screen = open(AddDeleteUserActivity.class);
		choose(screen, R.id.rb_add_user);
		type(screen, R.id.et_add_user_aaddha_no, "683140597217");
		type(screen, R.id.et_add_username, "Anita Mohanty");
		type(screen, R.id.et_add_mobileno, "9437000103");
		screen.clickAddUser(null);
		assertEquals("Invalid AADHAAR Number", ((EditText) screen.findViewById(R.id.et_add_user_aaddha_no)).getError().toString());
		type(screen, R.id.et_add_user_aaddha_no, "683140597216");
		type(screen, R.id.et_add_username, "");
		screen.clickAddUser(null);
		assertEquals("Cannot be left blank", ((EditText) screen.findViewById(R.id.et_add_username)).getError().toString());
		type(screen, R.id.et_add_username, "Anita Mohanty");
		type(screen, R.id.et_add_mobileno, "");
		screen.clickAddUser(null);
		assertEquals("Cannot be left blank", ((EditText) screen.findViewById(R.id.et_add_mobileno)).getError().toString());

		choose(screen, R.id.rb_delete_user);
		screen.onClickDelete(null);
		assertEquals("Please Select User", alertMessage());

		DBHelper db = new DBHelper(app);
		for (String[] user : new String[][]{{"628193057418", "Sunita Sahoo"}, {"683140597216", "Anita Mohanty"}}) {
			ContentValues row = new ContentValues();
			row.put("userstable_adhar", user[0]);
			row.put("userstable_name", user[1]);
			row.put("userstable_type", "2");
			db.insertUser(row);
		}
		choose(screen, R.id.rb_add_user);
		assertEquals("Maximum 2 Users are allowed", alertMessage());
	}

	@Test
	public void j28MasterDataUpdateStoresNewCompanyPlantAndProduct() throws Exception {
		loggedIn("2100101");
		adminTile("Maintenance");
		Activity screen = openNext();
		click(screen, R.id.updateComp);
		assertEquals("Company Updated Successfully", alertMessage());
		click(screen, R.id.updatePlant);
		assertEquals("Plant Updated Successfully", alertMessage());
		click(screen, R.id.updateProduct);
		assertEquals("Product Updated Successfully", alertMessage());
		click(screen, R.id.updateComp);
		waitFor("the request", () -> !((AddDeleteUserActivity) screen).progressBar.isShowing());
		assertEquals("the answer's own alert and the result's", 2, showing("No new company to update"));

		DBHelper db = new DBHelper(app);
		Cursor names = db.getCompanyPlantProductName("103", "1031", "16");
		assertEquals("SAGL|Haldia Plant|NPK 20:20:0:13", names.getString(0) + "|" + names.getString(1) + "|" + names.getString(2));
		names.close();
		assertEquals("[Select Plant, SAGL-HLD]", db.getPlantsNameListAndSelectedCompanyId("SAGL").toString());

		// the new product can be chosen for stock, and its stock reaches the server
		CompanyWiseSelectionActivity stock = open(CompanyWiseSelectionActivity.class);
		TableRow row = (TableRow) ((TableLayout) stock.findViewById(R.id.tbl_initialStock_manual)).getChildAt(1);
		choose(row.getChildAt(0), "SAGL");
		choose(row.getChildAt(1), "SAGL-HLD");
		choose(row.getChildAt(2), "NPK 20:20:0:13");
		choose(row.getChildAt(3), "50 KG BAG");
		((EditText) row.getChildAt(4)).setText("10");
		assertTrue(row.getChildAt(5).performClick());
		stock.clickSubmit(null);
		assertEquals("Opening stock updated successfully for 1 product(s)", alertMessage());
		assertEquals(0.5, server().stock("2100101", "16"), 1e-9);
	}

	@Test
	public void j29UpdatesTheMobileNumber() throws Exception {
		loggedIn("2100101");
		adminTile("Update Mobile");
		Activity screen = openNext();
		type(screen, R.id.oldMobNoValue, "9437000101");
		type(screen, R.id.newMobNoValue, "9437000199");
		click(screen, R.id.genOtpButMobUpdt);
		assertEquals("OTP sent to the new mobile number", alertMessage());
		type(screen, R.id.otpTxtMobUpdt, lastOtp().otp);
		click(screen, R.id.subButMobUpdt);
		assertEquals("Mobile number updated successfully", alertMessage());
		assertEquals("9437000199", retailer("2100101").mobile);
		assertEquals("9437000199", new DBHelper(app).getMobileNumber());
	}

	@Test
	public void j30UpdatesThePosPin() throws Exception {
		loggedIn("2100101");
		adminTile("Update Pos Pin");
		Activity screen = openNext();
		type(screen, R.id.oldPosPin, "1234");
		type(screen, R.id.mobNoValue, "9437000101");
		click(screen, R.id.genOtpButPinUpdt);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		type(screen, R.id.otpTxtPinUpdt, lastOtp().otp);
		type(screen, R.id.newPinVal, "8642");
		type(screen, R.id.newPinConfirmVal, "8642");
		click(screen, R.id.subButPinUpdt);
		assertEquals("POS PIN updated successfully", alertMessage());
		assertEquals("8642", retailer("2100101").pin);
		assertEquals("8642", new DBHelper(app).getRetailerPin());
	}

	@Test
	public void j29j30RefusedOtpAndPinMismatchShowTheCodesMessages() throws Exception {
		loggedIn("2100101");
		UpdateMobileActivity mobile = open(UpdateMobileActivity.class);
		type(mobile, R.id.oldMobNoValue, "9437000101");
		type(mobile, R.id.newMobNoValue, "9437000199");
		click(mobile, R.id.genOtpButMobUpdt);
		alertMessage();
		type(mobile, R.id.otpTxtMobUpdt, wrongOtp());
		click(mobile, R.id.subButMobUpdt);
		assertEquals("INVALID_OTP. OTP ENTERED IS WRONG", alertMessage());
		assertEquals("9437000101", retailer("2100101").mobile);

		UpdatePinActivity pin = open(UpdatePinActivity.class);
		type(pin, R.id.oldPosPin, "1234");
		type(pin, R.id.mobNoValue, "9437000101");
		click(pin, R.id.genOtpButPinUpdt);
		alertMessage();
		type(pin, R.id.otpTxtPinUpdt, lastOtp().otp);
		type(pin, R.id.newPinVal, "8642");
		type(pin, R.id.newPinConfirmVal, "8643");
		click(pin, R.id.subButPinUpdt);
		assertEquals("Pin does not match the confirm pin", alertMessage());
		type(pin, R.id.otpTxtPinUpdt, wrongOtp());
		type(pin, R.id.newPinVal, "8642");
		type(pin, R.id.newPinConfirmVal, "8642");
		click(pin, R.id.subButPinUpdt);
		assertEquals("INVALID_OTP. OTP ENTERED IS WRONG", alertMessage());
		assertEquals("1234", retailer("2100101").pin);
		assertEquals("1234", new DBHelper(app).getRetailerPin());
	}

	@Test
	public void j29j30ASecondOtpRequestThatFailsIsNotShownAsSent() throws Exception {
		loggedIn("2100101");
		UpdateMobileActivity mobile = open(UpdateMobileActivity.class);
		type(mobile, R.id.oldMobNoValue, "9437000101");
		type(mobile, R.id.newMobNoValue, "9437000199");
		click(mobile, R.id.genOtpButMobUpdt);
		assertEquals("OTP sent to the new mobile number", alertMessage());
		GlobalVariables.setWebServiceURL("127.0.0.1:1/mFMS2.0"); // no server there
		click(mobile, R.id.genOtpButMobUpdt);
		waitFor("the request", () -> !mobile.progressBar.isShowing());
		assertNull("told the OTP was sent", ShadowAlertDialog.getLatestAlertDialog());

		UpdatePinActivity pin = open(UpdatePinActivity.class);
		type(pin, R.id.oldPosPin, "1234");
		type(pin, R.id.mobNoValue, "9437000101");
		click(pin, R.id.genOtpButPinUpdt);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		GlobalVariables.setWebServiceURL("127.0.0.1:1/mFMS2.0");
		click(pin, R.id.genOtpButPinUpdt);
		waitFor("the request", () -> !pin.progressBar.isShowing());
		assertNull("told the OTP was sent", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void j31SetDateTimeAsksForTheDateSettings() throws Exception {
		loggedIn("2100101");
		adminTile("Set Date/Time");
		assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void j32UpdateAppFetchesTheApkOverFtpAndRefusesAnUnsignedOne() throws Exception {
		loggedIn("2100101");
		adminTile("Update App");
		File apk = new File(mfms(), "fertilizer_vallanor_big.apk");
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the download", () -> apk.length() > 0 && pool.getActiveCount() == 0);
		assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).startsWith("stand-in update file"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNull("install prompt for an unsigned file: " + started, started);
		idle();
		assertFalse("spinner left up", ShadowDialog.getLatestDialog().isShowing());
		assertEquals("App update failed. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j33RetailerInfoFormOpens() throws Exception {
		loggedIn("2100101");
		app.getSharedPreferences("DBT_POS", 0).edit().putString("MacId", MAC).commit();
		Activity screen = open(RetailerInfoActivity.class);
		for (int id : new int[]{R.id.retAddrOne, R.id.retAddrTwo, R.id.retAddrThree, R.id.retAddrFour, R.id.mobileNoEt, R.id.gstNoEt}) {
			assertTrue(screen.findViewById(id).isShown());
		}
		assertEquals(MAC, GlobalVariables.getMacId());
		click(screen, R.id.save);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
