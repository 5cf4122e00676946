/*
 * Runs the ZXing barcode capture screen with its base context wrapped in the app's chosen locale.
 */
package com.meldadex.manager;

import android.content.Context;

import com.google.zxing.client.android.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseActivity.LocaleContextWrapper.applyLocale(newBase));
    }
}
