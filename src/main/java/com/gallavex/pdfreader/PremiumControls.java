/*
 * Builds rounded GradientDrawable backgrounds from a ReaderTheme's colours and applies them to
 * buttons, trays, toolbar buttons and the toolbar input, along with text colours and a dimmed
 * alpha for disabled views. Every styler goes through shape(), which turns dp radii into pixels
 * with the view's display density and draws a border at least one pixel wide. Enabled state is
 * read only when a styler runs, so a caller that toggles setEnabled must restyle the view for the
 * alpha to follow.
 */
package com.gallavex.pdfreader;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Shared styling for the home buttons, the sidebar tabs and the reader's toolbar. */
final class PremiumControls {
    /**
     * Alpha for any control whose isEnabled() is false at the moment it is styled; enabled
     * controls get full opacity.
     */
    private static final float DISABLED_ALPHA = 0.45f;

    private PremiumControls() { }

    private static float density(View view) {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * The radius is given in dp and scaled here. The stroke is the density rounded and floored at
     * 1px, so density 0.75 gives 1px and 2.75 gives 3px.
     */
    private static GradientDrawable shape(View view, int fill, int border, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radiusDp * density(view));
        shape.setStroke(Math.max(1, Math.round(density(view))), border);
        return shape;
    }

    /** Primary or selected: accent fill; otherwise the alternate surface. */
    static void button(Button button, ReaderTheme theme, boolean primary) {
        // Home and sidebar buttons get 12dp corners. The border colour is the same for both kinds,
        // so only the fill and the text colour mark the primary button.
        button.setBackground(shape(button, primary ? theme.accent : theme.surfaceAlt, theme.border, 12));
        button.setTextColor(primary ? theme.textOnAccent : theme.text);
        button.setAlpha(button.isEnabled() ? 1f : DISABLED_ALPHA);
    }

    static void tray(LinearLayout tray, ReaderTheme theme) {
        tray.setBackground(shape(tray, theme.surface, theme.border, 14));
    }

    /**
     * Role 1 rounds the left corners of the first button of a pair, role 3 the right corners of
     * the second, and role 0 all four. The active button shows the map tab.
     */
    static void toolbarButton(Button button, ReaderTheme theme, boolean active, int role) {
        if (active) {
            // The active button drops the shape entirely for a GeographicToolbar built from
            // theme.candle, so role has no effect while active.
            button.setBackground(new GeographicToolbar(button.getContext(), theme.candle));
            button.setTextColor(theme.textOnAccent);
        } else {
            GradientDrawable shape = shape(button, theme.surfaceAlt, theme.border, 9);
            // This is the same 9dp radius shape() already set, in pixels, so setCornerRadii can
            // zero some corners and keep the rest.
            float r = 9 * density(button);
            // Radii are x,y pairs clockwise from the top-left. Role 1 keeps the top-left and
            // bottom-left corners and role 3 the top-right and bottom-right; any other role keeps
            // the uniform radius from shape().
            if (role == 1) shape.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, r, r});
            else if (role == 3) shape.setCornerRadii(new float[]{0, 0, r, r, r, r, 0, 0});
            button.setBackground(shape);
            button.setTextColor(theme.text);
        }
        // Alpha is set in both branches, after the background, so a disabled active button is
        // dimmed too.
        button.setAlpha(button.isEnabled() ? 1f : DISABLED_ALPHA);
    }

    static void toolbarInput(EditText input, ReaderTheme theme) {
        input.setBackground(shape(input, theme.surfaceAlt, theme.border, 9));
        input.setTextColor(theme.text);
        input.setHintTextColor(theme.textMuted);
        input.setAlpha(input.isEnabled() ? 1f : DISABLED_ALPHA);
    }

    /** A single-symbol label such as ‹ › − + is drawn larger and bold, so it reads as an icon. */
    static void attachToolbarGlyph(Button button) {
        CharSequence label = button.getText();
        // Only a single character that is neither a letter nor a digit qualifies: "‹" becomes a
        // glyph, while "A", "7", "Go" or an empty label stay untouched.
        if (label == null || label.length() != 1 || Character.isLetterOrDigit(label.charAt(0))) return;
        SpannableString glyph = new SpannableString(label);
        // The span covers the one character and scales it to 1.7 times the button's text size.
        glyph.setSpan(new RelativeSizeSpan(1.7f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(glyph);
        button.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
