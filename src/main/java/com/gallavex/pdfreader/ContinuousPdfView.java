/*
 * Shows a PDF as one vertical column of pages drawn straight onto a View. Page tops are worked out
 * from per-page height-to-width ratios and the zoomed width, and scrolling runs through its own
 * GestureDetector and OverScroller. Owners call attach, then show, go, changeZoom, setNightPages,
 * hide and dispose. Each of these ends in update, which queues renders of the visible pages plus
 * AHEAD either side on the single worker through PdfRenderSession. Results return to the main
 * looper in deliver, which drops any whose generation token is stale. The worker lambda reads only
 * its captured copies and the volatile generation and wanted range.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Continuous vertical reading. Pages are drawn, not held as child views, so a document of 100000
 * pages costs one size per page; only the pages on screen and one either side are rendered, on one
 * worker thread of this view's own, into a cache bounded in bytes.
 */
final class ContinuousPdfView extends View {
    /**
     * Called from onScrollChanged with the clamped current position on every scroll while pages
     * are showing.
     */
    interface Listener { void onPosition(PdfReadingPosition position); }

    /**
     * 40 MiB; at 2,000,000 ARGB pixels, 8,000,000 bytes, per page image, five full-size pages fit
     * at once.
     */
    private static final int CACHE_BYTES = 40 * 1024 * 1024;
    /** 8 MB a page, so the cache always holds the visible pages and those around them. */
    private static final int PAGE_PIXEL_BUDGET = 2_000_000;
    /**
     * Pages queued beyond each edge of the screen, after the visible ones.
     */
    private static final int AHEAD = 1;

    private final Listener listener;
    private final PdfRenderSession session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Sized in bytes. Every eviction, removal or replacement recycles the old bitmap, so a bitmap
     * taken from the cache may be recycled later; onDraw checks for that. The identity guard keeps
     * a re-put of the same bitmap alive.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(CACHE_BYTES) {
        @Override protected int sizeOf(Integer page, Bitmap bitmap) { return bitmap.getByteCount(); }
        @Override protected void entryRemoved(boolean evicted, Integer page, Bitmap old, Bitmap replacement) {
            if (old != replacement) old.recycle();
        }
    };
    /**
     * Pages sent to the worker and not yet delivered, so one page is never queued twice.
     */
    private final HashSet<Integer> queued = new HashSet<>();
    /**
     * Pages whose render failed since the last reset; request skips them, so they are not retried
     * until reset.
     */
    private final HashSet<Integer> failed = new HashSet<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect frame = new Rect();
    private final GestureDetector gestures;
    private final OverScroller scroller;
    private ReaderTheme theme = ReaderTheme.light();
    private File file;
    private int count;
    /**
     * Height ÷ width per page: first all the aspect given to attach, then each page's own value
     * once rendered.
     */
    private float[] ratios = new float[0];
    /** tops[i] is where page i starts; tops[count] is the height of the whole column. */
    private long[] tops = new long[1];
    /**
     * laidOutWidth is the view width the tops were built for, and 0 means never laid out, which
     * most methods check. contentWidth is that width times zoom.
     */
    private int laidOutWidth, contentWidth;
    private float zoom = 1f;
    private boolean showing, nightPages, closed, firstShown;
    /** A position asked for before the view had a size, applied at its first layout. */
    private PdfReadingPosition pending;
    private Runnable onFirstVisible, onReadable;
    /** Bumped by attach, zoom, width, page colours, hide and dispose; older results are dropped. */
    private volatile int generation;
    /**
     * Published by update for the worker's skip test; wantedLast starts at -1, so no page is in
     * range before the first update.
     */
    private volatile int wantedFirst, wantedLast = -1;

    ContinuousPdfView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        session = new PdfRenderSession(context);
        scroller = new OverScroller(context);
        // Stays GONE until show.
        setVisibility(GONE);
        setContentDescription("PDF pages, continuous vertical scrolling");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Stopping the fling on touch-down, and returning true, keeps the detector receiving
            // the rest of the gesture.
            @Override public boolean onDown(MotionEvent event) { scroller.forceFinished(true); return true; }
            @Override public boolean onScroll(MotionEvent start, MotionEvent event, float dx, float dy) {
                // dx and dy are distances moved, so positive values scroll the content up and
                // left; the result is clamped by the scrollTo override.
                scrollBy(Math.round(dx), Math.round(dy));
                return true;
            }
            @Override public boolean onFling(MotionEvent start, MotionEvent event, float vx, float vy) {
                // Velocities are negated because the scroll offset moves opposite to the finger;
                // the bounds are taken from the current layout.
                scroller.fling(getScrollX(), getScrollY(), -Math.round(vx), -Math.round(vy), 0, maxScrollX(), 0, maxScrollY());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    void setOnFirstVisible(Runnable action) { onFirstVisible = action; }
    void setOnReadable(Runnable action) { onReadable = action; }

    /**
     * A negative count becomes 0, and every page takes the same aspect until its own is known.
     * reset drops images of any earlier file. Without a width yet, tops are built in
     * onSizeChanged.
     */
    void attach(File source, int pageCount, float aspect) {
        file = source;
        count = Math.max(0, pageCount);
        ratios = new float[count];
        Arrays.fill(ratios, aspect);
        reset();
        if (laidOutWidth > 0) relayout();
    }

    void show(PdfReadingPosition position, float newZoom) {
        showing = true;
        // Cleared so onFirstVisible runs again after every show.
        firstShown = false;
        zoom = PdfReadingPosition.zoom(newZoom);
        setVisibility(VISIBLE);
        // Stored as pending even when the width is known, because applyLayout reads it through
        // position() and then consumes it.
        pending = position.clamp(count);
        if (getWidth() > 0) applyLayout();
        update();
    }

    void hide() {
        showing = false;
        setVisibility(GONE);
        scroller.forceFinished(true);
        reset();
    }

    void go(PdfReadingPosition position) {
        // While a position is still pending or there is no layout, the newer request replaces it;
        // otherwise the view scrolls at once.
        if (pending != null || laidOutWidth <= 0) pending = position.clamp(count);
        else scrollToPosition(position.clamp(count));
        update();
    }

    void changeZoom(float newZoom) {
        // Taken before the zoom changes, so the same page and fraction are restored at the new
        // scale; page 3 half-read stays page 3 half-read at 200%. While a position is pending, it
        // is kept and applied later with the new zoom.
        PdfReadingPosition kept = position();
        zoom = PdfReadingPosition.zoom(newZoom);
        reset();
        if (laidOutWidth > 0 && pending == null) {
            relayout();
            scrollToPosition(kept);
        }
        update();
    }

    PdfReadingPosition position() {
        if (pending != null) return pending;
        if (count == 0 || laidOutWidth <= 0) return new PdfReadingPosition(0, 0f);
        int page = pageAt(getScrollY());
        // Fraction is the offset into the page over its height: with tops[2] = 2000, height 1000
        // and scrollY 2500 it gives page 2 at 0.5. Scrolled into the gap below a page it exceeds
        // 1, and above the first page it is negative; clamp brings both into range.
        return new PdfReadingPosition(page, (float) (getScrollY() - tops[page]) / pageHeight(page)).clamp(count);
    }

    void setNightPages(boolean enabled) {
        // Unchanged values return early; a change resets, so every page renders again with or
        // without PdfNightPages.
        if (nightPages == enabled) return;
        nightPages = enabled;
        reset();
        update();
    }

    void applyTheme(ReaderTheme next) {
        theme = next;
        setBackgroundColor(theme.appBg);
        invalidate();
    }

    /** True while a page on screen still waits for its image. */
    boolean prioritizeDocument() {
        if (!showing || count == 0 || laidOutWidth <= 0) return false;
        for (int page = firstVisible(); page <= lastVisible(); page++) {
            // Failed pages count as settled, so one unreadable page cannot keep this true.
            if (cache.get(page) == null && !failed.contains(page)) return true;
        }
        return false;
    }

    void dispose() {
        // A second call does nothing.
        if (closed) return;
        closed = true;
        showing = false;
        // The generation bump makes renders already queued skip their raster, so the close task
        // queued next runs soon after any render already in progress.
        reset();
        // Queued behind any render still running, as PdfSidebar.dispose does.
        worker.execute(session::close);
        worker.shutdown();
    }

    private void reset() {
        // Results still on their way carry the old token and are recycled in deliver; evictAll
        // recycles every cached bitmap through entryRemoved.
        generation++;
        queued.clear();
        failed.clear();
        cache.evictAll();
    }

    /**
     * 8 dp and at least 1 px: 16 px at density 2.
     */
    private int gap() { return Math.max(1, Math.round(8 * getResources().getDisplayMetrics().density)); }

    private int pageHeight(int page) { return PdfReadingPosition.displayHeight(contentWidth, ratios[page]); }

    /**
     * The column starts with one gap and adds page height plus gap per page. Width 400, zoom 1,
     * ratio 1.5 and gap 16 give heights 600 and tops 16, 632, 1248. Sums are long so the column
     * height stays exact past Integer.MAX_VALUE; scroll values are clamped to int where they are
     * used.
     */
    private void relayout() {
        laidOutWidth = getWidth();
        contentWidth = PdfReadingPosition.displayWidth(laidOutWidth, zoom);
        int gap = gap();
        long y = gap;
        tops = new long[count + 1];
        for (int page = 0; page < count; page++) {
            tops[page] = y;
            y += pageHeight(page) + gap;
        }
        tops[count] = y;
    }

    private void applyLayout() {
        PdfReadingPosition kept = position();
        pending = null;
        relayout();
        scrollToPosition(kept);
    }

    private int maxScrollX() { return Math.max(0, contentWidth - getWidth()); }

    private int maxScrollY() { return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tops[count] - getHeight())); }

    /**
     * Every scroll, whether drag, fling, position or layout, passes through here and stays within
     * 0..max on both axes.
     */
    @Override public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(maxScrollX(), x)), Math.max(0, Math.min(maxScrollY(), y)));
    }

    private void scrollToPosition(PdfReadingPosition position) {
        if (count == 0) return;
        PdfReadingPosition target = position.clamp(count);
        long y = tops[target.page] + PdfReadingPosition.offset(pageHeight(target.page), target.fraction);
        scrollTo(getScrollX(), (int) Math.min(Integer.MAX_VALUE, y));
    }

    /** The last page whose top is at or above y. */
    private int pageAt(long y) {
        int low = 0, high = count - 1;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (tops[middle] <= y) low = middle; else high = middle - 1;
        }
        return low;
    }

    private int firstVisible() { return pageAt(getScrollY()); }

    /**
     * The bottom pixel row is scrollY + height − 1; a zero height uses scrollY itself.
     */
    private int lastVisible() { return pageAt(getScrollY() + Math.max(0, getHeight() - 1)); }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || count == 0) return;
        // A new width makes cached images the wrong size. The current position is saved into
        // pending first, so applyLayout restores it after the tops are rebuilt.
        if (width != laidOutWidth) {
            if (pending == null && laidOutWidth > 0) pending = position();
            reset();
        }
        if (pending != null || width != laidOutWidth) applyLayout();
        update();
    }

    @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Nothing is reported while a position is pending, because position() would return the
        // pending value, not the scroll.
        if (!showing || count == 0 || pending != null) return;
        listener.onPosition(position());
        update();
    }

    /** Requests what the screen needs and reports first visibility and readability. */
    private void update() {
        // Invalidated before the early returns so placeholders and theme changes still draw.
        invalidate();
        if (!showing || closed || file == null || count == 0 || laidOutWidth <= 0 || pending != null) return;
        int first = firstVisible(), last = lastVisible();
        // Published before anything is queued, so the worker's skip test already sees the new
        // window.
        wantedFirst = Math.max(0, first - AHEAD);
        wantedLast = Math.min(count - 1, last + AHEAD);
        boolean shown = false;
        // The pages on screen are queued first, then those around them.
        for (int page = first; page <= last; page++) {
            if (cache.get(page) != null) shown = true; else request(page);
        }
        for (int page = wantedFirst; page <= wantedLast; page++) request(page);
        if (shown && !firstShown) {
            firstShown = true;
            if (onFirstVisible != null) onFirstVisible.run();
        }
        // Runs on every update once no visible page is waiting, so it can run many times.
        if (onReadable != null && !prioritizeDocument()) onReadable.run();
    }

    private void request(int page) {
        // queued.add returns false for a page already in flight.
        if (cache.get(page) != null || failed.contains(page) || !queued.add(page)) return;
        // Width, count, file and night mode are captured now; a later change bumps generation, so
        // this result is dropped rather than mixed in.
        final int token = generation, width = contentWidth, total = count;
        final File source = file;
        final boolean night = nightPages;
        worker.execute(() -> {
            Bitmap bitmap = null;
            int pageWidth = 0, pageHeight = 0;
            // A page scrolled far away before its turn is skipped.
            boolean attempted = token == generation && page >= wantedFirst && page <= wantedLast;
            if (attempted) {
                try {
                    PdfRenderSession.Raster raster = session.raster(source, page, width, PAGE_PIXEL_BUDGET, total);
                    bitmap = raster.bitmap;
                    pageWidth = raster.pageWidth;
                    pageHeight = raster.pageHeight;
                    if (night) PdfNightPages.apply(bitmap);
                } catch (Exception | OutOfMemoryError error) {
                    if (bitmap != null) bitmap.recycle();
                    bitmap = null;
                }
            }
            final Bitmap result = bitmap;
            // A skipped or failed render has zero sizes, which gives the √2 default; deliver never
            // applies it.
            final float ratio = PdfReadingPosition.ratio(pageWidth, pageHeight);
            final boolean tried = attempted;
            ui.post(() -> deliver(token, page, result, ratio, tried));
        });
    }

    private void deliver(int token, int page, Bitmap bitmap, float ratio, boolean attempted) {
        // A stale or unwanted bitmap has no other owner, so it is recycled here.
        if (closed || !showing || token != generation) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        queued.remove(page);
        // A skipped page only leaves queued, so a later update can request it again when it is
        // back in range.
        if (!attempted) return;
        if (bitmap == null) failed.add(page);
        else {
            cache.put(page, bitmap);
            // The page's own shape replaces the first page's once it is known.
            if (Math.abs(ratios[page] - ratio) > 0.001f) {
                PdfReadingPosition kept = position();
                ratios[page] = ratio;
                relayout();
                scrollToPosition(kept);
            }
        }
        update();
    }

    @Override protected void onDraw(Canvas canvas) {
        // super.onDraw paints the theme background. The canvas is already offset by the scroll, so
        // content coordinates are used as they are.
        super.onDraw(canvas);
        if (!showing || count == 0 || laidOutWidth <= 0 || pending != null) return;
        // At 100% or more a page is never narrower than the view, so pages start at the left edge.
        for (int page = firstVisible(); page <= lastVisible(); page++) {
            frame.set(0, (int) tops[page], contentWidth, (int) tops[page] + pageHeight(page));
            Bitmap bitmap = cache.get(page);
            // The filter flag smooths the bitmap when it is scaled to the frame, since the pixel
            // budget can make it smaller than the frame.
            if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, null, frame, paint);
            else {
                // The paint's colour is set only for placeholders.
                paint.setColor(theme.surfaceAlt);
                canvas.drawRect(frame, paint);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override public void computeScroll() {
        // Runs during drawing; while the fling lasts, each frame moves the scroll and asks for
        // another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
