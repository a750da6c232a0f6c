/*
 * Holds a reading position and the size helpers ContinuousPdfView lays pages out with. Each helper
 * turns non-finite or non-positive input into a default, so layout never gets a zero-sized page or
 * a NaN offset.
 */
package com.gallavex.pdfreader;

/** A zero-based page and the fraction of it scrolled past, with the reader's size rules. */
final class PdfReadingPosition {
    /**
     * Neither field is checked until clamp is called.
     */
    final int page;
    final float fraction;

    PdfReadingPosition(int page, float fraction) {
        this.page = page;
        this.fraction = fraction;
    }

    /**
     * The page lands in 0..count−1 (0 when count < 1) and the fraction in 0..1; a fraction that is
     * not finite becomes 0.
     */
    PdfReadingPosition clamp(int count) {
        int safePage = count < 1 ? 0 : Math.max(0, Math.min(count - 1, page));
        float safeFraction = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        return new PdfReadingPosition(safePage, safeFraction);
    }

    /** Zoom stops at 100% and 250%; a value that is not finite becomes 100%. */
    static float zoom(float value) {
        return Float.isFinite(value) ? Math.max(1f, Math.min(2.5f, value)) : 1f;
    }

    /** Height ÷ width, or √2 when either side is not positive. */
    static float ratio(int pageWidth, int pageHeight) {
        return pageWidth > 0 && pageHeight > 0 ? (float) pageHeight / pageWidth : 1.414214f;
    }

    static int displayWidth(int viewWidth, float zoom) {
        // Width 400 at zoom 1.5 gives 600; zoom is clamped again here, and the result is at least
        // 1.
        return Math.max(1, Math.round(Math.max(0, viewWidth) * zoom(zoom)));
    }

    static int displayHeight(int width, float ratio) {
        float safeRatio = Float.isFinite(ratio) && ratio > 0f ? ratio : 1.414214f;
        // Width 600 with ratio 1.294 gives round(776.4) = 776; a width below 1 counts as 1.
        return Math.max(1, Math.round(Math.max(1, width) * safeRatio));
    }

    static int offset(int height, float fraction) {
        float safeFraction = Float.isFinite(fraction) ? Math.max(0f, Math.min(1f, fraction)) : 0f;
        // Height 776 at fraction 0.5 gives 388.
        return Math.round(Math.max(0, height) * safeFraction);
    }
}
