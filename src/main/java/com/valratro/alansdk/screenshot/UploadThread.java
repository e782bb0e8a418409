/*
 * Runs once in the background to send every pending entry of the screenshots folder to the server.
 * run lists the folder's top-level entries. Each entry is resolved to a file, matched against a
 * media-asset path segment and posted as the request body. An entry is deleted, with all its
 * contents, only after a successful response, so failed or unmatched ones stay for a later run.
 */
package com.valratro.alansdk.screenshot;

import android.content.Context;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadThread extends Thread {

    private final OkHttpClient client = new OkHttpClient();
    private final MediaType MEDIA_TYPE_PLAIN_TEXT = MediaType.parse("text/plain;");

    private final Context context;
    private final String server;
    private File rootDir;

    public UploadThread(Context context, String server) {
        this.server = server.replaceFirst("wss", "https");
        this.context = context;
    }

    @Override
    public void run() {
        super.run();

        AlanLogger.i("Starting pending screenshot upload");
        // rootDir is set here rather than in the constructor, so the helper methods depend on run
        // having started.
        rootDir = new File(context.getFilesDir(), ScreenShooter.SCREENSHOTS_FOLDER);

        final List<String> fileNames = collectScreenshots();


        for (final String fileName : fileNames)
            uploadScreenshot(fileName);
    }

    private List<String> collectScreenshots() {
        if (rootDir == null) {
            AlanLogger.e("Cannot open screenshots folder");
            return new LinkedList<>();
        }

        // File.list returns null if the folder does not exist or cannot be read, and this treats
        // that the same as having no files.
        final String[] screenshots = rootDir.list();
        if (screenshots == null) {
            AlanLogger.i("Screenshot folder is empty");
            return new LinkedList<>();
        }
        AlanLogger.i("Got " + screenshots.length + " pending screenshots");
        return Arrays.asList(screenshots);
    }

    private File getScreenshotByName(String screenshotDirName) {
        File imageFile = new File(rootDir, screenshotDirName);
        // Follows the first listed child at each level until it reaches a file or an empty
        // directory. List order is not guaranteed, so with several children the one picked may
        // vary.
        while (imageFile.isDirectory() && imageFile.list().length > 0)
            imageFile = new File(imageFile, imageFile.list()[0]);
        return imageFile;
    }

    private void uploadScreenshot(String imageFileName) {
        final File imageFile = getScreenshotByName(imageFileName);
        final String path;

        if (imageFile.getAbsolutePath() == null) {
            AlanLogger.i("Screenshot path is empty");
            return;
        }

        // Example: a file at .../screenshots/x/media-asset/a/b.jpg yields path
        // "media-asset/a/b.jpg" and URL server + "/upload-media/media-asset/a/b.jpg".
        int idxStart = imageFile.getAbsolutePath().indexOf("media-asset/");
        if (idxStart < 0)
            idxStart = imageFile.getAbsolutePath().indexOf("media-asset-stage/");

        if (idxStart < 0) {
            AlanLogger.i("Can't find valid filename in the path");
            return;
        }


        path = imageFile.getAbsolutePath().substring(idxStart);
        final String uploadUrl = server + "/upload-media/" + path;
        // The logged text leaves out the upload-media segment that the real URL contains.
        AlanLogger.i("Uploading to: " + server + "/" + path);

        if (upload(imageFile, uploadUrl)) {
            AlanLogger.i("Uploaded successfully");
            // Deletes the whole top-level entry, not just the uploaded file, so any other files
            // beneath it go too.
            deleteDirectory(imageFileName);
        } else {
            AlanLogger.i("Upload failed");
        }
    }

    private void deleteDirectory(String screenshotFileName) {
        deleteRecursive(new File(rootDir, screenshotFileName));
    }

    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                // Children go first because File.delete fails on a directory that is not empty.
                for (File child : files)
                    deleteRecursive(child);
            } else {
                AlanLogger.i("Upload failed: listFiles() returns null");
            }
        }

        // The result of delete is ignored, and an entry that cannot be removed is found and sent
        // again on a later run.
        fileOrDirectory.delete();
    }

    private boolean upload(File image, String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, image));

        Request request = builder.build();

        try (Response response = client.newCall(request).execute()) {
            // Non-2xx responses become an IOException, so both kinds of failure take the same
            // false path.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        } catch (IOException ex) {
            AlanLogger.e(ex);
            return false;
        }
        return true;
    }
}
