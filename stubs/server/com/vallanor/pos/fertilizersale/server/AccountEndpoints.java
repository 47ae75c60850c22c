/*
 * Account services of the replacement server that stands in for the fertilizer management server
 * (tests only): pospinUpdate (UpdatePinActivity) and mobUpdate (UpdateMobileActivity), each with
 * the entities gen_otp and verify_otp.
 */
package com.vallanor.pos.fertilizersale.server;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register() {
        ReplacementServer.ROUTES.put("pospinUpdate", AccountEndpoints::pinUpdate);
        ReplacementServer.ROUTES.put("mobUpdate", AccountEndpoints::mobileUpdate);
    }

    /** gen_otp: old PIN and the registered mobile number; verify_otp: OTP and the new PIN. */
    static String pinUpdate(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String entity = String.valueOf(req.entity());
        if (entity.equals("gen_otp")) {
            if (!r.pin.equals(req.text("oldPospin"))) throw new Refused("Invalid old PIN");
            if (!r.mobile.equals(req.text("mobileNo"))) throw new Refused("Mobile number is not the registered mobile number");
            State.Otp o = SmsGateway.sendOtp(ReplacementServer.state(), r.mobile, "pospinUpdate", r.id);
            return Answer.status("0").add("mobileNo", r.mobile).add("refNo", o.refNo).toString();
        }
        if (entity.equals("verify_otp")) {
            String newPin = req.text("newPospin");
            if (newPin == null || !newPin.matches("\\d{4,}")) throw new Refused("Invalid new PIN");
            SmsGateway.verify(req, "pospinUpdate", r);
            r.pin = newPin;
            return Answer.status("0").add("description", "POS PIN updated successfully").toString();
        }
        throw new Refused("Unknown entity: " + entity);
    }

    /** gen_otp: OTP to the new number, which the answer carries; verify_otp: the new number is stored. */
    static String mobileUpdate(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String entity = String.valueOf(req.entity());
        if (entity.equals("gen_otp")) {
            if (!r.mobile.equals(req.text("oldMobile"))) throw new Refused("Old mobile number is not the registered mobile number");
            String newMobile = req.text("newMobile");
            if (newMobile == null || !newMobile.matches("\\d{10}")) throw new Refused("Invalid new mobile number");
            State.Otp o = SmsGateway.sendOtp(ReplacementServer.state(), newMobile, "mobUpdate", r.id);
            return Answer.status("0").add("mobileNo", newMobile).add("refNo", o.refNo).toString();
        }
        if (entity.equals("verify_otp")) {
            State.Otp o = SmsGateway.verify(req, "mobUpdate", r);
            State.ShopUser admin = r.admin();
            if (admin != null && r.mobile.equals(admin.mobile)) admin.mobile = o.mobile;
            r.mobile = o.mobile;
            return Answer.status("0").add("description", "Mobile number updated successfully").toString();
        }
        throw new Refused("Unknown entity: " + entity);
    }
}
