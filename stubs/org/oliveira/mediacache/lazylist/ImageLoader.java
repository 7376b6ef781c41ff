/*
 * Stand-in for mediacache's lazy-list ImageLoader (not served by any registry): downloads images
 * off the main thread into a folder of the app's cache dir and sets them on their views.
 */
package org.oliveira.mediacache.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private final File dir;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /** The last URL asked for each view: a view shows only that one. */
    private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context, String cacheName) {
        dir = new File(context.getCacheDir(), cacheName);
        dir.mkdirs();
    }

    public void display(final String url, final ImageView view) {
        wanted.put(view, url);
        workers.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && wanted.get(view) == url)
                            view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** The cached file's image, downloaded first when missing; null when it cannot be had. */
    private Bitmap load(String url) {
        File file = new File(dir, String.valueOf(url.hashCode()));
        try {
            if (!file.exists()) {
                File part = new File(dir, file.getName() + ".part");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                } finally {
                    c.disconnect();
                }
                part.renameTo(file);
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            return null;
        }
    }
}
