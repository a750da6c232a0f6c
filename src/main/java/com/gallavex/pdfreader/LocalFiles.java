/*
 * Holds a buffered stream copy that runs to end of stream without closing either stream, and a
 * window-insets padding setup.
 */
package com.gallavex.pdfreader;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalFiles {
    private LocalFiles() {}
    static void copy(InputStream in, OutputStream out) throws IOException { byte[] buffer=new byte[32*1024]; int n; while((n=in.read(buffer))!=-1) out.write(buffer,0,n); }
    static void insets(View view) {
        view.setBackgroundColor(0xFF50182D);
        // On API 30 and later, padding follows system bars and cutouts, the bottom taking the
        // taller of navigation bar or keyboard; the background colour fills that padding.
        if (Build.VERSION.SDK_INT >= 30) view.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        view.requestApplyInsets();
    }
}
