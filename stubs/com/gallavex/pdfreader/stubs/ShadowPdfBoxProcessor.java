/*
 * Host stand-in: pdfium. PdfRenderer on SDK 35 goes through PdfProcessor, whose native library
 * Robolectric lacks. This opens the descriptor's document with Apache PDFBox, answers the page
 * count and page sizes in points, and renders a page scaled into the given ARGB bitmap, over what
 * the bitmap already holds.
 */
package com.gallavex.pdfreader.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfBoxProcessor {
    private PDDocument document;
    private PDFRenderer renderer;

    /** The real constructor loads pdfium. */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // LoadParams, such as a password, are not passed to PDFBox here, unlike the real
        // processor.
        byte[] bytes = Files.readAllBytes(Paths.get(ShadowKernelParcelFileDescriptor.path(input.getFd())));
        try {
            document = Loader.loadPDF(bytes);
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    private float[] size(int index) {
        PDPage page = document.getPage(index);
        float width = page.getCropBox().getWidth(), height = page.getCropBox().getHeight();
        return page.getRotation() % 180 == 0 ? new float[]{width, height} : new float[]{height, width};
    }

    @Implementation
    protected int getPageWidth(int index) {
        return Math.round(size(index)[0]);
    }

    @Implementation
    protected int getPageHeight(int index) {
        return Math.round(size(index)[1]);
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    /** With no transform the page fills the bitmap, as pdfium does. */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean form) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        BufferedImage image;
        try {
            // Clip, transform, render params and the form flag are ignored here: the page is
            // always scaled by the bitmap's width and drawn from the top-left corner, while pdfium
            // applies the transform and clip.
            image = renderer.renderImage(index, width / size(index)[0], ImageType.ARGB);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + index, e);
        }
        int columns = Math.min(width, image.getWidth()), rows = Math.min(height, image.getHeight());
        int[] under = new int[columns * rows];
        int[] over = image.getRGB(0, 0, columns, rows, null, 0, columns);
        bitmap.getPixels(under, 0, columns, 0, 0, columns, rows);
        for (int i = 0; i < under.length; i++) under[i] = blend(over[i], under[i]);
        bitmap.setPixels(under, 0, columns, 0, 0, columns, rows);
    }

    private static int blend(int over, int under) {
        int alpha = over >>> 24;
        if (alpha == 255) return over;
        if (alpha == 0) return under;
        int result = alpha + (under >>> 24) * (255 - alpha) / 255 << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int top = over >> shift & 255, bottom = under >> shift & 255;
            result |= (top * alpha + bottom * (255 - alpha)) / 255 << shift;
        }
        return result;
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        try {
            if (document != null) document.close();
        } catch (IOException ignored) {
        } finally {
            document = null;
            renderer = null;
        }
    }
}
