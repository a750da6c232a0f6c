/*
 * Builds the whole home screen in code: a header, a control card with theme buttons and Open PDF,
 * a library list drawn over a calendar background, and a footer. URIs from the picker or from VIEW
 * and SEND intents go into a small queue and are imported one at a time on a single background
 * thread through DocumentStore. Results come back on the UI thread, which then refreshes the list
 * and opens the reader. The busy and dead flags are shared by UI callbacks and background results
 * so that only one import runs, the list is not redrawn mid-import, and nothing runs after
 * destroy.
 */
package com.gallavex.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * The theme flag is stored in this preferences file. onCreate and onResume read it and
     * setTheme writes it, so renaming the file loses the saved choice.
     */
    private static final String UI_PREFS = "gallavex_pdf_ui_v1";

    private DocumentStore store;

    /**
     * A single thread runs staging cleanup, imports, listing and removal strictly in the order
     * they were submitted, so a list() queued after an import already sees that import's document.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * URIs waiting to be imported; enqueue allows at most 4 here, and only the UI thread touches
     * the queue.
     */
    private final ArrayDeque<Uri> pending = new ArrayDeque<>();
    /**
     * Rows built by show. applyTheme restyles each one through its tag and uses whether the list
     * is empty to choose the library card's fill.
     */
    private final ArrayList<View> rows = new ArrayList<>();
    /**
     * Request code that onActivityResult matches to recognise a result from the document picker.
     */
    private static final int PICK = 101;
    private LinearLayout root, list, topCard, libraryCard, header, homeBody;
    private FrameLayout libraryViewport;
    private ScrollView controlScroll;
    private TextView title, status, footer, libTitle;
    private Button open, lightMode, candleMode;
    private SplashOverlay splash;
    private AnnualCalendarBackground calendarBackground;
    /**
     * busy is true from the moment nextImport takes a URI until its result runs on the UI thread,
     * and while it is set choose, options, read and refresh do nothing; dead is set in onDestroy
     * so late callbacks return early.
     */
    private boolean busy, dead;
    private boolean candleTheme;
    private ReaderTheme theme = ReaderTheme.light();
    /**
     * Converts dp to pixels with rounding; for example 40 dp at density 2.75 gives 110 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }
    private Button button(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setMinHeight(dp(40));
        b.setMinimumHeight(dp(40));
        b.setTextSize(12);
        b.setPadding(dp(10), dp(4), dp(10), dp(4));
        return b;
    }
    private GradientDrawable shape(int color, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        // The stroke is at least 1 px, so the border still shows at a density below 0.5, where
        // dp(1) would round to 0.
        d.setStroke(Math.max(1, dp(1)), stroke);
        return d;
    }
    private void styleButton(Button b, boolean primary) {
        PremiumControls.button(b, theme, primary);
    }
    private void styleCard(View card) {
        card.setBackground(shape(theme.surface, theme.border, 18));
    }
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences uiPreferences = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        // Reads candleTheme, falls back to the darkTheme key when candleTheme has never been
        // written, and to light when neither key exists. setTheme writes only candleTheme, so once
        // it is saved it takes precedence.
        candleTheme = uiPreferences.getBoolean("candleTheme", uiPreferences.getBoolean("darkTheme", false));
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        // From API 30 the window no longer fits system windows, so content is laid out edge to
        // edge behind the system bars.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        LocalFiles.insets(content);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(10), dp(8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.gallavex_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("S.J.G.S.M. logo");
        header.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
        title = label("S.J.G.S.M. — PDF Reader", 18, theme.textOnAccent);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        homeBody = new LinearLayout(this);
        // Zero height with weight 1 makes homeBody fill the space left between the header and the
        // footer bar.
        root.addView(homeBody, new LinearLayout.LayoutParams(-1, 0, 1));

        controlScroll = new ScrollView(this);
        controlScroll.setVerticalScrollBarEnabled(false);
        homeBody.addView(controlScroll, new LinearLayout.LayoutParams(-1, -2));

        topCard = new LinearLayout(this);
        topCard.setOrientation(LinearLayout.VERTICAL);
        topCard.setPadding(dp(10), dp(10), dp(10), dp(10));
        FrameLayout.LayoutParams topCardLayout = new FrameLayout.LayoutParams(-1, -2);
        topCardLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
        controlScroll.addView(topCard, topCardLayout);

        LinearLayout settings = new LinearLayout(this);
        settings.setOrientation(LinearLayout.HORIZONTAL);
        settings.setPadding(0, 0, 0, dp(8));
        topCard.addView(settings, new LinearLayout.LayoutParams(-1, -2));
        lightMode = button("Light");
        candleMode = button("Candle");
        settings.addView(lightMode, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams candleLayout = new LinearLayout.LayoutParams(0, -2, 1);
        candleLayout.leftMargin = dp(6);
        settings.addView(candleMode, candleLayout);
        lightMode.setOnClickListener(v -> setTheme(false));
        candleMode.setOnClickListener(v -> setTheme(true));

        open = button("Open PDF");
        open.setTypeface(Typeface.DEFAULT_BOLD);
        open.setOnClickListener(v -> choose());
        topCard.addView(open, new LinearLayout.LayoutParams(-1, -2));
        status = label("Preparing personal library…", 13, theme.textMuted);
        status.setPadding(dp(4), dp(8), dp(4), dp(2));
        topCard.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // The calendar background is confined to the library region; the
        // opening card and controls stay plain.
        libraryViewport = new FrameLayout(this);
        homeBody.addView(libraryViewport, new LinearLayout.LayoutParams(-1, 0, 1));

        calendarBackground = new AnnualCalendarBackground(this);
        libraryViewport.addView(calendarBackground, new FrameLayout.LayoutParams(-1, -1));

        ScrollView libraryScroller = new ScrollView(this);
        libraryScroller.setFillViewport(true);
        libraryViewport.addView(libraryScroller, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout libraryHost = new LinearLayout(this);
        libraryHost.setOrientation(LinearLayout.VERTICAL);
        libraryHost.setPadding(dp(8), 0, dp(8), dp(8));
        libraryScroller.addView(libraryHost, new FrameLayout.LayoutParams(-1, -2));

        libraryCard = new LinearLayout(this);
        libraryCard.setOrientation(LinearLayout.VERTICAL);
        libraryCard.setPadding(dp(8), dp(8), dp(8), dp(8));
        libraryHost.addView(libraryCard, new LinearLayout.LayoutParams(-1, -2));
        libTitle = label("My PDFs", 14, theme.text);
        libTitle.setTypeface(Typeface.DEFAULT_BOLD);
        libTitle.setPadding(dp(4), dp(2), dp(4), dp(8));
        libraryCard.addView(libTitle, new LinearLayout.LayoutParams(-1, -2));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        libraryCard.addView(list, new LinearLayout.LayoutParams(-1, -2));
        // On every layout pass, the card's bottom edge within its parent is passed to the calendar
        // as its reserved top, so the calendar follows the card as the list grows or shrinks.
        libraryCard.addOnLayoutChangeListener((changed, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> calendarBackground.setReservedTop(bottom));
        // Applies the portrait or landscape arrangement once at creation; onConfigurationChanged
        // repeats this when the activity is not recreated.
        updateHomeLayout(getResources().getConfiguration());
        LinearLayout footerBar = new LinearLayout(this);
        footerBar.setOrientation(LinearLayout.VERTICAL);
        footerBar.setGravity(Gravity.CENTER);
        footerBar.setBackgroundColor(0xFF50182D);
        footerBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        footer = BrandFooter.create(this);
        footerBar.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        TextView releaseFooter = label("Private library · Offline · v1.4.3", 10,
            0xFFDFC5A5);
        releaseFooter.setGravity(Gravity.CENTER);
        footerBar.addView(releaseFooter, new LinearLayout.LayoutParams(-1, -2));
        releaseFooter.setContentDescription("Private library, offline. "
            + "Tap for privacy and third-party credits.");
        releaseFooter.setOnClickListener(v -> ReleaseInformation.show(this));
        releaseFooter.setFocusable(true);
        root.addView(footerBar, new LinearLayout.LayoutParams(-1, -2));
        // Styles the screen before the store is created, so the failure path below still shows
        // themed views.
        applyTheme();
        // Show the branded overlay only for ordinary launcher starts; external
        // opens and state restoration stay direct.
        if (saved == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            splash = new SplashOverlay(content, root);
        }
        // If the DocumentStore constructor throws, store stays null. From then on handle, enqueue,
        // refresh and onResume do nothing, and Open PDF stays disabled.
        try {
            store = new DocumentStore(this);
        } catch (Exception e) {
            status.setText("Library unavailable: " + e.getMessage());
            open.setEnabled(false);
            applyTheme();
            return;
        }
        // Submitted first on the single thread, so staging cleanup finishes before any import or
        // listing started by the calls below.
        io.execute(store::cleanStaging);
        // The launch intent is handled only on a fresh start; a recreated activity has a saved
        // bundle and does not import the same URI again.
        if (saved == null) handleSafely(getIntent());
        refresh();
        applyTheme();
    }
    private void setTheme(boolean candle) {
        // Returns early when the requested theme is already active, so repeated taps neither
        // rewrite preferences nor restyle the screen; the write itself uses apply, which is
        // asynchronous.
        if (candleTheme == candle) return;
        candleTheme = candle;
        getSharedPreferences(UI_PREFS, MODE_PRIVATE).edit()
            .putBoolean("candleTheme", candleTheme).apply();
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        applyTheme();
    }

    private void applyTheme() {
        // Returns early if the view tree has not been built yet.
        if (root == null) return;
        root.setBackgroundColor(theme.appBg);
        header.setBackgroundColor(theme.accent);
        title.setTextColor(theme.textOnAccent);
        status.setTextColor(theme.textMuted);
        footer.setTextColor(0xFFF8E9CB);
        styleCard(topCard);
        libTitle.setTextColor(theme.text);
        // The library card turns translucent once it lists documents.
        int listFill = rows.isEmpty() ? theme.surface : (theme.surface & 0x00FFFFFF) | 0xD9000000;
        libraryCard.setBackground(shape(listFill, theme.border, 18));
        calendarBackground.setAppearance(candleTheme, !rows.isEmpty());
        calendarBackground.setReservedTop(libraryCard.getBottom());
        styleButton(lightMode, !candleTheme);
        styleButton(candleMode, candleTheme);
        styleButton(open, true);
        // Each row's tag holds name, details and menu in that order, as set in show; changing that
        // order breaks the casts below.
        for (View r : rows) {
            Object tag = r.getTag();
            if (r instanceof LinearLayout) r.setBackground(shape(theme.surfaceAlt, theme.border, 16));
            if (tag instanceof Object[]) {
                Object[] c = (Object[]) tag;
                ((TextView) c[0]).setTextColor(theme.text);
                ((TextView) c[1]).setTextColor(theme.textMuted);
                styleButton((Button) c[2], false);
            }
        }
    }
    // A brought-to-front activity can receive a new external VIEW intent.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleSafely(intent);
    }
    @Override protected void onResume() {
        super.onResume();
        // Re-reads the stored flag and restyles only when it differs from the value held in
        // memory.
        SharedPreferences uiPreferences = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        boolean storedTheme = uiPreferences.getBoolean("candleTheme",
                uiPreferences.getBoolean("darkTheme", false));
        if (storedTheme != candleTheme) {
            candleTheme = storedTheme;
            theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
            applyTheme();
        }
        // Skipped while an import runs, because completing that import triggers its own refresh.
        if (store != null && !busy) refresh();
    }
    /**
     * Ignored while importing. If no activity handles ACTION_OPEN_DOCUMENT, startActivityForResult
     * throws, and the user sees a message instead of a crash.
     */
    private void choose() {
        if (busy) return;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(picker, PICK); }
        catch (Exception e) { message("No Android document provider available"); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled picks and other request codes are ignored; a null data URI is passed on, and
        // enqueue rejects it with a message.
        if (request == PICK && result == RESULT_OK && data != null) enqueue(data.getData());
    }
    private void handleSafely(Intent intent) {
        // A runtime failure while reading the intent, such as an extra that cannot be unparcelled,
        // becomes a message instead of crashing onCreate or onNewIntent.
        try { handle(intent); }
        catch (RuntimeException e) { message("Unable to read the shared PDF reference"); }
    }
    private void handle(Intent intent) {
        if (intent == null || store == null) return;
        String action = intent.getAction();
        Uri uri = null;
        // VIEW takes the data URI and SEND takes EXTRA_STREAM; any other action, including a
        // launcher MAIN start, enqueues nothing.
        if (Intent.ACTION_VIEW.equals(action)) uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(action)) {
            if (Build.VERSION.SDK_INT >= 33) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                // Before API 33 the extra is read untyped and kept only if it really is a Uri, so
                // a sender that puts another type there yields nothing.
                Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                uri = stream instanceof Uri ? (Uri) stream : null;
            }
        }
        if (uri != null) enqueue(uri);
    }
    private void enqueue(Uri uri) {
        if (store == null || dead) return;
        // Only content URIs are accepted; null, file or any other scheme produces a message
        // instead.
        if (uri == null || !"content".equals(uri.getScheme())) {
            message("Select a PDF from Android Files"); return;
        }
        // The cap counts only waiting URIs. nextImport removes a URI from the queue before
        // importing it, so one running import plus 4 waiting gives at most 5 in flight.
        if (pending.size() >= 4) {
            message("Too many pending imports. Try again after the current import."); return;
        }
        pending.add(uri);
        nextImport();
    }
    private void nextImport() {
        // Only one import runs at a time; later calls return until the current import's UI
        // callback clears busy and calls this method again.
        if (dead || busy || pending.isEmpty()) return;
        Uri uri = pending.remove();
        // applyTheme restyles the Open PDF button now that it is disabled.
        busy = true; open.setEnabled(false); status.setText("Importing local PDF…"); applyTheme();
        io.execute(() -> {
            try {
                DocumentStore.Document document = store.importPdf(uri);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the import ran; shutdownNow does
                    // not stop a task that has already finished and posted this callback.
                    if (dead) return;
                    // busy must be cleared before refresh and read, because both return early
                    // while it is set. Example: with A and B queued, A's success starts B; B's
                    // success, with the queue empty, opens B. If B fails, nothing opens.
                    busy = false; open.setEnabled(true); refresh();
                    if (pending.isEmpty()) read(document.id);
                    else nextImport();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (dead) return;
                    // A failed import still refreshes the list and moves on to the next queued
                    // URI, so one bad file does not stall the rest.
                    busy = false; open.setEnabled(true); refresh();
                    message("Cannot open PDF. It may be damaged, encrypted, unavailable or too large for free storage.\n" + e.getMessage());
                    nextImport();
                });
            }
        });
    }
    private void refresh() {
        // The list is fetched on the background thread and shown only if the activity is still
        // alive and idle when it arrives. A result dropped during an import is replaced by the
        // refresh that import triggers on completion.
        if (dead || busy || store == null) return;
        io.execute(() -> {
            List<DocumentStore.Document> docs = store.list();
            runOnUiThread(() -> { if (!dead && !busy) show(docs); });
        });
    }
    private void show(List<DocumentStore.Document> docs) {
        // Every call rebuilds all rows from scratch, so no stale rows survive a removal.
        rows.clear();
        list.removeAllViews();
        // The count reads "1 document" for one entry and "3 documents" for three.
        status.setText(docs.isEmpty() ? "Open a PDF to add it to your private offline library."
                : "My PDFs · " + docs.size() + " document" + (docs.size() == 1 ? "" : "s"));
        for (DocumentStore.Document doc : docs) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(8), dp(8));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(6);
            list.addView(row, rowParams);
            rows.add(row);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(2), dp(6), dp(6), dp(6));
            TextView name = label(doc.name, 15, theme.text);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(name);
            TextView details = label(doc.pages + " pages · "
                            + Formatter.formatFileSize(this, doc.bytes),
                    12, theme.textMuted);
            text.addView(details);
            // A minimum height of 48 dp keeps each text area a usable touch target even when the
            // name is short.
            text.setMinimumHeight(dp(48));
            text.setClickable(true);
            text.setFocusable(true);
            text.setContentDescription("Read " + doc.name);
            text.setOnClickListener(v -> read(doc.id));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            Button menu = button("⋮");
            menu.setContentDescription("Options for " + doc.name);
            menu.setMinWidth(dp(44));
            menu.setOnClickListener(v -> options(doc));
            row.addView(menu, new LinearLayout.LayoutParams(dp(48), -2));
            // Tag order is name, details, menu, matching the casts in applyTheme.
            row.setTag(new Object[]{name, details, menu});
        }
        // Styles the new rows and switches the library card to its translucent fill.
        applyTheme();
    }
    private void options(DocumentStore.Document doc) {
        // Options are ignored during an import, and removal runs on the background thread only
        // after the second dialog is confirmed.
        if (busy) return;
        new AlertDialog.Builder(this)
                .setTitle(doc.name)
                .setItems(new String[]{"Read PDF", "Remove local copy"}, (d, which) -> {
                    // Item 0 is Read PDF and item 1 is Remove local copy, following the array
                    // order above.
                    if (which == 0) read(doc.id);
                    else {
                        new AlertDialog.Builder(this)
                                .setTitle("Remove local copy?")
                                .setMessage("The original PDF outside this app will not be deleted. Saved reading position for this copy will be removed.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Remove", (x, y) -> io.execute(() -> {
                                    // The refresh after a removal is still dropped if an import
                                    // has started in the meantime; that import's completion shows
                                    // the updated list.
                                    try { store.remove(doc.id); runOnUiThread(this::refresh); }
                                    catch (Exception e) {
                                        runOnUiThread(() -> message("Cannot remove: " + e.getMessage()));
                                    }
                                })).show();
                    }
                }).show();
    }
    private void read(String id) {
        // Launches the reader only for ids that DocumentStore.validId accepts, passing the id
        // under the "key" extra; the transition animation is turned off.
        if (dead || busy || !DocumentStore.validId(id)) return;
        startActivity(new Intent(this, PdfActivity.class).putExtra("key", id));
        overridePendingTransition(0, 0);
    }
    private void updateHomeLayout(Configuration config) {
        // Uses the side-by-side layout only in landscape at 560 dp or wider. A 640 dp landscape
        // screen gives controls 2/5 and the library 3/5 of the width, while a 520 dp landscape
        // screen keeps the vertical stack.
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
            && config.screenWidthDp >= 560;
        homeBody.setOrientation(landscape ? LinearLayout.HORIZONTAL
            : LinearLayout.VERTICAL);
        controlScroll.setLayoutParams(landscape ? new LinearLayout.LayoutParams(
            0, -1, 2f) : new LinearLayout.LayoutParams(-1, -2));
        libraryViewport.setLayoutParams(landscape ? new LinearLayout.LayoutParams(
            0, -1, 3f) : new LinearLayout.LayoutParams(-1, 0, 1));
    }
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateHomeLayout(config);
    }
    @Override public void onBackPressed() {
        // Ignore Back while the splash overlay is showing.
        if (splash != null && splash.isShowing()) return;
        super.onBackPressed();
    }
    @Override protected void onDestroy() {
        if (splash != null) splash.close();
        // Setting dead and clearing the queue stops any further import from starting. shutdownNow
        // discards queued tasks and interrupts the running one, and late UI callbacks then see
        // dead and return.
        dead = true; pending.clear();
        io.shutdownNow();
        super.onDestroy();
    }
    private void message(String s) {
        // Messages are suppressed after onDestroy, so late callbacks do not try to show a dialog
        // on a destroyed activity.
        if (!dead) new AlertDialog.Builder(this).setMessage(s).setPositiveButton("OK", null).show();
    }
}
