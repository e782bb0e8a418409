/*
 * Copies a bitmap into a new ARGB_8888 bitmap of the same size, drawing only the largest centred
 * circle and leaving the rest transparent.
 */
package com.valratro.alansdk.prefs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

public class BitmapCircleMask {


    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final Bitmap outputBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        final Path path = new Path();
        // Integer division is used, so a 101 by 60 bitmap gives centre (50, 30) and radius 30.
        path.addCircle(
                (width / 2)
                , (height / 2)
                , Math.min((width / 2), (height / 2))
                , Path.Direction.CCW);

        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }
}
