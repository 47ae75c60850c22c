package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.vallanor.pos.fertilizersale.server.ReplacementServer;
import com.vallanor.pos.fertilizersale.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the job tests: the replacement server, a fresh install, and small steps a person takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	protected Application app;
	protected final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	@Before
	public void startAppAndServer() throws Exception {
		ReplacementServer.start();
		ReplacementServer.reset();
		app = RuntimeEnvironment.getApplication();
		// A crash on a worker thread fails the test instead of ending the test run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void noCrash() {
		assertTrue("uncaught exceptions: " + crashes, crashes.isEmpty());
	}

	protected static File mfms() {
		return new File(Environment.getExternalStorageDirectory(), "mFMS");
	}

	protected <T extends Activity> T open(Class<T> activity) {
		return open(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
	}

	protected <T extends Activity> T open(Class<T> activity, Intent intent) {
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	/** Opens the activity the app asked for last. */
	protected Activity openNext() throws Exception {
		Intent intent = nextStarted();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Fails when a log line of one of these tags (of any tag when tags is null) holds one of the personal values. */
	protected static void assertNotLogged(String[] tags, String... values) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			for (String value : values) {
				assertFalse(item.tag + " logged " + item.msg,
						(tags == null || Arrays.asList(tags).contains(item.tag)) && item.msg.contains(value));
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background threads run meanwhile. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the app started (waits for it). */
	protected Intent nextStarted() {
		waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	protected String nextStartedName() {
		return nextStarted().getComponent().getShortClassName().replaceFirst("^\\.", "");
	}

	/** The message of the alert the app shows next (waits for it) -- the dialog is dismissed afterwards. */
	/** Waits for an alert to show and returns it. */
	protected static AlertDialog shownAlert() {
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String alertMessage() {
		AlertDialog dialog = shownAlert();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		ShadowAlertDialog.reset();
		return message;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		assertTrue("click on " + activity.getResources().getResourceEntryName(id),
				activity.findViewById(id).performClick());
		idle();
	}

	/** What the printer stand-in has printed so far. */
	protected static String printed() throws Exception {
		File out = new File(mfms(), "printer_output.txt");
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	protected static State server() {
		return ReplacementServer.state();
	}

	/** The device as registration leaves it for the seed's retailer: machine variables, the admin user's row and the
	 *  authority's certificate in the app's mFMS/. */
	protected void registered(String retailerId) throws Exception {
		State.Retailer retailer = retailer(retailerId);
		State.ShopUser admin = retailer.admin();
		DBHelper db = new DBHelper(app);
		db.updateRetailerIdMC(retailer.id);
		db.updateRetailerPinMC(retailer.pin);
		db.updateAgencyNameMC(retailer.agencyName);
		db.updateMobileNumberMC(retailer.mobile);
		db.updateIsAadharEnabledMC(retailer.aadhaarEnabled ? "yes" : "no");
		db.updateStateShortNameMC(server().states.get(retailer.stateId).shortName);
		db.updateWebServiceURLMC(ReplacementServer.SERVICE_URL);
		ContentValues user = new ContentValues();
		user.put("userstable_name", retailer.agencyName);
		user.put("userstable_mobile", retailer.mobile);
		user.put("userstable_retailid", retailer.id);
		user.put("userstable_id", retailer.id);
		user.put("userstable_pin", retailer.pin);
		user.put("userstable_type", "1");
		if (admin.aadhaar != null) {
			user.put("userstable_adhar", admin.aadhaar);
		}
		if (admin.aadharUserId != null) {
			user.put("userstable_aadhar_id", admin.aadharUserId);
		}
		db.updateUser(user);
		db.initializeMachineVariablesFromDB();
		db.close();
		new File(app.getFilesDir(), "mFMS").mkdirs();
		try (InputStream cer = app.getAssets().open("uidai_auth_prod.cer")) {
			Files.copy(cer, new File(app.getFilesDir(), "mFMS/uidai_auth_prod.cer").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Registered, and logged in as the retailer's admin user, as the login screens leave it: the retailer details of
	 *  the login answer (XMLServices.parseLoginXML) stored, and the GlobalVariables the login sets. */
	protected void loggedIn(String retailerId) throws Exception {
		registered(retailerId);
		State.Retailer r = retailer(retailerId);
		DBHelper db = new DBHelper(app);
		db.updateStateIdMC(r.stateId);
		db.updateStateNameMC(server().stateName(r.stateId));
		db.updateDistrictIdMC(r.districtId);
		db.updateDistrictNameMC(server().districtName(r.districtId));
		db.updateSubDistrictIdMC(r.subDistrictId);
		db.updateTinNoMC(r.tin);
		if (r.gstin != null) {
			db.updateGstinMC(r.gstin);
		}
		db.close();
		State.ShopUser admin = r.admin();
		GlobalVariables.setRetailerID(retailerId);
		GlobalVariables.setRetailerPIN(retailer(retailerId).pin);
		GlobalVariables.setLoggedInAADHAARNo(admin.aadhaar == null ? "" : admin.aadhaar);
		GlobalVariables.setshopUserType("1");
	}

	/** The OTP the replacement server sent last. */
	protected static State.Otp lastOtp() {
		List<State.Otp> log = server().otpLog;
		return log.get(log.size() - 1);
	}

	/** Chooses the item of a spinner that shows this text. */
	protected static void choose(android.view.View spinner, String item) {
		Spinner s = (Spinner) spinner;
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** Fills the login screen (LaunchActivity) and presses Login. */
	protected static void login(LaunchActivity login, String id, String pin, String aadhaar) {
		type(login, R.id.et_launch_retailer_id, id);
		type(login, R.id.et_retailer_pwd, pin);
		type(login, R.id.et_login_adharno, aadhaar);
		login.clickLogin(null);
	}

	protected static State.Retailer retailer(String retailerId) {
		return server().retailers.get(retailerId);
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert the app shows next (waits for it). */
	protected static void clickDialogButton(int which) {
		AlertDialog dialog = shownAlert();
		ShadowAlertDialog.reset();
		assertTrue("dialog button " + which, dialog.getButton(which).performClick());
		idle();
	}

	/** Chooses a Bluetooth printer as the login screen does (LaunchActivity.bluetoothRegister). */
	protected void choosePrinter() {
		open(LaunchActivity.class).bluetoothRegister(
				android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		ShadowAlertDialog.reset();
	}
}
