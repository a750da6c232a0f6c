/*
 * Renders single PDF pages for a bound client. Each request arrives over a Messenger on the main
 * thread with a PDF descriptor and a pipe, and goes to one worker thread. The worker writes a
 * header and, unless it is only inspecting, the page's pixels into the pipe. The main thread owns
 * the busy and closed flags, so only one request runs at a time, while the worker owns the cached
 * renderer. A watchdog kills the process if a request outlives 35 seconds.
 */
package com.gallavex.pdfreader;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfRendererService extends Service {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Requests are handled on the main looper, so request, the completion post and onDestroy all
     * touch busy and closed on one thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::request));
    /**
     * Posted for each request and removed when it finishes, so a render stalled past the delay
     * takes the whole process down.
     */
    private final Runnable watchdog = () -> android.os.Process.killProcess(android.os.Process.myPid());

    private PdfRenderer renderer;
    /**
     * The fstat of the file the cached renderer was opened from, which open compares against to
     * decide on reuse.
     */
    private StructStat identity;
    private boolean busy;
    private boolean closed;

    @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }

    private boolean request(Message message) {
        Bundle data = message.getData();
        ParcelFileDescriptor input = data.getParcelable("pdf");
        ParcelFileDescriptor output = data.getParcelable("pixels");
        // Malformed requests, and any that arrive while one is running or after onDestroy, are
        // dropped, and both descriptors are closed here because nothing else will own them.
        if (message.what != 1 || closed || busy || input == null || output == null) {
            closeFd(input); closeFd(output);
            return true;
        }
        int op = data.getInt("op", -1);
        int page = data.getInt("page", -1);
        int target = data.getInt("target");
        int budget = data.getInt("budget");
        ParcelFileDescriptor commandOutput;
        // An extra write end of the pipe, closed only in the main-thread task that also clears
        // busy. The pipe cannot reach end of stream while it is open, so a request sent after end
        // of stream is not refused as busy.
        try { commandOutput = ParcelFileDescriptor.dup(output.getFileDescriptor()); }
        catch (IOException ignored) { closeFd(input); closeFd(output); return true; }
        busy = true;
        ui.postDelayed(watchdog, 35_000L);
        worker.execute(() -> {
            try { serve(input, output, op, page, target, budget); }
            finally { ui.post(() -> { ui.removeCallbacks(watchdog); busy = false; closeFd(commandOutput); }); }
        });
        return true;
    }

    private void serve(ParcelFileDescriptor input, ParcelFileDescriptor output, int op, int page, int target, int budget) {
        // Both descriptors are closed when serve returns, whatever happens, and the output is
        // closed through the stream.
        try (ParcelFileDescriptor source = input;
             DataOutputStream out = new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(output))) {
            boolean wrote = false;
            try {
                PdfRasterProtocol.validateRequest(op, page, target, budget);
                StructStat stat = Os.fstat(source.getFileDescriptor());
                // Only a regular, non-empty file within the import size limit is accepted, and the
                // output must be a FIFO.
                if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_size < 1L || stat.st_size > DocumentStore.MAX_IMPORT_BYTES)
                    throw new IOException("Invalid PDF descriptor");
                if (!OsConstants.S_ISFIFO(Os.fstat(output.getFileDescriptor()).st_mode))
                    throw new IOException("Invalid output descriptor");
                // Access modes are checked only on SDK 30 and later, where the PDF must be open
                // read-only and the pipe write-only.
                if (Build.VERSION.SDK_INT >= 30) {
                    if ((Os.fcntlInt(source.getFileDescriptor(), OsConstants.F_GETFL, 0) & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY)
                        throw new IOException("PDF descriptor is not read-only");
                    if ((Os.fcntlInt(output.getFileDescriptor(), OsConstants.F_GETFL, 0) & OsConstants.O_ACCMODE) != OsConstants.O_WRONLY)
                        throw new IOException("Invalid pipe access");
                }
                PdfRenderer current = open(source, stat);
                int pages = current.getPageCount();
                if (pages < 1 || pages > PdfRasterProtocol.MAX_PAGES || page >= pages) throw new IOException("Invalid page count");
                try (PdfRenderer.Page selected = current.openPage(page)) {
                    int[] draw = PdfRasterProtocol.dimensions(op, selected.getWidth(), selected.getHeight(), target, budget);
                    PdfRasterProtocol.Header header = new PdfRasterProtocol.Header(pages, selected.getWidth(),
                            selected.getHeight(), draw[0], draw[1]);
                    PdfRasterProtocol.validate(header, op, page, target, budget, 0);
                    // INSPECT sends only the header, which gives the page count and sizes without
                    // rendering.
                    if (op == PdfRasterProtocol.INSPECT) {
                        wrote = true;
                        PdfRasterProtocol.write(out, header);
                    } else {
                        Bitmap canvas = Bitmap.createBitmap(draw[0], draw[1], Bitmap.Config.ARGB_8888);
                        try {
                            // The bitmap is pre-filled white so that transparent areas of the page
                            // come out white.
                            canvas.eraseColor(Color.WHITE);
                            selected.render(canvas, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            // This is set just before the first byte goes out. Once a header may
                            // be partly written, an error record appended after it would corrupt
                            // the stream, so the catch then only closes.
                            wrote = true;
                            PdfRasterProtocol.write(out, header);
                            writePixels(out, canvas);
                        } finally { canvas.recycle(); }
                    }
                }
                out.flush();
            } catch (Exception | OutOfMemoryError e) {
                try {
                    // Any failure drops the cached document, so the next request reopens it from
                    // scratch.
                    closeDocument();
                } catch (RuntimeException ignored) {
                }
                if (wrote) return;
                try {
                    PdfRasterProtocol.error(out);
                    out.flush();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private PdfRenderer open(ParcelFileDescriptor source, StructStat current) throws IOException {
        // The renderer is reused only when device, inode, size and both modification and change
        // times all match the file it was opened from.
        if (renderer != null && identity != null && identity.st_dev == current.st_dev
                && identity.st_ino == current.st_ino && identity.st_size == current.st_size
                && identity.st_mtime == current.st_mtime && identity.st_ctime == current.st_ctime)
            return renderer;
        closeDocument();
        // PdfRenderer takes ownership of the descriptor it is given, and serve closes source on
        // return, so the cached renderer gets its own duplicate.
        ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(source.getFileDescriptor());
        try {
            PdfRenderer opened = new PdfRenderer(duplicate);
            renderer = opened;
            identity = current;
            return opened;
        } catch (IOException | RuntimeException | Error e) {
            // No renderer took the duplicate, so it is closed here.
            closeFd(duplicate);
            throw e;
        }
    }

    private void closeDocument() {
        // The fields are cleared before close, so a throwing close still leaves no stale renderer
        // behind.
        PdfRenderer old = renderer; renderer = null; identity = null;
        if (old != null) old.close();
    }

    private static void writePixels(DataOutputStream out, Bitmap bitmap) throws IOException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Strips of at most 16 rows keep both buffers small. For example, a 100-row page goes out
        // as six 16-row strips and a last strip of 4, and the last strip's length comes from
        // count.
        final int rows = Math.min(16, height);
        final int[] pixels = new int[width * rows];
        final byte[] encoded = new byte[PdfRasterProtocol.stripBytes(width, rows)];

        for (int y = 0; y < height; y += rows) {
            final int count = Math.min(rows, height - y);
            bitmap.getPixels(pixels, 0, width, 0, y, width, count);
            PdfRasterProtocol.encode(pixels, encoded, width * count);
            out.write(encoded, 0, PdfRasterProtocol.stripBytes(width, count));
        }
    }

    @Override public void onDestroy() {
        // closed makes request drop every later message, and clearing the handler also cancels the
        // watchdog.
        closed = true;
        ui.removeCallbacksAndMessages(null);
        // A running render is not waited for here: the worker is interrupted and the process is
        // ended.
        if (busy) {
            worker.shutdownNow();
            super.onDestroy();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // Closing the renderer is queued on the worker, the only thread that uses it, and shutdown
        // still lets this task run.
        worker.execute(() -> {
            try { closeDocument(); }
            catch (RuntimeException ignored) {}
        });
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Closes the descriptor if it is not null and ignores any failure.
     */
    private static void closeFd(ParcelFileDescriptor descriptor) {
        if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {}
    }
}
