/*
 * Copies the bundled wake word model asset into a wakeword folder in app-private storage and
 * returns the copy's absolute path. Any existing copy is overwritten on each call.
 */
package com.valratro.alansdk.wakeword;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valratro.alansdk.prefs.AlanPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static String copyTfModel(Context context) {
        AssetManager assetManager = context.getAssets();

        String outDir;
        String filename = AlanPrefs.DEF_WAKEWORD_NAME;

        // An IOException while opening, creating or copying makes the method return an empty
        // string instead of a path.
        try (InputStream inputStream = assetManager.open(filename)) {
            File outFile;
            File outDirFolder = new File(context.getFilesDir() + "/wakeword/");
            if (!outDirFolder.exists()) {
                outDirFolder.mkdirs();
            }

            outFile = new File(outDirFolder, filename);
            outFile.createNewFile();
            try (OutputStream outputStream = new FileOutputStream(outFile)) {
                copyFile(inputStream, outputStream);
                outputStream.flush();
            }
            outDir = outFile.getAbsolutePath();
        } catch (IOException e) {
            outDir = "";
            Log.e("tag", "Failed to copy asset file: " + filename, e);
        }
        return outDir;
    }

    private static void copyFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        // Only the bytes actually read are written, since the last chunk may be short: a 2500-byte
        // asset goes out as 1024, 1024 and 452.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }
}
