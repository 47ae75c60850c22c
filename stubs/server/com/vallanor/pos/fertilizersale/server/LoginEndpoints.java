/*
 * Login services of the replacement server that stands in for the fertilizer management server
 * (tests only): loginPos (Aadhaar and finger; read by XMLServices.parseLoginXML),
 * loginPosAlt/getOTP and loginPosAlt/verifyOTP (OTP login), gstin.
 */
package com.vallanor.pos.fertilizersale.server;

final class LoginEndpoints {
    private LoginEndpoints() {
    }

    static void register() {
        ReplacementServer.ROUTES.put("loginPos", LoginEndpoints::loginPos);
        ReplacementServer.ROUTES.put("loginPosAlt/getOTP", LoginEndpoints::getOtp);
        ReplacementServer.ROUTES.put("loginPosAlt/verifyOTP", LoginEndpoints::verifyOtp);
        ReplacementServer.ROUTES.put("gstin", LoginEndpoints::gstin);
    }

    /** LaunchActivity: a user of the retailer signs in with Aadhaar (in clear) and finger. */
    static String loginPos(Request req) throws Refused {
        State.Retailer r = req.retailer();
        if (!r.aadhaarEnabled) throw new Refused("Retailer is not Aadhaar enabled. Please login with OTP");
        State.Person p = AadhaarAuthority.authenticate(req, "aadharUser", "uid");
        State.ShopUser u = r.userByAadhaar(p.aadhaar);
        if (u == null) throw new Refused("Aadhaar number is not registered for this retailer");
        return retailerDetails(r, u).add("description", "Login successful").toString();
    }

    /** LoginRetailerWithoutAadhaarActivity: OTP to the mobile number of a user of the retailer. */
    static String getOtp(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State.ShopUser u = r.userByMobile(String.valueOf(req.text("mobileNo")));
        if (u == null) throw new Refused("Mobile number is not registered for this retailer");
        State.Otp o = SmsGateway.sendOtp(ReplacementServer.state(), u.mobile, "loginPosAlt/login", r.id);
        return Answer.status("0").add("refNo", o.refNo).toString();
    }

    static String verifyOtp(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State.Otp o = SmsGateway.verify(req, "loginPosAlt/login", r);
        return retailerDetails(r, r.userByMobile(o.mobile)).add("description", "Login successful").toString();
    }

    /** GstinActivity: stores the retailer's GSTIN. */
    static String gstin(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String gstin = String.valueOf(req.text("gstin"));
        if (!gstin.matches("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][0-9A-Z]Z[0-9A-Z]")) throw new Refused("Invalid GSTIN");
        if (!gstin.startsWith(r.stateId)) throw new Refused("GSTIN does not belong to the retailer's state");
        r.gstin = gstin;
        return Answer.status("0").add("description", "GSTIN updated successfully").toString();
    }

    /** statusCode 0 and the retailer's details as parseLoginXML reads them; gstin only when there is one. */
    static Answer retailerDetails(State.Retailer r, State.ShopUser u) {
        State state = ReplacementServer.state();
        return Answer.status("0")
                .add("dealerId", r.id)
                .add("agencyName", r.agencyName)
                .add("stateId", r.stateId)
                .add("stateName", state.stateName(r.stateId))
                .add("stateShortName", state.stateShortName(r.stateId))
                .add("districtId", r.districtId)
                .add("districtName", state.districtName(r.districtId))
                .add("subDistrictId", r.subDistrictId)
                .add("licenceNumber", r.licence)
                .add("tinNumber", r.tin)
                .add("mobileNo", r.mobile)
                .add("webServiceURL", ReplacementServer.SERVICE_URL)
                .add("gstin", r.gstin)
                .add("shopUserType", u == null ? null : u.type)
                .add("aadharUserId", u == null ? null : u.aadharUserId);
    }
}
