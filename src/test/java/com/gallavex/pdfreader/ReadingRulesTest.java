/*
 * Plain JUnit checks, with no Robolectric, of the clamping, zoom, size and swipe rules in
 * PdfReadingPosition and PageSwipe.
 */
package com.gallavex.pdfreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The position, zoom and swipe rules the reader's jobs rest on. */
public class ReadingRulesTest {
    @Test public void positionsAreClampedIntoTheDocument() {
        PdfReadingPosition before = new PdfReadingPosition(-3, -0.5f).clamp(5);
        assertEquals(0, before.page);
        assertEquals(0f, before.fraction, 0f);
        PdfReadingPosition after = new PdfReadingPosition(9, 1.5f).clamp(5);
        assertEquals(4, after.page);
        assertEquals(1f, after.fraction, 0f);
        // With zero pages the page clamps to 0, not to -1.
        assertEquals(0, new PdfReadingPosition(3, 0.2f).clamp(0).page);
        // A NaN fraction becomes 0.
        assertEquals(0f, new PdfReadingPosition(1, Float.NaN).clamp(5).fraction, 0f);
    }

    @Test public void zoomStaysBetween100And250Percent() {
        assertEquals(1f, PdfReadingPosition.zoom(0.75f), 0f);
        assertEquals(2.5f, PdfReadingPosition.zoom(2.75f), 0f);
        // Infinity falls back to 100%, not to the 250% cap.
        assertEquals(1f, PdfReadingPosition.zoom(Float.POSITIVE_INFINITY), 0f);
        assertEquals(1.25f, PdfReadingPosition.zoom(1.25f), 0f);
        // 400 pixels at 125% is 500.
        assertEquals(500, PdfReadingPosition.displayWidth(400, 1.25f));
        assertEquals(1.414214f, PdfReadingPosition.ratio(0, 842), 0f);
        // Half of 282 is 141.
        assertEquals(141, PdfReadingPosition.offset(282, 0.5f));
    }

    @Test public void swipesTurnPagesOnlyWhenHorizontalAndLongEnough() {
        PageSwipe swipe = new PageSwipe();
        swipe.begin(300, 100, 16, 64);
        swipe.move(250, 104);
        assertEquals(1, swipe.finish(200, 106));
        swipe.begin(100, 100, 16, 64);
        assertEquals(-1, swipe.finish(200, 100));
        // Mostly vertical, or too short.
        swipe.begin(300, 100, 16, 64);
        // The first move, 10 across and 40 down, is vertical. The whole swipe, 100 across and 60
        // down, still turns no page, so the early move decides.
        swipe.move(290, 140);
        assertEquals(0, swipe.finish(200, 160));
        swipe.begin(300, 100, 16, 64);
        // With the same last two arguments, a 40-pixel swipe is too short, while 100 pixels turned
        // a page.
        assertEquals(0, swipe.finish(260, 100));
        // The first and last pages stay put.
        assertEquals(0, PageSwipe.target(0, 5, -1));
        assertEquals(4, PageSwipe.target(4, 5, 1));
        // The target moves by the direction and is clamped to 0 through the page count minus one.
        assertEquals(3, PageSwipe.target(2, 5, 1));
    }
}
