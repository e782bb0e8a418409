/*
 * Downloads an image on a background thread, saves it to FileCache under its URL, then shows a
 * circle-clipped copy in the given ImageView on the UI thread. If the download or decode fails,
 * the view keeps its current image.
 */
package com.valratro.alansdk.prefs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first argument is used, so execute must be passed at least one URL.
        String url = urls[0];
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AlanLogger.e("Error" + e.getMessage());
            e.printStackTrace();
        }
        if (bitmap != null) {
            // The cache write runs on the background thread and uses the activity found from the
            // view as its Context.
            FileCache.getInstance().saveBitmapToCache(Utils.getActivityFromView(imageView), url, bitmap);
            return bitmap;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Download failed; keep the current image
        if (result == null) {
            return;
        }
        // Clipping applies only to what is displayed, and the cache keeps the unclipped image.
        Bitmap clipped = BitmapCircleMask.GetBitmapClippedCircle(result);
        imageView.setImageBitmap(clipped);
    }
}
