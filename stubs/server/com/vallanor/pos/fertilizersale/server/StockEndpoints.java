/*
 * Stock and receipt services of the replacement server that stands in for the fertilizer
 * management server (tests only): get_opening_stock_combo and OpeningStockPosDto
 * (InitialStockReportActivity, CompanyWiseSelectionActivity), get_unack_txn and
 * sendRetailerAcknowledgePos (AcknowledgeRoActivity, ReceiptAcknowledgementActivity),
 * get_today_receipt and deleteReceipt (CancelReceiptActivity). Quantities the app sends are in the
 * unit it names (unitId) and kept in MT.
 */
package com.vallanor.pos.fertilizersale.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class StockEndpoints {
    private StockEndpoints() {
    }

    static void register() {
        ReplacementServer.ENTITIES.put("get_opening_stock_combo", StockEndpoints::openingStockCombo);
        ReplacementServer.ROUTES.put("OpeningStockPosDto", StockEndpoints::openingStock);
        ReplacementServer.ENTITIES.put("get_unack_txn", StockEndpoints::unacknowledged);
        ReplacementServer.ROUTES.put("sendRetailerAcknowledgePos", StockEndpoints::acknowledge);
        ReplacementServer.ENTITIES.put("get_today_receipt", StockEndpoints::todayReceipts);
        ReplacementServer.ROUTES.put("deleteReceipt", StockEndpoints::deleteReceipt);
    }

    /** The company/plant/product combinations to report stock of; no statusCode, which the app reads as a failure. */
    static String openingStockCombo(Request req) throws Refused {
        State.Retailer r = req.retailer();
        Answer a = new Answer().open("openingStockList");
        int sNo = 0;
        for (State.Product p : ReplacementServer.state().products.values()) {
            a.open("openingStock").add("sNo", ++sNo).add("retailerId", r.id).add("companyId", p.companyId)
                    .add("plantId", p.plantId).add("productId", p.id).close("openingStock");
        }
        return a.close("openingStockList").toString();
    }

    /** Sets the retailer's stock of each listed product (quantityInMt is in the unit unitId names). */
    static String openingStock(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        List<Element> rows = elements(req, "retailerOpeningStock");
        if (rows.isEmpty()) throw new Refused("No stock to update");
        List<double[]> quantities = new ArrayList<>();
        for (Element row : rows) {
            if (state.products.get(text(row, "productId")) == null) throw new Refused("Invalid product: " + text(row, "productId"));
            quantities.add(new double[]{mt(state, text(row, "unitId"), text(row, "quantityInMt"))});
        }
        for (int i = 0; i < rows.size(); i++) {
            state.setOpeningStock(r.id, text(rows.get(i), "productId"), quantities.get(i)[0], "OpeningStockPosDto");
        }
        return Answer.status("0").add("description", "Opening stock updated successfully for " + rows.size() + " product(s)").toString();
    }

    /**
     * The lines still to acknowledge: of the dispatch dealerDispatchNo (RO module) when given, else of
     * the retailer's dispatches prior to the RO module. No description on success: the app reads it as a failure.
     */
    static String unacknowledged(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        String dispatchNo = req.text("dealerDispatchNo");
        List<State.Dispatch> dispatches = new ArrayList<>();
        for (State.Dispatch d : state.dispatches) {
            if (dispatchNo == null ? d.retailerId.equals(r.id) && !d.roModule : d.dispatchNo.equals(dispatchNo) && d.roModule) {
                dispatches.add(d);
            }
        }
        Answer a = Answer.status("0").add("receiverId", dispatches.isEmpty() ? r.id : dispatches.get(0).retailerId).open("txnList");
        int rows = 0;
        for (State.Dispatch d : dispatches) {
            for (State.DispatchLine l : d.lines) {
                if (l.balance <= 0) continue;
                State.Product p = state.products.get(l.productId);
                a.open("txn").add("txnId", l.txnId).add("txnType", d.txnType).add("sellerId", d.sellerId)
                        .add("invoiceNumber", d.invoiceNumber).add("invoiceDate", d.date.format(Answer.DATE))
                        .add("companyId", p.companyId).add("plantId", p.plantId).add("productId", p.id)
                        .add("unitId", l.unitId).add("balanceQty", Answer.decimal(l.balance)).add("challanNo", d.challanNo)
                        .close("txn");
                rows++;
            }
        }
        if (rows == 0) throw new Refused(dispatchNo == null ? "No receipt pending acknowledgement" : "No receipt pending acknowledgement for dispatch id " + dispatchNo);
        return a.close("txnList").toString();
    }

    /** Raises the retailer's stock by each received quantity and takes it off its dispatch line's balance. */
    static String acknowledge(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        List<Element> rows = elements(req, "PosRetailerAcknowledgement");
        if (rows.isEmpty()) throw new Refused("No receipt to acknowledge");
        List<State.DispatchLine> lines = new ArrayList<>();
        List<Double> quantities = new ArrayList<>();
        for (Element row : rows) {
            State.DispatchLine l = line(state, text(row, "txnId"));
            if (l == null) throw new Refused("Invalid transaction id: " + text(row, "txnId"));
            double q = mt(state, text(row, "unitId"), text(row, "receiveQty"));
            if (q <= 0 || q > l.balance + 1e-9) throw new Refused("Received quantity exceeds balance quantity for transaction " + l.txnId);
            lines.add(l);
            quantities.add(q);
        }
        for (int i = 0; i < rows.size(); i++) {
            State.DispatchLine l = lines.get(i);
            State.Dispatch d = dispatchOf(state, l);
            State.Product p = state.products.get(l.productId);
            State.Receipt rc = new State.Receipt();
            rc.receiptId = String.format("RC%06d", state.receipts.size() + 1);
            rc.retailerId = r.id;
            rc.dispatchNo = d.dispatchNo;
            rc.txnId = l.txnId;
            rc.invoiceNumber = d.invoiceNumber;
            rc.companyId = p.companyId;
            rc.plantId = p.plantId;
            rc.productId = p.id;
            rc.unitId = "1";
            rc.date = LocalDate.now();
            rc.quantity = quantities.get(i);
            l.balance -= rc.quantity;
            state.receipts.add(rc);
            state.changeStock(r.id, p.id, rc.quantity, State.StockMovement.RECEIVED, rc.receiptId);
        }
        return Answer.status("0").add("description", "Receipt acknowledged successfully for " + rows.size() + " item(s)").toString();
    }

    /** Today's receipts of the retailer; txnId is the receipt id deleteReceipt takes. A description only on failure. */
    static String todayReceipts(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        Answer a = Answer.status("0").open("receiptList");
        int sNo = 0;
        for (State.Receipt rc : state.receipts) {
            if (rc.cancelled || !rc.retailerId.equals(r.id) || !rc.date.equals(LocalDate.now())) continue;
            State.Dispatch d = state.dispatch(rc.dispatchNo);
            a.open("receipt").add("sNo", ++sNo).add("txnId", rc.receiptId).add("invoiceNumber", rc.invoiceNumber)
                    .add("invoiceDate", d.date.format(Answer.DATE)).add("sellerOrBuyerAadharName", d.sellerName)
                    .add("productName", state.products.get(rc.productId).name)
                    .add("receivedQty", Answer.decimal(rc.quantity) + " MT").close("receipt");
        }
        if (sNo == 0) throw new Refused("No receipt found for today");
        return a.close("receiptList").toString();
    }

    /** Cancels the listed receipts: stock taken back, dispatch balance restored. */
    static String deleteReceipt(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        List<State.Receipt> receipts = new ArrayList<>();
        for (Element row : elements(req, "DeleteBillorReceipt")) {
            State.Receipt found = null;
            for (State.Receipt rc : state.receipts) {
                if (rc.receiptId.equals(text(row, "txnId")) && rc.retailerId.equals(r.id) && !rc.cancelled) found = rc;
            }
            if (found == null) throw new Refused("Receipt not found: " + text(row, "txnId"));
            receipts.add(found);
        }
        if (receipts.isEmpty()) throw new Refused("Please select a receipt to cancel");
        for (State.Receipt rc : receipts) {
            rc.cancelled = true;
            state.changeStock(r.id, rc.productId, -rc.quantity, State.StockMovement.RECEIPT_CANCELLED, rc.receiptId);
            line(state, rc.txnId).balance += rc.quantity;
        }
        return Answer.status("0").add("description", "Receipt cancelled successfully").toString();
    }

    private static double mt(State state, String unitId, String quantity) throws Refused {
        State.Unit unit = state.units.get(unitId);
        if (unit == null) throw new Refused("Invalid unit: " + unitId);
        try {
            return state.mt(unit, Double.parseDouble(quantity));
        } catch (RuntimeException e) {
            throw new Refused("Invalid quantity: " + quantity);
        }
    }

    private static State.DispatchLine line(State state, String txnId) {
        for (State.Dispatch d : state.dispatches) {
            for (State.DispatchLine l : d.lines) if (l.txnId.equals(txnId)) return l;
        }
        return null;
    }

    private static State.Dispatch dispatchOf(State state, State.DispatchLine line) {
        for (State.Dispatch d : state.dispatches) if (d.lines.contains(line)) return d;
        return null;
    }

    private static List<Element> elements(Request req, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = req.document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** The trimmed text of the row's first element with this tag, or null when absent or empty. */
    private static String text(Element row, String tag) {
        NodeList nodes = row.getElementsByTagName(tag);
        String text = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
