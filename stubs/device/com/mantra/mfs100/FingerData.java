package com.mantra.mfs100;

/**
 * Stand-in for the fingerprint scanner SDK's FingerData: holds the ISO template of a capture.
 */
public class FingerData {

    byte[] isoTemplate = new byte[0];

    public FingerData() {
    }

    public byte[] ISOTemplate() {
        return isoTemplate;
    }
}
