/*
 * Caches bitmaps as PNG files in the app's internal files directory, under the "cached_images"
 * folder. Save and retrieve both name the file by the decimal hashCode of the URL, so a URL maps
 * to the same file each time. One shared instance is created lazily on the first getInstance call.
 */
package com.valratro.alansdk.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileCache {

    static final String CACHE_FOLDER = "cached_images";
    private static FileCache instance;

    private FileCache() {}
    public static FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }
        return instance;
    }

    public void saveBitmapToCache(Context context, String url, Bitmap bmp) {
        // The hash can be negative, giving a name such as "-123". Two URLs with equal hashes share
        // one file.
        String name = String.valueOf(url.hashCode());
        ByteArrayOutputStream bos = bitmapToStream(bmp);
        writeToFile(context, bos, name);
    }

    public Bitmap retrieveBitmapFromCache(Context context, String url) {
        String name = String.valueOf(url.hashCode());
        return readFromFile(context, name);
    }

    private ByteArrayOutputStream bitmapToStream(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos;
    }

    /**
     * Returns null when the file does not exist, and decodeStream also returns null when the file
     * cannot be decoded.
     */
    private Bitmap readFromFile(Context context, String fileName) {
        Bitmap bitmap;
        File directory = new File(context.getFilesDir(), CACHE_FOLDER);
        File file = new File(directory, fileName);
        FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            AlanLogger.e("Cannot read file: " + file);
            AlanLogger.e(e);
            return null;
        }
        bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            AlanLogger.e(e);
        }
        return bitmap;
    }

    private void writeToFile(Context context, ByteArrayOutputStream stream, String fileName) {
        File directory = new File(context.getFilesDir(), CACHE_FOLDER);
        if (!directory.exists())
        {
            if (!directory.mkdir())
            {
                return;
            }
        }
        // The parent is the cache folder checked above, so these checks only stop the write if it
        // cannot be created.
        File file = new File(directory, fileName);
        File parent = file.getParentFile();
        if (parent == null) {
            return;
        }
        if (!parent.exists())
        {
            if (!parent.mkdirs()) {
                return;
            }
        }
        boolean result;
        try {
            // createNewFile returns false if the file already exists, so writing stops and an
            // existing entry is never overwritten. A second save for the same URL keeps the first
            // image.
            result = file.createNewFile();
        } catch (IOException e) {
            AlanLogger.e("Cannot create file: " + file);
            AlanLogger.e(e);
            return;
        }
        if (!result) {
            return;
        }

        // The stream is closed by try-with-resources even when the write fails.
        try (OutputStream os = new FileOutputStream(file)) {
            stream.writeTo(os);
        } catch (IOException e) {
            AlanLogger.e("Cannot create file: " + file);
            AlanLogger.e(e);
        }
    }
}
