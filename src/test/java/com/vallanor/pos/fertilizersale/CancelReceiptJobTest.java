/*
 * Tests the cancel receipt job. A dispatch is acknowledged through the acknowledge screens to
 * create today's receipts. The cancel screen is then authenticated, loaded and used to cancel the
 * first receipt. The checks cover the server's receipt flags, the stock of both products and the
 * dispatch balance. The local authenticate and pressOk helpers both depend on pressOk clearing the
 * recorded alert after each press.
 */
package com.vallanor.pos.fertilizersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.vallanor.pos.fertilizersale.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21: cancel receipt. */
public class CancelReceiptJobTest extends TestSupport {

	@Test
	public void cancelReceiptTakesStockBackAndRestoresDispatch() throws Exception {
		loggedIn("2100101");
		CancelReceiptActivity screen = open(CancelReceiptActivity.class);
		// With no receipt yet, the screen alerts as soon as it opens. The same screen instance is
		// reused later, once receipts exist.
		assertEquals("No receipt found for today", alertMessage());
		AcknowledgeRoActivity ack = open(AcknowledgeRoActivity.class);
		type(ack, R.id.et_dispatchId, "DD2100101001");
		click(ack, R.id.bt_next);
		click(openNext(), R.id.bt_rcptack_submit);
		// nextStarted consumes the activity started by the acknowledge submit, so it cannot be
		// mistaken for a later start.
		nextStarted();
		// The acknowledged dispatch raises product 11's stock to 12.0.
		assertEquals(12.0, server().stock("2100101", "11"), 1e-9);

		authenticate(screen, "469273810565");
		assertEquals("Biometric authentication successful", pressOk());
		click(screen, R.id.submitCancelBillBtn);
		LinearLayout list = screen.findViewById(R.id.listView_today_bill);
		// The dispatch yields two receipts, listed as two rows.
		waitFor("today's receipts", () -> list.getChildCount() == 2);
		// In the first row, the child with id 0 is clicked to select that receipt for delete.
		list.getChildAt(0).findViewById(0).performClick();
		click(screen, R.id.delTodayBillBtn);
		// The screen finishes after a successful cancel, which is the cue that the server call is
		// done.
		waitFor("the screen to close", screen::isFinishing);
		State.Receipt cancelled = server().receipts.get(0);
		assertTrue(cancelled.cancelled);
		assertEquals("11", cancelled.productId);
		assertFalse(server().receipts.get(1).cancelled);
		// Cancelling takes the 2.0 back off product 11 (12.0 − 2.0 = 10.0) and puts it back on the
		// dispatch balance. Product 12, whose receipt is kept, stays at 6.0.
		assertEquals(10.0, server().stock("2100101", "11"), 1e-9);
		assertEquals(6.0, server().stock("2100101", "12"), 1e-9);
		assertEquals(2.0, server().dispatch("DD2100101001").lines.get(0).balance, 1e-9);
	}

	@Test
	public void authenticationChecks() throws Exception {
		loggedIn("2100101");
		CancelReceiptActivity screen = open(CancelReceiptActivity.class);
		assertEquals("No receipt found for today", alertMessage());
		View authButton = screen.findViewById(R.id.cancelBillAuthAadhaarBtn);

		// The number fails the local checksum, so no finger prompt appears and the alert comes
		// straight away.
		type(screen, R.id.et_sale_adhar_no1, "4861");
		type(screen, R.id.et_sale_adhar_no2, "0937");
		type(screen, R.id.et_sale_adhar_no3, "2542");
		click(screen, R.id.cancelBillAuthAadhaarBtn);
		assertEquals("Invalid Aadhaar Number", alertMessage());

		authenticate(screen, "486109372547");
		// The button is disabled while the failure alert is up and enabled again once it is
		// dismissed.
		assertFalse(authButton.isEnabled());
		assertEquals("Biometric authentication failed: Aadhaar number not found", pressOk());
		assertTrue(authButton.isEnabled());
	}

	/** Aadhaar number typed, Authenticate, then Scan on the finger prompt. */
	private void authenticate(CancelReceiptActivity screen, String aadhaar) {
		type(screen, R.id.et_sale_adhar_no1, aadhaar.substring(0, 4));
		type(screen, R.id.et_sale_adhar_no2, aadhaar.substring(4, 8));
		type(screen, R.id.et_sale_adhar_no3, aadhaar.substring(8));
		click(screen, R.id.cancelBillAuthAadhaarBtn);
		pressOk();
	}

	/** Presses the positive button of the next alert and returns its message. */
	private String pressOk() {
		// The message is read before reset, because reset forgets the recorded dialog. After the
		// reset, the next alert found is a new one. idle then runs the work the button click
		// posted.
		AlertDialog dialog = shownAlert();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		ShadowAlertDialog.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}
}
