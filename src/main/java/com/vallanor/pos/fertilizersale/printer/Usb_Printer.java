package com.vallanor.pos.fertilizersale.printer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.concurrent.ExecutorService;

/**
 * Shared state of the USB printer; Receiver_Usbdetached clears it when the printer is detached.
 */
public class Usb_Printer {

    public static UsbDevice usbdevice;
    public static UsbDeviceConnection mUsb;
    public static ExecutorService es;
}
