/*
 * Declares the printer connection operations: open from an intent, choose a device, close, and
 * return the PrinterInstance.
 */
package com.vallanor.pos.fertilizersale;

import android.content.Intent;

import com.android.print.sdk.PrinterInstance;

public interface IPrinterOpertion {
	public void open(Intent intent);
    public void chooseDevice();
    public void close();
    public PrinterInstance getPrinter();
}
