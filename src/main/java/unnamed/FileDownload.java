/*
 * Fetches one source uri into the local path of destination on a DownloadQueue worker thread,
 * retrying failed attempts after a growing sleep, and reports a single outcome to its listener.
 * run loops over attempts, fetch makes one OkHttp call and streams the body to disk with progress
 * callbacks, and onComplete or fail ends it. The finished flag lets only the first outcome
 * through, so a cancel from another thread and the worker's own result never both reach the
 * listener.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One file to fetch from source into the file of destination, run by a DownloadQueue. Server
 * errors (5xx, 408, 429) and network errors are retried as the RetrySettings say; other HTTP
 * errors fail at once.
 */
public class FileDownload {

    public static final int STATUS_CANCELLED = 1008;

    /** Queue order: IMMEDIATE first, LOW last. */
    public enum Priority { IMMEDIATE, HIGH, NORMAL, LOW }

    private final Uri source;
    private Uri destination;
    private volatile Priority priority = Priority.NORMAL;
    private RetrySettings retrySettings = new RetrySettings(0, 0, 1f);
    private FileDownloadListener listener;
    private final AtomicBoolean finished = new AtomicBoolean();
    private volatile boolean cancelled;
    private volatile Call call;

    public FileDownload(Uri source) {
        this.source = source;
    }

    public FileDownload setDestination(Uri destination) { this.destination = destination; return this; }
    public FileDownload setPriority(Priority priority) { this.priority = priority; return this; }
    public FileDownload setRetrySettings(RetrySettings retrySettings) { this.retrySettings = retrySettings; return this; }
    public FileDownload setListener(FileDownloadListener listener) { this.listener = listener; return this; }

    public Priority getPriority() { return priority; }

    /** Runs the download with its retries on the calling thread. */
    void run() {
        // Multiplied by backoff after each failed attempt: 1000 ms with backoff 2 sleeps 1000,
        // then 2000, then 4000.
        long delay = retrySettings.getDelayMs();
        for (int attempt = 0; !cancelled; attempt++) {
            int status;
            String message;
            try {
                status = fetch();
                if (status >= 200 && status < 300) {
                    // The compareAndSet keeps onComplete from following an onFailed that cancel()
                    // already sent.
                    if (!cancelled && finished.compareAndSet(false, true) && listener != null) {
                        listener.onComplete(this);
                    }
                    return;
                }
                message = "HTTP " + status;
            } catch (IOException e) {
                status = 0;
                message = String.valueOf(e.getMessage());
            }
            // A cancel during fetch has already reported through cancel(), so the loop ends
            // without another callback.
            if (cancelled) {
                return;
            }
            boolean retry = status == 0 || status >= 500 || status == 408 || status == 429;
            // attempt starts at 0, so 2 retries allow three attempts before fail.
            if (!retry || attempt >= retrySettings.getRetries()) {
                fail(status, message);
                return;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                fail(STATUS_CANCELLED, "Interrupted");
                return;
            }
            // The cast drops any fraction of a millisecond.
            delay = (long) (delay * retrySettings.getBackoff());
        }
    }

    private int fetch() throws IOException {
        Call c = HttpClient.getClient().newCall(new Request.Builder().url(source.toString()).build());
        // call is set before execute so that cancel() on another thread can abort it; the check
        // right after covers a cancel that came before call was set.
        call = c;
        if (cancelled) c.cancel();
        try (Response response = c.execute()) {
            if (!response.isSuccessful()) {
                return response.code();
            }
            File file = new File(destination.getPath());
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            long count = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                // A cancel stops the copy between buffers; run then sees cancelled and sends no
                // onComplete.
                for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null) {
                        // For 8192 of 32768 bytes the percentage is 25; an unknown length of -1
                        // gives -1.
                        listener.onProgress(this, done, count, count > 0 ? (int) (done * 100 / count) : -1);
                    }
                }
            }
            return response.code();
        }
    }

    private void fail(int status, String message) {
        // Whichever of run and cancel reaches this first is the only one the listener hears.
        if (finished.compareAndSet(false, true) && listener != null) {
            listener.onFailed(this, status, message);
        }
    }

    /** Stops the download; its listener hears onFailed with 1008 now unless it already ended. */
    void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
        fail(STATUS_CANCELLED, "Cancelled");
    }
}
