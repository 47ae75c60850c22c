/*
 * Tests the cancel bill job against the replacement server. A sale is posted straight to the
 * server's salePos service so that a bill exists for today. The cancel screen is then driven
 * through a fixed dialog order: the Aadhaar question, Aadhaar entry and authenticate, consent,
 * Scan, the result alert, Submit to load today's bills, and delete. The assertions read both the
 * screen and the server state, such as invoice flags and stock.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job J20: cancel today's bill of an Aadhaar buyer. */
public class CancelBillJobTest extends TestSupport {

	/**
	 * The Aadhaar number typed by authenticate and sent as ownerAadharNo in every sale, so the
	 * bill lookup after authentication finds the sold invoice.
	 */
	private static final String BUYER = "469273810565"; // Bijay Kumar Behera, buyer id B21000004

	@Test
	public void cancelledBillIsDroppedAndItsStockRestored() throws Exception {
		loggedIn("2100101");
		String invoiceNumber = sellUreaTo("B21000004", "Bijay Kumar Behera");
		// The sale of 4.00 bags lowers product 11's stock by 0.2, to 9.8. After the cancel, the
		// stock is checked for its return to 10.0.
		assertEquals(9.8, server().stock("2100101", "11"), 1e-9);

		Activity cancel = open(CancelBillActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // the buyer has an Aadhaar number: YES
		authenticate(cancel, BUYER);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // authentication passed: OK
		click(cancel, R.id.submitCancelBillBtn);
		LinearLayout bills = cancel.findViewById(R.id.listView_today_bill);
		// Loading today's bills is asynchronous, so the row count is polled instead of read at
		// once.
		waitFor("today's bills", () -> bills.getChildCount() == 1);
		View bill = bills.getChildAt(0);
		assertEquals(invoiceNumber, ((TextView) bill.findViewById(R.id.invoiceNo)).getText().toString());
		assertEquals("Bijay Kumar Behera", ((TextView) bill.findViewById(R.id.aadhaarName)).getText().toString());
		// The row's prodName view holds the bill total, 4 × 266.50 = 1066.00, as sent in the sale.
		assertEquals("1066.00", ((TextView) bill.findViewById(R.id.prodName)).getText().toString());

		click(cancel, R.id.delTodayBillBtn);
		// Delete with no row ticked is refused and leaves the invoice untouched.
		assertEquals("Please select txn.", alertMessage());
		((CheckBox) ((LinearLayout) bill).getChildAt(0)).setChecked(true);
		click(cancel, R.id.delTodayBillBtn);
		assertEquals("1 bill(s) cancelled successfully", alertMessage());
		assertTrue(server().invoice(invoiceNumber).cancelled);
		assertEquals(10.0, server().stock("2100101", "11"), 1e-9);
	}

	@Test
	public void reloadedBillsAreUntickedAndAFailedReloadShowsItsMessage() throws Exception {
		loggedIn("2100101");
		String invoiceNumber = sellUreaTo("B21000004", "Bijay Kumar Behera");
		Activity cancel = open(CancelBillActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // YES
		authenticate(cancel, BUYER);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // authentication passed: OK
		click(cancel, R.id.submitCancelBillBtn);
		LinearLayout bills = cancel.findViewById(R.id.listView_today_bill);
		waitFor("today's bills", () -> bills.getChildCount() == 1);
		View ticked = bills.getChildAt(0);
		((CheckBox) ((LinearLayout) ticked).getChildAt(0)).setChecked(true);
		// The reload replaces the row views, so the wait also requires a row object different from
		// the ticked one. Without that, the check could pass on the stale row.
		click(cancel, R.id.submitCancelBillBtn); // Submit again loads the list anew, nothing ticked
		waitFor("today's bills again", () -> bills.getChildCount() == 1 && bills.getChildAt(0) != ticked);
		click(cancel, R.id.delTodayBillBtn);
		// The fresh rows are unticked, so delete is refused and the invoice on the server stays
		// uncancelled.
		assertEquals("Please select txn.", alertMessage());
		assertFalse(server().invoice(invoiceNumber).cancelled);

		// The invoice flag is set directly on the server, so the next Submit gets an empty list
		// and shows its no-bill alert.
		server().invoice(invoiceNumber).cancelled = true; // cancelled meanwhile: the next load finds no bill
		click(cancel, R.id.submitCancelBillBtn);
		assertEquals("No bill found for today", alertMessage());
	}

	@Test
	public void cancelBillMistakesShowTheirMessages() throws Exception {
		loggedIn("2100101");
		Activity cancel = open(CancelBillActivity.class);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // YES
		// The three fields are filled so that the local checksum check rejects the number before
		// any request is sent.
		type(cancel, R.id.et_sale_adhar_no1, "4692");
		type(cancel, R.id.et_sale_adhar_no2, "7381");
		type(cancel, R.id.et_sale_adhar_no3, "0566");
		click(cancel, R.id.cancelBillAuthAadhaarBtn);
		assertEquals("Invalid Aadhaar Number", alertMessage());

		// This number passes the local check, so the request reaches the server, which rejects it.
		authenticate(cancel, "486109372547"); // passes Verhoeff, but unknown to the authority
		// The authenticate button stays disabled while the result alert is showing, and comes back
		// only after OK is pressed.
		assertFalse(cancel.findViewById(R.id.cancelBillAuthAadhaarBtn).isEnabled());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // "Biometric authentication failed: ...": OK
		assertTrue(cancel.findViewById(R.id.cancelBillAuthAadhaarBtn).isEnabled());

		Activity withoutAadhaar = open(CancelBillActivity.class);
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE); // the buyer has no Aadhaar number: NO
		// Answering NO switches the screen to EPIC / KCC entry, and Submit with that field empty
		// gives the alert below.
		click(withoutAadhaar, R.id.submitCancelBillBtn);
		assertEquals("Please Enter Epic / Kcc", alertMessage());
	}

	/** Aadhaar, consent and finger, as the cancel screen asks for them. */
	private static void authenticate(Activity cancel, String aadhaar) {
		// The 12-digit number is split 4 + 4 + 4 across the three fields, the way the screen takes
		// it.
		type(cancel, R.id.et_sale_adhar_no1, aadhaar.substring(0, 4));
		type(cancel, R.id.et_sale_adhar_no2, aadhaar.substring(4, 8));
		type(cancel, R.id.et_sale_adhar_no3, aadhaar.substring(8));
		click(cancel, R.id.cancelBillAuthAadhaarBtn);
		// The consent dialog and then the finger prompt each need their positive button pressed,
		// in that order.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // consent: Agree
		clickDialogButton(AlertDialog.BUTTON_POSITIVE); // Scan
		// Returns only once the authentication result alert exists, so callers can press its
		// button right away.
		waitFor("the authentication", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	/** A sale of 4 x 50 KG BAG of UREA to the buyer, sent as SaleFertilizerActivity sends it (salePos). */
	private static String sellUreaTo(String buyerId, String buyerName) throws Exception {
		// The invoice number is the retailer id, then the date as 8 digits, then the time as 6
		// digits: 7 + 8 + 6 = 21 characters. Tests a second apart get distinct numbers.
		String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String invoiceNumber = "2100101" + date.replace("/", "") + new SimpleDateFormat("HHmmss").format(new Date());
		// The sale goes straight to the server over HTTP, without the sale screens. It carries one
		// item line of 4.00 units of product 11 at 266.50 each.
		String answer = CallWebServices.hitHttpUrlConnection("https://" + ReplacementServer.SERVICE_URL + "/services/pos/salePos.xml",
				"<root><rid>2100101</rid><pin>1234</pin><mac>02:00:00:00:00:00</mac><aadharUserId>1000011</aadharUserId>"
				+ "<interfaceType>7</interfaceType><stateShortName>OD</stateShortName><retailerSaleList><retailerSale>"
				+ "<buyerId>" + buyerId + "</buyerId><ownerAadharNo>" + BUYER + "</ownerAadharNo><buyerName>" + buyerName
				+ "</buyerName><fatherSpouseName>Dhruba Behera</fatherSpouseName><aadharState>Odisha</aadharState>"
				+ "<aadharDistrict>Khordha</aadharDistrict><invoiceDate>" + date + "</invoiceDate><invoiceNumber>" + invoiceNumber
				+ "</invoiceNumber><totalAmount>1066.00</totalAmount><retailerSaleDetailsList><retailerSaleDetails>"
				+ "<posInvoiceItemNo>1</posInvoiceItemNo><companyId>101</companyId><plantId>1011</plantId><productId>11</productId>"
				+ "<price>266.50</price><unitId>2</unitId><quantity>4.00</quantity><amount>1066.00</amount>"
				+ "</retailerSaleDetails></retailerSaleDetailsList></retailerSale></retailerSaleList></root>");
		// Status code 0 is the server's acceptance. The whole answer is the failure message, so a
		// rejection shows its reason.
		assertTrue(answer, answer.contains("<statusCode>0</statusCode>"));
		return invoiceNumber;
	}
}
