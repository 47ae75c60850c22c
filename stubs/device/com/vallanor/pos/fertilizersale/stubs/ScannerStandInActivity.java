package com.vallanor.pos.fertilizersale.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the camera QR scanner (intent com.google.zxing.client.android.SCAN): answers
 * RESULT_OK with SCAN_RESULT read from <external storage>/mFMS/qr_scan.txt, or RESULT_CANCELED
 * when that file is missing or empty.
 */
public class ScannerStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(Environment.getExternalStorageDirectory(), "mFMS/qr_scan.txt");
        String text = null;
        try {
            if (file.exists()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            text = null;
        }
        if (text == null || text.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        finish();
    }
}
