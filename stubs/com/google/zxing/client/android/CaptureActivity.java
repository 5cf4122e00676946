package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * STAND-IN for the barcode scanner's CaptureActivity, which needs a camera device (not rebuilt
 * here; README, "Stand-ins"). It shows that no camera is available and returns no result.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No camera is available for scanning.");
        setContentView(text);
        // This stub always returns RESULT_CANCELED, unlike ZXing's CaptureActivity, which returns
        // the scanned code.
        setResult(RESULT_CANCELED);
    }
}
