/*
 * Static sizing and lookup helpers for a page index panel. Entry holds one item's page, title and
 * a depth clamped to at least 0. active finds the entry that covers the current page. panelWidth,
 * compactHeader and thumbnailHeight size the panel from the available width and font scale, and
 * split marks widths of 600 or more.
 */
package com.gallavex.pdfreader;

final class PdfIndex {
    static final class Entry {
        final int page;
        final String title;
        final int depth;
        Entry(int page, String title) { this(page, title, 0); }
        Entry(int page, String title, int depth) {
            this.page = page;
            this.title = title;
            this.depth = Math.max(0, depth);
        }
    }
    private PdfIndex() {}
    static Entry[] entries(String listing) {
        return new Entry[0];
    }
    static int active(Entry[] entries, int current) {
        // Picks the entry with the highest page not after current; ties go to the deeper entry, or
        // to the later one at equal depth. It returns -1 for an empty array or when every entry
        // starts after current. For pages 0, 3, 3 (depth 1) and 8 with current 5, the result is
        // index 2.
        int active = -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].page <= current && (active < 0
                    || entries[i].page > entries[active].page
                    // Equal targets belong to the most specific visible level.
                    || (entries[i].page == entries[active].page
                    && entries[i].depth >= entries[active].depth))) {
                active = i;
            }
        }
        return active;
    }
    static int panelWidth(int available) {
        return panelWidth(available, false, 1f);
    }
    static int panelWidth(int available, boolean wide, float fontScale) {
        int total = Math.max(1, available);
        // Font scale is clamped to 1 through 2, and a non-finite scale counts as 1.
        float scale = Float.isFinite(fontScale) ? Math.max(1f,
            Math.min(2f, fontScale)) : 1f;
        if (wide) {
            return Math.max(1, Math.min(Math.round((split(total) ? 240 : 180) * scale),
                total * 56 / 100));
        }
        // At scale 1 and width 400, the target is 132 and the cap is 136, giving 132; at width 300
        // the cap of 102 wins. A scale above 1.2 raises the cap to 44 percent.
        int base = split(total) ? 148 : 132;
        int target = Math.round(base * scale);
        int percent = scale > 1.2f ? 44 : 34;
        return Math.max(1, Math.min(target, total * percent / 100));
    }
    static boolean compactHeader(int available, float fontScale) {
        // At a font scale of 1.5 this needs 540, while scales below 1 still need 360.
        return available >= Math.max(1f, fontScale) * 360f;
    }
    static int thumbnailHeight(int width, float pageRatio, int minimum,
                               int maximum) {
        // A non-finite or non-positive ratio falls back to the default. Widths below 1 count as 1,
        // and if minimum exceeds maximum, minimum wins.
        float ratio = Float.isFinite(pageRatio) && pageRatio > 0f
            ? pageRatio : 1.414214f;
        return Math.max(minimum, Math.min(maximum,
            Math.round(Math.max(1, width) * ratio)));
    }
    static boolean split(int available) { return available >= 600; }
}
