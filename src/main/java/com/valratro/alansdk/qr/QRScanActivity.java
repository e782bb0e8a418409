/*
 * Scans a barcode with the device camera and hands the decoded text back to the caller. Creation
 * asks for the camera permission if needed, and the scanner is built only once it is granted,
 * either at once or from the permission result. A decode goes to onBarcodeRecognized on the UI
 * thread, which posts a BarcodeEvent when the SDK flag allows, sets the result intent and
 * finishes. Pause and resume release and restart the camera preview.
 */
package com.valratro.alansdk.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.R;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import org.greenrobot.eventbus.EventBus;

public class QRScanActivity extends AppCompatActivity {
    /**
     * Stays null until the camera permission is granted, so the lifecycle methods check it before
     * use.
     */
    private CodeScanner mCodeScanner;
    private static final int PERMISSION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        // Update version text view
        TextView textView = findViewById(R.id.version_text);
        textView.setText(Alan.getInstance(this).getVersion());


        // Check permissions at runtime
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CODE);
        } else {
            initCodeScanner();
        }
    }

    /**
     * Binds the scanner to the layout's view, routes each decode to onBarcodeRecognized and starts
     * the preview.
     */
    private void initCodeScanner () {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // Hops to the UI thread so setResult and finish run on the activity's main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBarcodeRecognized(result.getText());
                    }
                });
            }
        });

        mCodeScanner.startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array or a denial leaves the scanner uncreated, so no scanning
        // takes place.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCodeScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview that onPause released.
        if (mCodeScanner != null) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    private void onBarcodeRecognized (String barcode) {
        Intent intent = new Intent();
        // Callers started for a result read the decoded text from the "BARCODE" extra.
        intent.putExtra("BARCODE", barcode);

        // Notify the application via EventBus
        if (Alan.QR_EVENT_BUS_ENABLED) {
            EventBus.getDefault().post(new BarcodeEvent(barcode));
        }

        // Return the result via system intent
        setResult(RESULT_OK, intent);
        finish();
    }
}
