package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs FileDownloads on a few background threads, the highest priority first (in the order
 * enqueued among equals). release stops the threads once they finish what they run.
 */
public class DownloadQueue {

    private static final int THREADS = 3;

    private final List<FileDownload> pending = new ArrayList<>();
    private final List<FileDownload> running = new ArrayList<>();
    private boolean released;

    public DownloadQueue() {
        for (int i = 0; i < THREADS; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FileDownload download;
                    while ((download = next(null)) != null) {
                        try {
                            download.run();
                        } finally {
                            next(download);
                        }
                    }
                }
            }, "DownloadQueue-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Marks done as finished (when given) and, unless done is given, waits for the next download. */
    private synchronized FileDownload next(FileDownload done) {
        if (done != null) {
            running.remove(done);
            return null;
        }
        while (!released && pending.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (released) {
            return null;
        }
        FileDownload download = pending.remove(0);
        running.add(download);
        return download;
    }

    public synchronized void enqueueAll(Collection<FileDownload> downloads) {
        if (!released) {
            pending.addAll(downloads);
            applyPriorities();
            notifyAll();
        }
    }

    /** Reorders the waiting downloads after their priorities changed. */
    public synchronized void applyPriorities() {
        Collections.sort(pending, new Comparator<FileDownload>() {
            @Override
            public int compare(FileDownload a, FileDownload b) {
                return a.getPriority().compareTo(b.getPriority());
            }
        });
    }

    /** Cancels every waiting and running download; each listener hears onFailed with 1008. */
    public void cancelAll() {
        List<FileDownload> all;
        synchronized (this) {
            all = new ArrayList<>(running);
            all.addAll(pending);
            pending.clear();
        }
        for (FileDownload download : all) {
            download.cancel();
        }
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }
}
