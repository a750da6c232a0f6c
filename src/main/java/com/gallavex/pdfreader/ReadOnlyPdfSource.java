/*
 * Serves a PDF file to PDFBox as a random-access reader over a FileChannel, through one 64 KiB
 * window that is refilled from the current position whenever a read falls outside it. The
 * constructor fixes the length once, and seek, read and readFully all test against it, so no read
 * goes past that size. Reads, seeks and queries go through check, which fails once the source is
 * closed or the calling thread is interrupted. The position is one unsynchronized field shared by
 * every method.
 */
package com.gallavex.pdfreader;

import com.tom_roush.pdfbox.io.RandomAccessRead;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

/** Bounded immutable source: 64 KiB cache plus one extent-checked cursor. */
final class ReadOnlyPdfSource implements RandomAccessRead {
    private static final int BUFFER = 64 * 1024;
    // Upper bound for a single readFully request.
    private static final int MAX_READ_FULLY = 32 * 1024 * 1024;
    private final FileInputStream input;
    private final FileChannel channel; private final byte[] cache = new byte[BUFFER];
    /**
     * With cacheStart at -1 and cacheLength at 0, cached() is false until the first fill.
     */
    private final long size; private boolean closed; private long position = 0, cacheStart = -1;
    private int cacheLength = 0;

    ReadOnlyPdfSource(FileInputStream stream, long length) throws IOException {
        input = Objects.requireNonNull(stream); channel = stream.getChannel();
        // The given length must equal the channel's size; on mismatch the stream is closed here
        // because the caller never receives an object it could close.
        if (length < 1 || channel.size() != length) { stream.close(); throw new IOException("Invalid source length"); }
        size = length;
    }

    private void check() throws IOException {
        if (closed) throw new IOException("Source closed");
        if (Thread.currentThread().isInterrupted()) throw new IOException("Read cancelled");
    }

    private void fill() throws IOException {
        check(); cacheStart = position; cacheLength = 0;
        // Example: size 100,000 and position 65,536 give want = min(65,536, 34,464) = 34,464. The
        // min with BUFFER keeps the cast to int in range.
        int want = (int) Math.min(BUFFER, size - cacheStart); ByteBuffer out = ByteBuffer.wrap(cache, 0, want);
        while (out.hasRemaining()) {
            // Positional reads leave the channel's own position untouched, and the loop repeats
            // because one read may return fewer bytes than requested.
            int read = channel.read(out, cacheStart + cacheLength);
            // A read of zero or -1 here means the file holds fewer bytes than the length checked
            // at construction.
            if (read <= 0) throw new EOFException("Source truncated or unavailable");
            cacheLength += read;
        }
    }

    /**
     * True when position lies in the window [cacheStart, cacheStart + cacheLength).
     */
    private boolean cached() { return position >= cacheStart && position - cacheStart < cacheLength; }

    @Override public int read() throws IOException {
        check(); if (position >= size) return -1; if (!cached()) fill();
        return cache[(int) (position++ - cacheStart)] & 0xFF;
    }

    @Override public int read(byte[] buffer) throws IOException { return read(buffer, 0, buffer.length); }

    @Override public int read(byte[] buffer, int offset, int count) throws IOException {
        check(); Objects.requireNonNull(buffer);
        if (offset < 0 || count < 0 || offset > buffer.length - count) throw new IndexOutOfBoundsException();
        if (count == 0) return 0; if (position >= size) return -1;
        int copied = 0;
        while (copied < count && position < size) {
            // take is bounded by both the bytes still requested and the bytes left in the window;
            // at the window's end the next pass refills from position.
            if (!cached()) fill(); int take = Math.min(count - copied, cacheLength - (int) (position - cacheStart));
            System.arraycopy(cache, (int) (position - cacheStart), buffer, offset + copied, take);
            position += take; copied += take;
        }
        return copied;
    }

    @Override public long getPosition() throws IOException { check(); return position; }
    @Override public void seek(long offset) throws IOException {
        check(); if (offset < 0 || offset > size) throw new IOException("Invalid PDF offset"); position = offset;
    }
    @Override public long length() throws IOException { check(); return size; }
    /**
     * Restoring position directly means the next read returns the same byte; at end of file it
     * returns -1 and position is unchanged.
     */
    @Override public int peek() throws IOException { long at = getPosition(); int value = read(); position = at; return value; }
    @Override public void rewind(int by) throws IOException {
        if (by < 0 || by > position) throw new IOException("Invalid rewind"); seek(position - by);
    }

    @Override public byte[] readFully(int length) throws IOException {
        // Bounding the request by 32 MiB and by the bytes remaining means the read below can fill
        // the whole array.
        check(); if (length < 0 || length > MAX_READ_FULLY || length > size - position)
            throw new EOFException("Invalid or oversized read");
        byte[] out = new byte[length]; if (read(out, 0, length) != length) throw new EOFException(); return out;
    }

    @Override public boolean isEOF() throws IOException { check(); return position >= size; }
    @Override public int available() throws IOException {
        // Clamped so that files over 2 GiB report Integer.MAX_VALUE instead of overflowing the
        // cast.
        check(); return (int) Math.min(Integer.MAX_VALUE, size - position);
    }
    @Override public boolean isClosed() { return closed; }
    /**
     * Repeated calls close the stream only once, and isClosed skips check so it still works
     * afterwards.
     */
    @Override public void close() throws IOException { if (!closed) { closed = true; input.close(); } }
}
