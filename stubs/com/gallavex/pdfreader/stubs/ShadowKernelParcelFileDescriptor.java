/*
 * Host stand-in: kernel file descriptors for ParcelFileDescriptor under Robolectric, which fakes
 * them (a temp file for a pipe, no dup, a close that leaves the descriptor open). Here each one is a
 * real descriptor of this JVM, opened with the access mode asked for.
 */
package com.gallavex.pdfreader.stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ParcelFileDescriptor.class)
public class ShadowKernelParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor realDescriptor;
    /** Set for a descriptor that wraps another, such as the one a ContentResolver hands out. */
    private ParcelFileDescriptor wrapped;
    private FileDescriptor descriptor;
    private Closeable owner;
    private boolean closed;

    /** The number behind a descriptor: java.io.FileDescriptor's private field fd. */
    static int number(FileDescriptor descriptor) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Run with --add-opens java.base/java.io=ALL-UNNAMED", e);
        }
    }

    static String path(int number) {
        return "/proc/self/fd/" + number;
    }

    /** The descriptor's flags, as the kernel lists them in octal in /proc/self/fdinfo. */
    static int flags(int number) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo/" + number))) {
            if (line.startsWith("flags:")) return Integer.parseInt(line.substring(6).trim(), 8);
        }
        throw new IOException("No flags for descriptor " + number);
    }

    private static ParcelFileDescriptor wrap(FileDescriptor descriptor, Closeable owner) {
        ParcelFileDescriptor result = ReflectionHelpers.callConstructor(ParcelFileDescriptor.class,
                ReflectionHelpers.ClassParameter.from(FileDescriptor.class, descriptor));
        ShadowKernelParcelFileDescriptor shadow = Shadow.extract(result);
        shadow.descriptor = descriptor;
        shadow.owner = owner;
        return result;
    }

    /** Access 0 is read-only, 1 write-only, 2 read-write, as in O_ACCMODE. */
    private static ParcelFileDescriptor open(String path, int access, boolean append, boolean truncate) throws IOException {
        if (access == 0) {
            FileInputStream in = new FileInputStream(path);
            return wrap(in.getFD(), in);
        }
        if (access == 1) {
            // Write-only without truncate opens for appending here, so writes always land at the
            // end. Android's open without MODE_APPEND writes from the start of the file over its
            // bytes.
            FileOutputStream out = new FileOutputStream(path, append || !truncate);
            return wrap(out.getFD(), out);
        }
        // Read-write ignores MODE_APPEND here, where Android opens the descriptor for appending.
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        if (truncate) file.setLength(0);
        return wrap(file.getFD(), file);
    }

    @Implementation
    protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
        if ((mode & ParcelFileDescriptor.MODE_CREATE) == 0 && !file.exists()) throw new FileNotFoundException(file + " not found");
        int access = (mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE ? 2
                : (mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 ? 1 : 0;
        try {
            return open(file.getPath(), access, (mode & ParcelFileDescriptor.MODE_APPEND) != 0,
                    (mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** A kernel pipe: read end first, write end second, each its own descriptor. */
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        Pipe pipe = Pipe.open();
        try {
            int source = number(channelDescriptor(pipe.source())), sink = number(channelDescriptor(pipe.sink()));
            // Reopened through /proc so each end is a plain stream, like any other descriptor here.
            ParcelFileDescriptor read = open(path(source), 0, false, false);
            return new ParcelFileDescriptor[]{read, open(path(sink), 1, true, false)};
        } finally {
            pipe.source().close();
            pipe.sink().close();
        }
    }

    private static FileDescriptor channelDescriptor(Object channel) throws IOException {
        try {
            Method method = channel.getClass().getMethod("getFD");
            method.setAccessible(true);
            return (FileDescriptor) method.invoke(channel);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Run with --add-opens java.base/sun.nio.ch=ALL-UNNAMED", e);
        }
    }

    /** Reopens the same file or pipe, with the same access mode. */
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
        int number = number(original);
        if (number < 0) throw new IOException("Descriptor is closed");
        // Reopening through /proc gives a new open file with its own offset, and for writing
        // always in append mode. A real dup shares the original's offset and flags, so reads and
        // writes on either one move both.
        return open(path(number), flags(number) & 3, true, false);
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor original) {
        wrapped = original;
        Shadow.invokeConstructor(ParcelFileDescriptor.class, realDescriptor,
                ReflectionHelpers.ClassParameter.from(ParcelFileDescriptor.class, original));
    }

    @Implementation
    protected ParcelFileDescriptor dup() throws IOException {
        return dup(getFileDescriptor());
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return wrapped != null ? wrapped.getFileDescriptor() : descriptor;
    }

    @Implementation
    protected int getFd() {
        if (closed) throw new IllegalStateException("Already closed");
        return number(getFileDescriptor());
    }

    /** The size of a regular file, or -1 for a pipe, as on Android. */
    @Implementation
    protected long getStatSize() {
        File file = new File(path(number(getFileDescriptor())));
        return !closed && file.isFile() ? file.length() : -1L;
    }

    @Implementation
    protected void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            if (wrapped != null) wrapped.close(); else owner.close();
        } finally {
            ((CloseGuard) ReflectionHelpers.getField(realDescriptor, "mGuard")).close();
            realDescriptor.releaseResources();
        }
    }
}
