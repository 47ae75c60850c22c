package com.vallanor.pos.fertilizersale;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Progress dialog shown while a request runs: a spinner and "Please wait...".
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_progress_dialog);
    }
}
