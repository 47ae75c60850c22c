/*
 * Drives the opening-stock, add-stock and receipt-acknowledgement screens as a person would, then
 * checks the alert the app shows and the replacement server's state. Each test stores retailer
 * 2100101 as logged in, opens a screen, fills table cells or spinners and submits. Where the app
 * starts another screen, the test opens it from the started intent before reading the alert. Stock
 * is read with server().stock for a retailer and product id, within 1e-9. TestSupport resets the
 * server before each test, so every expected value follows from the seed and that test's own
 * steps.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallanor.pos.fertilizersale.server.ReplacementServer;
import com.vallanor.pos.fertilizersale.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J16-J19: initial stock, add stock, acknowledge RO receipts, acknowledge receipts prior to the RO module. */
public class StockReceiptJobsTest extends TestSupport {

	@Test
	public void initialStockSetsServerStockAndMenuShowsAnswer() throws Exception {
		// Writes the retailer's machine variables and login globals from the server seed, so the
		// screen starts as if retailer 2100101 had logged in through the login screens.
		loggedIn("2100101");
		InitialStockReportActivity screen = open(InitialStockReportActivity.class);
		TableLayout table = screen.findViewById(R.id.tbl_initialStock);
		// Cells are found by position: child 0 is the urea row and child 1 the DAP row, and in
		// each row cell 3 shows the product name and cell 5 takes the quantity.
		assertEquals(5, table.getChildCount());
		TableRow dap = (TableRow) table.getChildAt(1);
		assertEquals("DAP 18:46:0", ((TextView) dap.getChildAt(3)).getText().toString());
		((EditText) dap.getChildAt(5)).setText("30");
		EditText urea = (EditText) ((TableRow) table.getChildAt(0)).getChildAt(5);
		urea.setText("40");
		urea.setText(""); // an emptied box is not sent

		// The submit handler is called directly with a null view; only the DAP box still holds a
		// quantity, so the alert counts 1 product.
		screen.clickSubmit(null);
		open(ChooseMenuActivity.class, nextStarted());
		assertEquals("Opening stock updated successfully for 1 product(s)", alertMessage());
		assertEquals(1.5, server().stock("2100101", "12"), 1e-9);
		// Product 11 got no quantity and stays at 10.0, while the 30 typed for DAP is expected on
		// product 12 as 1.5.
		assertEquals(10.0, server().stock("2100101", "11"), 1e-9);
	}

	@Test
	public void addStockSetsServerStock() throws Exception {
		loggedIn("2100101");
		CompanyWiseSelectionActivity screen = open(CompanyWiseSelectionActivity.class);
		TableRow row = (TableRow) ((TableLayout) screen.findViewById(R.id.tbl_initialStock_manual)).getChildAt(1);
		choose(row.getChildAt(0), "DNPL");
		choose(row.getChildAt(1), "DNPL-KKD");
		choose(row.getChildAt(2), "MOP 0:0:60");
		choose(row.getChildAt(3), "25 KG BAG");
		((EditText) row.getChildAt(4)).setText("10");
		// performClick returns true only when a click listener ran, so this asserts the row's add
		// button accepted the chosen company, product, bag and quantity.
		assertTrue(row.getChildAt(5).performClick());

		screen.clickSubmit(null);
		assertEquals("Opening stock updated successfully for 1 product(s)", alertMessage());
		// Ten 25 KG bags make 250 kg, and the expected 0.25 matches that amount counted in
		// thousands of kg.
		assertEquals(0.25, server().stock("2100101", "13"), 1e-9);
	}

	@Test
	public void addStockSubmitWithNothingAdded() throws Exception {
		loggedIn("2100101");
		// Submitting before any row was added is refused with a prompt.
		open(CompanyWiseSelectionActivity.class).clickSubmit(null);
		assertEquals("Please Add Stock for Product", alertMessage());
	}

	@Test
	public void acknowledgeRoReceiptRaisesStockAndClosesDispatch() throws Exception {
		loggedIn("2100101");
		AcknowledgeRoActivity ack = open(AcknowledgeRoActivity.class);
		type(ack, R.id.et_dispatchId, "DD2100101001");
		click(ack, R.id.bt_next);
		ReceiptAcknowledgementActivity screen = (ReceiptAcknowledgementActivity) openNext();
		// The dispatch's two lines fill the table, and the alert later counts the same 2 items.
		assertEquals(2, ((TableLayout) screen.findViewById(R.id.tbl_rcptack)).getChildCount());

		click(screen, R.id.bt_rcptack_submit);
		open(ChooseMenuActivity.class, nextStarted());
		assertEquals("Receipt acknowledged successfully for 2 item(s)", alertMessage());
		// Both lines are received in full, so product 11 rises from its seeded 10.0 to 12.0 and
		// every line's balance drops to zero.
		assertEquals(12.0, server().stock("2100101", "11"), 1e-9);
		assertEquals(6.0, server().stock("2100101", "12"), 1e-9);
		for (State.DispatchLine line : server().dispatch("DD2100101001").lines) {
			assertEquals(0.0, line.balance, 1e-9);
		}
	}

	@Test
	public void acknowledgeRoReceiptDispatchIdChecks() throws Exception {
		loggedIn("2100101");
		AcknowledgeRoActivity ack = open(AcknowledgeRoActivity.class);
		click(ack, R.id.bt_next);
		assertEquals("Please enter Dispatch id", alertMessage());
		// An id that differs from the seeded dispatch ids is refused before any next screen opens.
		type(ack, R.id.et_dispatchId, "DD21001");
		click(ack, R.id.bt_next);
		assertEquals("Invalid Dispatch id", alertMessage());
	}

	@Test
	public void acknowledgeReceiptsPriorToRoRaisesStockAndClosesDispatch() throws Exception {
		loggedIn("2100101");
		ReceiptAcknowledgementActivity screen = openPriorToRoReceipts();
		TableLayout table = screen.findViewById(R.id.tbl_rcptack);
		assertEquals(2, table.getChildCount());
		assertEquals("WINV210052", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());

		click(screen, R.id.bt_rcptack_submit);
		open(ChooseMenuActivity.class, nextStarted());
		assertEquals("Receipt acknowledged successfully for 2 item(s)", alertMessage());
		assertEquals(5.5, server().stock("2100101", "14"), 1e-9);
		assertEquals(3.0, server().stock("2100101", "15"), 1e-9);
		for (State.DispatchLine line : server().dispatch("DD2100101002").lines) {
			assertEquals(0.0, line.balance, 1e-9);
		}
	}

	@Test
	public void receivedQuantityAboveBalanceIsRefused() throws Exception {
		loggedIn("2100101");
		ReceiptAcknowledgementActivity screen = openPriorToRoReceipts();
		EditText received = (EditText) ((TableRow) ((TableLayout) screen.findViewById(R.id.tbl_rcptack)).getChildAt(0)).getChildAt(5);
		// Typing 5 into the first row's received box, whose balance is 1.5, marks the box with an
		// error at once, before submit.
		received.setText("5");
		assertEquals("Cannot Exceed Balance Quantity", String.valueOf(received.getError()));

		click(screen, R.id.bt_rcptack_submit);
		// After the refusal the app starts ChooseReceiptAckActivity, and the dispatch line keeps
		// its balance of 1.5.
		open(ChooseReceiptAckActivity.class, nextStarted());
		assertEquals("Invalid Entries", alertMessage());
		assertEquals(1.5, server().dispatch("DD2100101002").lines.get(0).balance, 1e-9);
	}

	@Test
	public void roReceiptListSendsTheShownQuantitiesAndShowsTheAnswer() throws Exception {
		loggedIn("2100101");
		// Builds the list answer by sending the get_unack_txn request for the dispatch directly,
		// then passes it in as the responseData extra, skipping the dispatch-id screen.
		String lines = CallWebServices.hitHttpUrlConnection("https://" + ReplacementServer.SERVICE_URL + "/services/pos/requestMfmsData.xml",
				"<root><rid>2100101</rid><pin>1234</pin><mac>WiFi_OFF</mac><interfaceType>7</interfaceType><stateShortName>OD</stateShortName>"
				+ "<aadharUserId>1000011</aadharUserId><entity>get_unack_txn</entity><dealerDispatchNo>DD2100101001</dealerDispatchNo></root>");
		Intent intent = new Intent(app, RoAckListActivity.class).putExtra("responseData", lines);
		RoAckListActivity screen = open(RoAckListActivity.class, intent);
		EditText urea = (EditText) ((TableRow) ((TableLayout) screen.findViewById(R.id.tbl_rcptackList)).getChildAt(1)).getChildAt(5);
		// A quantity of 5 on the urea row is refused with a message telling the user to check the
		// entered quantity.
		urea.setText("5");
		screen.clickRcpAckSubmit(null);
		assertEquals("Invalid Entries\n\nPlease check the entered quantity", alertMessage());

		urea.setText("2"); // the DAP row keeps its balance as shown
		screen.clickRcpAckSubmit(null);
		assertEquals("Receipt acknowledged successfully for 2 item(s)", alertMessage());
		assertFalse(screen.isFinishing()); // the answer's OK closes the screen
		// The urea row's 2 lands on product 11, 10.0 plus 2 giving 12.0, the same totals as
		// acknowledging the whole dispatch.
		assertEquals(12.0, server().stock("2100101", "11"), 1e-9);
		assertEquals(6.0, server().stock("2100101", "12"), 1e-9);
	}

	@Test
	public void otherRetailersDispatchWithoutChallanListsEveryLine() throws Exception {
		loggedIn("2100101");
		server().dispatch("DD2100303001").challanNo = null; // its lines come without a challan number
		AcknowledgeRoActivity ack = open(AcknowledgeRoActivity.class);
		type(ack, R.id.et_dispatchId, "DD2100303001");
		click(ack, R.id.bt_next);
		ReceiptAcknowledgementActivity screen = (ReceiptAcknowledgementActivity) openNext();
		// The dispatch belongs to another retailer, so the app first shows a question; pressing
		// its positive button on whichever dialog is still showing goes on to list the lines.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Stock is not meant for you": receive
			}
		}
		// Runs the main looper so the button's effect is applied before the rows are counted.
		idle();
		assertEquals(2, ((TableLayout) screen.findViewById(R.id.tbl_rcptack)).getChildCount());
	}

	/** The menu's Receipt Acknowledgement tile, then ChooseReceiptAckActivity's first tile: receipts prior to the RO module. */
	private ReceiptAcknowledgementActivity openPriorToRoReceipts() throws Exception {
		((GridView) open(ChooseMenuActivity.class).findViewById(R.id.nflMenuGrid)).performItemClick(null, 1, 1);
		((GridView) openNext().findViewById(R.id.nflMenuGrid)).performItemClick(null, 0, 0);
		return (ReceiptAcknowledgementActivity) openNext();
	}

}
