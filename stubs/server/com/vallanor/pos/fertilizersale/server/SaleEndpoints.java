/*
 * Sale services of the replacement server that stands in for the fertilizer management server
 * (tests only): requestMfmsData entities get_stock_availability_1 (both sale screens) and
 * get_today_bill (CancelBillActivity), routes salePos (both sale screens) and deleteBill
 * (CancelBillActivity). A sale takes its quantities out of the retailer's stock and keeps the
 * invoice; deleteBill marks today's invoices cancelled and puts their quantities back.
 */
package com.vallanor.pos.fertilizersale.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class SaleEndpoints {
    /** invoiceDate as both sale screens send it and get_today_bill gives it back. */

    private SaleEndpoints() {
    }

    static void register() {
        ReplacementServer.ENTITIES.put("get_stock_availability_1", SaleEndpoints::stockAvailability);
        ReplacementServer.ENTITIES.put("get_today_bill", SaleEndpoints::todayBills);
        ReplacementServer.ROUTES.put("salePos", SaleEndpoints::salePos);
        ReplacementServer.ROUTES.put("deleteBill", SaleEndpoints::deleteBill);
    }

    /**
     * One row per product in stock: sNo, retailerId, companyId, plantId, productId, stockInMT, mrp
     * (per 50 KG BAG) and subsidyAmount (per MT). The sale screens read stockInMT as a count of
     * 50 KG BAGs (x2 for 25 KG BAGs, x50 for KG), so it carries the MT stock in 50 KG BAGs. Their
     * parsers take any statusCode for a failure, so the rows come without one.
     */
    static String stockAvailability(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        double bagsPerMT = state.units.get("1").weightage;
        Answer a = Answer.status(null).open("stockList");
        int sNo = 0;
        for (Map.Entry<String, Double> s : state.stock.getOrDefault(r.id, Map.of()).entrySet()) {
            State.Product p = state.products.get(s.getKey());
            if (p == null || s.getValue() <= 0) continue;
            a.open("stock")
                    .add("sNo", ++sNo)
                    .add("retailerId", r.id)
                    .add("companyId", p.companyId)
                    .add("plantId", p.plantId)
                    .add("productId", p.id)
                    .add("stockInMT", Answer.decimal(s.getValue() * bagsPerMT))
                    .add("mrp", Answer.decimal(p.mrp))
                    .add("subsidyAmount", Answer.decimal(p.subsidy))
                    .close("stock");
        }
        if (sNo == 0) throw new Refused("No stock available for sale");
        return a.close("stockList").toString();
    }

    /** Keeps the invoice and takes each line's quantity (in MT) out of the seller's stock. */
    static String salePos(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        String invoiceNumber = req.text("invoiceNumber");
        if (invoiceNumber == null) throw new Refused("Invoice number missing");
        if (state.invoice(invoiceNumber) != null) throw new Refused("Duplicate invoice number " + invoiceNumber);
        State.Invoice invoice = new State.Invoice();
        NodeList lines = req.document.getElementsByTagName("retailerSaleDetails");
        for (int i = 0; i < lines.getLength(); i++) {
            Element e = (Element) lines.item(i);
            State.InvoiceLine line = new State.InvoiceLine();
            line.itemNo = text(e, "posInvoiceItemNo");
            line.companyId = text(e, "companyId");
            line.plantId = text(e, "plantId");
            line.productId = text(e, "productId");
            line.unitId = text(e, "unitId");
            State.Product product = state.products.get(line.productId);
            State.Unit unit = state.units.get(line.unitId);
            if (product == null) throw new Refused("Unknown product " + line.productId);
            if (unit == null) throw new Refused("Unknown unit " + line.unitId);
            line.quantity = number(text(e, "quantity"));
            line.price = number(text(e, "price"));
            line.amount = number(text(e, "amount"));
            line.quantityMT = state.mt(unit, line.quantity);
            line.subsidy = line.quantityMT * product.subsidy;
            if (line.quantity <= 0) throw new Refused("Invalid quantity of " + product.name);
            if (line.price > product.mrp * unit.weightage + 0.005) throw new Refused("Price of " + product.name + " is above its MRP");
            if (line.quantityMT > state.stock(r.id, line.productId) + 1e-9) throw new Refused("Insufficient stock of " + product.name);
            invoice.lines.add(line);
        }
        if (invoice.lines.isEmpty()) throw new Refused("No product in the sale");
        invoice.invoiceNumber = invoiceNumber;
        invoice.retailerId = r.id;
        invoice.date = date(req.text("invoiceDate"));
        invoice.time = LocalTime.now().withNano(0).toString();
        invoice.soldBy = req.text("aadharUserId") != null ? req.text("aadharUserId") : r.mobile;
        invoice.buyerId = req.text("buyerId");
        invoice.ownerAadhaar = req.text("ownerAadharNo");
        String ekycTxnId = req.text("ekycTxnId");
        invoice.ekycTxnId = ekycTxnId;
        invoice.buyerAadhaar = ekycTxnId == null ? null : state.ekycTxns.get(ekycTxnId);
        invoice.otherIdType = req.text("otherIDType") != null ? req.text("otherIDType") : req.text("otherIdType");
        invoice.otherIdNumber = req.text("otherIDNumber") != null ? req.text("otherIDNumber") : req.text("otherIdNumber");
        invoice.buyerName = req.text("buyerName");
        invoice.fatherSpouseName = req.text("fatherSpouseName");
        invoice.aadharState = req.text("aadharState");
        invoice.aadharDistrict = req.text("aadharDistrict");
        invoice.totalAmount = number(req.text("totalAmount"));
        for (State.InvoiceLine line : invoice.lines) {
            state.changeStock(r.id, line.productId, -line.quantityMT, State.StockMovement.SOLD, invoiceNumber);
        }
        state.invoices.add(invoice);
        return Answer.status("0").add("invoiceNumber", invoiceNumber)
                .add("description", "Sale saved successfully. Invoice number " + invoiceNumber).toString();
    }

    /**
     * Today's kept invoices of the buyer (buyerOrOtherId: the buyer id of an Aadhaar buyer or the
     * EPIC/KCC number): sNo, txnId (the invoice number), invoiceNumber, invoiceDate,
     * sellerOrBuyerAadharName, amount; a description only when there is none.
     */
    static String todayBills(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String buyer = String.valueOf(req.text("buyerOrOtherId"));
        Answer a = Answer.status("0").open("billList");
        int sNo = 0;
        for (State.Invoice i : ReplacementServer.state().invoices) {
            if (i.cancelled || !r.id.equals(i.retailerId) || !LocalDate.now().equals(i.date)) continue;
            if (!buyer.equals(i.buyerId) && !buyer.equals(i.otherIdNumber)) continue;
            a.open("bill")
                    .add("sNo", ++sNo)
                    .add("txnId", i.invoiceNumber)
                    .add("invoiceNumber", i.invoiceNumber)
                    .add("invoiceDate", i.date.format(Answer.DATE))
                    .add("sellerOrBuyerAadharName", i.buyerName)
                    .add("amount", Answer.decimal(i.totalAmount))
                    .close("bill");
        }
        if (sNo == 0) throw new Refused("No bill found for today");
        return a.close("billList").toString();
    }

    /** Cancels the listed bills of today and puts their quantities back into the stock. */
    static String deleteBill(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        NodeList items = req.document.getElementsByTagName("DeleteBillorReceipt");
        if (items.getLength() == 0) throw new Refused("No bill selected");
        for (int k = 0; k < items.getLength(); k++) {
            String invoiceNumber = text((Element) items.item(k), "invoiceNumber");
            State.Invoice i = invoiceNumber == null ? null : state.invoice(invoiceNumber);
            if (i == null || i.cancelled || !r.id.equals(i.retailerId)) throw new Refused("Bill not found: " + invoiceNumber);
            if (!LocalDate.now().equals(i.date)) throw new Refused("Only today's bills can be cancelled");
        }
        for (int k = 0; k < items.getLength(); k++) {
            State.Invoice i = state.invoice(text((Element) items.item(k), "invoiceNumber"));
            i.cancelled = true;
            for (State.InvoiceLine line : i.lines) {
                state.changeStock(r.id, line.productId, line.quantityMT, State.StockMovement.SALE_CANCELLED, i.invoiceNumber);
            }
        }
        return Answer.status("0").add("description", items.getLength() + " bill(s) cancelled successfully").toString();
    }

    private static String text(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        String text = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    private static double number(String s) throws Refused {
        try {
            return Double.parseDouble(String.valueOf(s));
        } catch (NumberFormatException e) {
            throw new Refused("Invalid number: " + s);
        }
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(String.valueOf(s), Answer.DATE);
        } catch (RuntimeException e) {
            return LocalDate.now();
        }
    }
}
