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
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    /**
     * Runs off the UI thread and uses only the first URL. Any failure is logged and yields null.
     */
    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;
        try (InputStream in = new URL(urldisplay).openStream()) {
            mIcon11 = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AlanLogger.e("Error" + e.getMessage());
            e.printStackTrace();
        }
        // The unclipped image is cached under its URL; clipping applies only to what is displayed.
        if (mIcon11 != null) {
            FileCache.getInstance().saveBitmapToCache(Utils.getActivityFromView(bmImage), urldisplay, mIcon11);
            return mIcon11;
        }
        return mIcon11;
    }

    /**
     * Runs on the UI thread, so the view can be updated here.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        // Download failed; keep the current image
        if (result == null) {
            return;
        }
        Bitmap clipped = BitmapCircleMask.GetBitmapClippedCircle(result);
        bmImage.setImageBitmap(clipped);
    }
}
