/*
 * Drives the app's start, registration, Aadhaar-link, welcome and crash-report screens under
 * Robolectric. Each effect is checked in three places: the widgets and dialogs, the rows of the
 * app's SQLite database read back through rows(), and the State held by the server the app talks
 * to. Most tests reach a registration screen through statusChecked(), which types a retailer id
 * and PIN on the status screen and returns the activity that the Next press starts. The server's
 * answer for that retailer therefore decides which registration screen follows. Later checks in a
 * test build on the database and server state left by earlier steps.
 */
package com.vallanor.pos.fertilizersale;

import static java.util.stream.Collectors.toSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.ReplacementServer;
import com.vallanor.pos.fertilizersale.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** J1-J7: start, registration, Aadhaar link, welcome, crash report. */
public class RegistrationJobsTest extends TestSupport {

	/**
	 * Six columns in a fixed order, so each row compares as id|pin|aadhaar|name|type|aadhar_id. A
	 * user not yet linked shows an empty last field, as in j3, until j5 stores the linked id
	 * there.
	 */
	private static final String USERS = "select userstable_id, userstable_pin, userstable_adhar, userstable_name, "
			+ "userstable_type, userstable_aadhar_id from userstable";

	@Test
	public void j1LauncherRoutesRegisteredRetailerAndHasMasterData() throws Exception {
		// Master data is compared as sets of ids against the server's own maps, so row order does
		// not matter and duplicate rows collapse. Companies, plants and products count only where
		// the server's shipped flag is set, so equality also proves that unshipped ones were not
		// stored.
		State s = server();
		assertEquals(s.units.keySet(), rows("select unit_id from unit"));
		assertEquals(s.states.keySet(), rows("select state_id from state"));
		assertEquals(s.districts.keySet(), rows("select district_id from district"));
		assertEquals(s.subDistricts.keySet(), rows("select sub_district_id from sub_district"));
		assertEquals(s.villages.keySet(), rows("select village_id from village"));
		assertEquals(s.companies.values().stream().filter(c -> c.shipped).map(c -> c.id).collect(toSet()),
				rows("select company_id from company"));
		assertEquals(s.plants.values().stream().filter(p -> p.shipped).map(p -> p.id).collect(toSet()),
				rows("select plant_id from plant"));
		assertEquals(s.products.values().stream().filter(p -> p.shipped).map(p -> p.id).collect(toSet()),
				rows("select product_id from product"));
		// The link table is checked per shipped product as company|plant|product, the same order
		// as the selected columns.
		assertEquals(s.products.values().stream().filter(p -> p.shipped)
				.map(p -> p.companyId + "|" + p.plantId + "|" + p.id).collect(toSet()),
				rows("select company_id, plant_id, product_id from company_plant_product"));
		assertFalse("the database stays off shared storage", new File(mfms(), "db_fms.db").exists());

		// a retailer registered by OTP (no Aadhaar user) restarts at Welcome, and goes on to the OTP login
		Activity reg = statusChecked("3600202", "5678");
		// The OTP typed is the last one the server issued, read back from its state, so this path
		// needs no fixed code.
		click(reg, R.id.bt_get_otp);
		alertMessage();
		type(reg, R.id.et_otp, lastOtp().otp);
		click(reg, R.id.bt_reg);
		assertEquals("WelcomeActivity", nextStartedName());
		// After OTP registration the launcher itself opens WelcomeActivity. The welcome message
		// then leads to the OTP login, where j6 shows that an Aadhaar retailer goes to
		// LaunchActivity instead.
		assertEquals("WelcomeActivity", launch());
		click(open(WelcomeActivity.class), R.id.welcomeMsg);
		assertEquals("LoginRetailerWithoutAadhaarActivity", nextStartedName());

		// Registering the Aadhaar retailer afterwards still leaves the launcher on
		// WelcomeActivity, so the launcher's first screen does not depend on which kind of
		// retailer is stored.
		registered("2100101");
		assertEquals("WelcomeActivity", launch());
	}

	@Test
	public void j2RegistrationStatusStoresRetailerAndOpensRegistration() throws Exception {
		// For an Aadhaar-enabled retailer the status check both opens the Aadhaar registration
		// screen and stores the server's answer: state, Aadhaar flag, id, PIN, agency and mobile
		// in machinevariables, and name and mobile as a user row.
		assertEquals(RegRetailerWithAadhaarActivity.class, statusChecked("2100101", "1234").getClass());
		assertEquals(set("OD|yes|2100101|1234|Sahoo Krushi Kendra|9437000101"), rows("select stateShortName, "
				+ "isAadhaarEnabled, retailerId, retailerPin, agencyName, mobileNumber from machinevariables"));
		assertEquals(set("Sahoo Krushi Kendra|9437000101"), rows("select userstable_name, userstable_mobile from userstable"));
	}

	@Test
	public void j2RegistrationStatusMistakes() {
		// The checks run in order: an empty retailer id is refused with its own message before a
		// known id with a wrong PIN gets Invalid PIN.
		Activity status = open(GetUidStatusRegActivity.class);
		click(status, R.id.checkUidRegNext);
		assertEquals("Please Enter Retailer Id", alertMessage());
		type(status, R.id.checkUidRegRetId, "2100101");
		type(status, R.id.checkUidRegRetPwd, "9999");
		click(status, R.id.checkUidRegNext);
		assertEquals("Invalid PIN", alertMessage());
	}

	@Test
	public void j3RegisterWithAadhaar() throws Exception {
		// Two positive presses in turn, consent then scan, lead to AadhaarVerifyActivity. The
		// stored user then carries the typed Aadhaar number, type 1 and an empty Aadhaar user id,
		// and the server marks the retailer registered.
		Activity reg = statusChecked("2100303", "4321");
		type(reg, R.id.et_aadhaar_number, "850361724903");
		click(reg, R.id.bt_auth);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // consent
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // scan
		assertEquals("AadhaarVerifyActivity", nextStartedName());
		assertFalse("the certificate stays off shared storage", new File(mfms(), "uidai_auth_prod.cer").exists());
		assertEquals(set("2100303|4321|850361724903|Das Agro Centre|1|"), rows(USERS));
		assertEquals(set(ReplacementServer.SERVICE_URL + "|YES"), rows("select webServiceURL, isAadharMandatory from machinevariables"));
		assertTrue(retailer("2100303").registered);
	}

	@Test
	public void j4RegisterWithoutAadhaar() throws Exception {
		// Submitting before the OTP is typed is refused with its own message. The reference number
		// on screen must equal the one issued with the OTP, and the OTP goes to the mobile the
		// server holds for the retailer.
		Activity reg = statusChecked("3600202", "5678");
		assertEquals(RegRetailerWithoutAadhaarActivity.class, reg.getClass());
		click(reg, R.id.bt_get_otp);
		assertEquals("OTP sent to the registered mobile number", alertMessage());
		State.Otp otp = lastOtp();
		assertEquals("9849000201", otp.mobile);
		assertEquals(otp.refNo, ((TextView) reg.findViewById(R.id.ref_no_lbl)).getText().toString());
		click(reg, R.id.bt_reg);
		assertEquals("Please Enter OTP", alertMessage());

		type(reg, R.id.et_otp, otp.otp);
		click(reg, R.id.bt_reg);
		assertEquals("WelcomeActivity", nextStartedName());
		// Without Aadhaar the Aadhaar and Aadhaar user id columns hold a single space, not an
		// empty text, which is why this row differs from j3's.
		assertEquals(set("3600202|5678| |Reddy Fertilizers|1| "), rows(USERS));
		assertEquals(set(ReplacementServer.SERVICE_URL), rows("select webServiceURL from machinevariables"));
		assertTrue(retailer("3600202").registered);
	}

	@Test
	public void j5LinkUsersToAadhaarIds() throws Exception {
		registered("2100303");
		Activity verify = open(AadhaarVerifyActivity.class);
		assertEquals("Das Agro Centre (850361724903)",
				((Spinner) verify.findViewById(R.id.userNameSpinner)).getSelectedItem());
		type(verify, R.id.loginRetId, "2100303");
		type(verify, R.id.loginRetPin, "4321");
		type(verify, R.id.et_ret_aadhaar_no, "850361724903");
		// The shop user type is emptied first, so the value 1 read after the tap can only have
		// been set by the verify button.
		GlobalVariables.setshopUserType("");
		click(verify, R.id.bt_auth);
		assertEquals("1", GlobalVariables.getshopUserType());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // consent
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // scan
		assertEquals("Aadhaar verified successfully", String.valueOf(shadowOf(shownAlert()).getMessage()));
		// The neutral button closes the success message and returns to LaunchActivity. The
		// server's admin Aadhaar user id is then written into the user row's last column.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("LaunchActivity", nextStartedName());
		String linked = retailer("2100303").admin().aadharUserId;
		assertEquals("1000101", linked);
		assertEquals(set("2100303|4321|850361724903|Das Agro Centre|1|" + linked), rows(USERS));
		assertNotLogged(new String[]{"AadhaarVerifyActivity", "DBHelper"}, "850361724903", "9437000301");
	}

	@Test
	public void invalidAadhaarShowsMessage() throws Exception {
		// The same invalid number is refused differently on the two screens: as a field error on
		// the registration screen and as an alert on the verify screen, with different
		// capitalisation.
		registered("2100303");
		Activity reg = open(RegRetailerWithAadhaarActivity.class);
		type(reg, R.id.et_aadhaar_number, "850361724900");
		click(reg, R.id.bt_auth);
		assertEquals("Invalid AADHAAR Number", ((EditText) reg.findViewById(R.id.et_aadhaar_number)).getError());

		Activity verify = open(AadhaarVerifyActivity.class);
		type(verify, R.id.loginRetId, "2100303");
		type(verify, R.id.loginRetPin, "4321");
		type(verify, R.id.et_ret_aadhaar_no, "850361724900");
		click(verify, R.id.bt_auth);
		assertEquals("Invalid Aadhaar Number", alertMessage());
	}

	@Test
	public void j6Welcome() throws Exception {
		// The Wi-Fi connection info is set before the welcome screen opens, because the MAC the
		// screen stores in the DBT_POS preferences under MacId must equal the one given here.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("00:1a:2b:3c:4d:5e");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		registered("3600202");
		Activity welcome = open(WelcomeActivity.class);
		assertEquals("Version : 1.0", text(welcome, R.id.versionName));
		// Only the date part of the shown date-time is compared, since the time moves between the
		// screen's render and this check.
		assertTrue(text(welcome, R.id.dateTime).startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
		assertEquals("00:1a:2b:3c:4d:5e", app.getSharedPreferences("DBT_POS", 0).getString("MacId", null));
		assertEquals(set("1.0"), rows("select version from machinevariables"));
		click(welcome, R.id.welcomeMsg);
		assertEquals("LoginRetailerWithoutAadhaarActivity", nextStartedName());
		// A confirmed reset returns to the status screen and clears the retailer:
		// checkForRetailerExist turns false and retailerId is left as a single space.
		click(welcome, R.id.resetBtn);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("GetUidStatusRegActivity", nextStartedName());
		assertFalse(new DBHelper(app).checkForRetailerExist());
		assertEquals(set(" "), rows("select retailerId from machinevariables"));

		// With an Aadhaar retailer stored, the same welcome message leads to LaunchActivity
		// instead of the OTP login.
		registered("2100101");
		welcome = open(WelcomeActivity.class);
		click(welcome, R.id.welcomeMsg);
		assertEquals("LaunchActivity", nextStartedName());
		click(welcome, R.id.quitBtn);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void startScreensOpenWhenWifiIsOffAndCannotBeSwitchedOn() throws Exception {
		// Wi-Fi is off, and setWifiEnabled calls are made to have no effect, so both start screens
		// must render without a connection.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setWifiModifiable(false);
		assertTrue(open(GetUidStatusRegActivity.class).findViewById(R.id.checkUidRegNext).isShown());
		registered("3600202");
		assertEquals("Version : 1.0", text(open(WelcomeActivity.class), R.id.versionName));
	}

	@Test
	public void j7CrashReportIsWrittenAndMailed() throws Exception {
		// The test's own default uncaught handler is saved because app.onCreate() replaces it. It
		// is restored in finally, together with removing the security manager, so later tests run
		// without either.
		registered("2100101");
		Thread.UncaughtExceptionHandler testHandler = Thread.getDefaultUncaughtExceptionHandler();
		app.onCreate(); // installs GlobalAppState's handler, as at app start
		// Every permission check is allowed, so this test can still replace handlers and the
		// manager itself. Only checkExit throws, so a System.exit during the crash becomes an
		// exception instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("the handler's System.exit(" + status + ") is stopped in this test");
			}
		});
		try {
			// A separate thread sends its uncaught exception to the installed default handler
			// rather than failing the test thread. join() waits until that handler has finished.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("test crash");
			});
			crashing.start();
			crashing.join();
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(testHandler);
		}

		// The intent started by the crash handling carries the SEND_LOG action. It must resolve
		// through the package manager to CrashActivity, which proves the manifest declares that
		// action for it.
		Intent sendLog = nextStarted();
		assertEquals("com.omneagate.SEND_LOG", sendLog.getAction());
		assertEquals(CrashActivity.class.getName(),
				app.getPackageManager().resolveActivity(sendLog, 0).activityInfo.name);
		Activity crash = open(CrashActivity.class, sendLog);
		File log = new File(app.getFilesDir(), "mFMS/crashLog.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Retailer Id: 2100101"));
		// The mail is sent in the background, so the test polls until exactly one has arrived. Its
		// second body part is the log file attachment.
		waitFor("the crash mail", () -> ReplacementServer.receivedMail().length == 1);
		MimeMessage mail = ReplacementServer.receivedMail()[0];
		assertTrue(mail.getSubject().endsWith("(2100101)"));
		assertEquals("crashLog.txt", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());

		// The Continue button is reached by position: it is the second child of the first view
		// under the content root.
		ViewGroup screen = (ViewGroup) ((ViewGroup) crash.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(screen.getChildAt(1).performClick()); // Continue
		assertEquals("CheckActivity", nextStartedName());
	}

	/** Runs the launcher and returns the screen it opens. */
	private String launch() throws Exception {
		// The launch intent comes from the manifest, so whichever activity it names is opened with
		// that intent. The name of the screen it forwards to is returned.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		return nextStartedName();
	}

	/** J2 on its screen: retailer id and PIN -> getUidStatus; returns the registration screen it opens. */
	private Activity statusChecked(String retailerId, String pin) throws Exception {
		// Returns the activity the Next press started, as openNext() provides it, so callers can
		// type on it directly.
		Activity status = open(GetUidStatusRegActivity.class);
		type(status, R.id.checkUidRegRetId, retailerId);
		type(status, R.id.checkUidRegRetPwd, pin);
		click(status, R.id.checkUidRegNext);
		return openNext();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Set<String> set(String... values) {
		return new LinkedHashSet<>(Arrays.asList(values));
	}

	/** The rows of a query on the app's database, columns joined by '|'. */
	private Set<String> rows(String sql) {
		// A LinkedHashSet keeps the row order, but its equals with another set ignores order, and
		// duplicate rows collapse into one. A null in any column after the first is appended as
		// the text null.
		Set<String> rows = new LinkedHashSet<>();
		// A new DBHelper is opened for each query and closed afterwards, so each check reads the
		// database as the app has left it at that moment.
		SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder(c.getString(0));
				for (int i = 1; i < c.getColumnCount(); i++) {
					row.append('|').append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		db.close();
		return rows;
	}
}
