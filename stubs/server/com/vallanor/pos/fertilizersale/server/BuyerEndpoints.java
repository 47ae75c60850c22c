/*
 * Buyer services of the replacement server that stands in for the fertilizer management server
 * (tests only), requestMfmsData entities: uid (buyer bio-auth of FertilizerSaleActivity, also sent
 * by CancelReceiptActivity), uid_deleteBill (CancelBillActivity), get_aadhar_details_1
 * (RecommendationActivity) and get_aadhar_details_buyer (FertilizerSaleActivity).
 */
package com.vallanor.pos.fertilizersale.server;

final class BuyerEndpoints {
    private BuyerEndpoints() {
    }

    static void register() {
        ReplacementServer.ENTITIES.put("uid", BuyerEndpoints::buyerAuthentication);
        ReplacementServer.ENTITIES.put("uid_deleteBill", BuyerEndpoints::deleteBillAuthentication);
        ReplacementServer.ENTITIES.put("get_aadhar_details_1", BuyerEndpoints::recommendationDetails);
        ReplacementServer.ENTITIES.put("get_aadhar_details_buyer", BuyerEndpoints::buyerDetails);
    }

    /** statusCode 28 and what the sale request needs: ekycTxnId, buyerId, name, father or spouse, state, district. */
    static String buyerAuthentication(Request req) throws Refused {
        req.retailer();
        State.Person p = AadhaarAuthority.authenticate(req, "uid", "aadharUser");
        State state = ReplacementServer.state();
        Answer a = Answer.status("28")
                .add("ekycTxnId", AadhaarAuthority.newEkycTxn(state, p))
                .add("buyerId", p.buyerId)
                .add("fatherSpouseName", p.fatherSpouseName)
                .add("aadharState", state.stateName(p.stateId))
                .add("aadharDistrict", state.districtName(p.districtId));
        return personDetails(a, p).add("isFound", "Y").add("description", "Biometric authentication successful").toString();
    }

    static String deleteBillAuthentication(Request req) throws Refused {
        // Only the buyer's finger is checked here. No bill is read, cancelled or changed, and the
        // answer always carries statusCode 28 with the matched buyerId.
        req.retailer();
        State.Person p = AadhaarAuthority.authenticate(req, "uid", "aadharUser");
        return Answer.status("28").add("buyerId", p.buyerId).add("description", "Biometric authentication successful").toString();
    }

    /**
     * The owner's details (isFound S), earlier purchases (sNo, productName, saleQuantity) and per
     * survey number the recommended fertilizer of each crop (cropName, fertName, fertReq, comboSerialNo).
     */
    static String recommendationDetails(Request req) throws Refused {
        req.retailer();
        State state = ReplacementServer.state();
        State.Person p = state.person(req.text("aadharNo"));
        // An unknown Aadhaar number gives a failure answer with isFound N. buyerDetails instead
        // throws Refused for the same case.
        if (p == null) {
            return Answer.status(Answer.FAILED).add("isFound", "N").add("description", "No details found for this Aadhaar number").toString();
        }
        Answer a = personDetails(Answer.status("0").add("isFound", "S"), p).open("saleList");
        int sNo = 0;
        for (State.Invoice invoice : state.invoices) {
            if (invoice.cancelled || !(p.aadhaar.equals(invoice.buyerAadhaar) || p.buyerId.equals(invoice.buyerId))) continue;
            for (State.InvoiceLine line : invoice.lines) {
                State.Product product = state.products.get(line.productId);
                State.Unit unit = state.units.get(line.unitId);
                a.open("sale")
                        .add("sNo", ++sNo)
                        .add("productName", product == null ? line.productId : product.name)
                        .add("saleQuantity", Answer.decimal(line.quantity) + (unit == null ? "" : " " + unit.name))
                        .close("sale");
            }
        }
        a.close("saleList").open("landList");
        for (State.Land land : p.lands) {
            a.open("land").add("surveyNo", land.surveyNo).open("cropList");
            for (String crop : land.crops) {
                for (State.Dose dose : state.doses) {
                    if (!dose.crop.equals(crop)) continue;
                    a.open("crop")
                            .add("cropName", crop)
                            .add("fertName", dose.fertName)
                            .add("fertReq", Answer.decimal(dose.kgPerAcre * land.acres) + " Kg")
                            .add("comboSerialNo", dose.comboSerialNo)
                            .close("crop");
                }
            }
            a.close("cropList").close("land");
        }
        return a.close("landList").toString();
    }

    static String buyerDetails(Request req) throws Refused {
        req.retailer();
        State.Person p = ReplacementServer.state().person(req.text("aadharNo"));
        if (p == null) throw new Refused("No details found for this Aadhaar number");
        return personDetails(Answer.status("0").add("isFound", "Y"), p).toString();
    }

    private static Answer personDetails(Answer a, State.Person p) {
        State state = ReplacementServer.state();
        boolean owner = !p.lands.isEmpty();
        return a.add("buyerName", p.name)
                .add("buyerFatherName", p.fatherSpouseName)
                .add("pattadarName", owner ? p.name : null)
                .add("pattadarFatherName", owner ? p.fatherSpouseName : null)
                .add("stateId", p.stateId)
                .add("stateName", state.stateName(p.stateId))
                .add("districtId", p.districtId)
                .add("districtName", state.districtName(p.districtId))
                .add("subDistrictId", p.subDistrictId)
                .add("subDistrictName", state.subDistrictName(p.subDistrictId))
                .add("villageId", p.villageId)
                .add("villageName", state.villageName(p.villageId))
                .add("totalCultLand", Answer.decimal(p.totalAcres()));
    }
}
