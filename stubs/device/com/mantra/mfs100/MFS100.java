package com.mantra.mfs100;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the fingerprint scanner SDK's MFS100. Every call succeeds (returns 0); a capture
 * fills the FingerData with a fixed template standing for a finger.
 */
public class MFS100 {

    private static final byte[] TEMPLATE = "FMR stand-in finger template".getBytes(StandardCharsets.US_ASCII);

    public MFS100(MFS100Event event, int version) {
    }

    public void SetApplicationContext(Context context) {
    }

    public int Init() {
        return 0;
    }

    public int LoadFirmware() {
        return 0;
    }

    public int UnInit() {
        return 0;
    }

    public DeviceInfo GetDeviceInfo() {
        return new DeviceInfo();
    }

    public int AutoCapture(FingerData fingerData, int timeout, boolean detectFinger, boolean extractTemplate) {
        fingerData.isoTemplate = TEMPLATE.clone();
        return 0;
    }

    public String GetErrorMsg(int errorCode) {
        if (errorCode == 0) {
            return "Success";
        }
        return "Scanner error " + errorCode;
    }
}
