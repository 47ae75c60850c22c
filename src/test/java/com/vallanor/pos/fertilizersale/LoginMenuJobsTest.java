/*
 * Tests the login and menu jobs. Aadhaar login covers printer pairing, the PIN and number checks,
 * and the GSTIN step. OTP login covers the sent code and its reference number. The menu grids are
 * checked for the screen each tile opens. tap clicks a grid or list item from its adapter, and
 * tile maps the started intent to a class name, or to an action for system screens. Global login
 * fields are cleared before some logins, so the asserts prove that the login itself set them.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginMenuJobsTest extends TestSupport {

	private static void tap(AdapterView<?> list, int position) {
		// The item view is built from the adapter, because the views are not laid out in the test.
		// Position doubles as the id, and idle runs the click's posted work.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Taps a tile of the menu and returns the screen asked for (its class name, or the action). */
	private String tile(Activity menu, int position) {
		tap((AdapterView<?>) menu.findViewById(R.id.nflMenuGrid), position);
		Intent next = nextStarted();
		// An intent without a component is a system action, so its action string is returned.
		// Otherwise, the leading dot of the package-relative class name is stripped, so
		// ".GstinActivity" becomes "GstinActivity".
		return next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
	}

	@Test
	public void j8AadhaarLoginSavesPrinterAndOpensGstinEntry() throws Exception {
		registered("2100303");
		LaunchActivity login = open(LaunchActivity.class);

		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
		// Discovery start, one found device and discovery end are broadcast in that order, so the
		// login screen shows its device list with the single printer.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// The device list is the first child of the dialog's content view. Tapping row 0 picks the
		// printer, whose address must then be saved in preferences.
		tap((AdapterView<?>) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), 0);
		assertTrue(app.getSharedPreferences("FPS_POS", 0).getString("bluetoothDevices", "").contains("00:11:22:33:AA:BB"));

		// Cleared so that the following asserts can only pass if the login sets these fields.
		GlobalVariables.setLoggedInAADHAARNo("");
		GlobalVariables.setshopUserType("");
		login(login, "2100303", "4321", "850361724903");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Scan
		assertEquals("GstinActivity", nextStartedName());
		assertEquals("850361724903", GlobalVariables.getLoggedInAADHAARNo());
		assertEquals("1", GlobalVariables.getshopUserType());
		assertEquals("2100303", GlobalVariables.getRetailerID());
		assertEquals("Cuttack", new DBHelper(app).getDistrictName());
		// The three given tags are checked against the Aadhaar number and the PIN.
		assertNotLogged(new String[]{"WebServices", "Data", "Response"}, "850361724903", "4321");
	}

	@Test
	public void j8AadhaarLoginMistakesShowTheirMessages() throws Exception {
		registered("2100303");
		LaunchActivity login = open(LaunchActivity.class);
		login(login, "2100303", "", "850361724903");
		assertEquals("Cannot Be Empty", String.valueOf(((EditText) login.findViewById(R.id.et_retailer_pwd)).getError()));

		// The last digit is changed so that the number fails the checksum and the field shows an
		// error without any request.
		login(login, "2100303", "4321", "850361724904");
		assertEquals("Invalid AADHAAR Number", String.valueOf(((EditText) login.findViewById(R.id.et_login_adharno)).getError()));

		login(login, "2100303", "9999", "850361724903");
		// A wrong PIN passes the local checks and reaches Scan. The server then rejects it, and no
		// screen is started.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid PIN", alertMessage());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	/**
	 * Opens the OTP login and requests an OTP. Callers must register retailer 3600202 first.
	 */
	private LoginRetailerWithoutAadhaarActivity otpAsked() {
		LoginRetailerWithoutAadhaarActivity login = open(LoginRetailerWithoutAadhaarActivity.class);
		type(login, R.id.loginRetId, "3600202");
		type(login, R.id.loginRetPwd, "5678");
		click(login, R.id.bt_get_otp_login_without_uid);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		return login;
	}

	@Test
	public void j9OtpLoginOpensUserAdminChoice() throws Exception {
		registered("3600202");
		LoginRetailerWithoutAadhaarActivity login = otpAsked();
		State.Otp otp = lastOtp();
		assertEquals("9849000201", otp.mobile);
		// The reference number shown on screen must match the server's record of the sent OTP.
		assertEquals(otp.refNo, ((TextView) login.findViewById(R.id.ref_no_lbl)).getText().toString());

		GlobalVariables.setRetailerID("");
		GlobalVariables.setRetailerPIN("");
		type(login, R.id.et_otp_login_without_uid, otp.otp);
		click(login, R.id.bt_login_without_uid);
		assertEquals("ChooseUserAdmin", nextStartedName());
		assertEquals("3600202", GlobalVariables.getRetailerID());
		assertEquals("5678", GlobalVariables.getRetailerPIN());
		assertEquals("1", GlobalVariables.getshopUserType());
	}

	@Test
	public void j9OtpLoginMistakesShowTheirMessages() throws Exception {
		registered("3600202");
		LoginRetailerWithoutAadhaarActivity login = otpAsked();
		click(login, R.id.bt_login_without_uid);
		assertEquals("Please Enter OTP", alertMessage());

		String right = lastOtp().otp;
		// Picks a 6-digit code sure to differ from the real one: "111111" if the real one is
		// "000000", otherwise "000000".
		type(login, R.id.et_otp_login_without_uid, right.equals("000000") ? "111111" : "000000");
		click(login, R.id.bt_login_without_uid);
		assertEquals("INVALID_OTP. OTP ENTERED IS WRONG", alertMessage());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void j10GstinIsStoredAndNextLoginSkipsIt() throws Exception {
		registered("2100303");
		Activity gstin = open(GstinActivity.class);
		type(gstin, R.id.gstinEt, "21AAKFD4821K1Z5");
		click(gstin, R.id.bt_auth);
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("ChooseUserAdmin", nextStartedName());
		assertEquals("21AAKFD4821K1Z5", new DBHelper(app).getGstinNumber());
		// The GSTIN is stored both in the local database and on the server's retailer record.
		assertEquals("21AAKFD4821K1Z5", retailer("2100303").gstin);

		// With a GSTIN stored, the next Aadhaar login skips the GSTIN screen and goes straight to
		// the user/admin choice.
		login(open(LaunchActivity.class), "2100303", "4321", "850361724903");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("ChooseUserAdmin", nextStartedName());
	}

	@Test
	public void j10GstinMistakesShowTheirMessages() throws Exception {
		registered("2100303");
		Activity gstin = open(GstinActivity.class);
		// 14 characters, one short of a GSTIN's 15, so it is rejected locally.
		type(gstin, R.id.gstinEt, "21AAKFD4821K1Z");
		click(gstin, R.id.bt_auth);
		assertEquals("Invalid Gstin", alertMessage());

		// A well-formed GSTIN whose leading state code 36 differs from the 21 accepted for this
		// retailer. The server record stays without a GSTIN.
		type(gstin, R.id.gstinEt, "36AAKFD4821K1Z5");
		click(gstin, R.id.bt_auth);
		assertEquals("GSTIN does not belong to the retailer's state", alertMessage());
		assertNull(retailer("2100303").gstin);
	}

	@Test
	public void j11MenusOfAnAadhaarRetailerOpenTheirScreens() throws Exception {
		loggedIn("2100101");
		Activity choose = open(ChooseUserAdmin.class);
		assertEquals("ChooseMenuActivity", tile(choose, 0));
		assertEquals("ChooseAdminMenuActivity", tile(choose, 1));

		Activity menu = open(ChooseMenuActivity.class);
		assertEquals("FertilizerSaleActivity", tile(menu, 0));
		assertEquals("ChooseReceiptAckActivity", tile(menu, 1));
		// Tile 2 asks a question first. YES leads to the initial stock report and NO to
		// company-wise selection, so the menu is reopened to try the other answer.
		tap((AdapterView<?>) menu.findViewById(R.id.nflMenuGrid), 2);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("InitialStockReportActivity", nextStartedName());
		menu = open(ChooseMenuActivity.class);
		tap((AdapterView<?>) menu.findViewById(R.id.nflMenuGrid), 2);
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("CompanyWiseSelectionActivity", nextStartedName());
		assertEquals("ChooseCancelMenuActivity", tile(menu, 3));
		assertEquals("ReportActivity", tile(menu, 4));

		Activity cancel = open(ChooseCancelMenuActivity.class);
		assertEquals("CancelBillActivity", tile(cancel, 0));
		assertEquals("CancelReceiptActivity", tile(cancel, 1));

		Activity admin = open(ChooseAdminMenuActivity.class);
		assertEquals(6, ((AdapterView<?>) admin.findViewById(R.id.nflMenuGrid)).getCount());
		assertEquals("DeviceDetailsActivity", tile(admin, 0));
		assertEquals("AddDeleteUserActivity", tile(admin, 1));
		// This tile opens the system date settings by action, with no component.
		assertEquals(Settings.ACTION_DATE_SETTINGS, tile(admin, 2));
		assertEquals("UpdateMobileActivity", tile(admin, 4));
		assertEquals("UpdatePinActivity", tile(admin, 5));
	}

	@Test
	public void j11RetailerWithoutAadhaarSellsWithoutAadhaarAndUserAdminMenuIsShort() throws Exception {
		loggedIn("3600202");
		// Shop user type "2" switches the sale tile to the sale without Aadhaar and cuts the admin
		// menu from 6 tiles to 3.
		GlobalVariables.setshopUserType("2");
		assertEquals("FertilizerSaleWithoutAadhaarActivity", tile(open(ChooseMenuActivity.class), 0));

		Activity admin = open(ChooseAdminMenuActivity.class);
		assertEquals(3, ((AdapterView<?>) admin.findViewById(R.id.nflMenuGrid)).getCount());
		assertEquals("DeviceDetailsActivity", tile(admin, 0));
		assertEquals(Settings.ACTION_DATE_SETTINGS, tile(admin, 1));
	}
}
