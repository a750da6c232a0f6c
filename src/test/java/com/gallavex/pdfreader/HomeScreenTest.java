/*
 * Launches MainActivity under Robolectric and checks the home screen: the splash that gives way to
 * the empty library, the header and footer text, a theme choice that survives recreation, the
 * credits dialogs, PDFs handed over by other apps through VIEW and SEND intents, and the cap on
 * queued imports. Shared PDFs are served by FolderDocumentsProvider from a temporary folder.
 * Asynchronous results are awaited with Pdfs.until, and dialogs are read back through
 * Robolectric's shadows.
 */
package com.gallavex.pdfreader;

import static com.gallavex.pdfreader.Pdfs.click;
import static com.gallavex.pdfreader.Pdfs.text;
import static com.gallavex.pdfreader.Pdfs.until;
import static com.gallavex.pdfreader.Pdfs.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.gallavex.pdfreader.stubs.FolderDocumentsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setup() runs the activity through create, start and resume before the test inspects it.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * The screen root is taken as the grandparent of the title text and must carry a plain
     * ColorDrawable. A change to that layout nesting breaks the cast.
     */
    private static int background(MainActivity home) {
        View root = (View) text(home, "S.J.G.S.M. — PDF Reader").getParent().getParent();
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    private static String dialogMessage() {
        // Reads the message of whichever AlertDialog was shown last, so call it right after the
        // action that raises the dialog.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test public void launchShowsTheSplashThenTheEmptyLibrary() {
        ActivityController<MainActivity> home = launch();
        View decor = home.get().getWindow().getDecorView();
        // The splash is found by its content description straight after setup, before the looper
        // has run any further.
        assertNotNull(find(decor, view -> "S.J.G.S.M. PDF Reader. Opening library.".contentEquals(String.valueOf(view.getContentDescription()))));
        // The splash must then disappear on its own while the looper runs, and the empty-library
        // hint must take its place.
        until(() -> find(decor, view -> "S.J.G.S.M. PDF Reader. Opening library.".contentEquals(String.valueOf(view.getContentDescription()))) == null);
        until(() -> text(home.get(), "Open a PDF to add it to your private offline library.") != null);
        assertNotNull(text(home.get(), "S.J.G.S.M. — PDF Reader"));
        assertNotNull(text(home.get(), "Private library · Offline · v1.4.3"));
        String signature = home.get().getString(R.string.gallavex_footer_signature);
        // The check goes by code point because this one lies above U+FFFF and is stored as a
        // surrogate pair in the Java string, so a per-char comparison would never match it.
        assertTrue(signature.codePoints().anyMatch(c -> c == 0x13080));
        assertNotNull(text(home.get(), signature));
        assertNotNull(find(decor, AnnualCalendarBackground.class));
    }

    @Test public void candleThemeIsRememberedAcrossRecreation() {
        ActivityController<MainActivity> home = launch();
        // Light is the default. Each click restyles at once, and recreate() shows that the Candle
        // choice was saved.
        assertEquals(ReaderTheme.light().appBg, background(home.get()));
        click(home.get(), "Candle");
        assertEquals(ReaderTheme.candle().appBg, background(home.get()));
        home.recreate();
        assertEquals(ReaderTheme.candle().appBg, background(home.get()));
        click(home.get(), "Light");
        assertEquals(ReaderTheme.light().appBg, background(home.get()));
    }

    @Test public void creditsListThePrivacyNoticeFirstAndShowIt() {
        ActivityController<MainActivity> home = launch();
        // The header line doubles as the credits control. Its list dialog must put the privacy
        // notice first.
        click(home.get(), "Private library · Offline");
        ShadowAlertDialog list = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertArrayEquals(new CharSequence[]{"APP-PRIVACY.txt", "THIRD-PARTY-NOTICES.txt"}, list.getItems());
        list.clickOnItem(0);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("APP-PRIVACY.txt", shadowOf(notice).getTitle().toString());
        // The notice body is located as any TextView in the dialog whose text starts with the
        // notice heading.
        assertNotNull(find(notice.getWindow().getDecorView(), view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith("S.J.G.S.M. PDF Reader 1.4.3 — Privacy")));
    }

    @Test public void opensAPdfThatAnotherAppShares() throws Exception {
        File shared = folder.newFolder("shared");
        FolderDocumentsProvider.install(shared);
        Pdfs.make(shared, "shared.pdf", 2);
        Pdfs.make(shared, "sent.pdf", 1);
        Uri viewed = FolderDocumentsProvider.uri("shared.pdf");
        // A VIEW intent at launch imports the PDF and starts PdfActivity, passing the stored
        // document's id in the "key" extra.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "application/pdf")).setup();
        until(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent reader = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(DocumentStore.validId(reader.getStringExtra("key")));

        // A SEND intent to the running activity arrives through newIntent. The count reaching 2
        // shows that the first import also stayed in the library.
        home.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FolderDocumentsProvider.uri("sent.pdf")));
        until(() -> text(home.get(), "My PDFs · 2 documents") != null);

        home.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(shared, "sent.pdf")), "application/pdf"));
        assertEquals("Select a PDF from Android Files", dialogMessage());
    }

    @Test public void atMostFourImportsWaitBehindTheOneRunning() throws Exception {
        File shared = folder.newFolder("shared");
        FolderDocumentsProvider.install(shared);
        ActivityController<MainActivity> home = launch();
        // Six VIEW intents arrive back to back, with 1 to 6 pages each. The first five, one
        // running and four waiting, are accepted without a dialog; the sixth raises the
        // too-many-pending message.
        for (int i = 0; i < 6; i++) {
            Pdfs.make(shared, "part" + i + ".pdf", 1 + i);
            home.newIntent(new Intent(Intent.ACTION_VIEW).setData(FolderDocumentsProvider.uri("part" + i + ".pdf")));
            if (i < 5) assertNull(ShadowDialog.getLatestDialog());
        }
        assertEquals("Too many pending imports. Try again after the current import.", dialogMessage());
        // Only the five accepted imports reach the library.
        until(() -> text(home.get(), "My PDFs · 5 documents") != null);
    }
}
