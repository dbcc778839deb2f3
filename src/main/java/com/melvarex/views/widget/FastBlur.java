/*
 * Produces a blurred, low-resolution image of a view. blur(View) draws the view at one-eighth
 * scale into a new ARGB_8888 bitmap, then the private blur runs a two-pass box blur over its
 * pixels and returns that same bitmap. The horizontal pass writes into a buffer and the vertical
 * pass writes back into the pixel array, so each pass reads only finished pixels from the one
 * before. The result is returned at the reduced size.
 */
package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurs a snapshot of a view (box blur on a downscaled copy)
 */
public final class FastBlur {
    /**
     * Each side is divided by 8; for example, a 1080x1920 view gives a 135x240 bitmap.
     */
    private static final int SCALE_FACTOR = 8;
    /**
     * Each pass averages up to 9 pixels, 4 on each side of the centre, and fewer near the edges.
     */
    private static final int RADIUS = 4;

    private FastBlur() {
    }

    /**
     * Draws the view into a small bitmap and blurs it. A view not laid out yet gives a 1x1 bitmap.
     * @param view view to snapshot
     * @return blurred bitmap
     */
    public static Bitmap blur(View view) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        int scaledWidth = Math.max(1, width / SCALE_FACTOR);
        int scaledHeight = Math.max(1, height / SCALE_FACTOR);

        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        // A null view or zero size leaves the bitmap as created, never drawn into, and it is still
        // blurred and returned.
        if (width > 0 && height > 0) {
            Canvas canvas = new Canvas(bitmap);
            // Scaling the canvas down makes view.draw render the whole view into the small bitmap.
            canvas.scale(1f / SCALE_FACTOR, 1f / SCALE_FACTOR);
            view.draw(canvas);
        }
        return blur(bitmap, RADIUS);
    }

    /**
     * Box blur of the given bitmap, horizontal then vertical pass
     */
    private static Bitmap blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // A separate buffer is needed because averaging in place would read values already changed
        // in the same pass.
        int[] buffer = new int[width * height];
        boxPass(pixels, buffer, width, height, radius, true);
        boxPass(buffer, pixels, width, height, radius, false);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static void boxPass(int[] source, int[] target, int width, int height, int radius, boolean horizontal) {
        int lineCount = horizontal ? height : width;
        int lineLength = horizontal ? width : height;
        for (int line = 0; line < lineCount; line++) {
            for (int i = 0; i < lineLength; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clamped to the line. At i = 0 with radius 4 only k = 0 to 4 are
                // summed, so count is 5 and edge pixels average fewer neighbours instead of
                // wrapping.
                for (int k = Math.max(0, i - radius); k <= Math.min(lineLength - 1, i + radius); k++) {
                    int pixel = horizontal ? source[line * width + k] : source[k * width + line];
                    // The unsigned shift with a mask keeps the alpha byte from sign-extending.
                    // Each channel is summed separately and divided by count below.
                    a += (pixel >>> 24) & 0xff;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Integer division truncates each average; for example, red values 10 and 11 give
                // 10.
                target[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
