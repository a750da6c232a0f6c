/*
 * Binds PdfOutlineService and sends it the PDF as a read-only descriptor together with the
 * expected page count, then turns the reply into PdfIndex entries for the callback. start() binds,
 * onServiceConnected sends the request, and receive validates the RESULT message on the main
 * thread. A reply, a timeout, a refused bind or a lost connection each end in finish, which closes
 * the client before invoking the callback, so the callback runs at most once. Calling close()
 * directly unbinds the client and suppresses any later callback.
 */
package com.gallavex.pdfreader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Binds PdfOutlineService and validates the chapter reply it sends back. */
final class PdfOutlineClient {
    /**
     * Receives the final status and the validated rows; rows are empty for every status other than
     * ok and partial.
     */
    interface Callback {
        void done(String status, PdfIndex.Entry[] rows);
    }

    private final Context context;
    private final File source;
    private final int pages;
    private final Callback callback;
    /**
     * Both handlers use the main looper, so receive and the timeout run on the main thread
     * alongside the connection callbacks, and bound and closed are read and written only there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Messenger response = new Messenger(
            new Handler(Looper.getMainLooper(), this::receive));
    /**
     * Fires only if no result has arrived first, because finish removes it from the handler.
     */
    private final Runnable timeout = () -> finish(
            "timeout", new PdfIndex.Entry[0]);
    private boolean bound;
    private boolean closed;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If close() ran before the connection arrived, no request is sent.
            if (closed) return;
            Message request = Message.obtain(null, PdfOutlineService.REQUEST);
            Bundle data = new Bundle();
            data.putInt("pages", pages);
            request.setData(data);
            // replyTo carries the main-thread messenger that receive listens on.
            request.replyTo = response;
            // try-with-resources closes the local descriptor once send returns or throws.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    source, ParcelFileDescriptor.MODE_READ_ONLY)) {
                data.putParcelable("pdf", descriptor);
                new Messenger(binder).send(request);
            } catch (IOException | RemoteException | RuntimeException error) {
                finish("error", new PdfIndex.Entry[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect, a dead binding or a null binding each end the request with error; once
            // a reply has already finished the client, finish ignores these.
            finish("error", new PdfIndex.Entry[0]);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            finish("error", new PdfIndex.Entry[0]);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            finish("error", new PdfIndex.Entry[0]);
        }
    };

    PdfOutlineClient(Context context, File source, int pages, Callback callback) {
        this.context = context;
        this.source = source;
        this.pages = pages;
        this.callback = callback;
    }

    void start() {
        // Calling start again while bound, or after closing, does nothing, so the service is never
        // bound twice.
        if (closed || bound) return;
        try {
            // An exception from bindService, such as a SecurityException, is treated like a
            // refused bind.
            bound = context.bindService(
                    new Intent(context, PdfOutlineService.class), connection,
                    Context.BIND_AUTO_CREATE);
        } catch (RuntimeException error) {
            bound = false;
        }
        if (!bound) {
            finish("error", new PdfIndex.Entry[0]);
            return;
        }
        // The client waits 5 s longer than the service's 30 s watchdog, which gives the service
        // the chance to report timeout itself first.
        handler.postDelayed(timeout, PdfOutlineService.TIMEOUT_MS + 5000L);
    }

    private boolean receive(Message message) {
        // Other message kinds, and replies arriving after close, are not consumed.
        if (message.what != PdfOutlineService.RESULT || closed) return false;
        try {
            Bundle data = message.getData();
            // A missing status counts as error, and any value outside the six known statuses
            // rejects the reply.
            String status = data.getString("status", "error");
            if (!Arrays.asList("ok", "partial", "limit", "busy", "timeout", "error")
                    .contains(status)) {
                throw new IllegalArgumentException("Invalid chapter status");
            }
            ArrayList<String> titles = data.getStringArrayList("titles");
            int[] reply = data.getIntArray("pages");
            int[] depths = data.getIntArray("depths");
            // All three arrays must be present, the same length, and no longer than MAX_ENTRIES.
            if (titles == null || reply == null || depths == null
                    || titles.size() != reply.length || reply.length != depths.length
                    || reply.length > PdfOutlineWalker.MAX_ENTRIES) {
                throw new IllegalArgumentException("Invalid chapter reply");
            }
            // Only ok and partial may carry rows; for example, busy with one row is rejected.
            if (!"ok".equals(status)
                    && !"partial".equals(status) && reply.length != 0) {
                throw new IllegalArgumentException("Unexpected chapter data");
            }
            ArrayList<PdfIndex.Entry> out = new ArrayList<>();
            for (int i = 0; i < reply.length; i++) {
                String title = titles.get(i);
                // Each entry is rechecked against the limits the walker applies: page in
                // 0..pages-1, depth in 0..MAX_DEPTH, and a title of at most MAX_TITLE chars.
                if (title == null || title.length() > PdfOutlineWalker.MAX_TITLE
                        || reply[i] < 0 || reply[i] >= pages
                        || depths[i] < 0 || depths[i] > PdfOutlineWalker.MAX_DEPTH) {
                    throw new IllegalArgumentException("Invalid chapter entry");
                }
                // Titles are cleaned again, and a title that cleans to empty fails the whole reply
                // rather than being skipped.
                String clean = PdfOutlineWalker.clean(title);
                if (clean.isEmpty()) throw new IllegalArgumentException("Empty chapter title");
                out.add(new PdfIndex.Entry(reply[i], clean, depths[i]));
            }
            finish(status, out.toArray(new PdfIndex.Entry[0]));
        } catch (RuntimeException error) {
            finish("error", new PdfIndex.Entry[0]);
        }
        // The message counts as handled even when it was rejected.
        return true;
    }

    private void finish(String status, PdfIndex.Entry[] rows) {
        // closed is set before the callback runs, so a callback that calls close or start finds
        // the client already finished.
        if (closed) return;
        close();
        callback.done(status, rows);
    }

    void close() {
        if (closed) return;
        closed = true;
        // Clearing the handler cancels the pending timeout.
        handler.removeCallbacksAndMessages(null);
        if (!bound) return;
        bound = false;
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, and that exception is ignored.
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
