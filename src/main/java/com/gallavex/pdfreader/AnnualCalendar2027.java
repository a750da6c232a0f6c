/*
 * Precomputes the twelve month grids of the 2027 calendar once, in a static initializer, and hands
 * out month names, day labels and weekday letters by index. It also supplies alpha levels and fits
 * the fixed 360 by 420 design onto a surface. The drawing view reads these tables on every frame,
 * so no dates are worked out while painting.
 */
package com.gallavex.pdfreader;

import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

final class AnnualCalendar2027 {

    static final int YEAR = 2027;
    static final int MONTHS = 12;
    static final int COLUMNS = 3;
    static final int ROWS = 4;
    /**
     * Six Monday-first weeks of seven cells, which is enough for any month whatever weekday it
     * starts on.
     */
    static final int SLOTS = 42;
    static final float WIDTH = 360f;
    static final float HEIGHT = 420f;

    private static final String[] MONTH_NAMES = new String[MONTHS];
    private static final String[][] DAYS = new String[MONTHS][SLOTS];
    private static final String[] WEEK = {"M", "T", "W", "T", "F", "S", "S"};

    static {
        for (int month = 0; month < MONTHS; month++) {
            YearMonth ym = YearMonth.of(YEAR, month + 1);
            MONTH_NAMES[month] = ym.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            // Monday maps to 0 and Sunday to 6, so a month starting on a Wednesday leaves slots 0
            // and 1 blank and puts "1" in slot 2.
            int leading = ym.atDay(1).getDayOfWeek().getValue() - 1;
            for (int slot = 0; slot < SLOTS; slot++) {
                int day = slot - leading + 1;
                // Cells before day one and after the month's last day hold empty strings, which
                // the drawer skips.
                DAYS[month][slot] = day >= 1 && day <= ym.lengthOfMonth() ? Integer.toString(day) : "";
            }
        }
    }

    private AnnualCalendar2027() {
    }

    static String monthName(int month) {
        return MONTH_NAMES[month];
    }

    static String day(int month, int slot) {
        return DAYS[month][slot];
    }

    static String weekday(int slot) {
        return WEEK[slot];
    }

    /**
     * Opacity on the 0–255 paint scale, lower when hasDocuments is true so the calendar is
     * fainter.
     */
    static int alpha(boolean hasDocuments) {
        return hasDocuments ? 20 : 36;
    }

    static int alpha(boolean hasDocuments, boolean candle) {
        return candle ? (hasDocuments ? 18 : 31) : alpha(hasDocuments);
    }

    static Fit fit(float surfaceWidth, float surfaceHeight, float reservedTop, float marginPixels) {
        float margin = Math.max(0f, marginPixels);
        float top = Math.max(0f, Math.min(surfaceHeight, reservedTop));
        float availableWidth = Math.max(0f, surfaceWidth - margin * 2f);
        float availableHeight = Math.max(0f, surfaceHeight - top - margin * 2f);
        // The tighter axis limits the uniform scale. For a 720 by 900 surface with a 16 px margin
        // and nothing reserved, min(688/360, 868/420) gives about 1.91, with left 16 and top about
        // 48.7.
        float scale = Math.min(availableWidth / WIDTH, availableHeight / HEIGHT);
        // A scale that is not positive or not finite yields an all-zero Fit, which tells the
        // drawer to skip painting.
        if (scale <= 0f || !Float.isFinite(scale)) return new Fit(0f, 0f, 0f);
        return new Fit(
                (surfaceWidth - WIDTH * scale) / 2f,
                top + (surfaceHeight - top - HEIGHT * scale) / 2f,
                scale);
    }

    static final class Fit {
        final float left;
        final float top;
        final float scale;

        Fit(float left, float top, float scale) {
            this.left = left;
            this.top = top;
            this.scale = scale;
        }
    }
}
