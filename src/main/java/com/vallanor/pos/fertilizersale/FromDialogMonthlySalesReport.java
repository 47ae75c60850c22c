package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

/**
 * From-date picker of ReportActivity (tag "report") and SaleReportActivity (tag "saleReport").
 * The chosen date (dd/MM/yyyy) goes to GlobalVariables.setFromDate and into the field the picker
 * was opened from: the "Enter Date" dialog's field while that dialog is showing, else the screen's.
 */
public class FromDialogMonthlySalesReport extends DatePickerDialog {

    String tag;

    public FromDialogMonthlySalesReport(Activity activity, String tag) {
        super(activity, null, Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        this.tag = tag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE) {
            DatePicker datePicker = getDatePicker();
            String date = String.format("%02d/%02d/%04d", datePicker.getDayOfMonth(),
                    datePicker.getMonth() + 1, datePicker.getYear());
            EditText field = store(date);
            if (field != null) {
                field.setText(date);
            }
        }
    }

    /** Keeps the chosen date and returns the field it goes into. */
    EditText store(String date) {
        GlobalVariables.setFromDate(date);
        if (tag.equalsIgnoreCase("report")) {
            return (ReportActivity.input != null && ReportActivity.input.isShown())
                    ? ReportActivity.input : ReportActivity.from;
        }
        return (SaleReportActivity.inputSaleReport != null && SaleReportActivity.inputSaleReport.isShown())
                ? SaleReportActivity.inputSaleReport : SaleReportActivity.from;
    }
}
