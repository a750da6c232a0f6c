/*
 * Paints the 2027 calendar as a non-interactive backdrop, scaling the fixed design from
 * AnnualCalendar2027 into the view. Size changes, the reserved top height and the appearance flags
 * all recompute the cached Fit. onDraw only reads that Fit, translating and scaling the canvas so
 * every coordinate below is in the 360 by 420 design space. One shared Paint is reconfigured
 * before each shape, so every helper sets its own style, stroke or typeface rather than relying on
 * what was drawn before.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class AnnualCalendarBackground extends View {

    private static final Typeface SERIF = Typeface.create("serif", Typeface.NORMAL);
    private static final Typeface SERIF_BOLD = Typeface.create("serif", Typeface.BOLD);

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts with zero scale, so nothing is drawn until a real size arrives through onSizeChanged.
     */
    private AnnualCalendar2027.Fit fit = AnnualCalendar2027.fit(0f, 0f, 0f, 0f);
    private boolean hasDocuments;
    private boolean candle;
    private int reservedTop;
    /**
     * Eight density-independent pixels, converted to pixels once when the view is built.
     */
    private final float margin = 8f * getResources().getDisplayMetrics().density;

    AnnualCalendarBackground(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    void setAppearance(boolean candle, boolean hasDocuments) {
        // Unchanged flags return early, which avoids a needless refit and redraw.
        if (this.candle == candle && this.hasDocuments == hasDocuments) return;
        this.candle = candle;
        this.hasDocuments = hasDocuments;
        updateFit();
        invalidate();
    }

    void setReservedTop(int pixels) {
        // Negative heights are clamped to zero before the equality check, so they never trigger a
        // refit on their own.
        pixels = Math.max(0, pixels);
        if (pixels == reservedTop) return;
        reservedTop = pixels;
        updateFit();
        invalidate();
    }

    private void updateFit() {
        // The reserved top area is only kept clear while no documents are shown.
        fit = AnnualCalendar2027.fit(getWidth(), getHeight(), hasDocuments ? 0f : reservedTop, margin);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateFit();
    }

    private void color(int lightColor, int darkColor) {
        ink.setColor(candle ? darkColor : lightColor);
        // Alpha is set after the colour because setColor replaces the paint's alpha with the
        // colour's own.
        ink.setAlpha(AnnualCalendar2027.alpha(hasDocuments, candle));
    }

    private void text(Canvas canvas, String value, float x, float y, float size, boolean bold,
                      int lightColor, int darkColor) {
        ink.setStyle(Paint.Style.FILL);
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTypeface(bold ? SERIF_BOLD : SERIF);
        ink.setTextSize(size);
        color(lightColor, darkColor);
        canvas.drawText(value, x, y, ink);
    }

    private void rule(Canvas canvas, float x1, float y1, float x2, float y2) {
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(0.8f);
        color(0xFF9A7134, 0xFFCF9A50);
        canvas.drawLine(x1, y1, x2, y2, ink);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An all-zero Fit means the view has no usable space yet.
        if (fit.scale <= 0f) return;

        int save = canvas.save();
        canvas.translate(fit.left, fit.top);
        canvas.scale(fit.scale, fit.scale);

        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(0.8f);
        color(0xFF9A7134, 0xFFCF9A50);
        canvas.drawRoundRect(2f, 2f, 358f, 418f, 7f, 7f, ink);
        canvas.drawRoundRect(5f, 5f, 355f, 415f, 5f, 5f, ink);
        text(canvas, Integer.toString(AnnualCalendar2027.YEAR), 180f, 33f, 30f, true, 0xFF651A35, 0xFFE6BC76);
        rule(canvas, 18f, 24f, 112f, 24f);
        rule(canvas, 248f, 24f, 342f, 24f);

        for (int month = 0; month < AnnualCalendar2027.MONTHS; month++) {
            // Columns are 114 units apart and rows 91 apart. Month index 4 lands in column 1, row
            // 1, at x 126 and y 138.
            float x = 12f + (month % AnnualCalendar2027.COLUMNS) * 114f;
            float y = 47f + (month / AnnualCalendar2027.COLUMNS) * 91f;

            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(0.6f);
            color(0xFFA18046, 0xFFB98A52);
            canvas.drawRoundRect(x, y, x + 108f, y + 85f, 3f, 3f, ink);
            text(canvas, AnnualCalendar2027.monthName(month), x + 54f, y + 11f, 10f, true, 0xFF651A35, 0xFFE6BC76);
            rule(canvas, x + 6f, y + 15f, x + 102f, y + 15f);

            for (int day = 0; day < 7; day++) {
                text(canvas, AnnualCalendar2027.weekday(day), x + 9f + day * 15f, y + 25f, 7f,
                        true, 0xFF8A6237, 0xFFC7985F);
            }
            // Columns are 15 units apart and rows 9.1 units apart. Slot 9, for example, is column
            // 2 of the second row, so it is drawn at x + 39 and y + 43.1.
            for (int slot = 0; slot < AnnualCalendar2027.SLOTS; slot++) {
                String value = AnnualCalendar2027.day(month, slot);
                if (value.isEmpty()) continue;
                // Columns 5 and 6 are the last two of the Monday-first week and take the weekend
                // colours.
                boolean weekend = slot % 7 >= 5;
                text(canvas, value, x + 9f + (slot % 7) * 15f, y + 34f + (slot / 7) * 9.1f, 8.2f, false,
                        weekend ? 0xFF651A35 : 0xFF63432D, weekend ? 0xFFE6BC76 : 0xFFD5A774);
            }
        }

        // Restores the transform saved before scaling, so later drawing on this canvas is
        // unaffected.
        canvas.restoreToCount(save);
    }
}
