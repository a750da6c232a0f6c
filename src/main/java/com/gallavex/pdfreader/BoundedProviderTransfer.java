/*
 * Runs one document-provider operation at a time on a daemon worker thread while the calling
 * thread waits, up to a bounded deadline. A process-wide flag rejects overlapping calls. A lock on
 * the shared State object decides which side runs cleanup once the caller stops waiting: the
 * caller if the worker has already finished, otherwise the worker when it ends. On success,
 * cleanup is not run here at all. The Ticket passed to the operation lets its read loop stop on
 * cancellation, interruption, the deadline or a stalled stream.
 */
package com.gallavex.pdfreader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class BoundedProviderTransfer {
    static final long TIMEOUT_MS = 180_000L;
    static final int MAX_ZERO_READS = 8;
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    interface Operation<T> {
        T run(Ticket ticket) throws Exception;
    }

    static <T> T run(Operation<T> operation, Runnable cleanup, long timeoutMs) throws Exception {
        if (timeoutMs <= 0L || timeoutMs > TIMEOUT_MS) {
            throw new IllegalArgumentException("Invalid provider deadline");
        }
        // The flag stays set until an abandoned worker finishes, so an operation that never
        // returns keeps rejecting new calls.
        if (!ACTIVE.compareAndSet(false, true)) {
            cleanup.run();
            throw new IOException("Previous document provider is still busy. Retry later or restart the app.");
        }
        Ticket ticket = new Ticket(timeoutMs);
        State<T> state = new State<>();
        Thread worker;
        try {
            worker = new Thread(() -> {
                T value = null;
                Throwable throwable = null;
                try {
                    ticket.check();
                    value = operation.run(ticket);
                    ticket.check();
                } catch (Throwable failure) {
                    throwable = failure;
                }
                final boolean closeLate;
                synchronized (state) {
                    state.value = value;
                    state.error = throwable;
                    state.done = true;
                    closeLate = state.abandoned;
                    // While the caller is still waiting, the slot is freed inside the lock before
                    // the caller is woken. An abandoned run keeps the slot until its cleanup has
                    // finished.
                    if (!closeLate) ACTIVE.set(false);
                    state.notifyAll();
                }
                // The caller gave up before completion, so cleanup falls to this thread.
                if (closeLate) {
                    try { cleanup.run(); }
                    finally { ACTIVE.set(false); }
                }
            }, "gallavex-pdf-provider");
            worker.setDaemon(true);
            worker.start();
        } catch (RuntimeException | Error startupFailure) {
            try { cleanup.run(); }
            finally { ACTIVE.set(false); }
            throw startupFailure;
        }

        boolean completed = false;
        try {
            synchronized (state) {
                while (true) {
                    long remaining = ticket.deadline - System.nanoTime();
                    if (state.done || remaining <= 0L) break;
                    // The loop guards against spurious wakeups and recomputes the time left on
                    // each pass.
                    TimeUnit.NANOSECONDS.timedWait(state, remaining);
                }
                // Rejects a result that arrives after the deadline, or while the caller is
                // interrupted, even though the worker is done.
                ticket.check();
                if (!state.done) throw new InterruptedIOException("Document provider timed out");
                if (state.error instanceof IOException) throw (IOException) state.error;
                // IOExceptions pass through unchanged; any other failure is wrapped.
                if (state.error != null) throw new IOException("Document transfer failed", state.error);
                completed = true;
                return state.value;
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Document transfer interrupted");
        } finally {
            if (!completed) {
                boolean closeNow;
                synchronized (state) {
                    // Setting both flags under the lock means the worker will see abandoned and
                    // take over cleanup, unless it had already finished.
                    ticket.cancelled = true;
                    state.abandoned = true;
                    closeNow = state.done;
                }
                worker.interrupt();
                if (closeNow) cleanup.run();
            }
        }
    }

    private static final class State<T> {
        T value;
        Throwable error;
        boolean done;
        boolean abandoned;
    }

    static final class Ticket {
        final long deadline;
        volatile boolean cancelled;

        Ticket(long timeoutMs) {
            this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }

        void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted() || deadline - System.nanoTime() <= 0L) {
                throw new InterruptedIOException("PDF transfer cancelled or timed out");
            }
        }

        /**
         * Counts consecutive zero-byte reads. Any non-zero read, including -1, resets the count to
         * 0. Starting from 0, the eighth zero read in a row throws, because the count 7 reaches
         * MAX_ZERO_READS - 1.
         */
        int progress(int read, int zeroReads) throws IOException {
            check();
            if (read != 0) return 0;
            if (zeroReads >= MAX_ZERO_READS - 1) {
                throw new IOException("Document provider made no progress");
            }
            return zeroReads + 1;
        }
    }
}
