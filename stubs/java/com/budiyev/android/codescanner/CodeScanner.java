package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for code-scanner's CodeScanner (the library is not served here, and there is no
 * camera): its frames are the image files in the folder that the system property
 * codescanner.frames names, read in name order and again until released. Each is decoded with
 * zxing, one frame at a time; the first code found reaches the DecodeCallback and ends the
 * preview. A startPreview while the preview runs leaves it running alone.
 */
public class CodeScanner {
    public static final String FRAMES_PROPERTY = "codescanner.frames";
    private static final long FRAME_INTERVAL_MILLIS = 100;

    private DecodeCallback decodeCallback;
    private volatile Thread preview;

    public CodeScanner(Context context, CodeScannerView scannerView) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (preview != null) {
            return;
        }
        Thread thread = new Thread(this::scan, "CodeScanner");
        preview = thread;
        thread.start();
    }

    public void releaseResources() {
        preview = null;
    }

    private void scan() {
        String folder = System.getProperty(FRAMES_PROPERTY);
        while (preview == Thread.currentThread()) {
            File[] frames = folder == null ? null : new File(folder).listFiles();
            if (frames != null) {
                Arrays.sort(frames);
                for (File frame : frames) {
                    Result result = decode(frame);
                    if (result != null && preview == Thread.currentThread()) {
                        preview = null;
                        decodeCallback.onDecoded(result);
                        return;
                    }
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static synchronized Result decode(File frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return null;
        }
    }
}
