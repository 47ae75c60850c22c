/*
 * Registration and shop user services of the replacement server that stands in for the fertilizer
 * management server (tests only): getUidStatus, registerPos (register, add_user, delete_user),
 * registerPos/getOTP and registerPos/verifyOTP (register, add_user), registerPos/deleteUserNa,
 * aadharFetch. Written from the app's request generators and answer parsers.
 */
package com.vallanor.pos.fertilizersale.server;

import java.util.ArrayList;
import java.util.List;

final class RegistrationEndpoints {
    /**
     * Only users of type 2 count toward this limit, so the admin (type 1) can always be present
     * besides two added users.
     */
    private static final int MAX_USERS = 2;

    private RegistrationEndpoints() {
    }

    static void register() {
        ReplacementServer.ROUTES.put("getUidStatus", RegistrationEndpoints::getUidStatus);
        ReplacementServer.ROUTES.put("registerPos", RegistrationEndpoints::registerPos);
        ReplacementServer.ROUTES.put("registerPos/getOTP", RegistrationEndpoints::getOtp);
        ReplacementServer.ROUTES.put("registerPos/verifyOTP", RegistrationEndpoints::verifyOtp);
        ReplacementServer.ROUTES.put("registerPos/deleteUserNa", RegistrationEndpoints::deleteUserWithoutAadhaar);
        ReplacementServer.ROUTES.put("aadharFetch", RegistrationEndpoints::aadharFetch);
    }

    /** GetUidStatusRegActivity: statusCode 0 and the retailer's details. */
    static String getUidStatus(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State state = ReplacementServer.state();
        return Answer.status("0")
                .add("stateShortName", state.stateShortName(r.stateId))
                .add("isAadharEnabled", r.aadhaarEnabled ? "yes" : "no")
                .add("mobileNo", r.mobile)
                .add("agencyName", r.agencyName)
                .toString();
    }

    static String registerPos(Request req) throws Exception {
        String entity = String.valueOf(req.entity());
        switch (entity) {
            case "register":
                return registerWithAadhaar(req);
            case "add_user":
                return addAadhaarUser(req);
            case "delete_user":
                return deleteAadhaarUser(req);
            default:
                throw new Refused("Unknown entity: " + entity);
        }
    }

    /** RegRetailerWithAadhaarActivity: the retailer's own Aadhaar and finger bind this device. */
    static String registerWithAadhaar(Request req) throws Refused {
        State.Retailer r = req.retailer();
        if (!r.aadhaarEnabled) throw new Refused("Retailer is not Aadhaar enabled. Please register with OTP");
        State.Person p = AadhaarAuthority.authenticate(req, "aadharUser", "uid");
        State.ShopUser admin = r.admin();
        if (admin == null || !p.aadhaar.equals(admin.aadhaar)) {
            throw new Refused("Aadhaar number is not registered for this retailer");
        }
        r.registered = true;
        // The mac text is stored as sent, without any check on the device, and may be null.
        r.mac = req.text("mac");
        State state = ReplacementServer.state();
        return Answer.status("0")
                .add("stateShortName", state.stateShortName(r.stateId))
                .add("isAadharMandatory", "YES")
                .add("isOfflineModeEnabled", "NO")
                .add("webServiceURL", ReplacementServer.SERVICE_URL)
                .add("aadharUserId", admin.aadharUserId)
                .add("description", "Registration successful")
                .toString();
    }

    /** AddDeleteUserActivity: a shop user identified by Aadhaar and finger. */
    static String addAadhaarUser(Request req) throws Refused {
        State.Retailer r = req.retailer();
        checkRoomForUser(r);
        State.Person p = AadhaarAuthority.authenticate(req, "aadharUser", "uid");
        if (r.userByAadhaar(p.aadhaar) != null) throw new Refused("User already exists");
        State.ShopUser u = new State.ShopUser();
        u.userId = ReplacementServer.state().newUserId(r);
        u.name = req.text("userName") != null ? req.text("userName") : p.name;
        u.aadhaar = p.aadhaar;
        u.mobile = req.text("mobileNo");
        u.type = "2";
        u.aadharUserId = ReplacementServer.state().newAadharUserId();
        r.users.add(u);
        return Answer.status("0").add("description", "User added successfully").toString();
    }

    /**
     * AddDeleteUserActivity: drops a type 2 user named by Aadhaar (clear or the app's AES form),
     * aadharUserId or user id in any of the request's id tags.
     */
    static String deleteAadhaarUser(Request req) throws Refused {
        State.Retailer r = req.retailer();
        List<String> ids = new ArrayList<>();
        for (String tag : new String[]{"uid", "aadharUser", "aadharNo", "userId", "aadharUserId"}) ids.addAll(req.texts(tag));
        boolean adminNamed = false;
        for (String id : ids) {
            State.Person p = AadhaarAuthority.identify(ReplacementServer.state(), id);
            for (State.ShopUser u : r.users) {
                if (id.equals(u.userId) || id.equals(u.aadharUserId) || (p != null && p.aadhaar.equals(u.aadhaar))) {
                    if (!"2".equals(u.type)) {
                        adminNamed = true;
                        continue;
                    }
                    // The first type 2 user that matches is removed and the loop stops. Naming the
                    // admin only changes the failure message.
                    r.users.remove(u);
                    return Answer.status("0").add("description", "User deleted successfully").toString();
                }
            }
        }
        throw new Refused(adminNamed ? "The admin user cannot be deleted" : "User not found");
    }

    /** RegRetailerWithoutAadhaarActivity (register) and AddDeleteUserActivity (add_user). */
    static String getOtp(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String entity = String.valueOf(req.entity());
        String mobile;
        if (entity.equals("register")) {
            if (r.aadhaarEnabled) throw new Refused("Retailer is Aadhaar enabled. Please register with Aadhaar");
            mobile = r.mobile;
        } else if (entity.equals("add_user")) {
            checkRoomForUser(r);
            mobile = req.text("mobileNo");
            if (mobile == null || !mobile.matches("\\d{10}")) throw new Refused("Invalid mobile number");
            if (r.userByMobile(mobile) != null) throw new Refused("User with this mobile number already exists");
        } else {
            throw new Refused("Unknown entity: " + entity);
        }
        State.Otp o = SmsGateway.sendOtp(ReplacementServer.state(), mobile, "registerPos/" + entity, r.id);
        return Answer.status("0").add("refNo", o.refNo).toString();
    }

    static String verifyOtp(Request req) throws Refused {
        State.Retailer r = req.retailer();
        String entity = String.valueOf(req.entity());
        if (entity.equals("register")) {
            SmsGateway.verify(req, "registerPos/register", r);
            r.registered = true;
            r.mac = req.text("mac");
            return Answer.status("0")
                    .add("stateShortName", ReplacementServer.state().stateShortName(r.stateId))
                    .add("webServiceURL", ReplacementServer.SERVICE_URL)
                    .add("description", "Registration successful")
                    .toString();
        }
        if (entity.equals("add_user")) {
            if (req.text("userName") == null) throw new Refused("Please Enter User Name");
            State.Otp o = SmsGateway.verify(req, "registerPos/add_user", r);
            // Users added by OTP get no aadhaar or aadharUserId, so aadharFetch leaves them out of
            // its list.
            checkRoomForUser(r);
            State.ShopUser u = new State.ShopUser();
            u.userId = ReplacementServer.state().newUserId(r);
            u.name = req.text("userName");
            u.mobile = o.mobile;
            u.type = "2";
            r.users.add(u);
            return Answer.status("0").add("description", "User added successfully").toString();
        }
        throw new Refused("Unknown entity: " + entity);
    }

    /** AddDeleteUserActivity without Aadhaar: drops the type 2 user with this mobile number. */
    static String deleteUserWithoutAadhaar(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State.ShopUser u = r.userByMobile(String.valueOf(req.text("mobileNo")));
        if (u == null) throw new Refused("User not found");
        if (!"2".equals(u.type)) throw new Refused("The admin user cannot be deleted");
        r.users.remove(u);
        return Answer.status("0").add("description", "User deleted successfully").toString();
    }

    /**
     * AadhaarVerifyActivity: a user of the retailer proves the Aadhaar with a finger; the answer
     * (statusCode 55) lists the retailer's users that have an aadharUserId, all tags in each record.
     * The admin's shopUserName is the agency name, the name the app keeps on the retailer's own row.
     */
    static String aadharFetch(Request req) throws Refused {
        State.Retailer r = req.retailer();
        State.Person p = AadhaarAuthority.authenticate(req, "aadharUser", "uid");
        State.ShopUser verified = r.userByAadhaar(p.aadhaar);
        if (verified == null) throw new Refused("Aadhaar number is not registered for this retailer");
        // A verified user without an aadharUserId is given one here, so the user appears in the
        // list below from this call on.
        if (verified.aadharUserId == null) verified.aadharUserId = ReplacementServer.state().newAadharUserId();
        Answer a = Answer.status("55").open("userList");
        for (State.ShopUser u : r.users) {
            if (u.aadhaar == null || u.aadharUserId == null) continue;
            a.open("user")
                    .add("shopUserName", "1".equals(u.type) ? r.agencyName : u.name)
                    .add("aadharUserId", u.aadharUserId)
                    .add("aadharNo", u.aadhaar)
                    .add("shopUserType", u.type)
                    .add("mobileNo", u.mobile)
                    .close("user");
        }
        return a.close("userList").add("description", "Aadhaar verified successfully").toString();
    }

    private static void checkRoomForUser(State.Retailer r) throws Refused {
        if (r.users("2").size() >= MAX_USERS) throw new Refused("Maximum 2 Users are allowed");
    }
}
