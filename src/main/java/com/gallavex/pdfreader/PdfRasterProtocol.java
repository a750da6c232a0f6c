/*
 * Shared rules for the pipe between PdfRendererService and PdfRenderSession: request limits, the
 * size a render must have, the reply header and the pixel byte order. The writing side uses
 * validateRequest, dimensions, write or error, and encode. The reading side uses read and then
 * decode per strip. read derives the size again from the header's page size with the same
 * dimensions, so any header that disagrees is rejected.
 */
package com.gallavex.pdfreader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The stream PdfRendererService writes into its pipe: a marker, then for a good answer a header of
 * five ints and, for a render, width × height ARGB pixels as 4 big-endian bytes each, row by row.
 */
final class PdfRasterProtocol {
    /**
     * INSPECT returns only page count and page size; RENDER adds pixels.
     */
    static final int INSPECT = 0;
    static final int RENDER = 1;
    static final int MAX_PAGES = 100_000;
    /** The largest pixel budget a client asks for (PdfActivity.pagedPixelBudget tops here). */
    static final int MAX_PIXELS = 9_830_400;
    static final int MAX_TARGET_WIDTH = 16_384;
    /**
     * The two reply markers; any other first int is an invalid reply.
     */
    private static final int GOOD = 0x47505230;
    private static final int ERROR = 0x47505245;

    private PdfRasterProtocol() { }

    static final class Header {
        /**
         * width and height are 0 for an inspect.
         */
        final int count, pageWidth, pageHeight, width, height;

        Header(int count, int pageWidth, int pageHeight, int width, int height) {
            this.count = count; this.pageWidth = pageWidth; this.pageHeight = pageHeight;
            this.width = width; this.height = height;
        }
    }

    static void validateRequest(int op, int page, int target, int budget) throws IOException {
        if (op != INSPECT && op != RENDER) throw new IOException("Invalid render operation");
        if (page < 0) throw new IOException("Invalid page");
        // An inspect's target and budget are not checked, so callers pass zeros. The page's upper
        // bound is checked in validate, once the count is known.
        if (op == RENDER && (target < 1 || target > MAX_TARGET_WIDTH || budget < 1 || budget > MAX_PIXELS))
            throw new IOException("Invalid render size");
    }

    /**
     * Inspect draws nothing. A render is the target width by the page's aspect height, both scaled
     * down together until width × height fits the budget, each at least 1.
     */
    static int[] dimensions(int op, int pageWidth, int pageHeight, int target, int budget) throws IOException {
        if (pageWidth < 1 || pageHeight < 1) throw new IOException("Invalid page size");
        if (op == INSPECT) return new int[]{0, 0};
        long width = target;
        long height = Math.max(1L, Math.round((double) target * pageHeight / pageWidth));
        if (width * height > budget) {
            double scale = Math.sqrt((double) budget / ((double) width * height));
            width = Math.max(1L, (long) Math.floor(width * scale));
            height = Math.max(1L, (long) Math.floor(height * scale));
            while (width * height > budget && (width > 1 || height > 1)) {
                if (width >= height) width--; else height--;
            }
        }
        return new int[]{(int) width, (int) height};
    }

    static void validate(Header header, int op, int page, int target, int budget, int expectedCount) throws IOException {
        validateRequest(op, page, target, budget);
        if (header.count < 1 || header.count > MAX_PAGES) throw new IOException("Invalid page count");
        if (page >= header.count) throw new IOException("Page outside document");
        // An expected count of 0 skips the check, as an inspect does when the count is not yet
        // known.
        if (expectedCount != 0 && header.count != expectedCount) throw new IOException("Page count mismatch");
        int[] size = dimensions(op, header.pageWidth, header.pageHeight, target, budget);
        if (header.width != size[0] || header.height != size[1]) throw new IOException("Invalid raster size");
    }

    static void write(DataOutputStream out, Header header) throws IOException {
        // Six big-endian ints, through DataOutputStream.
        out.writeInt(GOOD);
        out.writeInt(header.count);
        out.writeInt(header.pageWidth);
        out.writeInt(header.pageHeight);
        out.writeInt(header.width);
        out.writeInt(header.height);
    }

    static void error(DataOutputStream out) throws IOException {
        out.writeInt(ERROR);
    }

    /** The client's side of write and error: a stream that ends early reads as EOFException. */
    static Header read(DataInputStream in, int op, int page, int target, int budget, int expectedCount) throws IOException {
        // The marker decides between failure and header before any header int is read.
        int marker = in.readInt();
        if (marker == ERROR) throw new IOException("Renderer could not read this page");
        if (marker != GOOD) throw new IOException("Invalid renderer reply");
        Header header = new Header(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        validate(header, op, page, target, budget, expectedCount);
        return header;
    }

    static int stripBytes(int width, int rows) {
        // No overflow check. With the session's 16 rows and the 16,384 width limit the largest
        // strip is 1,048,576 bytes.
        return width * rows * 4;
    }

    static void encode(int[] pixels, byte[] out, int count) {
        for (int i = 0, o = 0; i < count; i++) {
            int pixel = pixels[i];
            // Alpha first, each byte big-endian; decode reverses it, and & 255 stops each byte's
            // sign spreading into the higher bits.
            out[o++] = (byte) (pixel >>> 24);
            out[o++] = (byte) (pixel >>> 16);
            out[o++] = (byte) (pixel >>> 8);
            out[o++] = (byte) pixel;
        }
    }

    static void decode(byte[] in, int[] pixels, int count) {
        for (int i = 0, o = 0; i < count; i++, o += 4) {
            pixels[i] = (in[o] & 255) << 24 | (in[o + 1] & 255) << 16 | (in[o + 2] & 255) << 8 | (in[o + 3] & 255);
        }
    }
}
