/*
 * Drives the Aadhaar and non-Aadhaar sale flows, the Aadhaar QR scan and the crop recommendation.
 * Each sale is checked in the bill on screen, in the share intents, in the printout, and in the
 * server's stock and invoices. The Aadhaar sale screen is reached through authenticated(), which
 * opens it as the menu does, declines the QR scan and passes the buyer's Aadhaar check. Products
 * are rows of the sale table reached with row(), which waits for the stock to arrive; sell() then
 * chooses a row's unit and types quantity and price. Spinner choices reach their listeners only
 * after frames() lets the main looper run.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.State;
import com.vallanor.pos.fertilizersale.stubs.ScannerStandInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.time.Duration;

/** Jobs J12-J15: Aadhaar sale with bill, Aadhaar QR, recommendation, sale without Aadhaar. */
public class SaleJobsTest extends TestSupport {

	/**
	 * aadhaar() splits this 12-digit number into three fields of four digits each.
	 */
	private static final String BUYER = "469273810565"; // Bijay Kumar Behera, lands 112/1 and 113

	@Test
	public void aadhaarSaleKeepsInvoiceLowersStockAndSendsBill() throws Exception {
		loggedIn("2100101");
		choosePrinter();
		FertilizerSaleActivity sale = authenticated(BUYER);
		// Next asks for consent, and Agree opens the product table whose rows are filled below.
		click(sale, R.id.bt_sale_next);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // consent: Agree
		Activity screen = openNext();
		// In each row, child 3 is the stock, 4 the unit spinner, 5 the quantity, 6 the price and 8
		// the subsidy.
		sell(screen, 1, 1, "2", "675");      // DAP 18:46:0, 2 x 25 KG BAG
		TableRow urea = row(screen, 0);      // UREA 46% N, 4 x its first unit, 50 KG BAG
		((EditText) urea.getChildAt(5)).setText("4");
		((EditText) urea.getChildAt(6)).setText("266.50");
		assertEquals("3900.0", ((TextView) urea.getChildAt(8)).getText().toString()); // its own unit's subsidy
		// A row whose quantity is emptied after typing must not become a bill line, which is why
		// the invoice has two lines, not three.
		sell(screen, 2, 0, "1", "1700");     // MOP 0:0:60, its quantity then emptied: not sold
		((EditText) row(screen, 2).getChildAt(5)).setText("");
		click(screen, R.id.bt_sale_submit);

		// The bill dialog counts as ready once its negative, print, button exists; by then the
		// sale is saved on the server.
		waitFor("the bill", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null);
		// Stock is in tonnes. For product 11, 4 bags × 50 kg = 0.2, so 10.0 - 0.2 = 9.8; for
		// product 12, 2 × 25 kg = 0.05, so 5.0 - 0.05 = 4.95. The total is 4 × 266.50 + 2 × 675 =
		// 1066 + 1350 = 2416.
		assertEquals(9.8, server().stock("2100101", "11"), 1e-9);
		assertEquals(4.95, server().stock("2100101", "12"), 1e-9);
		State.Invoice invoice = server().invoices.get(0);
		assertEquals("B21000004", invoice.buyerId);
		assertEquals(2416.0, invoice.totalAmount, 1e-9);
		assertEquals(2, invoice.lines.size());

		AlertDialog bill = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button shares by SMS, the neutral one by the messaging app's package and
		// the negative one prints both copies. Each is checked on the intent or printout it
		// produces.
		bill.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String sms = nextStarted().getStringExtra("sms_body");
		assertTrue(sms, sms.contains("Dear Bijay Kumar Behera") && sms.contains("UREA 46% N of 4.0 (50 KG BAG) for Rs: 1066.0")
				&& sms.contains("DAP 18:46:0 of 2.0 (25 KG BAG) for Rs: 1350.0") && sms.contains("Rs: 2416.00"));
		bill.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent whatsapp = nextStarted();
		assertEquals("com.whatsapp", whatsapp.getPackage());
		assertBill(whatsapp.getStringExtra(Intent.EXTRA_TEXT));
		bill.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the printed bill", () -> printedText().contains("CUSTOMER COPY"));
		assertBill(printed());
		assertTrue(printed().contains("RETAILER COPY") && printed().contains("Invoice No: " + invoice.invoiceNumber));
	}

	@Test
	public void aadhaarSaleMistakesShowTheirMessages() throws Exception {
		loggedIn("2100101");
		FertilizerSaleActivity sale = open(FertilizerSaleActivity.class);
		// This number differs from BUYER only in its last digit and is refused with an alert.
		aadhaar(sale, "469273810566");
		click(sale, R.id.bt_sale_authenticate_adhar);
		assertEquals("Invalid Aadhaar Number", alertMessage());

		assertQuantityAndPriceChecked(open(SaleFertilizerActivity.class));
	}

	@Test
	public void ownersAadhaarStaysForNextAfterTheRecommendation() throws Exception {
		loggedIn("2100101");
		FertilizerSaleActivity sale = authenticated(BUYER);
		// The owner option takes another person's Aadhaar. After the recommendation screen has
		// been started, Next still opens the sale screen, so the owner's number typed earlier is
		// kept.
		sale.findViewById(R.id.rb_owner).performClick();
		type(sale, R.id.et_sale_adhar_no_owner1, "3958"); // Kamala Pradhan
		type(sale, R.id.et_sale_adhar_no_owner2, "1746");
		type(sale, R.id.et_sale_adhar_no_owner3, "2035");
		click(sale, R.id.bt_recommeded_qty);
		assertEquals(RecommendationActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(sale, R.id.bt_sale_next);
		assertEquals(SaleFertilizerActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void qrScanFillsTheBuyersAadhaar() throws Exception {
		loggedIn("2100101");
		// The card's QR payload is written to qr_scan.txt in mfms() before the scan is started.
		Files.write(new File(mfms(), "qr_scan.txt").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData"
				+ " uid=\"" + BUYER + "\" name=\"Bijay Kumar Behera\" gender=\"M\" vtc=\"Raghunathpur\" subdist=\"Bhubaneswar\""
				+ " dist=\"Khordha\" state=\"Odisha\"/>").getBytes(StandardCharsets.UTF_8));
		openSaleFromMenu();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // scan the Aadhaar card: YES
		Activity qr = openNext();
		// The scan intent must resolve to the scanner activity, which is built with a copy of it.
		// Its result code and data are handed back to the QR screen, and idle() runs the result
		// handling.
		ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(ScannerStandInActivity.class.getName(), app.getPackageManager().resolveActivity(scan.intent, 0).activityInfo.name);
		Activity scanner = Robolectric.buildActivity(ScannerStandInActivity.class, new Intent(scan.intent)).setup().get();
		shadowOf(qr).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		idle();
		assertEquals("AADHAAR No : " + BUYER, text(qr, R.id.tv_qr_adharno));
		assertEquals("BUYER NAME : Bijay Kumar Behera", text(qr, R.id.tv_qr_buyername));
		assertEquals("VILLAGE : Raghunathpur", text(qr, R.id.tv_qr_village));
		// The buyer's Aadhaar number, first name and village must not appear in the log.
		assertNotLogged(null, BUYER, "Bijay", "Raghunathpur");

		click(qr, R.id.bt_qr_next);
		Activity sale = openNext();
		// The Aadhaar moves to the sale screen split across its three four-digit fields.
		assertEquals(BUYER, text(sale, R.id.et_sale_adhar_no1) + text(sale, R.id.et_sale_adhar_no2) + text(sale, R.id.et_sale_adhar_no3));
	}

	@Test
	public void recommendationShowsQuantitiesOfChosenSurveyAndCrop() throws Exception {
		loggedIn("2100101");
		FertilizerSaleActivity sale = authenticated(BUYER);
		click(sale, R.id.bt_recommeded_qty);
		Activity recommendation = openNext();
		Spinner survey = recommendation.findViewById(R.id.spr_survey);
		// Survey numbers load in the background. Three entries are the leading prompt plus the
		// buyer's two lands, with 112/1 at position 1.
		waitFor("the survey numbers", () -> survey.getCount() == 3);
		assertEquals(BUYER, text(recommendation, R.id.tv_recom_owner_adhar));
		assertEquals("Bijay Kumar Behera", text(recommendation, R.id.tv_recom_buyername));
		assertEquals("3.50", text(recommendation, R.id.tv_recom_cultivatedland));

		select(survey, 1); // 112/1, 2.5 acres: Paddy, Groundnut
		assertEquals("112/1", survey.getSelectedItem());
		Spinner crop = recommendation.findViewById(R.id.spr_crop);
		assertEquals("Groundnut", crop.getItemAtPosition(2));
		select(crop, 2);
		waitFor("the recommendation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String table = texts(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tbl_cust));
		// texts() flattens the dialog's table depth-first, with "|" after every text: the header
		// pair first, then one name and quantity pair per fertilizer.
		assertEquals("FERTILIZER NAME|RECOMMENDED QUANTITY|SSP 0:16:0|250.00 Kg|MOP 0:0:60|33.75 Kg|", table);
	}

	@Test
	public void recommendationOffersTheCropOfASurveyThatFollowsOneWithTheSameCrop() throws Exception {
		loggedIn("2100101");
		State.Land land = new State.Land(); // after 113, which grows Paddy too
		land.surveyNo = "114";
		land.acres = 1.0;
		land.crops.add("Paddy");
		server().person(BUYER).lands.add(land);
		GlobalVariables.setOwnerAdharNumber(BUYER);
		Activity recommendation = open(RecommendationActivity.class);
		Spinner survey = recommendation.findViewById(R.id.spr_survey);
		// Four entries now: the prompt plus three lands, with the added 114 last at index 3.
		waitFor("the survey numbers", () -> survey.getCount() == 4);
		select(survey, 3);
		assertEquals("114", survey.getSelectedItem());
		assertEquals("Paddy", ((Spinner) recommendation.findViewById(R.id.spr_crop)).getItemAtPosition(1));
	}

	@Test
	public void recommendationLeftBeforeItsAnswerStoresNothing() throws Exception {
		loggedIn("2100101");
		GlobalVariables.setOwnerAdharNumber(BUYER);
		GlobalVariables.setIsFound(false);
		// The screen is created and destroyed at once, before its background request answers. The
		// test waits for the answer flag, then sleeps and idles so any post to the destroyed
		// screen runs, and the survey list must still hold only its prompt.
		Robolectric.buildActivity(RecommendationActivity.class).setup().pause().stop().destroy();
		waitFor("the answer", GlobalVariables::isFound);
		Thread.sleep(200); // the worker posts to the screen right after it has read the answer
		idle();
		assertEquals(1, new DBHelper(app).getSurveyList().size()); // only "Select Survey Number"
	}

	@Test
	public void saleWithoutAadhaarKeepsInvoiceAndPrintsOnUsbPrinter() throws Exception {
		loggedIn("3600202");
		// A USB device is registered with permission already granted, so the bill prints over USB
		// without a permission prompt.
		UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 7, 1, 2, "Stand-in", "Thermal printer",
				"1.0", new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
		Activity buyer = open(FertilizerSaleWithoutAadhaarActivity.class);
		type(buyer, R.id.et_farmerName, "Yadagiri Rao");
		type(buyer, R.id.et_epi_kcc, "TSK1234567");
		buyer.findViewById(R.id.rb_self).performClick();
		click(buyer, R.id.btnSaleWithoutAadhaarNext);
		Activity screen = openNext();
		sell(screen, 0, 0, "3", "260");   // UREA 46% N, 3 x 50 KG BAG
		click(screen, R.id.bt_sale_without_aadhaar_submit);

		waitFor("the printed bill", () -> printedText().contains("Thank You"));
		// Three bags of 50 kg, 0.15 tonnes, come off this retailer's UREA, leaving 7.85. The bill
		// total is 3 × 260 = 780.
		assertEquals(7.85, server().stock("3600202", "11"), 1e-9);
		State.Invoice invoice = server().invoices.get(0);
		assertEquals("TSK1234567", invoice.otherIdNumber);
		assertEquals("Yadagiri Rao", invoice.buyerName);
		String bill = printed();
		for (String copy : new String[] {"RETAILER COPY", "CUSTOMER COPY"}) {
			assertTrue(bill, bill.contains(copy));
		}
		// The printout masks the retailer id to its last three digits and the EPIC number to its
		// last four.
		assertTrue(bill, bill.contains("Last 3 Digits : ***202\n") && bill.contains("Buyer Name : Yadagiri Rao") && bill.contains("Epic No. : ******4567")
				&& bill.contains("UREA 46% N-Paradip Plant\n3.0(50 KG BAG) | 260.0 | 780.0")
				&& bill.contains("TOTAL AMOUNT (Rs) :     780.00") && bill.contains("Invoice No: " + invoice.invoiceNumber));
		assertTrue(screen.isFinishing());

		// a second sale bills only what it is given: not the first sale's UREA quantity, nor DAP's emptied one
		click(buyer, R.id.btnSaleWithoutAadhaarNext);
		screen = openNext();
		((EditText) row(screen, 0).getChildAt(6)).setText("260");
		sell(screen, 1, 0, "2", "1350");
		((EditText) row(screen, 1).getChildAt(5)).setText("");
		sell(screen, 2, 0, "1", "1700");  // MOP 0:0:60, 1 x 50 KG BAG
		Thread.sleep(1000); // the invoice number counts seconds: a later sale gets a new one
		click(screen, R.id.bt_sale_without_aadhaar_submit);
		waitFor("the second invoice", () -> server().invoices.size() == 2);
		invoice = server().invoices.get(1);
		assertEquals(1700.0, invoice.totalAmount, 1e-9);
		assertEquals(1, invoice.lines.size());
		assertEquals("13", invoice.lines.get(0).productId);
	}

	@Test
	public void saleWithoutAadhaarMistakesShowTheirMessages() throws Exception {
		loggedIn("3600202");
		Activity buyer = open(FertilizerSaleWithoutAadhaarActivity.class);
		buyer.findViewById(R.id.rb_self).performClick();
		click(buyer, R.id.btnSaleWithoutAadhaarNext);
		assertEquals("Please Enter Buyer Name", alertMessage());
		type(buyer, R.id.et_farmerName, "Yadagiri Rao");
		type(buyer, R.id.et_epi_kcc, "TSK123");
		click(buyer, R.id.btnSaleWithoutAadhaarNext);
		assertEquals("Please Enter Correct EPIC", alertMessage());
		buyer.findViewById(R.id.rb_epic).performClick(); // an EPIC starts with letters: a text keyboard
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) buyer.findViewById(R.id.et_epi_kcc)).getInputType() & InputType.TYPE_MASK_CLASS);

		assertQuantityAndPriceChecked(open(SaleFertilizerWithoutAadhaarActivity.class));
	}

	/** Opens FertilizerSaleActivity as the menu does, refuses the QR scan and authenticates the buyer. */
	private FertilizerSaleActivity authenticated(String aadhaar) {
		// The sale variables in GlobalVariables are reset first, and the screen gets the
		// from=ChooseMenuActivity extra, as when opened from the menu.
		FertilizerSaleActivity sale = openSaleFromMenu();
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // scan the Aadhaar card: NO
		aadhaar(sale, aadhaar);
		click(sale, R.id.bt_sale_authenticate_adhar);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Scan
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // authentication passed: OK
		assertTrue(sale.findViewById(R.id.bt_sale_next).isEnabled());
		return sale;
	}

	private FertilizerSaleActivity openSaleFromMenu() {
		GlobalVariables.initializeAllSaleVariables();
		return open(FertilizerSaleActivity.class, new Intent(app, FertilizerSaleActivity.class).putExtra("from", "ChooseMenuActivity"));
	}

	private static void aadhaar(Activity sale, String aadhaar) {
		type(sale, R.id.et_sale_adhar_no1, aadhaar.substring(0, 4));
		type(sale, R.id.et_sale_adhar_no2, aadhaar.substring(4, 8));
		// substring(8) takes the rest of the text, so the third field gets whatever follows the
		// eighth digit.
		type(sale, R.id.et_sale_adhar_no3, aadhaar.substring(8));
	}

	/** The UREA row (first) refuses a quantity above its stock and a price above its MRP (266.50 a 50 KG BAG). */
	private void assertQuantityAndPriceChecked(Activity screen) {
		TableRow urea = row(screen, 0);
		EditText quantity = (EditText) urea.getChildAt(5);
		EditText price = (EditText) urea.getChildAt(6);
		String stock = ((TextView) urea.getChildAt(3)).getText().toString();
		// A stock text such as "10.000" parses to 10.0, and one whole unit more, 11, exceeds it.
		// The price 270 is above the 266.5 MRP of a 50 KG BAG.
		quantity.setText(String.valueOf((int) Double.parseDouble(stock) + 1));
		assertEquals("Invalid Quantity", String.valueOf(quantity.getError()));
		price.setText("270");
		assertEquals("Price should be less than or equal to Rs.266.5", String.valueOf(price.getError()));
	}

	/** Types quantity and price in a stock row after choosing its unit (0: 50 KG BAG, 1: 25 KG BAG, 2: KG). */
	private static void sell(Activity screen, int index, int unit, String quantity, String price) {
		TableRow row = row(screen, index);
		// The unit is chosen and the looper run before typing, so the row's listeners see the new
		// unit before the quantity and price arrive.
		select((Spinner) row.getChildAt(4), unit);
		((EditText) row.getChildAt(5)).setText(quantity);
		((EditText) row.getChildAt(6)).setText(price);
	}

	/** The stock row of the sale screen, once the stock has come and the rows are laid out. */
	private static TableRow row(Activity screen, int index) {
		TableLayout table = screen.findViewById(R.id.tbl_sale_fertilizer);
		// Waits until the table holds more than index rows, then runs the looper so the rows are
		// laid out before their children are read.
		waitFor("the stock rows", () -> table.getChildCount() > index);
		frames();
		return (TableRow) table.getChildAt(index);
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		frames();
	}

	/** Lets the layout pass run, which tells spinners' listeners of their selection. */
	private static void frames() {
		// Advances the main looper's clock by 100 ms and runs every message due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String texts(View view) {
		// Buttons and edit fields are TextViews too, so their texts count. Any other view that is
		// not a group adds nothing.
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	private static String printedText() {
		// Wraps printed()'s checked exception so it can be used inside waitFor conditions.
		try {
			return printed();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void assertBill(String bill) {
		// The bill must show the Aadhaar masked to its last four digits, UREA 4 × 266.5 = 1066.0,
		// DAP 2 × 675 = 1350.0, and a GST-inclusive total of 2416.00.
		assertTrue(bill, bill.contains("Buyer Name : Bijay Kumar Behera") && bill.contains("Aadhaar No. : ********0565")
				&& bill.contains("UREA 46% N-Paradip Plant\n4.0(50 KG BAG) | 266.5 | 1066.0")
				&& bill.contains("DAP 18:46:0-Paradip Plant\n2.0(25 KG BAG) | 675.0 | 1350.0")
				&& bill.contains("Tot Amt(Inc GST) - Rs:2416.00"));
	}
}
