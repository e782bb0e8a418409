package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

/**
 * Stand-in for code-scanner's DecodeCallback (the library is not served here).
 */
public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
