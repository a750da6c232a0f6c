/*
 * Drives a four-page PDF from the home screen's picker into the reader and checks continuous mode
 * end to end: switching from paged view, scrolling, stepping with the arrow buttons, typing a page
 * number, zooming, the Candle paper colour, and restoring mode, page and zoom when the reader is
 * reopened with the same intent. Every wait goes through Pdfs.until, which steps the paused main
 * looper. Page bitmaps are read straight from the view's private render cache.
 */
package com.gallavex.pdfreader;

import static com.gallavex.pdfreader.Pdfs.click;
import static com.gallavex.pdfreader.Pdfs.until;
import static com.gallavex.pdfreader.Pdfs.find;
import static com.gallavex.pdfreader.Pdfs.pageImage;
import static com.gallavex.pdfreader.Pdfs.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContinuousReadingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the LruCache field named cache by reflection. A null result means the zero-based page
     * is not in the cache, because it was never rendered or was evicted.
     */
    private static Bitmap rendered(ContinuousPdfView view, int page) {
        LruCache<Integer, Bitmap> cache = ReflectionHelpers.getField(view, "cache");
        return cache.get(page);
    }

    @Test public void continuousModeScrollsJumpsZoomsAndIsRemembered() throws Exception {
        File shared = folder.newFolder("shared");
        FolderDocumentsProvider.install(shared);
        Pdfs.make(shared, "atlas.pdf", 4);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent intent = Pdfs.pick(home, "atlas.pdf");
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        // Paged mode shows a page image first. The test waits for it before switching modes.
        until(() -> pageImage(reader.get()) != null);

        click(reader.get(), "Continuous");
        ContinuousPdfView pages = find(reader.get().getWindow().getDecorView(), ContinuousPdfView.class);
        // Measurements start only after the view is laid out, holds page 0 in its cache and
        // reports prioritizeDocument() as false.
        until(() -> pages.isShown() && pages.getHeight() > 0 && rendered(pages, 0) != null && !pages.prioritizeDocument());
        // Continuous mode hides the paged ScrollView with GONE rather than removing it.
        assertEquals(View.GONE, find(reader.get().getWindow().getDecorView(), android.widget.ScrollView.class).getVisibility());
        // The on-screen page height comes from the view width and page 0's aspect, bitmap height
        // over width. Every test page is A5, so this one height holds for all four pages.
        int pageHeight = PdfReadingPosition.displayHeight(pages.getWidth(), rendered(pages, 0).getHeight() / (float) rendered(pages, 0).getWidth());

        // Scrolling past the first page moves the field and the status line.
        pages.scrollBy(0, pageHeight + pageHeight / 2);
        // Scrolling 1.5 page heights lands inside the second page, so the status reads page 2 at
        // the starting 100% zoom.
        until(() -> status(reader.get()).equals("Page 2 / 4 · 100%"));
        EditText field = find(reader.get().getWindow().getDecorView(), EditText.class);
        assertEquals("2", field.getText().toString());

        click(reader.get(), "›");
        // The status line is one-based and position().page is zero-based, so "Page 3 / 4" pairs
        // with index 2.
        until(() -> status(reader.get()).startsWith("Page 3 / 4") && pages.position().page == 2);
        field.setText("4");
        // IME_ACTION_GO on the field triggers the jump, as the keyboard's Go key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        until(() -> status(reader.get()).startsWith("Page 4 / 4"));
        click(reader.get(), "‹");
        until(() -> status(reader.get()).startsWith("Page 3 / 4"));

        click(reader.get(), "+");
        // One "+" step moves the zoom from 100% to 125% and keeps the current page. At 1.25 the
        // display width exceeds the view width, so zoomed pages are wider than the screen.
        until(() -> status(reader.get()).equals("Page 3 / 4 · 125%"));
        assertEquals(2, pages.position().page);
        assertTrue(pages.getWidth() < PdfReadingPosition.displayWidth(pages.getWidth(), 1.25f));

        // Candle pages: the rendered page takes the Candle paper colour.
        click(reader.get(), "Candle");
        until(() -> rendered(pages, 2) != null);
        Bitmap candle = rendered(pages, 2);
        // The sample is taken at the bottom centre, two pixels up. The test pages have their black
        // band near the top, so only paper shows there.
        assertEquals(PdfNightPalette.PAPER, candle.getPixel(candle.getWidth() / 2, candle.getHeight() - 2));

        // The reader is torn down fully before reopening, so mode, page and zoom must come from
        // saved state.
        reader.pause().stop().destroy();
        ActivityController<PdfActivity> again = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        ContinuousPdfView reopened = find(again.get().getWindow().getDecorView(), ContinuousPdfView.class);
        until(() -> reopened.isShown() && status(again.get()).startsWith("Page 3 / 4") && rendered(reopened, 2) != null);

        click(again.get(), "Paged");
        // Going back to paged mode keeps page 3 and the 125% zoom.
        until(() -> pageImage(again.get()) != null && status(again.get()).equals("Page 3 / 4 · 125%"));
        assertEquals(View.GONE, reopened.getVisibility());
    }
}
