/*
 * The Aadhaar authority stand-in of the replacement server that stands in for the fertilizer
 * management server (tests only). It knows the people of the seed and plays the biometric sign-in
 * service: a capture (any non-empty encrypted PID block) passes for an Aadhaar number it knows, an
 * unknown number is refused. The PID block is not decrypted.
 */
package com.vallanor.pos.fertilizersale.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AadhaarAuthority {
    /** The key and IV the app's AesEncryption uses for the Aadhaar number it sends in aadharUser / uid. */
    private static final byte[] APP_AES_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private static final byte[] APP_AES_IV = "0000000000000000".getBytes(StandardCharsets.UTF_8);
    /** txn = Aadhaar number + yyyyMMddhhmmss + "MFMS" in the app's authentication requests. */
    private static final Pattern TXN = Pattern.compile("(\\d{12})\\d{14}MFMS");
    private static final SecureRandom RANDOM = new SecureRandom();

    private AadhaarAuthority() {
    }

    /**
     * The person whose Aadhaar number the request carries in the first of these tags that has one
     * (in clear or in the app's AES form), else in txn; null when none is known.
     */
    static State.Person identify(Request req, String... tags) {
        State state = ReplacementServer.state();
        for (String tag : tags) {
            State.Person p = identify(state, req.text(tag));
            if (p != null) return p;
        }
        String txn = req.text("txn");
        Matcher m = TXN.matcher(txn == null ? "" : txn);
        return m.matches() ? state.person(m.group(1)) : null;
    }

    /** The person with this Aadhaar number, given in clear or as the app's AesEncryption makes it. */
    static State.Person identify(State state, String value) {
        if (value == null) return null;
        if (value.matches("\\d{12}")) return state.person(value);
        String sent = value.replaceAll("\\s", "");
        for (State.Person p : state.people.values()) {
            if (sent.equals(appForm(p.aadhaar))) return p;
        }
        return null;
    }

    /** Biometric sign-in: the person of identify(req, tags) when the request carries a capture (pid). */
    static State.Person authenticate(Request req, String... tags) throws Refused {
        if (req.text("pid") == null) throw new Refused("Biometric authentication failed: no fingerprint capture");
        State.Person p = identify(req, tags);
        if (p == null) throw new Refused("Biometric authentication failed: Aadhaar number not found");
        return p;
    }

    /** A new e-KYC transaction id for a passed buyer authentication, kept in State.ekycTxns. */
    static String newEkycTxn(State state, State.Person p) {
        String id;
        do {
            id = "UKC" + String.format("%012d", (long) (RANDOM.nextDouble() * 1e12));
        } while (state.ekycTxns.containsKey(id));
        state.ekycTxns.put(id, p.aadhaar);
        return id;
    }

    private static String appForm(String aadhaar) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_AES_KEY, "AES"), new IvParameterSpec(APP_AES_IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(aadhaar.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
