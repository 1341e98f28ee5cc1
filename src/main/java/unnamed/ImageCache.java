package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Memory cache of the decoded page images the page views show, keyed by file path or url. Images
 * are decoded (files) or fetched and decoded (urls) on a background thread.
 */
public class ImageCache {
    /** Largest side a page image is decoded at. */
    private static final int MAX_SIDE = 2048;
    private static ImageCache instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memory;
    private ExecutorService loader;

    private ImageCache() {
        // An eighth of the heap, counted in kilobytes.
        memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache get(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return key == null ? null : memory.get(key);
    }

    /**
     * Hands the image at source (a file path or an http(s) url) to callback on the main thread:
     * at once when cached, else once decoded; null when it cannot be read.
     */
    public void load(final String source, final ValueCallback<Bitmap> callback) {
        Bitmap cached = getBitmap(source);
        if (cached != null || source == null) {
            callback.onValue(cached);
            return;
        }
        synchronized (this) {
            if (loader == null) {
                loader = Executors.newFixedThreadPool(2);
            }
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(source);
                    if (bitmap != null) {
                        memory.put(source, bitmap);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onValue(bitmap);
                        }
                    });
                }
            });
        }
    }

    private static Bitmap decode(String source) {
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                Response response = HttpClient.getClient().newCall(new Request.Builder().url(source).build()).execute();
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        return null;
                    }
                    return scaled(BitmapFactory.decodeStream(response.body().byteStream()));
                } finally {
                    response.close();
                }
            }
            // Files are measured first and decoded at a sample size that keeps them within MAX_SIDE.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(source, options);
        } catch (Exception | OutOfMemoryError e) {
            Logger.warn(e);
            return null;
        }
    }

    private static Bitmap scaled(Bitmap bitmap) {
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= MAX_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Lets go of one image, as a page view does with its sharp overlay once out of view. */
    public void remove(String key) {
        if (key != null) {
            memory.remove(key);
        }
    }

    public void clearMemory() {
        memory.evictAll();
    }

    /** Stops the loader threads; the next load starts new ones. */
    public synchronized void releaseCache() {
        if (loader != null) {
            loader.shutdownNow();
            loader = null;
        }
    }
}
