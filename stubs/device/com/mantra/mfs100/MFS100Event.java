package com.mantra.mfs100;

/**
 * Stand-in for the fingerprint scanner SDK's event interface (MFS100Event): the callbacks the
 * scanner sends to the screen that uses it.
 */
public interface MFS100Event {

    void OnDeviceAttached(int vid, int pid, boolean hasPermission);

    void OnDeviceDetached();

    void OnHostCheckFailed(String err);

    void OnPreview(FingerData fingerData);

    void OnCaptureCompleted(boolean status, int errorCode, String errorMsg, FingerData fingerData);
}
