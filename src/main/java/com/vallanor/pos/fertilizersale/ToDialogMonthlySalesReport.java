package com.vallanor.pos.fertilizersale;

import android.app.Activity;
import android.widget.EditText;

/**
 * To-date picker of ReportActivity (tag "report") and SaleReportActivity (tag "saleReport"): as the
 * from-date picker, with the date going to GlobalVariables.setToDate and the "to" fields.
 */
public class ToDialogMonthlySalesReport extends FromDialogMonthlySalesReport {

    public ToDialogMonthlySalesReport(Activity activity, String tag) {
        super(activity, tag);
    }

    @Override
    EditText store(String date) {
        GlobalVariables.setToDate(date);
        if (tag.equalsIgnoreCase("report")) {
            return (ReportActivity.input2 != null && ReportActivity.input2.isShown())
                    ? ReportActivity.input2 : ReportActivity.to;
        }
        return (SaleReportActivity.inputSaleReport2 != null && SaleReportActivity.inputSaleReport2.isShown())
                ? SaleReportActivity.inputSaleReport2 : SaleReportActivity.to;
    }
}
