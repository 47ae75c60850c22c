/*
 * Instead of driving a printer, appends each printed text to mFMS/printer_output.txt; the
 * connection always reports success.
 */
package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the thermal printer SDK's PrinterInstance (Bluetooth or USB printer).
 * It "prints" by appending the text to <external storage>/mFMS/printer_output.txt.
 */
public class PrinterInstance {

    private static final String TAG = "PrinterInstance";

    public PrinterInstance(Context context, BluetoothDevice device) {
    }

    public PrinterInstance(Context context, UsbDevice device) {
    }

    public boolean openConnection() {
        return true;
    }

    public void closeConnection() {
    }

    public void printText(String text) {
        File dir = new File(Environment.getExternalStorageDirectory(), "mFMS");
        dir.mkdirs();
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(dir, "printer_output.txt"), true), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "print failed", e);
        }
    }
}
