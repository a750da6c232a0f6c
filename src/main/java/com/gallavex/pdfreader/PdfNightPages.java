/*
 * Rewrites a bitmap in place by passing every pixel through PdfNightPalette.transform, working in
 * bands of up to 48 rows so that one reused buffer holds a band rather than the whole image.
 */
package com.gallavex.pdfreader;

import android.graphics.Bitmap;

/** Applies the night palette to rendered page bitmaps. */
final class PdfNightPages {
    private static final int ROWS = 48;

    private PdfNightPages() {
    }

    static void apply(Bitmap bitmap) {
        // Null, recycled or zero-sized bitmaps are left untouched.
        if (bitmap == null || bitmap.isRecycled()) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return;
        int[] row = new int[width * Math.min(ROWS, height)];
        for (int y = 0; y < height; y += ROWS) {
            // The last band may be shorter than ROWS; a height of 100 gives bands of 48, 48 and 4
            // rows.
            int count = Math.min(ROWS, height - y);
            bitmap.getPixels(row, 0, width, 0, y, width, count);
            for (int i = 0, n = width * count; i < n; i++) row[i] = PdfNightPalette.transform(row[i]);
            bitmap.setPixels(row, 0, width, 0, y, width, count);
        }
    }
}
