/*
 * Shows the bundled notice text files in dialogs: show walks the licenses asset folder through
 * collect, orders the paths so the privacy notice comes first and third-party notices second, and
 * lists them by their path below that folder. Tapping an entry calls display, which reads that
 * asset as UTF-8 into a selectable, scrolling text view. If listing the assets fails, a short
 * error dialog appears instead.
 */
package com.gallavex.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Lists privacy and license notices from the licenses asset folder. */
final class ReleaseInformation {
    private ReleaseInformation() { }

    static void show(final Activity activity) {
        final ArrayList<String> files = new ArrayList<>();
        try {
            collect(activity.getAssets(), "licenses", files, 0);
        } catch (IOException ignored) {
            showError(activity);
            return;
        }
        // Example: licenses/APP-PRIVACY.txt has rank 0 and licenses/x/LICENSE.txt has rank 2, so
        // the privacy file sorts first; equal ranks fall back to plain string order.
        Collections.sort(files, (a, b) -> rank(a) == rank(b)
                ? a.compareTo(b) : Integer.compare(rank(a), rank(b)));
        String[] labels = new String[files.size()];
        // collect builds every path from the root folder, so each one starts with this prefix.
        for (int i = 0; i < labels.length; i++) labels[i] = files.get(i).substring("licenses/".length());
        new AlertDialog.Builder(activity)
                .setTitle("Privacy & credits · 1.4.3")
                .setItems(labels, (dialog, which) -> display(activity, files.get(which)))
                .setPositiveButton("Close", null)
                .show();
    }

    private static int rank(String path) {
        return path.endsWith("APP-PRIVACY.txt") ? 0
                : path.endsWith("THIRD-PARTY-NOTICES.txt") ? 1 : 2;
    }

    private static void collect(AssetManager assets, String folder, ArrayList<String> out,
            int depth) throws IOException {
        // Caps the walk at six folder levels below the root and about 300 collected files.
        if (depth > 6 || out.size() > 300) return;
        String[] children = assets.list(folder);
        if (children == null) return; Arrays.sort(children);
        for (String child : children) {
            if (out.size() >= 300) return;
            String path = folder + '/' + child;
            // Any child not ending in .txt is treated as a folder and walked, adding nothing if it
            // lists no children.
            if (child.endsWith(".txt")) out.add(path);
            else collect(assets, path, out, depth + 1);
        }
    }

    private static void display(Activity activity, String path) {
        TextView text = new TextView(activity);
        // Converts 16 dp to pixels; a density of 2.0 gives 32 pixels.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextIsSelectable(true);
        text.setTextSize(13f);
        try (InputStream in = activity.getAssets().open(path);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192]; int read;
            while ((read = in.read(bytes)) != -1) {
                // 2 << 20 is 2,097,152 bytes, and a larger notice ends in the catch below, which
                // shows the unavailable text.
                if (buffer.size() + read > 2 << 20) throw new IOException("Notice too large");
                buffer.write(bytes, 0, read);
            }
            text.setText(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            text.setText("Notice unavailable.");
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity)
                .setTitle(path.substring(path.lastIndexOf('/') + 1))
                .setView(scroll).setPositiveButton("Close", null).show();
    }

    private static void showError(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Privacy and credits unavailable.")
                .setPositiveButton("OK", null).show();
    }
}
