/*
 * Extracts the outline of one PDF at a time. request validates each incoming message on the main
 * thread and hands the descriptor to a single worker thread, which parses it with PDFBox and posts
 * the result back to the main thread for sending to the client's replyTo. busy allows only one job
 * at a time. A main-thread watchdog reports timeout and kills the process if parsing runs past
 * TIMEOUT_MS. Node adapts PDFBox outline items to PdfOutlineWalker, which performs the bounded
 * traversal.
 */
package com.gallavex.pdfreader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.io.ScratchFile;
import com.tom_roush.pdfbox.pdfparser.PDFParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses a PDF received as a file descriptor and sends its outline entries back
 * over a Messenger.
 */
public final class PdfOutlineService extends Service {
    /**
     * Message codes shared with PdfOutlineClient.
     */
    static final int REQUEST = 1;
    static final int RESULT = 2;
    /**
     * Files larger than 512 MiB are refused with the limit status.
     */
    static final long MAX_FILE_BYTES = 512L * 1024L * 1024L;
    static final long TIMEOUT_MS = 30_000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Messenger messenger = new Messenger(new Handler(
            Looper.getMainLooper(), this::request));
    /**
     * Replaced for each job; watchdog, busy and closed are only read and written on the main
     * thread.
     */
    private Runnable watchdog;
    private boolean busy;
    private boolean closed;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean request(Message message) {
        // Messages of another kind, or without a replyTo, are not consumed, since there would be
        // nowhere to send an answer.
        if (message.what != REQUEST || message.replyTo == null) return false;
        final Messenger reply = message.replyTo;
        Bundle data = message.getData();
        // A missing pages key reads as 0 and is rejected below.
        int pageCount = data.getInt("pages");
        ParcelFileDescriptor descriptor = data.getParcelable("pdf");
        // Every early exit closes the received descriptor, because no worker will take ownership
        // of it.
        if (closed || busy) {
            closeDescriptor(descriptor);
            send(reply, "busy", null);
            return true;
        }
        if (descriptor == null || pageCount < 1 || pageCount > 100000) {
            closeDescriptor(descriptor);
            send(reply, "error", null);
            return true;
        }
        // getStatSize returns -1 when the size is unknown, for example for a pipe, and that case
        // is reported as error rather than limit.
        long fileSize = descriptor.getStatSize();
        if (fileSize <= 0 || fileSize > MAX_FILE_BYTES) {
            closeDescriptor(descriptor);
            send(reply, fileSize > MAX_FILE_BYTES ? "limit" : "error", null);
            return true;
        }
        // From here on the worker owns the descriptor and closes it in its finally block.
        busy = true;
        watchdog = () -> {
            // A job that finished in time has already cleared busy and removed this runnable.
            if (!busy) return;
            send(reply, "timeout", null);
            // A stuck parser cannot be interrupted, so the whole process is killed.
            android.os.Process.killProcess(android.os.Process.myPid());
        };
        ui.postDelayed(watchdog, TIMEOUT_MS);
        worker.execute(() -> {
            PdfOutlineWalker.Result result = null;
            String status = "error";
            try {
                result = read(descriptor, pageCount, fileSize);
                status = result.partial ? "partial" : "ok";
            } catch (Exception | LinkageError | StackOverflowError | OutOfMemoryError ignored) {
            } finally {
                closeDescriptor(descriptor);
            }
            String finalStatus = status;
            PdfOutlineWalker.Result finalResult = result;
            // The result returns to the main thread so that busy and the watchdog are only touched
            // there; after onDestroy nothing is sent.
            ui.post(() -> {
                if (closed) return;
                busy = false;
                ui.removeCallbacks(watchdog);
                send(reply, finalStatus, finalResult);
            });
        });
        return true;
    }

    private static void closeDescriptor(ParcelFileDescriptor descriptor) {
        if (descriptor == null) return;
        try { descriptor.close(); } catch (IOException ignored) { }
    }

    private PdfOutlineWalker.Result read(ParcelFileDescriptor descriptor, int pageCount,
                                          long bytes) throws IOException {
        PDFBoxResourceLoader.init(getApplicationContext());
        // The in-memory scratch budget is a fifth of the heap, clamped to 8..64 MiB; a 256 MiB
        // heap gives about 51.2 MiB.
        long maxMain = Math.min(64L * 1024L * 1024L,
                Math.max(8L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 5L));
        try (ReadOnlyPdfSource source = new ReadOnlyPdfSource(
                new ParcelFileDescriptor.AutoCloseInputStream(descriptor), bytes);
                ScratchFile scratch = new ScratchFile(
                        MemoryUsageSetting.setupMainMemoryOnly(maxMain))) {
            PDFParser parser = new PDFParser(source, scratch);
            parser.parse();
            try (PDDocument document = parser.getPDDocument()) {
                // The parsed page count must equal the count the client sent; a mismatch ends as
                // error.
                if (document.getNumberOfPages() != pageCount) throw new IOException("Page count mismatch");
                PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
                if (outline == null || outline.getFirstChild() == null) {
                    // A document without an outline is reported as ok with no rows, not as an
                    // error.
                    return new PdfOutlineWalker.Result(new PdfIndex.Entry[0], false);
                }
                // Map each page dictionary to its zero-based index.
                IdentityHashMap<COSDictionary, Integer> pageIndexes = new IdentityHashMap<>();
                int i = 0;
                // The map compares keys by identity, so a destination only resolves when PDFBox
                // returns the same page dictionary object that the page tree yields.
                for (PDPage page : document.getPages()) {
                    // This check stops a page tree that yields more pages than the parsed count
                    // before the map grows further.
                    if (i >= pageCount) throw new IOException("Invalid page tree");
                    pageIndexes.put(page.getCOSObject(), i++);
                }
                if (i != pageCount) throw new IOException("Invalid page tree");
                return PdfOutlineWalker.walk(
                        new Node(document, pageIndexes, outline.getFirstChild()), pageCount);
            }
        }
    }

    private static void send(Messenger reply, String status, PdfOutlineWalker.Result result) {
        Bundle data = new Bundle();
        data.putString("status", status);
        ArrayList<String> titles = new ArrayList<>();
        // A null result, which every failure status passes, still produces present but empty
        // arrays, and the client requires all three arrays.
        int limit = result == null ? 0 : result.rows.length;
        int[] pages = new int[limit];
        int[] depths = new int[limit];
        for (int i = 0; i < limit; i++) {
            PdfIndex.Entry row = result.rows[i];
            titles.add(row.title);
            pages[i] = row.page;
            depths[i] = row.depth;
        }
        data.putStringArrayList("titles", titles);
        data.putIntArray("pages", pages);
        data.putIntArray("depths", depths);
        Message message = Message.obtain(null, RESULT);
        message.setData(data);
        // A client that has gone away is ignored.
        try { reply.send(message); } catch (RemoteException | RuntimeException ignored) { }
    }

    @Override
    public void onDestroy() {
        // Setting closed stops a completion that is already posted from sending anything.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the worker, and PdfOutlineWalker checks the interrupt flag before
        // each node.
        worker.shutdownNow();
        super.onDestroy();
        // A job still running at destruction gets the same process kill as a watchdog timeout.
        if (busy) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Wraps one PDOutlineItem with the shared document and page map; identity() returns the item's
     * underlying dictionary, so the walker recognises a revisited item whatever wrapper objects
     * are created.
     */
    private static final class Node implements PdfOutlineWalker.Node {
        final PDDocument doc;
        final IdentityHashMap<COSDictionary, Integer> pages;
        final PDOutlineItem item;

        Node(PDDocument doc, IdentityHashMap<COSDictionary, Integer> pages,
                PDOutlineItem item) {
            this.doc = doc;
            this.pages = pages;
            this.item = item;
        }

        private Node wrap(PDOutlineItem next) {
            return next == null ? null : new Node(doc, pages, next);
        }

        @Override
        public Object identity() {
            return item.getCOSObject();
        }

        @Override
        public Node child() {
            return wrap(item.getFirstChild());
        }

        @Override
        public Node sibling() {
            return wrap(item.getNextSibling());
        }

        @Override
        public String title() {
            return item.getTitle();
        }

        @Override
        public int page() throws IOException {
            // An unresolved destination, or a page missing from the map, yields -1, which the
            // walker skips.
            PDPage destination = item.findDestinationPage(doc);
            Integer value = destination == null ? null : pages.get(destination.getCOSObject());
            return value == null ? -1 : value;
        }
    }
}
