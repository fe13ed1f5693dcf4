package com.ixbenix.pda.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner that JSBridge.startScan opens; its result goes back to MainActivity.
 */
public class ScanActivity extends CaptureActivity {
}
