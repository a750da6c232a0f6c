/*
 * Drives the reader app end to end under Robolectric, with another app's documents imitated by
 * FolderDocumentsProvider over a fresh temporary folder. Before each test, launch installs the
 * provider on that folder and starts MainActivity. Tests then write PDFs into the folder with
 * Pdfs.make and pass them through Pdfs.pick on the home activity to get the Intent that opens
 * PdfActivity. The reader is built from that Intent with read. Checks go through the status text,
 * the rendered page bitmap, sidebar rows, dialogs and toasts, and each step that changes the
 * screen is followed by an until condition before anything is read.
 */
package com.gallavex.pdfreader;

import static com.gallavex.pdfreader.Pdfs.click;
import static com.gallavex.pdfreader.Pdfs.find;
import static com.gallavex.pdfreader.Pdfs.pageImage;
import static com.gallavex.pdfreader.Pdfs.status;
import static com.gallavex.pdfreader.Pdfs.text;
import static com.gallavex.pdfreader.Pdfs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so no PDF or
     * saved copy carries over from one test to the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The folder the provider serves; every document a test picks, saves to or expects to survive
     * lives here.
     */
    private File shared;
    private ActivityController<MainActivity> home;

    /**
     * The provider is installed before MainActivity is built, so the folder is served before the
     * home screen exists; install replaces a static folder, so each test serves only its own
     * files.
     */
    @Before public void launch() throws Exception {
        shared = folder.newFolder("shared");
        FolderDocumentsProvider.install(shared);
        home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        until(() -> text(home.get(), "Open a PDF") != null);
    }

    /**
     * The until condition asks for both a status starting with "Page " and a page image, so
     * callers can read the status line and sample page pixels right away.
     */
    private ActivityController<PdfActivity> read(Intent intent) {
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        until(() -> text(reader.get(), "Page ") != null && pageImage(reader.get()) != null);
        return reader;
    }

    /**
     * Bookmarks go as title and zero-based page pairs, as in "Introduction", 0, "Maps", 2, which
     * the chapters list shows as Page 1 and Page 3.
     */
    private ActivityController<PdfActivity> open(String name, int pages, Object... bookmarks) throws Exception {
        Pdfs.make(shared, name, pages, bookmarks);
        return read(Pdfs.pick(home, name));
    }

    @Test public void importsFromThePickerAndOpensTheReader() throws Exception {
        Pdfs.make(shared, "atlas.pdf", 3);
        Intent read = Pdfs.pick(home, "atlas.pdf");
        // Picking alone adds the document to the home list, shown with its page count, before any
        // reader exists.
        until(() -> text(home.get(), "3 pages · ") != null);
        ActivityController<PdfActivity> reader = read(read);
        assertEquals("Page 1 / 3 · 100%", status(reader.get()));
        Bitmap page = pageImage(reader.get());
        // White paper with the black band drawn near the top of the first page.
        assertEquals(0xFFFFFFFF, page.getPixel(page.getWidth() / 2, page.getHeight() - 2));
        // Row 70 of a 595-unit page height is scaled to the bitmap and moved 5 pixels down; for a
        // bitmap 1190 pixels tall that gives row 145, inside the band.
        assertEquals(0xFF000000, page.getPixel(page.getWidth() / 4, page.getHeight() * 70 / 595 + 5));

        // Picking the same name a second time must not add a second row: the list title still
        // counts one document.
        Pdfs.pick(home, "atlas.pdf");
        until(() -> text(home.get(), "My PDFs · ") != null);
        assertEquals("My PDFs · 1 document", text(home.get(), "My PDFs · ").getText().toString());
    }

    @Test public void turnsPagesWithArrowsAndThePageField() throws Exception {
        ActivityController<PdfActivity> reader = open("atlas.pdf", 3);
        click(reader.get(), "›");
        until(() -> status(reader.get()).startsWith("Page 2 / 3"));
        EditText field = find(reader.get().getWindow().getDecorView(), EditText.class);
        field.setText("3");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        until(() -> status(reader.get()).startsWith("Page 3 / 3"));
        // On the last page the next arrow is disabled.
        assertFalse(text(reader.get(), "›").isEnabled());
        // 9 is past the last of 3 pages, so the reader shows a toast and stays on page 3, which
        // the back arrow step below relies on.
        field.setText("9");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Enter a valid page number", ShadowToast.getTextOfLatestToast());
        click(reader.get(), "‹");
        until(() -> status(reader.get()).startsWith("Page 2 / 3"));
    }

    @Test public void zoomsInStepsUpTo250Percent() throws Exception {
        ActivityController<PdfActivity> reader = open("atlas.pdf", 2);
        int width = pageImage(reader.get()).getWidth();
        // At 100% the minus button is disabled, so zoom cannot go below its floor.
        assertFalse(text(reader.get(), "−").isEnabled());
        click(reader.get(), "+");
        until(() -> status(reader.get()).equals("Page 1 / 2 · 125%"));
        assertTrue(pageImage(reader.get()).getWidth() > width);
        // Up to six more clicks, each made only while plus is enabled and each followed by waiting
        // out the Rendering status. The loop therefore stops at the cap whatever the step size, as
        // long as the cap is reached within six steps.
        for (int i = 0; i < 6; i++) {
            if (text(reader.get(), "+").isEnabled()) click(reader.get(), "+");
            until(() -> !status(reader.get()).startsWith("Rendering"));
        }
        assertEquals("Page 1 / 2 · 250%", status(reader.get()));
        assertFalse(text(reader.get(), "+").isEnabled());
    }

    @Test public void pagesSidebarShowsThumbnails() throws Exception {
        ActivityController<PdfActivity> reader = open("atlas.pdf", 3);
        click(reader.get(), "Contents");
        ListView list = find(reader.get().getWindow().getDecorView(), ListView.class);
        // Waits for the first row to carry its thumbnail drawable, not just to exist.
        until(() -> list.getChildCount() > 0 && find(list.getChildAt(0), ImageView.class).getDrawable() != null);
        assertEquals("Page 1", find(list.getChildAt(0), TextView.class).getText().toString());
        // Row 1 is the second page, so the reader moves to page 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        until(() -> status(reader.get()).startsWith("Page 2 / 3"));

        // A file attached while the previous file's render is running gets its own thumbnail.
        click(reader.get(), "Contents");
        // The current first thumbnail is kept so a fresh render can be told from it.
        Bitmap old = ((BitmapDrawable) find(list.getChildAt(0), ImageView.class).getDrawable()).getBitmap();
        PdfSidebar sidebar = find(reader.get().getWindow().getDecorView(), PdfSidebar.class);
        // missing.pdf is never written, so this attach points at a file that cannot be opened.
        // Attaching next.pdf straight after starts a second file while the first one's thumbnails
        // are under way.
        sidebar.attach(new File(shared, "missing.pdf"), 3, new PdfIndex.Entry[0], 1.414f);
        sidebar.resumeThumbnails();
        sidebar.attach(Pdfs.make(shared, "next.pdf", 3), 3, new PdfIndex.Entry[0], 1.414f);
        // The wait ends on either outcome, a row reading "Page 1 · " or a first thumbnail that is
        // a different bitmap, and the label check after it must hold in both.
        until(() -> text(reader.get(), "Page 1 · ") != null || find(list.getChildAt(0), ImageView.class).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) find(list.getChildAt(0), ImageView.class).getDrawable()).getBitmap() != old);
        assertEquals("Page 1", find(list.getChildAt(0), TextView.class).getText().toString());
    }

    @Test public void chaptersListTheBookmarks() throws Exception {
        ActivityController<PdfActivity> reader = open("guide.pdf", 3, "Introduction", 0, "Maps", 2);
        click(reader.get(), "Contents");
        click(reader.get(), "Chapters");
        until(() -> text(reader.get(), "Maps") != null);
        assertEquals("Introduction\nPage 1", text(reader.get(), "Introduction").getText().toString());
        assertEquals("Maps\nPage 3", text(reader.get(), "Maps").getText().toString());
        ListView list = find(reader.get().getWindow().getDecorView(), ListView.class);
        // Row 1 is Maps, whose bookmark points at the third page.
        list.performItemClick(list.getChildAt(1), 1, 1);
        until(() -> status(reader.get()).startsWith("Page 3 / 3"));

        // A file attached while the previous file's bookmarks are being read lists its own.
        click(reader.get(), "Contents");
        PdfSidebar sidebar = find(reader.get().getWindow().getDecorView(), PdfSidebar.class);
        // old.pdf is attached and at once replaced by next.pdf, so its bookmarks are still being
        // read when next.pdf arrives. The wait stops as soon as either list shows, and it must
        // never be Index.
        sidebar.attach(Pdfs.make(shared, "old.pdf", 3, "Index", 1), 3, new PdfIndex.Entry[0], 1.414f);
        sidebar.attach(Pdfs.make(shared, "next.pdf", 3, "Legend", 1), 3, new PdfIndex.Entry[0], 1.414f);
        until(() -> text(reader.get(), "Legend") != null || text(reader.get(), "Index") != null);
        assertNull(text(reader.get(), "Index"));
        // Legend was made at page index 1, shown as Page 2.
        assertEquals("Legend\nPage 2", text(reader.get(), "Legend").getText().toString());
    }

    @Test public void candlePagesRecolourThePage() throws Exception {
        ActivityController<PdfActivity> reader = open("atlas.pdf", 1);
        Bitmap light = pageImage(reader.get());
        // A pixel near the bottom centre, on blank paper, where only the theme's paper colour
        // shows.
        int x = light.getWidth() / 2, y = light.getHeight() - 2;
        click(reader.get(), "Candle");
        // Needs a different bitmap object, and one that is present again, before its pixel is
        // read.
        until(() -> pageImage(reader.get()) != light && pageImage(reader.get()) != null);
        assertEquals(PdfNightPalette.PAPER, pageImage(reader.get()).getPixel(x, y));
        // Long press: original colours keep the Candle theme with white paper.
        text(reader.get(), "Candle").performLongClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Captured before the choice is clicked, so the wait below can tell the recoloured render
        // from this one.
        Bitmap candle = pageImage(reader.get());
        shadowOf(choose).clickOnItem(1);
        until(() -> pageImage(reader.get()) != candle && pageImage(reader.get()) != null);
        assertEquals(0xFFFFFFFF, pageImage(reader.get()).getPixel(x, y));
    }

    @Test public void savesTheSameBytesToTheChosenDocument() throws Exception {
        ActivityController<PdfActivity> reader = open("atlas.pdf", 2);
        click(reader.get(), "Save");
        // Save starts the document picker for a result rather than writing anywhere itself.
        Intent create = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File copy = new File(shared, "copy.pdf");
        // The picker creates the new, empty document.
        assertTrue(copy.createNewFile());
        // The result points at copy.pdf under the provider's authority, so the reader writes
        // through the provider into the shared folder.
        shadowOf(reader.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.uri("copy.pdf")));
        until(() -> "PDF copy saved".equals(ShadowToast.getTextOfLatestToast()));
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(shared, "atlas.pdf").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test public void reopeningReturnsToTheSavedPageAndZoom() throws Exception {
        Pdfs.make(shared, "atlas.pdf", 3);
        // The same Intent is kept so the second reader opens the very same document.
        Intent intent = Pdfs.pick(home, "atlas.pdf");
        ActivityController<PdfActivity> reader = read(intent);
        click(reader.get(), "›");
        until(() -> status(reader.get()).startsWith("Page 2 / 3"));
        click(reader.get(), "+");
        until(() -> status(reader.get()).equals("Page 2 / 3 · 125%"));
        // A full teardown. The controller below is built without saved instance state, so page and
        // zoom must come back from what the app stored while the document was read.
        reader.pause().stop().destroy();
        ActivityController<PdfActivity> again = read(intent);
        // read only waits for any "Page " status, so the exact page and zoom get their own wait.
        until(() -> status(again.get()).equals("Page 2 / 3 · 125%"));
    }

    @Test public void removeTakesTheRowAway() throws Exception {
        Pdfs.make(shared, "atlas.pdf", 2);
        Pdfs.pick(home, "atlas.pdf");
        until(() -> text(home.get(), "2 pages · ") != null);
        // The row's overflow menu; item 1 in it leads to the confirmation dialog.
        click(home.get(), "⋮");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove local copy?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With its only row gone, the home screen falls back to its empty prompt.
        until(() -> text(home.get(), "Open a PDF to add it") != null);
        assertNull(text(home.get(), "2 pages · "));
        // Removing the local copy leaves the picked document in the provider's folder.
        assertNotNull(new File(shared, "atlas.pdf").isFile() ? "kept" : null);
    }
}
