/*
 * Helpers shared by the Robolectric tests: PDFBox-made test PDFs, a bounded wait that steps the
 * paused main looper, and lookups of views, texts and controls in an activity's window. until() is
 * how tests let posted main-thread work and background results land. click() and pick() build on
 * text() and the looper to act like a user, and both find() overloads search the view tree
 * depth-first from the given root.
 */
package com.gallavex.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test PDFs made with PDFBox, and a bounded wait that drives the paused main looper. */
final class Pdfs {
    private Pdfs() { }

    /** Each page: white paper with a black band near the top. Bookmarks are "title", page pairs. */
    static File make(File folder, String name, int pages, Object... bookmarks) throws IOException {
        File file = new File(folder, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // Every page is A5, so all pages in one file share the same aspect.
                PDPage page = new PDPage(PDRectangle.A5);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(0f, 0f, 0f);
                    // The band narrows by 20 points per page, 340 wide on page 0 and 320 on page
                    // 1, so pages render differently. It spans y 480 to 540 measured up from the
                    // bottom of the 595-point-tall page, which puts it near the top.
                    content.addRect(40, 480, 340 - i * 20, 60);
                    content.fill();
                }
            }
            if (bookmarks.length > 0) {
                PDDocumentOutline outline = new PDDocumentOutline();
                // Bookmarks are read in pairs, a title and then a zero-based page index. An odd
                // count fails on the missing index.
                for (int i = 0; i < bookmarks.length; i += 2) {
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle((String) bookmarks[i]);
                    PDPageFitDestination destination = new PDPageFitDestination();
                    destination.setPage(document.getPage((Integer) bookmarks[i + 1]));
                    item.setDestination(destination);
                    outline.addLast(item);
                }
                // An outline is attached only when bookmarks were given; otherwise the document
                // has none.
                document.getDocumentCatalog().setDocumentOutline(outline);
            }
            document.save(file);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void until(BooleanSupplier condition) {
        // The deadline is 30 seconds of real time, checked after each failed test of the
        // condition.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out waiting");
            // Each round advances the paused main looper's clock by 20 ms, which runs messages and
            // delayed posts that fall due. It then sleeps 5 ms of real time so background threads
            // can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Once the condition holds, a last idle runs whatever is still queued, so callers see a
        // settled main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects TextViews depth-first, parent before children, hidden ones included. Buttons and
     * EditTexts are TextViews, so they are collected too.
     */
    static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The first shown text in the activity's window that starts with prefix, or null. */
    static TextView text(Activity activity, String prefix) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Only shown views count, and the first in tree order wins, so a short prefix can
            // match an earlier, longer label.
            if (view.isShown() && view.getText().toString().startsWith(prefix)) return view;
        }
        return null;
    }

    static void click(Activity activity, String label) {
        TextView view = text(activity, label);
        if (view == null) throw new AssertionError("No control " + label);
        view.performClick();
        // idle() runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks name in the system picker from the home screen; returns the reader intent it starts. */
    static Intent pick(ActivityController<MainActivity> home, String name) {
        click(home.get(), "Open PDF");
        Intent picker = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // Robolectric also records a for-result start in the plain started queue. Taking it out
        // here leaves that queue empty, so the peek below waits for the reader intent.
        shadowOf(home.get()).getNextStartedActivity();
        // Answers the picker with RESULT_OK and the provider URI of the named file, as the system
        // picker would.
        shadowOf(home.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.uri(name)));
        until(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        return shadowOf(home.get()).getNextStartedActivity();
    }

    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    static View find(View view, Predicate<View> match) {
        // The root itself is tested first, then its children in order, and the first match is
        // returned.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Bitmap pageImage(Activity reader) {
        // The page image is found by its content description. The reader window must contain such
        // a view, or the next line fails.
        ImageView image = (ImageView) find(reader.getWindow().getDecorView(), view -> view instanceof ImageView
                && String.valueOf(view.getContentDescription()).startsWith("PDF page image"));
        // Null while no BitmapDrawable is set, which callers take to mean that no page is shown
        // yet.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** The reader's status line, beside the title in its top bar. */
    static String status(Activity reader) {
        // The status line is taken as the second TextView in tree order, shown or not, so it
        // depends on the top bar's view order.
        return texts(reader.getWindow().getDecorView(), new ArrayList<>()).get(1).getText().toString();
    }
}
