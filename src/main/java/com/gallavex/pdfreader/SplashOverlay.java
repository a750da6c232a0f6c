/*
 * Covers a FrameLayout with a full-size branded panel, hides the home view from accessibility
 * while it shows, and removes the panel after a timed fade. The constructor builds the view tree,
 * adds it to the parent and registers a one-shot pre-draw listener. That listener schedules fade
 * one second later on a main-thread handler. fade runs a 1.5 s alpha animation that ends in close,
 * and also posts a later close in case the end action does not fire. close runs once, guarded by
 * closed: it drops pending callbacks and the animation, detaches the panel and restores the home
 * view's earlier accessibility setting.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SplashOverlay {
    private static final long SPLASH_VISIBLE_MS = 1_000;

    private static final long SPLASH_FADE_MS = 1_500;
    /**
     * Only fade uses the total, to time the backup close: 2500 - 1000 + 100 = 1600 ms after the
     * fade starts, which is 100 ms after the 1500 ms animation would finish.
     */
    private static final long SPLASH_TOTAL_MS = 2_500;

    private final FrameLayout parent;
    private final View home;
    private final Context context;
    private final Handler handler;
    private final FrameLayout root;
    /**
     * Captured before the constructor overrides it, so close can put back whatever value the home
     * view had.
     */
    private final int oldAccessibility;
    /**
     * Non-null only until the first pre-draw or close; removePreDraw clears it.
     */
    private ViewTreeObserver.OnPreDrawListener firstFrame;
    /**
     * Set once by close and never reset, so after closing, isShowing returns false and both fade
     * and close return at once.
     */
    private boolean closed;

    SplashOverlay(FrameLayout parent, View home) {
        // Bound to the main looper, so the delayed fade and close run on the UI thread whichever
        // thread posted them.
        this.handler = new Handler(Looper.getMainLooper());
        this.parent = parent;
        this.home = home;
        this.context = parent.getContext();

        root = new FrameLayout(context);
        root.setBackgroundColor(0xFF50182D);
        // A clickable view consumes the touches it receives, so taps on the splash do not reach
        // the views beneath it.
        root.setClickable(true);
        root.setFocusable(true);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        root.setContentDescription("S.J.G.S.M. PDF Reader. Opening library.");

        // Read before the next line overwrites it, because close restores this saved value.
        oldAccessibility = home.getImportantForAccessibility();
        home.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        SplashPatternView backdrop = new SplashPatternView(context);
        root.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(24), dp(24), dp(24));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.gallavex_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(logo, new LinearLayout.LayoutParams(dp(132), dp(132)));

        TextView title = new TextView(context);
        title.setText("S.J.G.S.M. · PDF Reader");
        title.setTextColor(0xFFF8E9CB);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(14), 0, dp(6));
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tagline = new TextView(context);
        tagline.setText("Maps · Exploration · Calendars · Travel");
        tagline.setTextColor(0xFFD9C3A3);
        tagline.setTextSize(12);
        tagline.setGravity(Gravity.CENTER);
        card.addView(tagline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView offline = new TextView(context);
        offline.setText("Offline personal PDF reader");
        offline.setTextColor(0xFFC7A671);
        offline.setTextSize(11);
        offline.setGravity(Gravity.CENTER);
        offline.setPadding(0, dp(12), 0, 0);
        card.addView(offline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // addView without an index appends the panel, and a FrameLayout draws later children on
        // top, so it covers earlier children.
        parent.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // In touch mode, requestFocus only succeeds on a view that is focusable in touch mode.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        // Starting the one-second timer from the first pre-draw, not from construction, counts the
        // visible time from when the panel is about to be drawn. Returning true lets that frame
        // proceed.
        firstFrame = () -> {
            removePreDraw();
            handler.postDelayed(this::fade, SPLASH_VISIBLE_MS);
            return true;
        };
        root.getViewTreeObserver().addOnPreDrawListener(firstFrame);
    }

    /**
     * Rounds to whole pixels, for example 24 dp at density 2.75 gives 66 px.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Called from the listener and from close. Removing from an observer that is no longer alive
     * would throw, so that case is skipped, and nulling the field makes later calls do nothing.
     */
    private void removePreDraw() {
        if (firstFrame != null) {
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnPreDrawListener(firstFrame);
            firstFrame = null;
        }
    }

    private void fade() {
        // After an early close, a fade that was already queued must not animate a detached view.
        if (closed) return;
        root.animate()
                .alpha(0f)
                .setInterpolator(new LinearInterpolator())
                .setDuration(SPLASH_FADE_MS)
                .withEndAction(this::close)
                .start();
        // Posts the backup close through the same handler, so close's removeCallbacksAndMessages
        // also clears it.
        handler.postDelayed(this::close, SPLASH_TOTAL_MS - SPLASH_VISIBLE_MS + 100);
    }

    /**
     * True from construction until close, including the whole fade.
     */
    boolean isShowing() {
        return !closed;
    }

    /**
     * May be called from outside before the timers fire. The closed flag makes repeat calls from
     * the end action, the backup post or callers harmless.
     */
    void close() {
        if (closed) return;
        closed = true;
        removePreDraw();
        // A null token removes every callback on this handler, including a pending fade or backup
        // close.
        handler.removeCallbacksAndMessages(null);
        // Cancelling stops a running fade. A cancelled ViewPropertyAnimator does not run its end
        // action, and closed already blocks re-entry.
        root.animate().cancel();
        parent.removeView(root);
        home.setImportantForAccessibility(oldAccessibility);
    }

    /**
     * Decorative backdrop drawn in proportion to the view's own size. Paints and paths are
     * allocated once and reused on each draw.
     */
    private static final class SplashPatternView extends View {
        private final Paint fill = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accent = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint softFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mapFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path route = new Path();
        private final Path landA = new Path();
        private final Path landB = new Path();
        private final Rect textBounds = new Rect();

        SplashPatternView(Context context) {
            super(context);
            fill.setStyle(Paint.Style.FILL);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(context, 1.15f));
            line.setColor(0x33F3DCB7);
            accent.setStyle(Paint.Style.STROKE);
            accent.setStrokeWidth(dp(context, 1.4f));
            accent.setColor(0x44D6B07C);
            text.setColor(0x26F8E9CB);
            text.setTextSize(dp(context, 14));
            text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            dot.setStyle(Paint.Style.FILL);
            dot.setColor(0x55C7A671);
            softFill.setStyle(Paint.Style.FILL);
            softFill.setColor(0x12F8E9CB);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(dp(context, 1.6f));
            frame.setColor(0x66C7A671);
            mapFill.setStyle(Paint.Style.FILL);
            mapFill.setColor(0x14F0D9AE);
        }

        /**
         * Unlike the outer dp, this keeps the fraction, which suits stroke widths and text size.
         */
        private float dp(Context context, float dp) {
            return dp * context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Before layout the size is zero, and shaders built from it would be degenerate.
            if (w <= 0 || h <= 0) return;
            // The shorter side sizes the circular elements, so compasses and the glow stay round
            // and fit in either orientation.
            float unit = Math.min(w, h);

            // Built on every draw because its end point depends on the current height.
            LinearGradient gradient = new LinearGradient(0, 0, 0, h,
                    new int[]{0xFF61213E, 0xFF4E1730, 0xFF6A2A45},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            fill.setShader(gradient);
            canvas.drawRect(0, 0, w, h, fill);

            // Two nested rounded frames, inset 14 dp and 22 dp from the edges.
            float inset = dp(getContext(), 14);
            canvas.drawRoundRect(new RectF(inset, inset, w - inset, h - inset),
                    dp(getContext(), 18), dp(getContext(), 18), frame);
            canvas.drawRoundRect(new RectF(inset + dp(getContext(), 8), inset + dp(getContext(), 8),
                            w - inset - dp(getContext(), 8), h - inset - dp(getContext(), 8)),
                    dp(getContext(), 16), dp(getContext(), 16), accent);

            Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient reaches full transparency at 0.28 of unit while the circle spans 0.32,
            // and CLAMP keeps the transparent colour beyond. At unit 1080, the glow fades out at
            // 302.4 px inside a 345.6 px circle.
            glow.setShader(new RadialGradient(w / 2f, h / 2f, unit * 0.28f,
                    0x33F6E1B8, 0x00F6E1B8, Shader.TileMode.CLAMP));
            canvas.drawCircle(w / 2f, h / 2f, unit * 0.32f, glow);

            // Seven vertical lines at eighths of the width: at w = 800 they fall at x = 100 to
            // 700, from 10% to 90% of the height.
            for (int i = 1; i <= 7; i++) {
                float x = w * i / 8f;
                canvas.drawLine(x, h * 0.10f, x, h * 0.90f, line);
            }
            for (int i = 1; i <= 6; i++) {
                // Six horizontal lines at sevenths of the band from 12% to 88% of the height. With
                // i = 1, y = h * (0.12 + 0.76 / 7), about 0.229h.
                float y = h * 0.12f + h * 0.76f * (i / 7f);
                canvas.drawLine(w * 0.08f, y, w * 0.92f, y, line);
            }

            // Reset first because the Path field keeps the previous draw's contours. Coordinates
            // are fractions of w and h, so the shapes stretch with the view's aspect ratio.
            landA.reset();
            landA.moveTo(w * 0.16f, h * 0.34f);
            landA.cubicTo(w * 0.21f, h * 0.26f, w * 0.28f, h * 0.27f, w * 0.34f, h * 0.33f);
            landA.cubicTo(w * 0.38f, h * 0.37f, w * 0.38f, h * 0.43f, w * 0.32f, h * 0.46f);
            landA.cubicTo(w * 0.26f, h * 0.50f, w * 0.19f, h * 0.46f, w * 0.16f, h * 0.40f);
            landA.close();
            canvas.drawPath(landA, mapFill);

            landB.reset();
            landB.moveTo(w * 0.66f, h * 0.35f);
            landB.cubicTo(w * 0.72f, h * 0.29f, w * 0.79f, h * 0.31f, w * 0.83f, h * 0.37f);
            landB.cubicTo(w * 0.86f, h * 0.43f, w * 0.82f, h * 0.49f, w * 0.74f, h * 0.48f);
            landB.cubicTo(w * 0.68f, h * 0.47f, w * 0.64f, h * 0.41f, w * 0.66f, h * 0.35f);
            landB.close();
            canvas.drawPath(landB, mapFill);

            route.reset();
            route.moveTo(w * 0.08f, h * 0.77f);
            route.cubicTo(w * 0.20f, h * 0.60f, w * 0.31f, h * 0.86f, w * 0.48f, h * 0.69f);
            route.cubicTo(w * 0.61f, h * 0.57f, w * 0.72f, h * 0.79f, w * 0.90f, h * 0.63f);
            canvas.drawPath(route, line);

            // The first three dots sit on the route's start, middle joint and end. The radius is a
            // fixed 3.2 dp at any view size.
            for (float[] p : new float[][]{{w * 0.08f, h * 0.77f}, {w * 0.48f, h * 0.69f}, {w * 0.90f, h * 0.63f},
                    {w * 0.16f, h * 0.22f}, {w * 0.84f, h * 0.24f}, {w * 0.73f, h * 0.76f}}) {
                canvas.drawCircle(p[0], p[1], dp(getContext(), 3.2f), dot);
            }

            drawCompass(canvas, w * 0.15f, h * 0.22f, unit * 0.085f);
            drawCompass(canvas, w * 0.84f, h * 0.25f, unit * 0.068f);
            drawCalendar(canvas, w * 0.17f, h * 0.58f, unit * 0.095f);
            drawCalendar(canvas, w * 0.82f, h * 0.56f, unit * 0.082f);
            drawCalendar(canvas, w * 0.50f, h * 0.18f, unit * 0.060f);
            drawMiniMapPin(canvas, w * 0.29f, h * 0.67f, unit * 0.022f);
            drawMiniMapPin(canvas, w * 0.69f, h * 0.61f, unit * 0.020f);

            // Upper arcs start at 190° and sweep 160°, each narrowed on both sides by a further
            // 0.038 of unit.
            for (int i = 1; i <= 4; i++) {
                float arcInset = unit * 0.038f * i;
                canvas.drawArc(new RectF(arcInset, h * 0.06f, w - arcInset, h * 0.94f), 190, 160, false, accent);
            }
            // Lower arcs start at 12° and sweep 156°, each shortened top and bottom by a further
            // 0.075 of unit.
            for (int i = 1; i <= 3; i++) {
                float arcInset = unit * 0.075f * i;
                canvas.drawArc(new RectF(w * 0.12f, arcInset, w * 0.88f, h - arcInset), 12, 156, false, line);
            }

            String[] labels = {"MAPS", "EXPLORATION", "CALENDARS", "TRAVEL"};
            float[][] anchors = {
                    {w * 0.12f, h * 0.10f},
                    {w * 0.60f, h * 0.11f},
                    {w * 0.10f, h * 0.90f},
                    {w * 0.72f, h * 0.88f}
            };
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                text.getTextBounds(label, 0, label.length(), textBounds);
                // The anchor's y is the text baseline, so the glyphs extend above it.
                canvas.drawText(label, anchors[i][0], anchors[i][1], text);
            }
        }

        /**
         * Outer ring and full-length cross use accent; the inner ring and diagonals use the
         * fainter line paint, and the diagonals stop at 0.7 of the radius.
         */
        private void drawCompass(Canvas canvas, float cx, float cy, float radius) {
            canvas.drawCircle(cx, cy, radius, accent);
            canvas.drawCircle(cx, cy, radius * 0.64f, line);
            canvas.drawLine(cx, cy - radius, cx, cy + radius, accent);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, accent);
            canvas.drawLine(cx - radius * 0.7f, cy - radius * 0.7f,
                    cx + radius * 0.7f, cy + radius * 0.7f, line);
            canvas.drawLine(cx + radius * 0.7f, cy - radius * 0.7f,
                    cx - radius * 0.7f, cy + radius * 0.7f, line);
        }

        /**
         * The box is 2r wide and 1.5r tall. A header rule sits 0.33r above the centre, and two
         * dots on the top edge mark binding rings.
         */
        private void drawCalendar(Canvas canvas, float cx, float cy, float radius) {
            RectF rect = new RectF(cx - radius, cy - radius * 0.75f,
                    cx + radius, cy + radius * 0.75f);
            canvas.drawRoundRect(rect, radius * 0.14f, radius * 0.14f, accent);
            canvas.drawLine(rect.left, cy - radius * 0.33f, rect.right, cy - radius * 0.33f, line);
            for (int i = 1; i <= 2; i++) {
                // Columns at 0.66r and 1.32r from the left edge divide the 2r width into three
                // roughly equal parts.
                canvas.drawLine(rect.left + radius * 0.66f * i, rect.top,
                        rect.left + radius * 0.66f * i, rect.bottom, line);
            }
            for (int i = 1; i <= 2; i++) {
                // With rect.top = cy - 0.75r, i = 1 gives cy - 0.2r and i = 2 gives cy + 0.18r,
                // both below the header rule.
                float y = rect.top + radius * 0.17f + radius * 0.38f * i;
                canvas.drawLine(rect.left, y, rect.right, y, line);
            }
            canvas.drawCircle(cx - radius * 0.45f, rect.top, radius * 0.08f, dot);
            canvas.drawCircle(cx + radius * 0.45f, rect.top, radius * 0.08f, dot);
        }

        /**
         * Teardrop with its tip 1.45r below the centre and its rounded top 0.2r above, built from
         * two mirrored cubics. The inner circle is filled and then outlined with the same radius.
         */
        private void drawMiniMapPin(Canvas canvas, float cx, float cy, float radius) {
            Path pin = new Path();
            pin.moveTo(cx, cy + radius * 1.45f);
            pin.cubicTo(cx - radius * 0.95f, cy + radius * 0.45f,
                    cx - radius, cy - radius * 0.2f, cx, cy - radius * 0.2f);
            pin.cubicTo(cx + radius, cy - radius * 0.2f,
                    cx + radius * 0.95f, cy + radius * 0.45f, cx, cy + radius * 1.45f);
            canvas.drawPath(pin, accent);
            canvas.drawCircle(cx, cy, radius * 0.38f, softFill);
            canvas.drawCircle(cx, cy, radius * 0.38f, line);
        }
    }
}
