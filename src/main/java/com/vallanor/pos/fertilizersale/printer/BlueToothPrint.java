package com.vallanor.pos.fertilizersale.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.print.sdk.PrinterInstance;
import com.google.gson.JsonParser;
import com.vallanor.pos.fertilizersale.DuplicateReceiptActivity;
import com.vallanor.pos.fertilizersale.ReportActivity;
import com.vallanor.pos.fertilizersale.SaleFertilizerActivity;
import com.vallanor.pos.fertilizersale.SaleFertilizerWithoutAadhaarActivity;
import com.vallanor.pos.fertilizersale.SaleReportActivity;

/**
 * Prints the bill and report texts the screens build: printCall on the Bluetooth printer chosen at
 * login (LaunchActivity.bluetoothRegister), the static methods on the printer handed in.
 */
public class BlueToothPrint {

    private static final String TAG = "BlueToothPrint";

    private Context context;

    public BlueToothPrint(Context context) {
        this.context = context;
    }

    /**
     * Runs off the UI thread. With no printer chosen, it says so instead of printing.
     */
    public void printCall(String key) {
        String text = "";
        if (key.equals("sale_bill")) {
            text = SaleFertilizerActivity.originalBillPrintData;
        } else if (key.equals("stock_report")) {
            text = ReportActivity.stockReportPrintData;
        } else if (key.equals("received_report")) {
            text = ReportActivity.receiptAckReportPrintData;
        } else if (key.equals("sale_report")) {
            text = SaleReportActivity.saleReportPrintData2;
        } else if (key.equals("duplicate_bill")) {
            text = DuplicateReceiptActivity.duplicateBillPrintData;
        }

        // LaunchActivity.bluetoothRegister saves the chosen device as Gson JSON
        SharedPreferences mySharedPreferences = context.getSharedPreferences("FPS_POS", Activity.MODE_PRIVATE);
        String json = mySharedPreferences.getString("bluetoothDevices", null);
        if (json == null) {
            Log.e(TAG, "no Bluetooth printer chosen");
            showMessage("No printer selected. Choose the Bluetooth printer at login.");
            return;
        }
        String address = JsonParser.parseString(json).getAsJsonObject().get("mAddress").getAsString();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        PrinterInstance printer = new PrinterInstance(context, device);
        if (printer.openConnection()) {
            printer.printText(text);
            printer.closeConnection();
        } else {
            Log.e(TAG, "printer not connected: " + address);
            showMessage("Printer not connected.");
        }
    }

    private void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void printOriginalBill(Resources resources, PrinterInstance printer) {
        printer.printText(SaleFertilizerActivity.originalBillPrintData);
    }

    public static void printOriginalBillWithoutAadhaar(Resources resources, PrinterInstance printer) {
        printer.printText(SaleFertilizerWithoutAadhaarActivity.originalBillPrintDataWithoutAadhaar);
    }

    // printStockReport, printSaleReport and printReceiptReport are called from ReportActivity and
    // SaleReportActivity; only ReportActivity builds a UsbOperation, so its texts are printed.
    public static void printStockReport(Resources resources, PrinterInstance printer) {
        printer.printText(ReportActivity.stockReportPrintData);
    }

    public static void printSaleReport(Resources resources, PrinterInstance printer) {
        printer.printText(ReportActivity.saleReportPrintData);
    }

    public static void printReceiptReport(Resources resources, PrinterInstance printer) {
        printer.printText(ReportActivity.receiptAckReportPrintData);
    }

    public static void printDuplicateBill(Resources resources, PrinterInstance printer) {
        printer.printText(DuplicateReceiptActivity.duplicateBillPrintData);
    }
}
