/*
 * Report services of the replacement server that stands in for the fertilizer management server
 * (tests only), requestMfmsData entities: rtposmonthstk (stock report of ReportActivity: opening,
 * received, sold and closing stock per product for fromDate..toDate, from the stock movements),
 * rtdatewiserecev (received report: acknowledged receipts per day and product), rtdatewisesale
 * (sale report of SaleReportActivity: kept bills per day and product for fromDate..toDate) and
 * genduplicatebillpos_1 (DuplicateReceiptActivity: every line of the retailer's kept bills).
 * Dates come and go as dd/MM/yyyy, quantities of the reports in MT. Every row carries all its
 * tags; a description comes only with a refusal (the app's parsers stop at it).
 */
package com.vallanor.pos.fertilizersale.server;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class ReportEndpoints {

    private ReportEndpoints() {
    }

    static void register() {
        ReplacementServer.ENTITIES.put("rtposmonthstk", ReportEndpoints::stockReport);
        ReplacementServer.ENTITIES.put("rtdatewiserecev", ReportEndpoints::receivedReport);
        ReplacementServer.ENTITIES.put("rtdatewisesale", ReportEndpoints::saleReport);
        ReplacementServer.ENTITIES.put("genduplicatebillpos_1", ReportEndpoints::duplicateBills);
    }

    /**
     * Per product: ob (stock at the start of fromDate), recvd (receipts less cancelled receipts), sold (sales less
     * cancelled sales) and cb (stock at the end of toDate). An opening stock set within the dates moves ob.
     */
    static String stockReport(Request req) throws Refused {
        State.Retailer r = req.retailer();
        LocalDate from = date(req, "fromDate"), to = date(req, "toDate");
        Map<String, double[]> rows = new LinkedHashMap<>();
        for (State.StockMovement m : ReplacementServer.state().movements) {
            if (!m.retailerId.equals(r.id) || m.date.isAfter(to)) continue;
            double[] row = rows.computeIfAbsent(m.productId, k -> new double[3]);
            boolean opening = State.StockMovement.OPENING.equals(m.kind);
            if (m.date.isBefore(from)) {
                row[0] = opening ? m.quantity : row[0] + m.quantity;
            } else if (opening) {
                row[0] += m.quantity - (row[0] + row[1] - row[2]);
            } else if (State.StockMovement.RECEIVED.equals(m.kind) || State.StockMovement.RECEIPT_CANCELLED.equals(m.kind)) {
                row[1] += m.quantity;
            } else {
                row[2] -= m.quantity;
            }
        }
        if (rows.isEmpty()) throw new Refused("No stock found for the given dates");
        Answer a = Answer.status("0").open("stockList");
        for (Map.Entry<String, double[]> e : rows.entrySet()) {
            double[] q = e.getValue();
            product(a.open("stock"), r, e.getKey())
                    .add("ob", mt(q[0])).add("recvd", mt(q[1])).add("sold", mt(q[2])).add("cb", mt(q[0] + q[1] - q[2]))
                    .close("stock");
        }
        return a.close("stockList").toString();
    }

    /** The retailer's kept receipts, MT per day and product. */
    static String receivedReport(Request req) throws Refused {
        State.Retailer r = req.retailer();
        Map<String, Double> rows = new LinkedHashMap<>();
        for (State.Receipt receipt : ReplacementServer.state().receipts) {
            if (!receipt.retailerId.equals(r.id) || receipt.cancelled) continue;
            rows.merge(receipt.date.format(Answer.DATE) + "|" + receipt.productId, receipt.quantity, Double::sum);
        }
        if (rows.isEmpty()) throw new Refused("No receipt found");
        return dayRows(r, rows, "recvd").toString();
    }

    /** The retailer's kept bills of fromDate..toDate, MT sold per day and product. */
    static String saleReport(Request req) throws Refused {
        State.Retailer r = req.retailer();
        LocalDate from = date(req, "fromDate"), to = date(req, "toDate");
        Map<String, Double> rows = new LinkedHashMap<>();
        for (State.Invoice invoice : ReplacementServer.state().invoices) {
            if (!invoice.retailerId.equals(r.id) || invoice.cancelled || invoice.date.isBefore(from) || invoice.date.isAfter(to)) continue;
            for (State.InvoiceLine line : invoice.lines) {
                rows.merge(invoice.date.format(Answer.DATE) + "|" + line.productId, line.quantityMT, Double::sum);
            }
        }
        if (rows.isEmpty()) throw new Refused("No sale found for the given dates");
        return dayRows(r, rows, "sold").toString();
    }

    /** One row per line of each kept bill: the bill's date, number, buyer, and the line's product, unit, price. */
    static String duplicateBills(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        Answer a = Answer.status("0").open("billList");
        int rows = 0;
        for (State.Invoice invoice : state.invoices) {
            if (!invoice.retailerId.equals(r.id) || invoice.cancelled) continue;
            for (State.InvoiceLine line : invoice.lines) {
                State.Product p = state.products.get(line.productId);
                a.open("bill")
                        .add("invoiceDate", invoice.date.format(Answer.DATE))
                        .add("invoiceNumber", invoice.invoiceNumber)
                        .add("retailerId", r.id)
                        .add("buyerName", invoice.buyerName)
                        .add("buyerAadharNo", invoice.buyerAadhaar != null ? invoice.buyerAadhaar : invoice.otherIdNumber)
                        .add("plantShortName", state.plants.get(line.plantId == null ? p.plantId : line.plantId).shortName)
                        .add("productName", p.name)
                        .add("unitName", state.units.get(line.unitId).name)
                        .add("quantity", Answer.decimal(line.quantity))
                        .add("price", Answer.decimal(line.price))
                        .add("amount", Answer.decimal(line.amount))
                        .add("subsidyPaid", Answer.decimal(line.subsidy))
                        .close("bill");
                rows++;
            }
        }
        if (rows == 0) throw new Refused("No bill found");
        return a.close("billList").toString();
    }

    /** Rows keyed "dd/MM/yyyy|productId": the product's names, stockDate and the quantity under the tag given. */
    private static Answer dayRows(State.Retailer r, Map<String, Double> rows, String tag) {
        Answer a = Answer.status("0").open("reportList");
        for (Map.Entry<String, Double> e : rows.entrySet()) {
            String[] key = e.getKey().split("\\|");
            product(a.open("report"), r, key[1]).add("stockDate", key[0]).add(tag, mt(e.getValue())).close("report");
        }
        return a.close("reportList");
    }

    private static Answer product(Answer a, State.Retailer r, String productId) {
        State state = ReplacementServer.state();
        State.Product p = state.products.get(productId);
        return a.add("retailerName", r.agencyName)
                .add("companyName", state.companies.get(p.companyId).name)
                .add("plantName", state.plants.get(p.plantId).name)
                .add("productName", p.name);
    }

    private static LocalDate date(Request req, String tag) throws Refused {
        try {
            return LocalDate.parse(String.valueOf(req.text(tag)), Answer.DATE);
        } catch (DateTimeParseException e) {
            throw new Refused("Invalid " + tag);
        }
    }

    private static String mt(double quantity) {
        return String.format(Locale.ROOT, "%.3f", quantity);
    }
}
