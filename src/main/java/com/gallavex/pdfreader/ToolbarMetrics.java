package com.gallavex.pdfreader;

final class ToolbarMetrics {
    static final int COMPACT_ROW_DP = 36;
    static final int ACCESSIBLE_ROW_DP = 48;
    static final int CARD_MARGIN_DP = 2;
    static final int CARD_PADDING_DP = 3;
    static final int ROW_GAP_DP = 2;

    private ToolbarMetrics() {}

    /**
     * A non-finite or non-positive scale counts as 1. The compact row is used only when accessible
     * touch is off and the scale is under 1.2. Otherwise the height is ceil(16 + 20·scale), never
     * below 48: scale 1.0 gives 48 and scale 2.0 gives 56.
     */
    static int rowHeightDp(float fontScale, boolean accessibleTouch) {
        float safeScale = Float.isFinite(fontScale) && fontScale > 0 ? fontScale : 1f;
        if (!accessibleTouch && safeScale < 1.2f) return COMPACT_ROW_DP;
        int scaledHeight = (int) Math.ceil(16 + safeScale * 20);
        return Math.max(ACCESSIBLE_ROW_DP, scaledHeight);
    }

    /**
     * A bad density falls back to 1, and a non-finite or negative label counts as 0. With density
     * 1.5, a 40 label and a primary action, the minimum is 65 and the label needs 45 + 18 = 63, so
     * 65 is returned.
     */
    static int controlWidthPx(float density, float longestLabelPx,
                              boolean primaryAction, boolean accessibleTouch) {
        float safeDensity = Float.isFinite(density) && density > 0 ? density : 1f;
        float safeLabel = Float.isFinite(longestLabelPx)
                ? Math.max(0f, longestLabelPx)
                : 0f;
        int baseWidth = primaryAction ? 43 : COMPACT_ROW_DP;
        if (accessibleTouch) baseWidth = ACCESSIBLE_ROW_DP;
        int horizontalPadding = primaryAction ? 12 : 10;
        int minimum = Math.round(baseWidth * safeDensity);
        int labelWidth = (int) Math.ceil(safeLabel * 1.12f)
                + Math.round(horizontalPadding * safeDensity);
        return Math.max(minimum, labelWidth);
    }

    static int normalHeightDp() {
        return 84;
    }
}
