/*
 * Host stand-in: fstat and fcntl(F_GETFL) for libcore's Linux under Robolectric, which answers
 * zeros. They answer from the kernel through /proc/self/fd and /proc/self/fdinfo.
 */
package com.gallavex.pdfreader.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowProcLinux extends ShadowLinux {
    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        int number = ShadowKernelParcelFileDescriptor.number(descriptor);
        try {
            Map<String, Object> stat = Files.readAttributes(Paths.get(ShadowKernelParcelFileDescriptor.path(number)), "unix:*");
            // Block size is fixed at 4096 and blocks are rounded up from size, unlike real fstat,
            // which reports the kernel's values.
            return new StructStat(number(stat, "dev"), number(stat, "ino"), (int) number(stat, "mode"),
                    number(stat, "nlink"), (int) number(stat, "uid"), (int) number(stat, "gid"),
                    number(stat, "rdev"), number(stat, "size"), seconds(stat, "lastAccessTime"),
                    seconds(stat, "lastModifiedTime"), seconds(stat, "ctime"), 4096L,
                    (number(stat, "size") + 511L) / 512L);
        } catch (IOException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
    }

    private static long number(Map<String, Object> stat, String key) {
        return ((Number) stat.get(key)).longValue();
    }

    private static long seconds(Map<String, Object> stat, String key) {
        return ((FileTime) stat.get(key)).toMillis() / 1000L;
    }

    @Implementation
    protected int fcntlInt(FileDescriptor descriptor, int command, int argument) throws ErrnoException {
        // Every command but F_GETFL returns 0 and does nothing, unlike real fcntl.
        if (command != OsConstants.F_GETFL) return 0;
        try {
            return ShadowKernelParcelFileDescriptor.flags(ShadowKernelParcelFileDescriptor.number(descriptor));
        } catch (IOException e) {
            throw new ErrnoException("fcntl", OsConstants.EBADF);
        }
    }
}
