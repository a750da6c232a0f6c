/*
 * Turns a string resource into a footer TextView, scanning its code points so that special
 * characters get replacement spans. One character becomes an EyeSpan, which strokes a small figure
 * drawn in a 24-unit box scaled to the current text size. Each run in the bold-letter range
 * becomes one SerifSpan, which normalizes the run and draws it in the serif bold face. Both spans
 * report widths that match what they draw, so autosizing and centring see the real text width.
 */
package com.gallavex.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.text.Normalizer;

/** Builds the footer signature, drawing its eye glyph and mathematical bold letters with custom spans. */
final class BrandFooter {
    private static final Typeface SERIF_BOLD = Typeface.create("serif", Typeface.BOLD);

    private BrandFooter() {}

    private static final class EyeSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt metrics) {
            // Reserves 1.23 times the text size, so at a 24 px text size the glyph takes 30 px of
            // line width.
            return (int) Math.ceil(paint.getTextSize() * 1.23f);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            float size = paint.getTextSize();
            // Lifts the origin 0.82 of the text size above the baseline so the figure sits in the
            // text's box instead of hanging below the line.
            canvas.translate(x + 0.04f * size, y - 0.82f * size);
            float scale = size / 24f;
            canvas.scale(scale, scale);
            // The copy keeps the text paint's colour while keeping the stroke settings off the
            // paint the TextView goes on using.
            Paint stroke = new Paint(paint);
            stroke.setAntiAlias(true);
            stroke.setStrokeWidth(1.7f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            path.moveTo(1f, 8f);
            path.cubicTo(7f, 1f, 17f, 0f, 26f, 4f);
            canvas.drawPath(path, stroke);
            path.reset();
            path.moveTo(1f, 11f);
            path.cubicTo(7f, 4f, 18f, 4f, 27f, 10f);
            path.cubicTo(18f, 16f, 8f, 17f, 1f, 11f);
            canvas.drawPath(path, stroke);
            stroke.setStyle(Paint.Style.FILL);
            // The pupil is filled, then the style returns to stroke for the remaining lines.
            canvas.drawCircle(13f, 10.5f, 3.8f, stroke);
            stroke.setStyle(Paint.Style.STROKE);
            path.reset();
            path.moveTo(12f, 15f);
            path.lineTo(9f, 22f);
            canvas.drawPath(path, stroke);
            path.reset();
            path.moveTo(21f, 14f);
            path.cubicTo(24f, 18f, 19f, 18f, 16f, 19f);
            path.cubicTo(13f, 21f, 17f, 25f, 20f, 22f);
            canvas.drawPath(path, stroke);
            canvas.restore();
        }
    }

    static TextView create(Context context) {
        String signature = context.getString(R.string.gallavex_footer_signature);
        SpannableString value = new SpannableString(signature);
        // Advances by code point because both ranges checked lie outside the basic plane and each
        // character takes two chars.
        for (int index = 0; index < signature.length();) {
            int codePoint = signature.codePointAt(index);
            int next = index + Character.charCount(codePoint);
            // The eye hieroglyph is drawn by hand; runs of mathematical bold letters get the serif span.
            if (codePoint == 0x13080) {
                value.setSpan(new EyeSpan(), index, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (codePoint >= 0x1D400 && codePoint <= 0x1D433) {
                // Extends next across consecutive characters in the same range, so one span covers
                // the whole run.
                while (next < signature.length()) {
                    int nextPoint = signature.codePointAt(next);
                    if (nextPoint < 0x1D400 || nextPoint > 0x1D433) break;
                    next += Character.charCount(nextPoint);
                }
                value.setSpan(new SerifSpan(), index, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            index = next;
        }

        TextView footer = new TextView(context);
        footer.setText(value);
        // Accessibility services read the plain signature string rather than the drawn spans.
        footer.setContentDescription(signature);
        footer.setTypeface(SERIF_BOLD);
        footer.setGravity(Gravity.CENTER);
        footer.setMaxLines(2);
        // Text size steps down from 14 sp to 9 sp in 1 sp steps until it fits the view's bounds.
        footer.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        footer.setTextColor(0xFFF8E9CB);
        return footer;
    }

    private static final class SerifSpan extends ReplacementSpan {
        /**
         * Copying the incoming paint keeps its size and colour and swaps only the typeface.
         */
        private Paint style(Paint source) {
            Paint paint = new Paint(source);
            paint.setTypeface(SERIF_BOLD);
            return paint;
        }

        private String glyphs(CharSequence text, int start, int end) {
            // NFKC folds mathematical bold letters back to plain ones for the serif bold face.
            return Normalizer.normalize(text.subSequence(start, end), Normalizer.Form.NFKC);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt metrics) {
            // Measures the same normalized string with the same serif bold paint that draw uses,
            // so the reserved width matches the drawn width.
            return (int) Math.ceil(style(paint).measureText(glyphs(text, start, end)));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            canvas.drawText(glyphs(text, start, end), x, y, style(paint));
        }
    }
}
