/*
 * Captures the current activity's window as a bitmap and can draw it over an extra bitmap from a
 * ScreenshotAddon. The result is compressed to JPEG and written to a screenshots folder in
 * app-private storage. shot returns the generated file name, and UploadThread later finds the file
 * by listing that same folder.
 */
package com.valratro.alansdk.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScreenShooter {
    /**
     * Shared with UploadThread, which scans this folder under getFilesDir for pending uploads.
     */
    static final String SCREENSHOTS_FOLDER = "screenshots";

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");

    private ScreenshotAddon addon = null;

    public void setAddon(ScreenshotAddon addon) {
        this.addon = addon;
    }

    public String shot(Activity activity, String id) {
        if (activity == null)
            return null;

        // background goes under the screen capture, and when the addon is absent or returns null
        // the capture is saved as is.
        Bitmap background = null, screen;
        if (addon != null) {
            background = addon.getAdditionalBitmap();
        }

        screen = getScreenBitmap(activity);
        // The composite takes the screen's size and config, so a larger background is clipped at
        // the right and bottom edges.
        Bitmap result = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), screen.getConfig());
        if (background != null) {
            Canvas canvas = new Canvas(result);

            // Black shows wherever neither the background nor the screen capture covers a pixel
            // opaquely.
            result.eraseColor(Color.BLACK);
            canvas.drawBitmap(background, 0, 0, null);

            canvas.drawBitmap(screen, 0, 0, null);
        } else {
            result = screen;
        }


        ByteArrayOutputStream baos = compressToJpeg(result);
        Calendar cal = Calendar.getInstance();
        // Name is the timestamp in yyyyMMdd-HHmmss-SSS form with id appended directly, with no
        // separator. It is returned even if writing the file fails.
        String filename = sdf.format(cal.getTime()) + id;
        dumpToFile(activity, baos, filename);

        return filename;
    }

    private String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    private Bitmap getScreenBitmap(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        view.setDrawingCacheEnabled(true);
        // Copies the drawing cache so the bitmap stays valid after the cache is disabled on the
        // next line.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    private ByteArrayOutputStream compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 50 of 100 trades image detail for a smaller file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return baos;
    }

    private void dumpToFile(Context context, ByteArrayOutputStream data, String filename) {

        File screenshotsFolder = new File(context.getFilesDir(), SCREENSHOTS_FOLDER);
        if (!screenshotsFolder.exists())
            screenshotsFolder.mkdir();

        final File file = new File(screenshotsFolder, filename);
        // If the name contains path separators the file sits in nested folders, which mkdirs
        // creates first.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            AlanLogger.e("Cannot create file: " + file);
            AlanLogger.e(e);
            // Returns without writing, and the failure is only logged, not reported to shot.
            return;
        }

        try (OutputStream stream = new FileOutputStream(file)) {
            data.writeTo(stream);
        } catch (FileNotFoundException e) {
            AlanLogger.e(e);
        } catch (IOException e) {
            AlanLogger.e(e);
        }
    }
}
