/*
 * Shows a stored PDF, chosen by the "key" intent extra, with a toolbar for theme, reading mode,
 * page jumps, zoom, a contents sidebar and saving a copy. onCreate builds every view, then a
 * single-thread executor loads the document metadata and inspects the file; the UI thread then
 * attaches the views and restores a position from saved state, the "page" extra or stored
 * preferences. Paged mode renders one page bitmap on that same executor, and continuous mode
 * delegates to ContinuousPdfView. A shared generation counter discards stale renders and aborts
 * swipe gestures after any page or mode change. Page, fraction, zoom and mode are saved per key
 * and document hash, and Save copies the file to a user-picked content URI on a second executor.
 */
package com.gallavex.pdfreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfActivity extends Activity {
    /**
     * Preferences file for reading state; the per-document entries in it are prefixed by
     * positionKey().
     */
    private static final String READING_PREFERENCES = "gallavex_pdf_reading_v1";
    /**
     * Opening, paged renders and the final session close all run on this single thread in
     * submission order, so onDestroy can queue the close behind any pending render.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A separate thread for Save copies, so a slow provider never delays page renders, and
     * onDestroy can interrupt it with shutdownNow without touching io.
     */
    private final ExecutorService exportIo = Executors.newSingleThreadExecutor();
    /**
     * Null until the background open succeeds; savePosition, positionKey and the
     * position-preserving theme switches all depend on it being set.
     */
    private volatile DocumentStore.Document edition;
    private SharedPreferences readingPreferences;
    private LinearLayout root;
    private LinearLayout identityBar;
    private LinearLayout actionRow;
    private LinearLayout navRow;
    private TextView titleView;
    private TextView status;
    private ScrollView vertical;
    private HorizontalScrollView horizontal;
    private ImageView image;
    private FrameLayout content;
    private ContinuousPdfView continuous;
    private FrameLayout openingLayer;
    private AnnualCalendarBackground openingCalendar;
    private TextView openingStatus;
    private PdfRenderSession pagedSession;
    private PdfSidebar sidebar;
    private View scrim;
    private Button back;
    private Button contents;
    private Button lightMode;
    private Button candleMode;
    private Button previous;
    private Button next;
    private EditText pageInput;
    private Button minus;
    private Button plus;
    private Button save;
    private Button pagedMode;
    private Button scrollMode;
    private File file;
    /** A save destination chosen before a recreated activity has finished opening its file. */
    private Intent pendingSave;
    private ReaderTheme theme = ReaderTheme.light();
    private String key;
    /**
     * True for continuous vertical reading, false for paged reading with a single bitmap.
     */
    private boolean scrollReading = false;
    private boolean candleTheme = false;
    private boolean candlePagesEnabled = true;
    private LinearLayout controlCard;
    private boolean sidebarOpen = false;
    private boolean splitSidebar = false;
    private boolean destroyed = false;
    /**
     * pageReady turns true only once a paged bitmap is shown and scrolled into place. rendering
     * stays true from renderPaged until that point or until a failure, and sidebar taps are
     * ignored while it is true.
     */
    private boolean pageReady = false;
    private boolean rendering = false;
    /**
     * Fraction of the page height scrolled past; position() uses it while no paged image is ready.
     */
    private float pendingFraction = 0f;
    private float zoom = 1f;
    private int panelWidth = 0;
    /**
     * Width used for the last paged render; the reader's layout listener compares against it so
     * that a real width change re-renders once.
     */
    private int renderWidth = 0;
    private int count = 0;
    private int page = 0;
    private Bitmap pagedBitmap;
    private final PageSwipe pageSwipe = new PageSwipe();
    /**
     * Holds the generation captured at ACTION_DOWN while a swipe is tracked, and -1 otherwise; a
     * render or mode switch that bumps generation makes the two differ and aborts the swipe.
     */
    private int swipeGeneration = -1;
    /**
     * Incremented by every paged render, mode switch and onDestroy. Each background render
     * captures it as a token and drops its result if the value has moved on. It is volatile
     * because the io thread reads it.
     */
    private volatile int generation = 0;
    /**
     * Both callers run inside io tasks, so the lazy creation happens on the io thread.
     */
    private PdfRenderSession renderSession() {
        if (pagedSession == null) pagedSession = new PdfRenderSession(this);
        return pagedSession;
    }
    /**
     * Per-document preference prefix such as "position.<key>.<hash>.", so a document stored under
     * the same key with a different hash starts fresh; edition must already be set.
     */
    private String positionKey() { return "position." + key + "." + edition.hash + "."; }
    /**
     * Pixel budget for a paged bitmap: the memory class in MB × 1024 × 1024 / 16, at least
     * 1,000,000, capped at PdfRasterProtocol.MAX_PIXELS. The fallback class of 128 gives 8,388,608
     * before the cap.
     */
    private int pagedPixelBudget() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = manager == null ? 128 : manager.getMemoryClass();
        return (int) Math.min(PdfRasterProtocol.MAX_PIXELS, Math.max(1000000L, (long) memoryClass * 1024L * 1024L / 16L));
    }
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        key = getIntent().getStringExtra("key");
        // An invalid key ends the activity before any view exists; onDestroy null-checks the views
        // it touches for this reason.
        if (!DocumentStore.validId(key)) {
            finish();
            return;
        }
        readingPreferences = getSharedPreferences(READING_PREFERENCES, MODE_PRIVATE);
        // A recreated activity keeps the mode it had; a fresh launch takes the last stored mode.
        scrollReading = saved == null ? readingPreferences.getBoolean("continuous", false) : saved.getBoolean("continuous", false);
        // Reads "candleTheme", or "darkTheme" if it is absent; the next line does the same for
        // "candlePagesEnabled" and "nightPagesEnabled".
        candleTheme = getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).getBoolean("candleTheme", getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).getBoolean("darkTheme", false));
        candlePagesEnabled = getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).getBoolean("candlePagesEnabled", getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).getBoolean("nightPagesEnabled", true));
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        FrameLayout outer = new FrameLayout(this);
        setContentView(outer);
        LocalFiles.insets(outer);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        outer.addView(root, new FrameLayout.LayoutParams(-1, -1));
        identityBar = new LinearLayout(this);
        identityBar.setOrientation(LinearLayout.HORIZONTAL);
        identityBar.setGravity(Gravity.CENTER_VERTICAL);
        identityBar.setPadding(dp(8), dp(6), dp(8), dp(6));
        root.addView(identityBar, new LinearLayout.LayoutParams(-1, -2));
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.gallavex_logo);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        brandParams.rightMargin = dp(6);
        identityBar.addView(brand, brandParams);
        titleView = new TextView(this);
        titleView.setText("PDF Reader");
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        identityBar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        status = new TextView(this);
        status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        status.setTextSize(11.5f);
        status.setText("Opening…");
        identityBar.addView(status, new LinearLayout.LayoutParams(-2, -2));
        controlCard = new LinearLayout(this);
        controlCard.setOrientation(LinearLayout.VERTICAL);
        controlCard.setPadding(dp(ToolbarMetrics.CARD_PADDING_DP), dp(ToolbarMetrics.CARD_PADDING_DP), dp(ToolbarMetrics.CARD_PADDING_DP), dp(ToolbarMetrics.CARD_PADDING_DP));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(dp(6), dp(ToolbarMetrics.CARD_MARGIN_DP), dp(6), dp(ToolbarMetrics.CARD_MARGIN_DP));
        root.addView(controlCard, cardParams);

        actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        // Each toolbar row sits in a horizontal scroller, so with large fonts the controls can
        // scroll instead of being squeezed.
        controlCard.addView(toolbarRow(actionRow), new LinearLayout.LayoutParams(-1, toolbarHeight()));
        back = button("Back");
        back.setOnClickListener(v -> finish());
        addWeighted(actionRow, back, 0.95f, 0);
        contents = button("Contents");
        contents.setContentDescription("Open pages and chapters");
        contents.setEnabled(false);
        contents.setOnClickListener(v -> setSidebar(!sidebarOpen));
        addWeighted(actionRow, contents, 1.00f, dp(3));
        save = button("Save");
        save.setEnabled(false);
        save.setOnClickListener(v -> {
            // Request code 201 is the only one onActivityResult handles. The name falls back to
            // "Document.pdf" while edition is null, although Save stays disabled until the open
            // finishes.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_TITLE, edition == null ? "Document.pdf" : edition.name);
            try {
                // Throws when no app handles ACTION_CREATE_DOCUMENT, which the catch reports as a
                // toast.
                startActivityForResult(i, 201);
            } catch (Exception e) {
                Toast.makeText(this, "No document provider available", Toast.LENGTH_LONG).show();
            }
        });
        addWeighted(actionRow, save, 0.88f, dp(3));

        LinearLayout themeGroup = group(actionRow, 1.64f, dp(3));
        lightMode = button("Light");
        lightMode.setOnClickListener(v -> setTheme(false));
        addWeighted(themeGroup, lightMode, 0.78f, 0);
        candleMode = button("Candle");
        candleMode.setContentDescription("Candle reading mode. Long press to choose PDF page colours.");
        candleMode.setOnClickListener(v -> setTheme(true));
        candleMode.setOnLongClickListener(v -> { chooseCandlePages(); return true; });
        addWeighted(themeGroup, candleMode, 0.86f, 0);

        navRow = new LinearLayout(this);
        navRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(-1, toolbarHeight());
        navParams.topMargin = dp(ToolbarMetrics.ROW_GAP_DP);
        controlCard.addView(toolbarRow(navRow), navParams);

        LinearLayout modeGroup = group(navRow, 2.02f, 0);
        pagedMode = button("Paged");
        pagedMode.setEnabled(false);
        pagedMode.setContentDescription("Paged reading, horizontal page turns");
        pagedMode.setOnClickListener(v -> setReadingMode(false));
        addWeighted(modeGroup, pagedMode, 0.96f, 0);
        scrollMode = button("Continuous");
        scrollMode.setEnabled(false);
        scrollMode.setContentDescription("Continuous vertical scrolling");
        scrollMode.setOnClickListener(v -> setReadingMode(true));
        addWeighted(modeGroup, scrollMode, 1.06f, 0);

        LinearLayout pageGroup = group(navRow, 1.88f, dp(3));
        previous = button("‹");
        previous.setContentDescription("Previous page");
        // render clamps its argument, so "previous" on the first page stays on page 0.
        previous.setOnClickListener(v -> render(page - 1));
        addWeighted(pageGroup, previous, 0.54f, 0);
        pageInput = new EditText(this);
        pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        pageInput.setSingleLine(true);
        pageInput.setTextSize(12f);
        pageInput.setPadding(dp(6), 0, dp(6), 0);
        pageInput.setMinHeight(toolbarHeight());
        pageInput.setMinimumHeight(toolbarHeight());
        pageInput.setIncludeFontPadding(false);
        pageInput.setSelectAllOnFocus(true);
        pageInput.setGravity(Gravity.CENTER);
        pageInput.setContentDescription("Page number");
        pageInput.setHint("Pg");
        pageInput.setOnEditorActionListener((v, actionId, event) -> {
            // Go, Done or a hardware Enter key-down all perform the jump; returning true consumes
            // the event.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                applyPageJump(); return true;
            }
            return false;
        });
        addWeighted(pageGroup, pageInput, 0.80f, 0);
        next = button("›");
        next.setContentDescription("Next page");
        next.setOnClickListener(v -> render(page + 1));
        addWeighted(pageGroup, next, 0.54f, 0);

        LinearLayout zoomGroup = group(navRow, 1.04f, dp(3));
        minus = button("−");
        minus.setContentDescription("Zoom out");
        // Zoom moves in 0.25 steps and is clamped by PdfReadingPosition.zoom; setEnabled disables
        // minus at 1 and plus at 2.5.
        minus.setOnClickListener(v -> changeZoom(zoom - 0.25f));
        addWeighted(zoomGroup, minus, 0.52f, 0);
        plus = button("+");
        plus.setContentDescription("Zoom in");
        plus.setOnClickListener(v -> changeZoom(zoom + 0.25f));
        addWeighted(zoomGroup, plus, 0.52f, 0);
        // Every navigation control stays disabled until the first position is displayed and
        // refreshPosition enables them.
        setEnabled(false);
        // In paged mode the image sits in a horizontal scroller nested in a vertical one, so a
        // zoomed page wider than the viewport can pan both ways; the image gets an explicit size
        // after each render.
        vertical = new ScrollView(this);
        horizontal = new HorizontalScrollView(this);
        horizontal.setFillViewport(true);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("PDF page image. At 100% zoom, swipe left for the next page or right for the previous page. Navigation buttons remain available. Save the PDF for searchable text and accessibility in an external reader.");
        horizontal.addView(image, new FrameLayout.LayoutParams(-2, -2));
        vertical.addView(horizontal, new FrameLayout.LayoutParams(-1, -2));
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(vertical, new FrameLayout.LayoutParams(-1, -1));
        // Continuous scrolling reports its position here. page and pendingFraction follow every
        // report, but the toolbar refreshes only when the page changes, and refreshPosition(false)
        // leaves the page field alone while the user is typing in it.
        continuous = new ContinuousPdfView(this, position -> {
            if (destroyed || !scrollReading || count <= 0) return;
            int previousPage = page;
            page = position.page;
            pendingFraction = position.fraction;
            if (previousPage != page) refreshPosition(false);
        });
        content.addView(continuous, new FrameLayout.LayoutParams(-1, -1));
        vertical.setVisibility(scrollReading ? View.GONE : View.VISIBLE);

        // Covers the reader until the first page shows; being clickable, it keeps touches from
        // reaching the views beneath.
        openingLayer = new FrameLayout(this);
        openingLayer.setBackgroundColor(theme.appBg);
        openingLayer.setClickable(true);
        openingLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        openingCalendar = new AnnualCalendarBackground(this);
        openingCalendar.setAppearance(candleTheme, false);
        openingLayer.addView(openingCalendar, new FrameLayout.LayoutParams(-1, -1));
        openingStatus = new TextView(this);
        openingStatus.setText("Opening PDF…");
        openingStatus.setTextSize(11f);
        openingStatus.setGravity(Gravity.CENTER);
        openingStatus.setPadding(dp(8), dp(4), dp(8), dp(4));
        openingLayer.addView(openingStatus, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        // Keeps the calendar drawing below the status text by reserving the text's bottom edge.
        openingStatus.addOnLayoutChangeListener((v, l, t, r, bottom, ol, ot, orr, ob) -> {
            if (openingCalendar != null) openingCalendar.setReservedTop(bottom);
        });
        content.addView(openingLayer, new FrameLayout.LayoutParams(-1, -1));
        // In continuous mode the first visible page removes the opening overlay; paged mode does
        // the same through revealFirstPage.
        continuous.setOnFirstVisible(() -> {
            if (destroyed || !scrollReading) return;
            if (openingLayer != null) {
                content.removeView(openingLayer);
                openingLayer = null;
                openingCalendar = null;
                openingStatus = null;
            }
        });

        scrim = new View(this);
        scrim.setContentDescription("Close PDF navigation");
        scrim.setOnClickListener(v -> setSidebar(false));
        scrim.setVisibility(View.GONE);
        content.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        sidebar = new PdfSidebar(this, key, index -> {
            // Sidebar taps are ignored while a paged render is in progress. An overlay sidebar
            // closes before the jump, while a docked (split) one stays open.
            if (rendering || destroyed || count == 0) return;
            if (!splitSidebar) setSidebar(false);
            render(index);
        });
        sidebar.setOnModeChanged(this::layoutSidebar);
        sidebar.setVisibility(View.GONE);
        content.addView(sidebar, new FrameLayout.LayoutParams(dp(128), -1, Gravity.LEFT));
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only width changes matter here, since the docked or overlay choice and the panel
            // width depend on width alone.
            if (r - l != orr - ol) layoutSidebar();
        });
        vertical.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // In paged mode a new width re-renders the page. The post lets layout settle first,
            // and the renderWidth check avoids repeating a render already done at that width.
            if (r - l != orr - ol && file != null && count > 0) vertical.post(() -> { if (!destroyed && !scrollReading && vertical.getWidth() > 0 && vertical.getWidth() != renderWidth) renderPaged(position()); });
        });
        if (saved != null) {
            sidebarOpen = saved.getBoolean("sidebar", false);
            sidebar.setMode(saved.getBoolean("chapters", false));
        }
        // The sidebar's gate is true only in continuous mode while the continuous view reports
        // prioritizeDocument().
        sidebar.setPriorityGate(() -> scrollReading && continuous.prioritizeDocument());
        continuous.setOnReadable(sidebar::resumeThumbnails);
        layoutSidebar();
        applyTheme();
        // The intent page is 1-based, with 0 meaning none; the saved page is 0-based, so +1 gives
        // both the same meaning. A saved page 4 becomes 5 here and 4 again below.
        int requestedPage = saved == null ? getIntent().getIntExtra("page", 0) : saved.getInt("page", 0) + 1;
        io.execute(() -> {
            try {
                DocumentStore.Document meta = new DocumentStore(this).get(key);
                PdfRenderSession session = renderSession();
                PdfRasterProtocol.Header opened = session.inspect(meta.file);
                int pageCount = opened.count;
                // Opening fails unless the inspected page count is at least 1 and equals the count
                // stored in the metadata; the catch turns that into the error dialog.
                if (pageCount != meta.pages || pageCount < 1) throw new IOException("Page count mismatch");
                float aspect = PdfReadingPosition.ratio(opened.pageWidth, opened.pageHeight);
                runOnUiThread(() -> {
                    // The activity may have been destroyed while the file was being inspected.
                    if (destroyed) return;
                    edition = meta;
                    file = meta.file;
                    count = pageCount;
                    titleView.setText(meta.name);
                    titleView.setContentDescription(meta.name);
                    // The sidebar starts with an empty chapter index.
                    sidebar.attach(file, count, new PdfIndex.Entry[0], aspect);
                    continuous.attach(file, count, aspect);
                    contents.setEnabled(true);
                    save.setEnabled(true);
                    pagedMode.setEnabled(true);
                    scrollMode.setEnabled(true);
                    String localPositionKey = positionKey();
                    // Saved instance state wins over the stored per-document zoom, and either
                    // value is clamped.
                    zoom = PdfReadingPosition.zoom(saved == null ? readingPreferences.getFloat(localPositionKey + "zoom", 1f) : saved.getFloat("zoom", 1f));
                    // An explicit page request starts at the top of that page (fraction 0).
                    // Without one, the stored page and fraction are used. A recreated activity
                    // always has requestedPage > 0, so its page comes from the bundle, and the
                    // next line takes its fraction from the bundle as well.
                    int savedPage = requestedPage > 0 ? requestedPage - 1 : readingPreferences.getInt(localPositionKey + "page", 0);
                    float savedFraction = saved != null ? saved.getFloat("fraction", 0f) : requestedPage > 0 ? 0f : readingPreferences.getFloat(localPositionKey + "fraction", 0f);
                    applyTheme();
                    showPosition(new PdfReadingPosition(savedPage, savedFraction).clamp(count));
                    // A save destination that arrived before the file was known is replayed now
                    // that file is set.
                    if (pendingSave != null) { Intent chosen = pendingSave; pendingSave = null; onActivityResult(201, RESULT_OK, chosen); }
                });
            } catch (Exception e) {
                // Every open failure, including the page count check, shows the message with a
                // Back button that finishes the activity.
                runOnUiThread(() -> { if (!destroyed) { status.setText("Unable to open PDF"); new AlertDialog.Builder(this).setTitle("Cannot open PDF").setMessage(String.valueOf(e.getMessage())).setPositiveButton("Back", (d, w) -> finish()).show(); } });
            }
        });
    }
    private void applyTheme() {
        // The theme is resolved even when the views are missing; root is null only if onCreate
        // returned early.
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        if (root == null) return;
        PremiumControls.tray(controlCard, theme);
        root.setBackgroundColor(theme.appBg);
        identityBar.setBackgroundColor(theme.accent);
        titleView.setTextColor(theme.textOnAccent);
        status.setTextColor(theme.textOnAccent);
        content.setBackgroundColor(theme.appBg);
        // The opening overlay may already have been removed once the first page showed.
        if (openingLayer != null) {
            openingLayer.setBackgroundColor(theme.appBg);
            openingCalendar.setAppearance(candleTheme, false);
            openingStatus.setTextColor(theme.textMuted);
            openingStatus.setBackgroundColor(theme.appBg);
        }
        vertical.setBackgroundColor(theme.appBg);
        horizontal.setBackgroundColor(theme.appBg);
        scrim.setBackgroundColor(theme.scrim);
        refreshControlStyles();
        if (sidebar != null) sidebar.applyTheme(theme);
        if (continuous != null) {
            continuous.applyTheme(theme);
            // Continuous pages are recoloured only when the candle theme is active and candle
            // pages are enabled.
            continuous.setNightPages(candleTheme && candlePagesEnabled);
        }
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, 8dp gives 22 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private int toolbarHeight() {
        AccessibilityManager accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // Row height follows the font scale and grows further when touch exploration is on.
        return dp(ToolbarMetrics.rowHeightDp(getResources().getConfiguration().fontScale, accessibility != null && accessibility.isTouchExplorationEnabled()));
    }
    private Button button(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(10.2f);
        b.setSingleLine(true);
        b.setIncludeFontPadding(false);
        b.setMinHeight(toolbarHeight());
        b.setMinimumHeight(toolbarHeight());
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setPadding(dp(4), dp(2), dp(4), dp(2));
        b.setStateListAnimator(null);
        PremiumControls.attachToolbarGlyph(b);
        return b;
    }
    private void styleButton(Button b, boolean active) {
        // Role 1 marks the left control of each pair and role 3 the right one; every other button
        // gets 0.
        int role = b == lightMode || b == pagedMode || b == previous || b == minus ? 1 :
                b == candleMode || b == scrollMode || b == next || b == plus ? 3 : 0;
        PremiumControls.toolbarButton(b, theme, active, role);
    }
    private void refreshControlStyles() {
        if (controlCard == null) return;
        styleButton(back, false);
        styleButton(contents, sidebarOpen);
        styleButton(save, false);
        styleButton(lightMode, !candleTheme);
        styleButton(candleMode, candleTheme);
        styleButton(pagedMode, !scrollReading);
        styleButton(scrollMode, scrollReading);
        styleButton(previous, false);
        styleButton(next, false);
        styleButton(minus, false);
        styleButton(plus, false);
        PremiumControls.toolbarInput(pageInput, theme);
    }
    private void updateModeButtons() {
        refreshControlStyles();
    }
    private LinearLayout group(LinearLayout parent, float weight, int leftMargin) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1, weight);
        params.leftMargin = leftMargin;
        parent.addView(group, params);
        return group;
    }
    private void addWeighted(LinearLayout parent, View child, float weight, int leftMargin) {
        // The minimum width comes from the label measured in bold. The page field is measured with
        // "100000" so that six digits fit. Non-text views measure as 0.
        float longest = 0f;
        if (child instanceof TextView) {
            TextView text = (TextView) child;
            TextPaint paint = new TextPaint(text.getPaint());
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            String sample = child instanceof EditText ? "100000" : text.getText().toString();
            longest = paint.measureText(sample);
        }
        int width = ToolbarMetrics.controlWidthPx(getResources().getDisplayMetrics().density, longest, child instanceof EditText, toolbarHeight() >= dp(ToolbarMetrics.ACCESSIBLE_ROW_DP));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -1, weight);
        params.leftMargin = leftMargin;
        parent.addView(child, params);
    }
    private HorizontalScrollView toolbarRow(LinearLayout content) {
        HorizontalScrollView row = new HorizontalScrollView(this);
        row.setFillViewport(true);
        row.setHorizontalScrollBarEnabled(false);
        row.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        row.setClipToPadding(true);
        row.addView(content, new FrameLayout.LayoutParams(-2, -1));
        return row;
    }
    private void setTheme(boolean candle) {
        // Paged bitmaps have their colours fixed at render time, so a theme switch re-renders the
        // paged page at the same position; continuous mode is updated through applyTheme.
        if (candleTheme == candle) return;
        PdfReadingPosition preserved = count > 0 && edition != null ? position() : null;
        candleTheme = candle;
        getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).edit().putBoolean("candleTheme", candle).apply();
        applyTheme();
        if (preserved != null && !scrollReading) renderPaged(preserved);
    }
    private void chooseCandlePages() {
        String[] choices = {"Warm candle reading (recommended)", "Original PDF colours"};
        new AlertDialog.Builder(this)
                .setTitle("PDF pages in Candle mode")
                .setSingleChoiceItems(choices, candlePagesEnabled ? 0 : 1, (dialog, which) -> {
                    // Choice 0 means warm candle pages. The paged page is re-rendered only under
                    // the candle theme, since candle pages are not applied otherwise.
                    boolean selected = which == 0;
                    if (candlePagesEnabled != selected) {
                        PdfReadingPosition preserved = count > 0 && edition != null ? position() : null;
                        candlePagesEnabled = selected;
                        getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).edit().putBoolean("candlePagesEnabled", selected).apply();
                        if (continuous != null) continuous.setNightPages(candleTheme && candlePagesEnabled);
                        if (preserved != null && candleTheme && !scrollReading) renderPaged(preserved);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    private void revealFirstPage() {
        if (openingLayer != null) {
            content.removeView(openingLayer);
            openingLayer = null;
            openingCalendar = null;
            openingStatus = null;
        }
    }
    private PdfReadingPosition position() {
        if (scrollReading && continuous != null) return continuous.position();
        // The paged fraction is scrollY over the image height; scrolling 600 px of a 2400 px page
        // gives 0.25. pendingFraction stands in until the image is ready.
        float local = pageReady && image != null && image.getHeight() > 0 ? (float) vertical.getScrollY() / image.getHeight() : pendingFraction;
        return new PdfReadingPosition(page, local).clamp(count);
    }
    private void setReadingMode(boolean continuousMode) {
        if (scrollReading == continuousMode || destroyed || count == 0) return;
        // The position is captured before the current mode is torn down. The generation bump
        // invalidates any paged render still running, and the swipe state is reset.
        PdfReadingPosition preserved = position();
        generation++;
        pageReady = false;
        rendering = false;
        pageSwipe.cancel();
        swipeGeneration = -1;
        if (scrollReading) continuous.hide(); else {
            image.setImageDrawable(null);
            pagedBitmap = null;
        }
        scrollReading = continuousMode;
        readingPreferences.edit().putBoolean("continuous", scrollReading).apply();
        updateModeButtons();
        // The preserved position is shown in the new mode and stored immediately.
        showPosition(preserved);
        savePosition();
    }
    private void showPosition(PdfReadingPosition requested) {
        if (openingStatus != null) openingStatus.setText("Opening PDF…");
        // Clamping here keeps page and pendingFraction within the document for both modes.
        PdfReadingPosition clamped = requested.clamp(count);
        page = clamped.page;
        pendingFraction = clamped.fraction;
        if (scrollReading) {
            vertical.setVisibility(View.GONE);
            continuous.show(clamped, zoom);
            refreshPosition(true);
        } else {
            continuous.hide();
            vertical.setVisibility(View.VISIBLE);
            renderPaged(clamped);
        }
    }
    private void changeZoom(float newZoom) {
        // The position is captured before the zoom changes, so a paged re-render keeps the same
        // fraction of the page.
        PdfReadingPosition preserved = position();
        zoom = PdfReadingPosition.zoom(newZoom);
        if (scrollReading) {
            continuous.changeZoom(zoom);
            refreshPosition(true);
        } else {
            renderPaged(preserved);
        }
    }
    private void refreshPosition(boolean updateField) {
        String value = String.valueOf(page + 1);
        // updateField forces the field to the current page even while focused; the text is
        // rewritten only when it differs.
        if ((updateField || !pageInput.hasFocus()) && !value.contentEquals(pageInput.getText())) pageInput.setText(value);
        sidebar.onPage(page);
        // Status text, for example page index 4 of 120 at zoom 1.25 gives "Page 5 / 120 · 125%".
        status.setText("Page " + (page + 1) + " / " + count + " · " + Math.round(zoom * 100f) + "%");
        setEnabled(true);
    }
    private void applyPageJump() {
        try {
            // Empty, non-numeric, overflowing and out-of-range input all end in the same toast.
            int requested = Integer.parseInt(pageInput.getText().toString());
            if (requested < 1 || requested > count) throw new NumberFormatException();
            pageInput.clearFocus();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(pageInput.getWindowToken(), 0);
            render(requested - 1);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter a valid page number", Toast.LENGTH_SHORT).show();
        }
    }
    private void savePosition() {
        // Nothing is stored before the document has opened.
        if (edition == null || count == 0) return;
        PdfReadingPosition current = position();
        String localPositionKey = positionKey();
        readingPreferences.edit()
                .putBoolean("continuous", scrollReading)
                .putInt(localPositionKey + "page", current.page)
                .putFloat(localPositionKey + "fraction", current.fraction)
                .putFloat(localPositionKey + "zoom", zoom)
                .apply();
    }
    private void setSidebar(boolean open) {
        sidebarOpen = open;
        // Opening or closing the sidebar changes whether swipes are allowed, so any swipe in
        // progress is dropped.
        pageSwipe.cancel();
        swipeGeneration = -1;
        layoutSidebar();
    }
    private void layoutSidebar() {
        if (destroyed || content == null || sidebar == null) return;
        int currentWidth = content.getWidth();
        // Uses the content width in dp, or the screen width before the first layout, and never
        // less than 1.
        int availableDp = Math.max(1, Math.round((currentWidth > 0 ? currentWidth : getResources().getDisplayMetrics().widthPixels) / getResources().getDisplayMetrics().density));
        // The sidebar docks (split) only when open and when PdfIndex allows it at this width;
        // otherwise it overlays the reader.
        splitSidebar = sidebarOpen && PdfIndex.split(availableDp);
        panelWidth = dp(PdfIndex.panelWidth(availableDp, sidebar.isChapters(), getResources().getConfiguration().fontScale));
        FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) sidebar.getLayoutParams();
        if (panel.width != panelWidth) { panel.width = panelWidth; sidebar.setLayoutParams(panel); }
        FrameLayout.LayoutParams readerParams = (FrameLayout.LayoutParams) vertical.getLayoutParams();
        // A docked panel pushes the reader views right by its width; an overlay leaves them in
        // place.
        int reservedStart = splitSidebar ? panelWidth : 0;
        if (readerParams.leftMargin != reservedStart) { readerParams.leftMargin = reservedStart; vertical.setLayoutParams(readerParams); }
        FrameLayout.LayoutParams continuousParams = (FrameLayout.LayoutParams) continuous.getLayoutParams();
        if (continuousParams.leftMargin != reservedStart) { continuousParams.leftMargin = reservedStart; continuous.setLayoutParams(continuousParams); }
        if (openingLayer != null) {
            FrameLayout.LayoutParams opening = (FrameLayout.LayoutParams) openingLayer.getLayoutParams();
            if (opening.leftMargin != reservedStart) { opening.leftMargin = reservedStart; openingLayer.setLayoutParams(opening); }
        }
        // An overlay sidebar shows the scrim and hides the reader from accessibility services, so
        // focus stays in the panel.
        scrim.setVisibility(sidebarOpen && !splitSidebar ? View.VISIBLE : View.GONE);
        vertical.setImportantForAccessibility(sidebarOpen && !splitSidebar ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        continuous.setImportantForAccessibility(sidebarOpen && !splitSidebar ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        sidebar.showPanel(sidebarOpen);
        contents.setText(sidebarOpen ? "Close" : "Contents");
        contents.setContentDescription(sidebarOpen ? "Close pages and chapters" : "Open pages and chapters");
        refreshControlStyles();
    }
    /**
     * Back closes the sidebar first and leaves the activity only when the sidebar is closed.
     */
    @Override public void onBackPressed() { if (sidebarOpen) setSidebar(false); else super.onBackPressed(); }
    private boolean swipeAllowed() {
        // Swipes turn pages only in paged mode at 100% zoom, with a ready page, more than one
        // page, and an image no wider than its scroller, allowing one pixel for rounding.
        return !scrollReading && pageReady && !destroyed && (!sidebarOpen || splitSidebar) && zoom == 1f && count > 1 && vertical != null && horizontal != null && image != null && image.getWidth() > 0 && horizontal.getWidth() > 0 && image.getWidth() <= horizontal.getWidth() + 1;
    }
    private boolean startsInReader(MotionEvent event) {
        // Hit-tests the touch in screen coordinates against the visible paged reader.
        if (vertical == null || !vertical.isShown()) return false;
        int[] location = new int[2]; vertical.getLocationOnScreen(location);
        float x = event.getRawX(), y = event.getRawY();
        return x >= location[0] && x < location[0] + vertical.getWidth() && y >= location[1] && y < location[1] + vertical.getHeight();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs at the activity level, so it sees every touch before the child views do.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pageSwipe.cancel();
            swipeGeneration = -1;
            if (swipeAllowed() && startsInReader(event)) {
                swipeGeneration = generation;
                // Tracking starts from raw coordinates, given the larger of 12dp and the system
                // touch slop, plus 64dp.
                pageSwipe.begin(event.getRawX(), event.getRawY(), Math.max(dp(12), ViewConfiguration.get(this).getScaledTouchSlop()), dp(64));
            }
        } else if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || !swipeAllowed() || swipeGeneration != generation) {
            pageSwipe.cancel();
            swipeGeneration = -1;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Historical samples only have local coordinates; adding the current event's
            // raw-minus-local offset converts them to the screen space used at ACTION_DOWN.
            float rawOffsetX = event.getRawX() - event.getX(), rawOffsetY = event.getRawY() - event.getY();
            for (int sample = 0; sample < event.getHistorySize(); sample++) pageSwipe.move(event.getHistoricalX(sample) + rawOffsetX, event.getHistoricalY(sample) + rawOffsetY);
            pageSwipe.move(event.getRawX(), event.getRawY());
        } else if (action == MotionEvent.ACTION_UP) {
            int swipeDirection = pageSwipe.finish(event.getRawX(), event.getRawY());
            swipeGeneration = -1;
            // PageSwipe.target returns the current page when the direction does not lead to a
            // valid page.
            int targetPage = PageSwipe.target(page, count, swipeDirection);
            if (targetPage != page) {
                // Cancel the gesture in child views before turning the page.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                // The scroll views receive a cancel, so they do not act on the gesture; the UP is
                // then consumed.
                try { super.dispatchTouchEvent(cancel); } finally { cancel.recycle(); }
                render(targetPage);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
    private void setEnabled(boolean ready) {
        // Previous is disabled on the first page, next on the last page, and zoom buttons at the
        // zoom limits.
        previous.setEnabled(ready && page > 0);
        next.setEnabled(ready && page < count - 1);
        pageInput.setEnabled(ready);
        minus.setEnabled(ready && zoom > 1f);
        plus.setEnabled(ready && zoom < 2.5f);
        refreshControlStyles();
    }
    private void render(int requested) {
        // Page buttons, page jumps, sidebar taps and swipes all arrive here; the request is
        // clamped, so out-of-range pages land on the first or last page.
        if (count == 0 || destroyed) return;
        PdfReadingPosition target = new PdfReadingPosition(requested, 0f).clamp(count);
        if (scrollReading) {
            page = target.page;
            pendingFraction = 0f;
            // Continuous mode scrolls to the top of the page and updates the toolbar right away.
            continuous.go(target);
            refreshPosition(true);
        } else {
            renderPaged(target);
        }
    }
    private void renderPaged(PdfReadingPosition requested) {
        if (count == 0 || file == null || destroyed || scrollReading) return;
        if (openingStatus != null) openingStatus.setText("Rendering page…");
        // Everything the io task needs is copied into finals, so later changes on the UI thread
        // cannot affect this render.
        PdfReadingPosition target = requested.clamp(count);
        rendering = true;
        pageReady = false;
        pageSwipe.cancel();
        swipeGeneration = -1;
        page = target.page;
        pendingFraction = target.fraction;
        final int targetPage = page;
        // The token identifies this render; any later render, mode switch or destroy makes it
        // stale.
        final int token = ++generation;
        final float positionFraction = target.fraction;
        setEnabled(false);
        pageInput.setText(String.valueOf(targetPage + 1));
        sidebar.onPage(targetPage);
        status.setText("Rendering page " + (targetPage + 1) + " of " + count + "…");
        int measuredWidth = vertical.getWidth();
        // Before layout, the screen width minus a docked panel stands in for the reader width.
        if (measuredWidth <= 0) measuredWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - (splitSidebar ? panelWidth : 0));
        renderWidth = measuredWidth;
        final int targetWidth = PdfReadingPosition.displayWidth(renderWidth, zoom);
        final int pixelBudget = pagedPixelBudget();
        final boolean applyNightPages = candleTheme && candlePagesEnabled;
        final File source = file;
        final int pageCount = count;
        io.execute(() -> {
            // Skips work for renders already superseded before this task starts.
            if (destroyed || token != generation) return;
            Bitmap rendered = null;
            try {
                PdfRenderSession.Raster raster = renderSession().raster(source, targetPage, targetWidth, pixelBudget, pageCount);
                rendered = raster.bitmap;
                int height = PdfReadingPosition.displayHeight(targetWidth, PdfReadingPosition.ratio(raster.pageWidth, raster.pageHeight));
                // Candle pages are recoloured on the io thread, before the bitmap reaches the UI.
                if (applyNightPages) PdfNightPages.apply(rendered);
                final Bitmap finalRendered = rendered;
                runOnUiThread(() -> {
                    // A stale or unneeded bitmap is recycled here, since it was never shown.
                    if (destroyed || token != generation || scrollReading) { finalRendered.recycle(); return; }
                    pagedBitmap = finalRendered;
                    image.setImageBitmap(finalRendered);
                    image.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, height));
                    horizontal.scrollTo(0, 0);
                    // The scroll waits for the next frame, so the new image height is laid out
                    // before scrollTo.
                    vertical.postOnAnimation(() -> {
                        if (destroyed || token != generation || scrollReading) return;
                        // Restores the vertical offset from the fraction, marks the page ready,
                        // removes the opening overlay and re-enables the controls.
                        vertical.scrollTo(0, PdfReadingPosition.offset(height, positionFraction));
                        pageReady = true; rendering = false;
                        revealFirstPage();
                        refreshPosition(true);
                    });
                });
            } catch (Exception | OutOfMemoryError error) {
                if (rendered != null) rendered.recycle();
                // Only the current render reports a failure; it re-enables the controls so the
                // user can move elsewhere.
                runOnUiThread(() -> { if (!destroyed && token == generation && !scrollReading) { status.setText("Page could not be rendered: " + error.getMessage()); rendering = false; setEnabled(true); if (openingStatus != null) openingStatus.setText("Page could not be rendered. Use the page controls or Back."); } });
            }
        });
    }
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Recalculate only layout-bound chrome.
        if (content != null) content.post(this::layoutSidebar);
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        PdfReadingPosition current = position();
        // The page is stored 0-based; onCreate adds 1 when it reads it back.
        out.putInt("page", current.page);
        out.putFloat("fraction", current.fraction);
        out.putFloat("zoom", zoom);
        out.putBoolean("continuous", scrollReading);
        out.putBoolean("sidebar", sidebarOpen);
        out.putBoolean("chapters", sidebar != null && sidebar.isChapters());
        super.onSaveInstanceState(out);
    }
    @Override protected void onStop() {
        // Position is stored on every stop, not only on exit.
        savePosition();
        super.onStop();
    }
    /**
     * Only results for request 201 with a content URI are accepted. One that arrives before the
     * file is open is kept until the open sets it. Save stays disabled until the copy finishes,
     * fails or is interrupted.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled picks, other request codes and missing URIs are ignored.
        if (request != 201 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri destination = data.getData();
        if (!"content".equals(destination.getScheme())) return;
        File source = file;
        // Before the open completes, the result is kept and replayed by the open callback.
        if (source == null && !destroyed) pendingSave = data;
        if (source == null || destroyed) return;
        final Context context = getApplicationContext();
        // Disabled so a second copy cannot start while this one runs; the finally block re-enables
        // it.
        save.setEnabled(false);
        refreshControlStyles();
        exportIo.execute(() -> {
            try {
                // The copy runs inside BoundedProviderTransfer with TIMEOUT_MS. operation.check is
                // called before and after each read and before the flush, so its checks run
                // between chunks of at most 32 KiB.
                BoundedProviderTransfer.run(operation -> {
                    try (InputStream input = new FileInputStream(source); OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
                        if (output == null) throw new IOException("No destination");
                        byte[] buffer = new byte[32 * 1024];
                        int progress = 0;
                        while (true) {
                            operation.check();
                            int read = input.read(buffer);
                            operation.check();
                            if (read < 0) {
                                operation.check();
                                output.flush();
                                break;
                            }
                            // operation.progress receives the bytes read and returns the running
                            // progress value for the next chunk.
                            progress = operation.progress(read, progress);
                            if (read > 0) output.write(buffer, 0, read);
                        }
                    }
                    operation.check();
                    return Boolean.TRUE;
                }, () -> { }, BoundedProviderTransfer.TIMEOUT_MS);
                runOnUiThread(() -> { if (!destroyed) Toast.makeText(this, "PDF copy saved", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) {
                // The error message warns that the destination may hold a partial copy, since
                // bytes are written as they are read.
                runOnUiThread(() -> { if (!destroyed) Toast.makeText(this, "Save failed: " + e.getMessage() + ". The destination may contain a partial copy.", Toast.LENGTH_LONG).show(); });
            } finally {
                runOnUiThread(() -> { if (!destroyed) { save.setEnabled(true); refreshControlStyles(); } });
            }
        });
    }
    @Override protected void onDestroy() {
        // destroyed is set first, so every callback still posted to the UI thread bails out.
        destroyed = true;
        // Interrupts a running Save copy; io is left to finish so its queued tasks still run in
        // order.
        exportIo.shutdownNow();
        pageReady = false;
        pageSwipe.cancel();
        // Invalidates any paged render already queued or running.
        generation++;
        if (continuous != null) continuous.dispose();
        if (sidebar != null) sidebar.dispose();
        if (image != null) image.setImageDrawable(null);
        pagedBitmap = null;
        // The session is closed on the io thread after any render queued before it; the tasks left
        // ahead return early because destroyed is set.
        io.execute(() -> {
            PdfRenderSession session = pagedSession;
            if (session != null) session.close();
        });
        io.shutdown();
        super.onDestroy();
    }
}
