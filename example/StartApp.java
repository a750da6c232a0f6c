/*
 * Drives the app end to end under Robolectric with native graphics. It launches MainActivity from
 * a launcher intent and advances the main looper in small real-time steps so delayed and
 * background work can finish. It then draws the window into a PNG and prints the status text and
 * library rows. With a pdf property it copies the file into a temporary folder served by
 * FolderDocumentsProvider and sends the running activity an ACTION_VIEW intent. It then builds
 * PdfActivity from the intent that activity starts and waits for its status to read "Page 1 /".
 * All waiting goes through step, and until gives up after 60 s.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavex.pdfreader.MainActivity;
import com.gallavex.pdfreader.PdfActivity;
import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part and no more. Launches the app from the launcher on Robolectric,
 * lets the splash pass and saves target/home.png. Given -Dpdf=FILE it hands that file to the app
 * as a file manager would (an ACTION_VIEW content URI from the documents stand-in), waits until
 * the reader shows page 1 and saves target/reader.png.
 *
 *   mvn -q test -Dtest=StartApp -Dpdf=path/to/file.pdf
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class StartApp {
    /**
     * Resolved from the project.dir property, or the working directory when unset; save writes
     * here without creating the folder, so it must already exist.
     */
    private final File target = new File(System.getProperty("project.dir", "."), "target");

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // setup only runs the first lifecycle calls; posted and delayed work, and results posted
        // back from worker threads, need the looper advanced while real time passes.
        run(Duration.ofSeconds(4));
        save(home.get(), "home.png");
        // Index 1 is the second non-button TextView in depth-first order; text returns "" when
        // there are fewer.
        System.out.println("Home status: " + text(home.get(), 1));
        // rows ends every row with a newline, so the split leaves an empty last element, which the
        // check below skips.
        for (String row : rows(home.get().getWindow().getDecorView(), new StringBuilder()).toString().split("\n")) {
            if (!row.isEmpty()) System.out.println("Library row: " + row);
        }

        // Without the property the run ends after the home screenshot.
        String pdf = System.getProperty("pdf", "");
        if (pdf.isEmpty()) return;
        File source = new File(pdf).getAbsoluteFile();
        File served = Files.createTempDirectory("file-manager").toFile();
        // The copy keeps the source's file name, and the same name builds the content URI below,
        // so the provider finds the file under it.
        Files.copy(source.toPath(), new File(served, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        FolderDocumentsProvider.install(served);
        // newIntent hands the intent to the already created activity, the same instance as the
        // launch above.
        home.newIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FolderDocumentsProvider.uri(source.getName()), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // peek leaves the recorded intent in place; getNextStartedActivity below consumes it, and
        // Robolectric does not start that activity itself, so the test builds it.
        until(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        for (String row : rows(home.get().getWindow().getDecorView(), new StringBuilder()).toString().split("\n")) {
            if (!row.isEmpty()) System.out.println("Library row: " + row);
        }
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        until(() -> text(reader.get(), 1).startsWith("Page 1 /"));
        // A further half second of steps lets drawing triggered by the status change finish before
        // the capture.
        run(Duration.ofMillis(500));
        save(reader.get(), "reader.png");
        System.out.println("Reader status: " + text(reader.get(), 1));
    }

    /** The n-th TextView in the window, in layout order. */
    private static String text(Activity activity, int n) {
        int[] seen = {0};
        TextView found = find(activity.getWindow().getDecorView(), n, seen);
        return found == null ? "" : found.getText().toString();
    }

    /**
     * Depth-first preorder search. seen is a one-element array so one counter is shared across the
     * recursion; the post-increment compares the count before this view and then counts it.
     * Buttons are skipped because Button extends TextView. For n = 1 the second plain TextView met
     * is returned, or null if the tree has fewer.
     */
    private static TextView find(View view, int n, int[] seen) {
        if (view instanceof TextView && !(view instanceof android.widget.Button) && seen[0]++ == n) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), n, seen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Library rows are described as "Read NAME"; their details follow the name. */
    private static StringBuilder rows(View view, StringBuilder out) {
        CharSequence description = view.getContentDescription();
        // A matching group is printed as "child0 — child1", with both children cast to TextView,
        // and its subtree is not searched further; any other group is searched child by child.
        if (view instanceof ViewGroup && description != null && description.toString().startsWith("Read ")) {
            ViewGroup row = (ViewGroup) view;
            out.append(((TextView) row.getChildAt(0)).getText()).append(" — ").append(((TextView) row.getChildAt(1)).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Each step advances Robolectric's clock 20 ms but sleeps only 5 ms of real time, so the
     * simulated time that passes can exceed the wall-clock duration asked for.
     */
    private static void run(Duration time) {
        long end = System.nanoTime() + time.toNanos();
        while (System.nanoTime() < end) step();
    }

    /**
     * The condition is tested before each step, so a condition already true returns at once; the
     * 60 s limit is wall-clock time.
     */
    private static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("The app did not get there within 60 s");
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The interrupt flag is restored rather than swallowed, and the loop then carries on.
        try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File(target, name);
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
