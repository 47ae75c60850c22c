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

import com.vallanor.pos.fertilizersale.server.State;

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
	private static final LocalDate TODAY = LocalDate.now();
	private static final String TODAY_TEXT = day(TODAY);

	@Test
	public void stockReportShowsAndPrintsTheStockOfTheChosenDates() throws Exception {
		loggedIn(RID);
		choosePrinter();
		tradeToday();
		ReportActivity screen = open(ReportActivity.class);

		tile(screen, 0);
		pick(ReportActivity.input, screen.fromDialog, TODAY.minusDays(1));
		pick(ReportActivity.input2, screen.toDialog, TODAY);
		assertEquals(day(TODAY.minusDays(1)), ReportActivity.input.getText().toString());
		assertEquals(day(TODAY.minusDays(1)), GlobalVariables.getFromDate());
		press(shown("Enter Date"), DialogInterface.BUTTON_POSITIVE);

		AlertDialog report = waitShown("Fertilizer Stock Report");
		assertEquals(Arrays.asList(
				"Paradip Plant | UREA 46% N | 10.000 | 2.000 | 0.600 | 11.400",
				"Paradip Plant | DAP 18:46:0 | 5.000 | 1.000 | 0.200 | 5.800",
				"Kakinada Plant | MOP 0:0:60 | 3.000 | 0.000 | 0.000 | 3.000",
				"Kakinada Plant | NPK 10:26:26 | 4.000 | 0.000 | 0.000 | 4.000",
				"Talcher Plant | SSP 0:16:0 | 2.000 | 0.000 | 0.000 | 2.000"), rows(report, R.id.tbl_cust));
		assertEquals(11.4, server().stock(RID, "11"), 1e-9);

		press(report, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("RETAILER STOCK REPORT");
		assertTrue(printed, printed.contains("From Date : " + day(TODAY.minusDays(1)) + "\nTo Date : " + TODAY_TEXT));
		assertTrue(printed, printed.contains("UREA 46% N-Paradip Plant\n10.000 | 2.000 | 0.600 | 11.400\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-Paradip Plant\n5.000 | 1.000 | 0.200 | 5.800\n"));
	}

	@Test
	public void receivedReportShowsAndPrintsTheReceipts() throws Exception {
		loggedIn(RID);
		choosePrinter();
		tradeToday();
		ReportActivity screen = open(ReportActivity.class);

		tile(screen, 2);
		waitShown("Fertilizer Received Report").cancel();
		// a report closed with Back leaves no rows behind for the next one
		tile(screen, 2);
		AlertDialog report = waitShown("Fertilizer Received Report");
		assertEquals(Arrays.asList(
				"Paradip Plant | UREA 46% N | " + TODAY_TEXT + " | 2.000",
				"Paradip Plant | DAP 18:46:0 | " + TODAY_TEXT + " | 1.000"), rows(report, R.id.tbl_cust));

		press(report, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("RECEIVED REPORT");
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
		View choices = screen.findViewById(R.id.linearlayout_dup_spr);
		waitFor("the bills", () -> choices.getVisibility() == View.VISIBLE);

		// Re-enter, then Submit fetches the bills again
		click(screen, R.id.bt_dup_retry);
		click(screen, R.id.bt_dup_submit);
		waitFor("the bills again", () -> choices.getVisibility() == View.VISIBLE);
		choose(screen, R.id.spr_dup_date, TODAY_TEXT);
		choose(screen, R.id.spr_dup_buyername, "Kamala Pradhan");
		choose(screen, R.id.spr_dup_invoice, "B2");

		AlertDialog bill = waitShown("Duplicate Bill");
		assertEquals("INVOICE NUMBER : B2", ((TextView) bill.findViewById(R.id.tv_dup_invoiceno)).getText().toString());
		assertEquals(Arrays.asList("Plant | Product | Qty. | Unit | Price | Amount",
				"KFCL-PDP | DAP 18:46:0 | 4.00 | 50 KG BAG | 1350.00 | 5400.00",
				"KFCL-PDP | UREA 46% N | 2.00 | 50 KG BAG | 266.50 | 533.00"), rows(bill, R.id.tbl_dup));

		press(bill, DialogInterface.BUTTON_NEGATIVE);
		String printed = waitPrinted("DUPLICATE COPY");
		assertTrue(printed, printed.contains("Invoice No: B2\nDate : " + TODAY_TEXT + "\n"));
		assertTrue(printed, printed.contains("DAP 18:46:0-KFCL-PDP\n4.0(50 KG BAG) | 1350.0 | 5400.0\n"));
		assertTrue(printed, printed.contains("UREA 46% N-KFCL-PDP\n2.0(50 KG BAG) | 266.5 | 533.0\n"));
		assertTrue(printed, printed.contains("TOTAL AMOUNT (Rs) :     5933.0\n"));
	}

	@Test
	public void stockReportRefusesReversedDatesAndShowsTheServersWordOnEmptyDates() throws Exception {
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

		tile(screen, 0);
		assertEquals("No sale found for the given dates", alertMessage());
	}

	/** Today's trade of retailer 2100101, kept as sendRetailerAcknowledgePos and salePos keep it: dispatch
	 *  DD2100101001 received (2 MT urea, 1 MT DAP); bill B1 to Bijay Kumar Behera (10 bags of urea) and bill B2 to
	 *  Kamala Pradhan (4 bags of DAP, 2 of urea). */
	private void tradeToday() {
		State s = server();
		for (State.DispatchLine line : s.dispatch("DD2100101001").lines) {
			State.Receipt r = new State.Receipt();
			r.receiptId = "RC" + line.txnId;
			r.retailerId = RID;
			r.dispatchNo = "DD2100101001";
			r.txnId = line.txnId;
			r.productId = line.productId;
			r.unitId = line.unitId;
			r.quantity = line.quantity;
			r.date = TODAY;
			line.balance = 0;
			s.receipts.add(r);
			s.changeStock(RID, r.productId, r.quantity, State.StockMovement.RECEIVED, r.receiptId);
		}
		String[][] bills = {{"B1", "469273810565", "11", "10"}, {"B2", "395817462036", "12", "4", "11", "2"}};
		for (String[] b : bills) {
			State.Invoice invoice = new State.Invoice();
			invoice.invoiceNumber = b[0];
			invoice.retailerId = RID;
			invoice.buyerAadhaar = b[1];
			invoice.buyerName = s.person(b[1]).name;
			invoice.date = TODAY;
			for (int i = 2; i < b.length; i += 2) {
				State.Product p = s.products.get(b[i]);
				State.InvoiceLine line = new State.InvoiceLine();
				line.productId = p.id;
				line.companyId = p.companyId;
				line.plantId = p.plantId;
				line.unitId = "2";
				line.quantity = Double.parseDouble(b[i + 1]);
				line.quantityMT = line.quantity / 20;
				line.price = p.mrp;
				line.amount = line.price * line.quantity;
				line.subsidy = p.subsidy * line.quantityMT;
				invoice.lines.add(line);
				invoice.totalAmount += line.amount;
				s.changeStock(RID, p.id, -line.quantityMT, State.StockMovement.SOLD, invoice.invoiceNumber);
			}
			s.invoices.add(invoice);
		}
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
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(day(date), field.getText().toString());
	}

	private static void press(AlertDialog dialog, int button) {
		assertTrue(dialog.getButton(button).performClick());
		idle();
	}

	private static void choose(Activity screen, int spinnerId, String item) {
		Spinner spinner = screen.findViewById(spinnerId);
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
		return shown(title);
	}

	private static String waitPrinted(String heading) throws Exception {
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
				text.append(j == 0 ? "" : " | ").append(((TextView) row.getChildAt(j)).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}
}
