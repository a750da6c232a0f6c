/*
 * Decides whether one touch gesture is a horizontal page swipe. Call begin on touch down, move on
 * each move, then finish on release or cancel on interruption. finish returns 1 for next, -1 for
 * previous and 0 for none, and target turns that into a page index kept within range.
 */
package com.gallavex.pdfreader;

final class PageSwipe {
    private float startX;
    private float startY;
    private float slop;
    private float threshold;
    private boolean active;
    private boolean horizontal;
    void begin(float x, float y, float touchSlop, float target) {
        startX = x;
        startY = y;
        slop = touchSlop;
        // The distance needed to turn a page is at least twice the touch slop.
        threshold = Math.max(target, touchSlop * 2f);
        active = true;
        horizontal = false;
    }
    void cancel() {
        active = false;
        horizontal = false;
    }
    void move(float x, float y) {
        if (!active) return;
        float dx = Math.abs(x - startX);
        float dy = Math.abs(y - startY);
        if (!horizontal && Math.max(dx, dy) >= slop) {
            // Once movement passes the slop, it must be at least 1.5 times as wide as it is tall:
            // dx 30 with dy 15 locks horizontal, while dx 20 with dy 15 cancels.
            if (dx >= dy * 1.5f) horizontal = true;
            else cancel();
        }
        // Hysteresis avoids losing a page swipe because of a small late
        // vertical drift after a reliably horizontal motion has been captured.
        if (horizontal && dy > Math.max(slop, dx / 1.5f)) cancel();
    }
    int finish(float x, float y) {
        move(x, y);
        float dx = x - startX;
        float dy = Math.abs(y - startY);
        int direction = active && horizontal
            && Math.abs(dx) >= threshold && Math.abs(dx) >= dy * 1.5f
            ? (dx < 0 ? 1 : -1) : 0;
        cancel();
        return direction;
    }
    static int target(int page, int count, int direction) {
        int next = page + direction;
        // For example, page 0 with count 5 and direction -1 stays at 0; a count of 0 or less
        // always leaves the page unchanged.
        return direction == 0 || count <= 0 || next < 0 || next >= count
            ? page : next;
    }
}
