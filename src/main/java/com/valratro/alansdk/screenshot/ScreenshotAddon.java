/*
 * Supplies a bitmap that ScreenShooter draws beneath each screen capture.
 */
package com.valratro.alansdk.screenshot;

import android.graphics.Bitmap;

public interface ScreenshotAddon {
    Bitmap getAdditionalBitmap();
}
