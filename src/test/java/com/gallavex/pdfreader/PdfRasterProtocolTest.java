/*
 * Exercises PdfRasterProtocol, the stream format through which PdfRendererService hands back page
 * pixels: request validation, render size, checking a header against its request, pixel encoding,
 * and the error marker the service sends when it cannot write. stream() serialises a header or an
 * error marker into memory, so read() can be tested without the service. The last test drives the
 * real service through its Messenger with an output that is not a pipe.
 */
package com.gallavex.pdfreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PdfRasterProtocolTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static DataInputStream stream(PdfRasterProtocol.Header header, boolean error) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (error) PdfRasterProtocol.error(out); else PdfRasterProtocol.write(out, header);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test public void requestsOutsideTheRulesAreRefused() {
        // Each call breaks one rule: op 2, page -1, a zero third or fourth argument under op 1,
        // and a fourth argument of 9,830,401, one above the budget accepted in the other tests.
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(2, 0, 100, 100));
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(0, -1, 0, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(1, 0, 0, 100));
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(1, 0, 100, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.validateRequest(1, 0, 100, 9_830_401));
    }

    @Test public void renderSizeKeepsTheAspectWithinTheBudget() throws IOException {
        // With op 0 the result is 0 by 0 whatever the page size.
        assertArrayEquals(new int[]{0, 0}, PdfRasterProtocol.dimensions(0, 595, 842, 0, 0));
        // Target 600 sets the width, and the height follows the 595 by 842 aspect: 842 × 600 / 595
        // ≈ 849.07, giving 849.
        assertArrayEquals(new int[]{600, 849}, PdfRasterProtocol.dimensions(1, 595, 842, 600, 9_830_400));
        // Target 3000 on a 600 by 800 page would mean 3000 by 4000, twelve million pixels, far
        // over the 1,000,000 budget. Both sides shrink until the product fits, and the aspect
        // stays within 0.01 of 4:3.
        int[] scaled = PdfRasterProtocol.dimensions(1, 600, 800, 3000, 1_000_000);
        assertTrue((long) scaled[0] * scaled[1] <= 1_000_000);
        assertEquals(800f / 600f, scaled[1] / (float) scaled[0], 0.01f);
        // A page width of zero cannot give an aspect and is refused.
        assertThrows(IOException.class, () -> PdfRasterProtocol.dimensions(1, 0, 800, 100, 100));
    }

    @Test public void headersThatDoNotMatchTheRequestAreRefused() throws IOException {
        PdfRasterProtocol.Header good = new PdfRasterProtocol.Header(3, 595, 842, 600, 849);
        // A last argument equal to the header's count of 3 is accepted. With 4 the header is
        // refused as belonging to another document.
        assertEquals(3, PdfRasterProtocol.read(stream(good, false), 1, 2, 600, 9_830_400, 3).count);
        // Another document, a page past the end, a wrong size, no pages.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(stream(good, false), 1, 2, 600, 9_830_400, 4));
        // Page 3 is past the end of a three-page document, whose pages are 0 to 2.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(stream(good, false), 1, 3, 600, 9_830_400, 0));
        // Target 500 disagrees with the 600-pixel width in the header.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(stream(good, false), 1, 0, 500, 9_830_400, 0));
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(stream(new PdfRasterProtocol.Header(0, 595, 842, 0, 0), false), 0, 0, 0, 0, 0));
        // The error marker, a short stream and a stray marker.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(stream(good, true), 1, 0, 600, 9_830_400, 0));
        // Six bytes end before a header is complete.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(new DataInputStream(new ByteArrayInputStream(new byte[6])), 0, 0, 0, 0, 0));
        // Twenty-four zero bytes are enough data, but they carry a marker the reader does not
        // accept.
        assertThrows(IOException.class, () -> PdfRasterProtocol.read(new DataInputStream(new ByteArrayInputStream(new byte[24])), 0, 0, 0, 0, 0));
    }

    @Test public void pixelsSurviveEncoding() {
        // Opaque, half-transparent, fully transparent and near-black pixels: the round trip must
        // keep alpha and every channel exactly.
        int[] pixels = {0xFF3B2A22, 0x80FFFFFF, 0x00000000, 0xFF000001};
        // stripBytes(2, 2) sizes the buffer for a 2 by 2 strip, which holds the four pixels.
        byte[] bytes = new byte[PdfRasterProtocol.stripBytes(2, 2)];
        PdfRasterProtocol.encode(pixels, bytes, 4);
        int[] back = new int[4];
        PdfRasterProtocol.decode(bytes, back, 4);
        assertArrayEquals(pixels, back);
    }

    /** The service answers a render whose output is not a pipe with the error marker. */
    @Test public void outputThatIsNotAPipeGetsTheErrorMarker() throws Exception {
        File pdf = Pdfs.make(folder.getRoot(), "one.pdf", 1);
        File output = folder.newFile("output.bin");
        PdfRendererService service = Robolectric.setupService(PdfRendererService.class);
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        Bundle data = new Bundle();
        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             ParcelFileDescriptor pixels = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            data.putParcelable("pdf", input);
            data.putParcelable("pixels", pixels);
            // Asks for page 0 under op 1, at target 100 and a budget of 100,000 pixels, in a
            // message whose what is 1.
            data.putInt("op", 1);
            data.putInt("page", 0);
            data.putInt("target", 100);
            data.putInt("budget", 100_000);
            Message message = Message.obtain(null, 1);
            message.setData(data);
            messenger.send(message);
        }
        // The wait ends once at least four bytes have reached the file.
        Pdfs.until(() -> output.length() >= 4);
        try (DataInputStream in = new DataInputStream(new FileInputStream(output))) {
            // The reply must read as the error marker, and it surfaces with the renderer's
            // message.
            IOException refused = assertThrows(IOException.class, () -> PdfRasterProtocol.read(in, 1, 0, 100, 100_000, 0));
            assertEquals("Renderer could not read this page", refused.getMessage());
        }
    }
}
