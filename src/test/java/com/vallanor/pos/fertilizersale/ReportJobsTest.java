/*
 * Drives the report screens and the duplicate-bill screen for one retailer and checks both the
 * dialog tables and the printer output. Before opening a report, most tests post a day's trade
 * straight to the server through CallWebServices in tradeToday(), so the reports have known
 * receipts and sales to read. Report screens are grids of tiles chosen by position with tile(). A
 * report then shows as an AlertDialog found by its title with waitShown(), its table is flattened
 * by rows(), and its negative button prints. All dates are shown and compared as dd/MM/yyyy text
 * built by day().
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J22-J25: stock, received and sale reports, duplicate bill. */
public class ReportJobsTest extends TestSupport {

	private static final String RID = "2100101";
	/**
	 * TODAY is fixed once, when the class loads, so every test in a run compares against the same
	 * date text.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	private static final String TODAY_TEXT = day(TODAY);

	@Test
	public void stockReportShowsAndPrintsTheStockOfTheChosenDates() throws Exception {
		loggedIn(RID);
		choosePrinter();
		tradeToday();
		ReportActivity screen = open(ReportActivity.class);

		tile(screen, 0);
		// The from date is set to yesterday and the to date to today; the from date is also kept
		// in GlobalVariables, as the next assertions show.
		pick(ReportActivity.input, screen.fromDialog, TODAY.minusDays(1));
		pick(ReportActivity.input2, screen.toDialog, TODAY);
		assertEquals(day(TODAY.minusDays(1)), ReportActivity.input.getText().toString());
		assertEquals(day(TODAY.minusDays(1)), GlobalVariables.getFromDate());
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);

		// Each row is plant, product, then four quantities, and the last is the first plus the
		// receipts minus the sales. For UREA, 10.000 + 2.000 - 0.600 = 11.400, where 2.000 is the
		// acknowledged receipt and 0.600 is the 12 bags of 50 kg sold in B1 and B2. For DAP, 5.000
		// + 1.000 - 0.200 = 5.800.
		AlertDialog report = waitShown("Fertilizer Stock Report");
		assertEquals(Arrays.asList(
				"Paradip Plant | UREA 46% N | 10.000 | 2.000 | 0.600 | 11.400",
				"Paradip Plant | DAP 18:46:0 | 5.000 | 1.000 | 0.200 | 5.800",
				"Kakinada Plant | MOP 0:0:60 | 3.000 | 0.000 | 0.000 | 3.000",
				"Kakinada Plant | NPK 10:26:26 | 4.000 | 0.000 | 0.000 | 4.000",
				"Talcher Plant | SSP 0:16:0 | 2.000 | 0.000 | 0.000 | 2.000"), rows(report, R.id.tbl_cust));
		// The server's stock for product 11 equals the report's closing UREA figure.
		assertEquals(11.4, server().stock(RID, "11"), 1e-9);

		// The negative button prints. Each product prints as product-plant on one line and its
		// four figures on the next.
		press(report, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("RETAILER STOCK REPORT");
		assertTrue(printed, printed.contains("From Date : " + day(TODAY.minusDays(1)) + "\nTo Date : " + TODAY_TEXT));
		assertTrue(printed, printed.contains("UREA 46% N-Paradip Plant\n10.000 | 2.000 | 0.600 | 11.400\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-Paradip Plant\n5.000 | 1.000 | 0.200 | 5.800\n"));
	}

	@Test
	public void receivedReportShowsAndPrintsTheReceipts() throws Exception {
		registered(RID);
		choosePrinter();
		GlobalVariables.setTinNumber(null); // no sale has set it in this run of the app
		login(open(LaunchActivity.class), RID, "1234", retailer(RID).admin().aadhaar);
		// The Scan press completes the Aadhaar login, and nextStarted() takes the screen that the
		// login started, which this test does not open.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Scan
		nextStarted();
		tradeToday();
		ReportActivity screen = open(ReportActivity.class);

		tile(screen, 2);
		waitShown("Fertilizer Received Report").cancel();
		// a report closed with Back leaves no rows behind for the next one
		tile(screen, 2);
		AlertDialog report = waitShown("Fertilizer Received Report");
		// The received rows come from the acknowledgement in tradeToday: 2.00 of product 11 and
		// 1.00 of product 12, both dated today.
		assertEquals(Arrays.asList(
				"Paradip Plant | UREA 46% N | " + TODAY_TEXT + " | 2.000",
				"Paradip Plant | DAP 18:46:0 | " + TODAY_TEXT + " | 1.000"), rows(report, R.id.tbl_cust));

		press(report, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("RECEIVED REPORT");
		assertTrue(printed, printed.contains("Tin No. : 21340000101\n"));
		assertTrue(printed, printed.contains("UREA 46% N-Paradip Plant\n" + TODAY_TEXT + " | 2.000\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-Paradip Plant\n" + TODAY_TEXT + " | 1.000\n"));
	}

	@Test
	public void saleReportShowsAndPrintsTodaysSales() throws Exception {
		loggedIn(RID);
		choosePrinter();
		tradeToday();
		tile(open(ReportActivity.class), 1);
		Activity screen = openNext();
		assertEquals(SaleReportActivity.class, screen.getClass());

		tile(screen, 0);
		AlertDialog report = waitShown("Fertilizer Sale Report");
		// The sale rows add up both bills per product: UREA, 10 bags plus 2 bags at 50 kg, makes
		// 0.600; DAP, 4 bags, makes 0.200.
		assertEquals(Arrays.asList(
				"Paradip Plant | UREA 46% N | " + TODAY_TEXT + " | 0.600",
				"Paradip Plant | DAP 18:46:0 | " + TODAY_TEXT + " | 0.200"), rows(report, R.id.tbl_cust));

		press(report, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("RETAILER SALE REPORT");
		assertTrue(printed, printed.contains("UREA 46% N-Paradip Plant\n" + TODAY_TEXT + " | 0.600\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-Paradip Plant\n" + TODAY_TEXT + " | 0.200\n"));
	}

	@Test
	public void duplicateBillShowsAndPrintsTheChosenInvoice() throws Exception {
		loggedIn(RID);
		choosePrinter();
		tradeToday();
		tile(open(ReportActivity.class), 3);
		Activity screen = openNext();
		assertEquals(DuplicateReceiptActivity.class, screen.getClass());
		// The date, buyer and invoice spinners sit in this layout, which becomes visible only once
		// the bills have arrived. The wait polls that visibility.
		View choices = screen.findViewById(R.id.linearlayout_dup_spr);
		waitFor("the bills", () -> choices.getVisibility() == View.VISIBLE);

		// Re-enter, then Submit fetches the bills again
		click(screen, R.id.bt_dup_retry);
		click(screen, R.id.bt_dup_submit);
		waitFor("the bills again", () -> choices.getVisibility() == View.VISIBLE);
		// The spinners are chosen in the order date, buyer, invoice, and the bill dialog is
		// awaited after the invoice choice.
		choose(screen, R.id.spr_dup_date, TODAY_TEXT);
		choose(screen, R.id.spr_dup_buyername, "Kamala Pradhan");
		choose(screen, R.id.spr_dup_invoice, "B2");

		AlertDialog bill = waitShown("Duplicate Bill");
		assertEquals("INVOICE NUMBER : B2", ((TextView) bill.findViewById(R.id.tv_dup_invoiceno)).getText().toString());
		assertEquals("EPIC NO. : ODX1234567", ((TextView) bill.findViewById(R.id.tv_dup_buyeradhar)).getText().toString());
		// The header row is followed by one row per line of B2: 4 × 1350.00 = 5400.00 and 2 ×
		// 266.50 = 533.00. The printed total is therefore 5933.0.
		assertEquals(Arrays.asList("Plant | Product | Qty. | Unit | Price | Amount",
				"KFCL-PDP | DAP 18:46:0 | 4.00 | 50 KG BAG | 1350.00 | 5400.00",
				"KFCL-PDP | UREA 46% N | 2.00 | 50 KG BAG | 266.50 | 533.00"), rows(bill, R.id.tbl_dup));

		press(bill, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("DUPLICATE COPY");
		// Only the last three digits of the retailer id, 101, appear on the duplicate printout.
		assertTrue(printed, printed.contains("Retailer Id Last 3 Digits : 101\n"));
		assertTrue(printed, printed.contains("Invoice No: B2\nDate : " + TODAY_TEXT + "\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-KFCL-PDP\n4.0(50 KG BAG) | 1350.0 | 5400.0\n"));
		assertTrue(printed, printed.contains("UREA 46% N-KFCL-PDP\n2.0(50 KG BAG) | 266.5 | 533.0\n"));
		assertTrue(printed, printed.contains("TOTAL AMOUNT (Rs) :     5933.0\n"));
	}

	@Test
	public void stockReportRefusesReversedDatesAndShowsTheServersWordOnEmptyDates() throws Exception {
		// No trade is posted here, so the server has no stock movement for the retailer in the
		// dates asked.
		loggedIn(RID);
		ReportActivity screen = open(ReportActivity.class);

		tile(screen, 0);
		pick(ReportActivity.input, screen.fromDialog, TODAY);
		pick(ReportActivity.input2, screen.toDialog, TODAY.minusDays(1));
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("From date is not greater than To date", alertMessage());

		// a report shown and closed with Back does not count for the next request
		tile(screen, 0);
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);
		waitShown("Fertilizer Stock Report").cancel();
		tile(screen, 0);
		// A range 90 to 60 days back returns no stock, and the screen shows the server's message
		// as an alert.
		pick(ReportActivity.input, screen.fromDialog, TODAY.minusDays(90));
		pick(ReportActivity.input2, screen.toDialog, TODAY.minusDays(60));
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("No stock found for the given dates", alertMessage());
	}

	@Test
	public void saleReportRefusesReversedDatesAndShowsTheServersWordOnEmptyDates() throws Exception {
		loggedIn(RID);
		SaleReportActivity screen = open(SaleReportActivity.class);

		tile(screen, 1);
		pick(SaleReportActivity.inputSaleReport, screen.fromDialog, TODAY);
		pick(SaleReportActivity.inputSaleReport2, screen.toDialog, TODAY.minusDays(1));
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("From date is not greater than To date", alertMessage());

		// Tile 0 of the sale report screen asks for sales without a date dialog. With nothing
		// posted, the answer is the no-sale message.
		tile(screen, 0);
		assertEquals("No sale found for the given dates", alertMessage());
	}

	/** Today's trade of retailer 2100101, posted as the app posts it: dispatch DD2100101001 acknowledged
	 *  (sendRetailerAcknowledgePos: 2 MT urea, 1 MT DAP); bill B1 to Bijay Kumar Behera by Aadhaar (10 bags of urea)
	 *  and bill B2 to Kamala Pradhan by EPIC number (4 bags of DAP, 2 of urea) (salePos). */
	private void tradeToday() throws Exception {
		// One acknowledgement template whose %s fields are txnId, productId and receiveQty, in
		// that order. The receipt date is always today.
		String ack = "<PosRetailerAcknowledgement><txnId>%s</txnId><txnType>S</txnType><invoiceNumber>WINV210045</invoiceNumber>"
				+ "<companyId>101</companyId><plantId>1011</plantId><productId>%s</productId><receiveQty>%s</receiveQty>"
				+ "<unitId>1</unitId><receiptDate>" + TODAY_TEXT + "</receiptDate></PosRetailerAcknowledgement>";
		post("sendRetailerAcknowledgePos", "<posRetailerAcknowledgementList>" + String.format(ack, "TX10001", "11", "2.00")
				+ String.format(ack, "TX10002", "12", "1.00") + "</posRetailerAcknowledgementList>");
		// B1 names an eKYC transaction, so that transaction is put in the server's map first,
		// keyed by its id with the buyer's Aadhaar as value.
		server().ekycTxns.put("UKC000000000001", "469273810565"); // Bijay's authentication at the sale screen passed
		post("salePos", sale("B1", "<buyerId>B21000004</buyerId><buyerName>Bijay Kumar Behera</buyerName>"
				+ "<ekycTxnId>UKC000000000001</ekycTxnId>", "2665.00", line(1, "11", "266.50", "10", "2665.00")));
		post("salePos", sale("B2", "<otherIdType>EPIC</otherIdType><otherIdNumber>ODX1234567</otherIdNumber>"
				+ "<buyerName>Kamala Pradhan</buyerName>", "5933.00",
				line(1, "12", "1350.00", "4", "5400.00") + line(2, "11", "266.50", "2", "533.00")));
	}

	/**
	 * Wraps one sale in the list that salePos takes. The buyer is passed as raw XML, so the caller
	 * chooses between a buyer id with an eKYC id and an other-ID type and number.
	 */
	private static String sale(String invoiceNumber, String buyer, String total, String lines) {
		return "<retailerSaleList><retailerSale>" + buyer + "<invoiceDate>" + TODAY_TEXT + "</invoiceDate><invoiceNumber>"
				+ invoiceNumber + "</invoiceNumber><totalAmount>" + total + "</totalAmount><retailerSaleDetailsList>" + lines
				+ "</retailerSaleDetailsList></retailerSale></retailerSaleList>";
	}

	/**
	 * One bill line for company 101, plant 1011, unit 2. The amount is passed rather than
	 * computed, so each caller keeps price × bags = amount, as in 266.50 × 10 = 2665.00.
	 */
	private static String line(int itemNo, String productId, String price, String bags, String amount) {
		return "<retailerSaleDetails><posInvoiceItemNo>" + itemNo + "</posInvoiceItemNo><companyId>101</companyId>"
				+ "<plantId>1011</plantId><productId>" + productId + "</productId><price>" + price + "</price><unitId>2</unitId>"
				+ "<quantity>" + bags + "</quantity><amount>" + amount + "</amount></retailerSaleDetails>";
	}

	private static void post(String route, String body) throws Exception {
		// Each post carries the retailer, its PIN and the other root fields before the body. It
		// fails at once unless the answer holds status code 0, so a refused trade never reaches
		// the report checks.
		String answer = CallWebServices.hitHttpUrlConnection("https://" + ReplacementServer.SERVICE_URL + "/services/pos/" + route
				+ ".xml", "<root><rid>" + RID + "</rid><pin>1234</pin><mac>WiFi_OFF</mac><aadharUserId>1000011</aadharUserId>"
				+ "<interfaceType>7</interfaceType><stateShortName>OD</stateShortName>" + body + "</root>");
		assertTrue(answer, answer.contains("<statusCode>0</statusCode>"));
	}

	private static String day(LocalDate date) {
		return date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	private static void tile(Activity screen, int position) {
		((GridView) screen.findViewById(R.id.nflMenuGrid)).performItemClick(null, position, position);
		idle();
	}

	/** Taps the date field (its focus may have opened the picker already), sets the date and presses OK. */
	private static void pick(EditText field, DatePickerDialog picker, LocalDate date) {
		if (!picker.isShowing()) {
			field.performClick();
		}
		assertTrue(picker.isShowing());
		// DatePicker months start at 0, so March, month 3 in LocalDate, is set as 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(day(date), field.getText().toString());
	}

	private static void press(AlertDialog dialog, int button) {
		// performClick returns true only when a click listener ran, so a button without a handler
		// fails here, and idle() then runs what the click posted.
		assertTrue(dialog.getButton(button).performClick());
		idle();
	}

	private static void choose(Activity screen, int spinnerId, String item) {
		Spinner spinner = screen.findViewById(spinnerId);
		// Items are compared with equals, so the adapter must hold the plain strings shown. The
		// first match is selected, and an item that is not offered fails the test.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** The showing AlertDialog of this title shown last, or null. */
	private static AlertDialog shown(String title) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The walk starts from the newest dialog and skips closed ones, so the most recently shown
		// open dialog with that title wins. String.valueOf turns a missing title into the text
		// null instead of throwing.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog d = dialogs.get(i);
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static AlertDialog waitShown(String title) {
		waitFor(title, () -> shown(title) != null);
		// shown() runs once more after the wait to return the dialog itself.
		return shown(title);
	}

	private static String waitPrinted(String heading) throws Exception {
		// A lambda here cannot throw a checked exception, so printed()'s is rethrown unchecked.
		// The whole printout is returned once the heading appears in it.
		waitFor("the printout", () -> {
			try {
				return printed().contains(heading);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return printed();
	}

	/** Each row of the table as its cells' texts joined by " | ". */
	private static List<String> rows(Dialog dialog, int tableId) {
		TableLayout table = dialog.findViewById(tableId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			StringBuilder text = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				// No separator goes before the first cell. Any child that is not a TableRow, or
				// any cell that is not a TextView, fails the cast.
				text.append(j == 0 ? "" : " | ").append(((TextView) row.getChildAt(j)).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}
}
