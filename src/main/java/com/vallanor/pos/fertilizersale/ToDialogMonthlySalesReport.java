package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

/**
 * To-date picker of ReportActivity (tag "report") and SaleReportActivity (tag "saleReport").
 * The chosen date (dd/MM/yyyy) goes to GlobalVariables.setToDate and into the field the picker
 * was opened from: the "Enter Date" dialog's field while that dialog is showing, else the screen's.
 */
public class ToDialogMonthlySalesReport extends DatePickerDialog {

    String tag;

    public ToDialogMonthlySalesReport(Activity activity, String tag) {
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
            GlobalVariables.setToDate(date);

            EditText field;
            if (tag.equalsIgnoreCase("report")) {
                field = (ReportActivity.input2 != null && ReportActivity.input2.isShown())
                        ? ReportActivity.input2 : ReportActivity.to;
            } else {
                field = (SaleReportActivity.inputSaleReport2 != null && SaleReportActivity.inputSaleReport2.isShown())
                        ? SaleReportActivity.inputSaleReport2 : SaleReportActivity.to;
            }
            if (field != null) {
                field.setText(date);
            }
        }
    }
}
