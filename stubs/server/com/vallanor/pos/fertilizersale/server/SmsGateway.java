/*
 * The SMS gateway stand-in of the replacement server that stands in for the fertilizer management
 * server (tests only). No SMS is sent: an OTP is "sent" by writing the mobile number, the reference
 * and the OTP to the server's log (a System.out line) and keeping it in State.otpLog, where tests
 * read it. OTP and reference are random.
 */
package com.vallanor.pos.fertilizersale.server;

import java.security.SecureRandom;

final class SmsGateway {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsGateway() {
    }

    /** Sends a new OTP to the mobile for the purpose (route + entity) of the retailer. */
    static State.Otp sendOtp(State state, String mobile, String purpose, String retailerId) {
        State.Otp o = new State.Otp();
        o.mobile = mobile;
        o.purpose = purpose;
        o.retailerId = retailerId;
        o.otp = String.format("%06d", RANDOM.nextInt(1000000));
        do {
            o.refNo = String.format("%010d", (long) (RANDOM.nextDouble() * 1e10));
        } while (state.otp(o.refNo) != null);
        state.otpLog.add(o);
        System.out.println("[SMS gateway stand-in] to " + mobile + ": reference " + o.refNo + ", OTP " + o.otp);
        return o;
    }

    /**
     * Checks the OTP of the request (refNo, otp, and mobileNo when it carries one) against the one
     * sent for this purpose and retailer, and marks it used.
     */
    static State.Otp verify(Request req, String purpose, State.Retailer r) throws Refused {
        State.Otp o = ReplacementServer.state().otp(String.valueOf(req.text("refNo")));
        String mobile = req.text("mobileNo");
        if (o == null || o.used || !o.purpose.equals(purpose) || !o.retailerId.equals(r.id)) {
            throw new Refused("52", "Invalid reference number. Please get a new OTP");
        }
        if (!o.otp.equals(req.text("otp")) || (mobile != null && !mobile.equals(o.mobile))) {
            throw new Refused("52", "INVALID_OTP. OTP ENTERED IS WRONG");
        }
        o.used = true;
        return o;
    }
}
