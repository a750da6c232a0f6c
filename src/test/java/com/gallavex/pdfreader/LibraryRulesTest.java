/*
 * Checks DocumentStore and BoundedProviderTransfer directly, without an activity: newest-first
 * listing, removal that clears only the removed document's saved reading position, refusal of file
 * URIs and malformed ids, and a transfer whose provider never returns. Imports run on their own
 * thread while the test thread pumps the main looper through Pdfs.until, so a store call that
 * posts to the main thread can still finish.
 */
package com.gallavex.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The store and transfer rules that import, listing, removal and saving rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Imports on a worker, as MainActivity's io thread does, while the main looper runs. */
    private static DocumentStore.Document importOnWorker(DocumentStore store, Uri uri) {
        // Holds either the returned Document or the thrown exception, so a failure on the worker
        // is rethrown on the test thread as an AssertionError.
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try { result.set(store.importPdf(uri)); } catch (Exception e) { result.set(e); }
        }).start();
        // Pdfs.until keeps the main looper running while the worker is busy and gives up after 30
        // seconds.
        Pdfs.until(() -> result.get() != null);
        if (result.get() instanceof Exception) throw new AssertionError((Exception) result.get());
        return (DocumentStore.Document) result.get();
    }

    @Test public void listsNewestFirstAndRemovalClearsOnlyThatPositions() throws Exception {
        File shared = folder.newFolder("shared");
        FolderDocumentsProvider.install(shared);
        Pdfs.make(shared, "older.pdf", 1);
        // The file has no extension; the import must name the document newer.pdf.
        Pdfs.make(shared, "newer", 2);
        DocumentStore store = new DocumentStore(RuntimeEnvironment.getApplication());
        DocumentStore.Document older = importOnWorker(store, FolderDocumentsProvider.uri("older.pdf"));
        // The short pause gives the second import a later time, so the newest-first order in the
        // list is unambiguous.
        Thread.sleep(5);
        DocumentStore.Document newer = importOnWorker(store, FolderDocumentsProvider.uri("newer"));
        assertEquals("newer.pdf", newer.name);
        List<DocumentStore.Document> listed = store.list();
        assertEquals(newer.id, listed.get(0).id);
        assertEquals(older.id, listed.get(1).id);

        // Reading positions live in their own preferences file, under keys of the form
        // position.<id>.<hash>.page.
        SharedPreferences reading = RuntimeEnvironment.getApplication().getSharedPreferences("gallavex_pdf_reading_v1", Context.MODE_PRIVATE);
        reading.edit().putInt("position." + older.id + "." + older.hash + ".page", 1)
                .putInt("position." + newer.id + "." + newer.hash + ".page", 1).commit();
        // Removing one document must delete only its own position key. The other document's key
        // survives.
        store.remove(older.id);
        assertEquals(1, store.list().size());
        assertFalse(reading.contains("position." + older.id + "." + older.hash + ".page"));
        assertTrue(reading.contains("position." + newer.id + "." + newer.hash + ".page"));
    }

    @Test public void onlyContentUrisAreImported() throws Exception {
        DocumentStore store = new DocumentStore(RuntimeEnvironment.getApplication());
        IOException refused = assertThrows(IOException.class, () -> store.importPdf(Uri.fromFile(folder.newFile("a.pdf"))));
        assertEquals("Open a PDF from Android Files", refused.getMessage());
        // An id carrying a ../ prefix is refused with IOException.
        assertThrows(IOException.class, () -> store.get("../" + "0".repeat(61)));
    }

    @Test public void aStuckProviderTimesOutAndIsCleanedUpOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger cleanups = new AtomicInteger();
        // The body blocks until it is released and swallows interrupts, so only the 200 ms limit
        // can end run(), and it does so with InterruptedIOException. The second argument is the
        // cleanup, counted here.
        assertThrows(InterruptedIOException.class, () -> BoundedProviderTransfer.run(ticket -> {
            // Stuck like a provider blocked in a read: interrupts do not end it.
            while (release.getCount() > 0) {
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            return null;
        }, cleanups::incrementAndGet, 200L));
        // The stuck provider still holds the transfer slot.
        IOException busy = assertThrows(IOException.class, () -> BoundedProviderTransfer.run(ticket -> "late", () -> { }, 1000L));
        assertTrue(busy.getMessage().startsWith("Previous document provider is still busy"));
        release.countDown();
        // After the release, the cleanup count is polled for up to five seconds and must end at
        // exactly one.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (cleanups.get() == 0 && System.nanoTime() < deadline) Thread.sleep(10);
        assertEquals(1, cleanups.get());
        // The 50 ms pause lets the released transfer give up its slot, so the next run succeeds.
        Thread.sleep(50);
        assertEquals("next", BoundedProviderTransfer.run(ticket -> "next", () -> { }, 1000L));
    }
}
