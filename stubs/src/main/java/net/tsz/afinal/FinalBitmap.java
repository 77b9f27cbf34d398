/*
 * Stand-in for the image loader, which no registry serves: a small working replacement. It reads
 * the picture at a file path or an http(s) address off the main thread, decodes it, and hands it
 * to the configured Displayer on the main thread, or tells it that the picture could not be read.
 * It keeps no cache.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class FinalBitmap {
    private static final ExecutorService sLoader = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BitmapDisplayConfig mConfig = new BitmapDisplayConfig();
    private Displayer mDisplayer;

    private FinalBitmap() {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public FinalBitmap configDisplayer(Displayer displayer) {
        mDisplayer = displayer;
        return this;
    }

    public void display(final View imageView, final String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        final Displayer displayer = mDisplayer;
        sLoader.execute(() -> {
            Bitmap bitmap = load(uri);
            mHandler.post(() -> {
                if (bitmap != null) {
                    displayer.loadCompletedisplay(imageView, bitmap, mConfig);
                } else {
                    displayer.loadFailDisplay(imageView, null);
                }
            });
        });
    }

    private static Bitmap load(String uri) {
        try (InputStream in = uri.startsWith("http://") || uri.startsWith("https://")
                ? new URL(uri).openStream()
                : new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }
}
