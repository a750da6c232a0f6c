/*
 * Each request binds to PdfRendererService through a Messenger and opens a pipe. It sends the PDF
 * descriptor, the pipe's write end and the op parameters in a Bundle, then reads the reply from
 * the read end. The header is checked by PdfRasterProtocol.read; for renders, pixels follow,
 * decoded 16 rows at a time into an ARGB_8888 bitmap. service and bound are shared with the
 * connection callbacks under lock: connect waits on it for onServiceConnected, and drop clears
 * both and wakes waiters. Every wait is bounded by one deadline per request, and interruption
 * surfaces as InterruptedIOException.
 */
package com.gallavex.pdfreader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Client of PdfRendererService, for worker threads only: every call blocks until the service has
 * answered through a pipe. The connection is made on first use and made again after a disconnect
 * or a close, since PdfSidebar closes the session after a failed thumbnail and goes on with it.
 */
final class PdfRenderSession implements AutoCloseable {
    /**
     * Waiting for the binding is capped at this or the request deadline, whichever comes first.
     */
    static final long CONNECT_MS = 10_000L;
    /** Longer than the service's 35 s watchdog, whose kill ends the stream of a stuck render. */
    static final long REQUEST_MS = 45_000L;
    static final int THUMBNAIL_WIDTH = 128;
    /**
     * 65,536 pixels, so a thumbnail keeps its 128-pixel width unless the page is taller than 4:1.
     */
    static final int THUMBNAIL_BUDGET = THUMBNAIL_WIDTH * THUMBNAIL_WIDTH * 4;
    /**
     * A 1000-pixel-wide render reads 64,000 bytes per strip.
     */
    private static final int STRIP_ROWS = 16;

    static final class Raster {
        final Bitmap bitmap;
        final int pageWidth, pageHeight;

        Raster(Bitmap bitmap, int pageWidth, int pageHeight) {
            this.bitmap = bitmap; this.pageWidth = pageWidth; this.pageHeight = pageHeight;
        }
    }

    private final Context context;
    private final Object lock = new Object();
    private Messenger service;
    /**
     * True while a bindService call has succeeded and an unbind is still owed.
     */
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (lock) { service = new Messenger(binder); lock.notifyAll(); }
        }
        @Override public void onServiceDisconnected(ComponentName name) { drop(); }
        @Override public void onBindingDied(ComponentName name) { drop(); }
        @Override public void onNullBinding(ComponentName name) { drop(); }
    };

    PdfRenderSession(Context context) {
        // Binding and unbinding go through the application context.
        this.context = context.getApplicationContext();
    }

    PdfRasterProtocol.Header inspect(File file) throws IOException {
        // Zeros for target, budget and count: inspect's size is not checked, and count 0 skips the
        // count match.
        return request(file, PdfRasterProtocol.INSPECT, 0, 0, 0, 0).header;
    }

    Raster raster(File file, int page, int targetWidth, int pixelBudget, int pageCount) throws IOException {
        // Passing pageCount makes read reject a reply whose count differs from what the caller
        // knows.
        Reply reply = request(file, PdfRasterProtocol.RENDER, page, targetWidth, pixelBudget, pageCount);
        return new Raster(reply.bitmap, reply.header.pageWidth, reply.header.pageHeight);
    }

    Raster thumbnail(File file, int page, int pageCount) throws IOException {
        return raster(file, page, THUMBNAIL_WIDTH, THUMBNAIL_BUDGET, pageCount);
    }

    private static final class Reply {
        final PdfRasterProtocol.Header header;
        final Bitmap bitmap;

        Reply(PdfRasterProtocol.Header header, Bitmap bitmap) { this.header = header; this.bitmap = bitmap; }
    }

    /**
     * A stream that ends before its first byte means the service turned the request away while
     * busy with another client's, so it is sent again until the deadline.
     */
    private Reply request(File file, int op, int page, int target, int budget, int count) throws IOException {
        // Bad arguments fail here, before any binding or pipe.
        PdfRasterProtocol.validateRequest(op, page, target, budget);
        long deadline = System.nanoTime() + REQUEST_MS * 1_000_000L;
        while (true) {
            // Called on every attempt, so a drop during retries leads to a fresh bind.
            Messenger messenger = connect(deadline);
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // Our copies of the write end and the PDF close after sending; with our write end
            // still open, the read end below would never reach end of stream.
            try (ParcelFileDescriptor writeEnd = pipe[1];
                 ParcelFileDescriptor pdf = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                Bundle data = new Bundle();
                data.putParcelable("pdf", pdf);
                data.putParcelable("pixels", writeEnd);
                data.putInt("op", op);
                data.putInt("page", page);
                data.putInt("target", target);
                data.putInt("budget", budget);
                Message message = Message.obtain(null, 1);
                message.setData(data);
                messenger.send(message);
            } catch (RemoteException | RuntimeException | IOException error) {
                // The stream below never opens, so the read end is closed here. A RemoteException
                // means the binder is gone and drop forces a rebind; runtime failures are wrapped.
                close(pipe[0]);
                if (error instanceof RemoteException) drop();
                if (error instanceof IOException) throw (IOException) error;
                throw new IOException("Renderer unavailable", error);
            }
            // Both sent descriptors are closed above; the service holds its own copies.
            try (BufferedInputStream buffered = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]), 64 * 1024);
                 DataInputStream in = new DataInputStream(buffered)) {
                // One byte is peeked to tell an empty stream from a reply, then reset so read sees
                // the whole marker.
                buffered.mark(1);
                if (buffered.read() < 0) {
                    // The deadline is checked before each retry, so a busy service cannot hold the
                    // caller past it.
                    check(deadline);
                    pause();
                    continue;
                }
                buffered.reset();
                PdfRasterProtocol.Header header = PdfRasterProtocol.read(in, op, page, target, budget, count);
                // Inspect replies carry no pixels.
                Bitmap bitmap = op == PdfRasterProtocol.RENDER ? pixels(in, header, deadline) : null;
                // The service closes its last copy of the pipe once it takes requests again.
                while (in.read() >= 0) check(deadline);
                return new Reply(header, bitmap);
            }
        }
    }

    /**
     * The int and byte arrays are sized for a full strip, and the last strip may be shorter: a
     * height of 1294 reads 80 strips of 16 and one of 14. readFully throws EOFException on a short
     * stream, and any failure recycles the bitmap, so no partial image is returned.
     */
    private static Bitmap pixels(DataInputStream in, PdfRasterProtocol.Header header, long deadline) throws IOException {
        int width = header.width, height = header.height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            int rows = Math.min(STRIP_ROWS, height);
            int[] pixels = new int[width * rows];
            byte[] encoded = new byte[PdfRasterProtocol.stripBytes(width, rows)];
            for (int y = 0; y < height; y += rows) {
                check(deadline);
                int strip = Math.min(rows, height - y);
                in.readFully(encoded, 0, PdfRasterProtocol.stripBytes(width, strip));
                PdfRasterProtocol.decode(encoded, pixels, width * strip);
                bitmap.setPixels(pixels, 0, width, 0, y, width, strip);
            }
            return bitmap;
        } catch (IOException | RuntimeException error) {
            bitmap.recycle();
            throw error;
        }
    }

    private Messenger connect(long deadline) throws IOException {
        synchronized (lock) {
            // bindService is called only once until drop clears bound; later calls just wait for
            // or return the Messenger.
            if (!bound) {
                bound = context.bindService(new Intent(context, PdfRendererService.class), connection, Context.BIND_AUTO_CREATE);
                if (!bound) throw new IOException("Renderer unavailable");
            }
            long connectBy = Math.min(deadline, System.nanoTime() + CONNECT_MS * 1_000_000L);
            while (service == null) {
                long left = connectBy - System.nanoTime();
                if (left <= 0) throw new InterruptedIOException("Renderer did not connect");
                // At least 1 ms, because wait(0) would wait with no limit; a wake-up from drop
                // re-checks service and keeps waiting.
                try { lock.wait(Math.max(1L, left / 1_000_000L)); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Render cancelled"); }
            }
            return service;
        }
    }

    /** Forgets the connection, so the next request binds again. */
    private void drop() {
        boolean unbind;
        // State changes under the lock; unbinding happens after it is released.
        synchronized (lock) { unbind = bound; bound = false; service = null; lock.notifyAll(); }
        if (unbind) unbind();
    }

    private void unbind() {
        // unbindService throws when the connection is no longer registered, and that is ignored.
        try { context.unbindService(connection); } catch (RuntimeException ignored) { }
    }

    private static void check(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Render cancelled");
        if (deadline - System.nanoTime() <= 0) throw new InterruptedIOException("Render timed out");
    }

    private static void pause() throws InterruptedIOException {
        try { Thread.sleep(20L); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Render cancelled"); }
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try { descriptor.close(); } catch (IOException ignored) { }
    }

    @Override public void close() {
        // Only the binding is dropped; the next request binds again, so the session stays usable.
        drop();
    }
}
