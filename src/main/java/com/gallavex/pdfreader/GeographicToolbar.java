/*
 * Paints a toolbar tab as a diagonal gradient with a world-map drawable over it, both clipped to a
 * rounded rectangle, then strokes a gold-toned border; candle picks a darker palette.
 * onBoundsChange precomputes the inset rectangle, clip path, gradient and map bounds, and draw
 * only reuses them, applying the stored alpha to every layer.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Clips the equirectangular world map to the rounded toolbar tab. */
final class GeographicToolbar extends Drawable {
    private final boolean candle;
    private final float density;
    private final Drawable map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    /**
     * Stays null for empty bounds, which makes draw a no-op.
     */
    private Shader ground;
    private int alpha = 255;

    GeographicToolbar(Context context, boolean candle) {
        this.candle = candle;
        density = context.getResources().getDisplayMetrics().density;
        map = context.getDrawable(R.drawable.toolbar_geography).mutate();
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The 0.6dp inset keeps most of the 1.1dp border stroke inside the bounds.
        rect.set(bounds); rect.inset(.6f * density, .6f * density); clip.reset();
        clip.addRoundRect(rect, 9f * density, 9f * density, Path.Direction.CW);
        if (bounds.width() <= 0 || bounds.height() <= 0) { ground = null; return; }
        ground = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                candle ? new int[]{0xFF70413C, 0xFF532836, 0xFF341324}
                       : new int[]{0xFF95605A, 0xFF78403F, 0xFF481829}, null, Shader.TileMode.CLAMP);
        // Cover the tab without distortion; the rounded clip selects the visible geography.
        float scale = Math.max(bounds.width() / 360f, bounds.height() / 180f);
        // The larger ratio fills both axes: a 720×96 tab gives scale 2 and a centred 720×360 map,
        // with the vertical excess clipped away.
        int mapW = Math.round(360f * scale), mapH = Math.round(180f * scale);
        map.setBounds(bounds.centerX() - mapW / 2, bounds.centerY() - mapH / 2,
                bounds.centerX() - mapW / 2 + mapW, bounds.centerY() - mapH / 2 + mapH);
    }

    @Override public void draw(Canvas canvas) {
        if (ground == null) return;
        int restore = canvas.save(); canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL); paint.setShader(ground); paint.setAlpha(alpha);
        canvas.drawRect(rect, paint);
        // Restoring before the border lets the stroke reach outside the clip; the shader is
        // cleared because the same paint served the fill.
        map.setAlpha(alpha); map.draw(canvas); canvas.restoreToCount(restore);
        paint.setShader(null); paint.setColor(candle ? 0xFFBA8B52 : 0xFFC7A671);
        paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.1f * density);
        canvas.drawRoundRect(rect, 9f * density, 9f * density, paint);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); map.setColorFilter(filter); invalidateSelf(); }
    /**
     * Translucent because corners outside the rounded rectangle stay unpainted and alpha can be
     * lowered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
