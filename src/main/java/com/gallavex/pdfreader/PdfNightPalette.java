/*
 * Maps one ARGB pixel to a night color. Fully transparent pixels and strongly colored pixels pass
 * through unchanged. Grays, near-black or near-white pixels and warm paper tones are inverted onto
 * a ramp from dark brown to off-white. Mid-dark warm or bluish tints become a light amber ramp
 * instead.
 */
package com.gallavex.pdfreader;

/** Night-mode color mapping for rendered page pixels. */
final class PdfNightPalette {
    static final int PAPER = 0xFF3B2A22;
    static final int INK = 0xFFFBFBF8;
    static final int TITLE = 0xFFFFE3BC;

    private PdfNightPalette() {
    }

    static int transform(int pixel) {
        int a = pixel >>> 24;
        if (a == 0) return pixel;
        int r = (pixel >>> 16) & 0xFF;
        int g = (pixel >>> 8) & 0xFF;
        int b = pixel & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // Integer luma uses weights 77/150/29, which sum to 256, and adds 128 to round before the
        // shift; pure white gives (255*256+128)>>8 = 255.
        int luma = (r * 77 + g * 150 + b * 29 + 128) >> 8;
        int chroma = max - min;
        boolean neutral = chroma <= 24;
        boolean monotone = chroma <= 40 && (luma <= 72 || luma >= 212);
        boolean paperLike = luma >= 205
                && r >= g && g >= b
                && r - g <= 35
                && g - b <= 39
                && chroma <= 67;
        // The amber branch only covers luma 19 to 155, so its t ranges from 100 to 236.
        boolean yellow = luma <= 155 && luma >= 19
                && chroma >= 18 && chroma <= 135
                && ((r >= g + 12 && r >= b - 8 && (r >= b || b - g >= 8))
                || (b >= r && r >= g && b - g <= 82 && luma <= 118));
        int nr;
        int ng;
        int nb;
        if (yellow) {
            int t = 255 - luma;
            // Darker tinted pixels get a larger t and so a lighter amber; luma 100 gives t 155 and
            // the color (245, 218, 180).
            nr = 232 + t * 23 / 255;
            ng = 188 + t * 50 / 255;
            nb = 144 + t * 60 / 255;
        } else if (neutral || monotone || paperLike) {
            int t = 255 - luma;
            // White paper (t 0) lands exactly on PAPER, (59, 42, 34), and black ink (t 255) lands
            // exactly on INK, (251, 251, 248), so the page inverts between those two constants.
            nr = 59 + t * 192 / 255;
            ng = 42 + t * 209 / 255;
            nb = 34 + t * 214 / 255;
        } else {
            return pixel;
        }
        // Alpha is kept, and each channel stays within 0..255 because t never exceeds 255.
        return (a << 24) | (nr << 16) | (ng << 8) | nb;
    }
}
