/*
 * Downloads the missing page files of an issue (thumbnail, overlay and PDF) into a private folder
 * for that issue, and reports progress to a FileReadyListener. start builds one PageTask per page.
 * Each PageTask creates a FileDownload for every file that is absent locally but has a remote URL,
 * and all of them go into one DownloadQueue. Every download writes to a ".tmp" file, which its
 * callback renames to the final name on success. The pending and failed counters feed
 * notifyProgress, which reports how many files are ready and tears down the queue once nothing is
 * pending. init sets the static storage directory that every instance uses. prioritize reorders
 * queued work around one page, and stop and clearQueue cancel the work.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.valnomex.whitelabel.managers.issue.model.Page;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class IssueDownloader {

    /**
     * Shared by all instances and set only by init; until then constructor cleanup is skipped, and
     * clearCache and getIssueDir have no directory to work in.
     */
    private static File storageDir;

    public static void init(Context context) {
        storageDir = context.getDir("storage", Context.MODE_PRIVATE);
    }

    private Issue issueSource;
    private FileReadyListener listener;

    private DownloadQueue queue;
    /**
     * Recreated on each start, so counts never carry over between runs; pending starts at the
     * number of queued downloads.
     */
    private AtomicInteger pendingCount;
    /**
     * Counts download errors, cancellations and failed renames alike.
     */
    private AtomicInteger failedCount;

    private ArrayList<PageTask> tasks;

    public IssueDownloader(Issue issueSource, FileReadyListener listener) {
        this.issueSource = issueSource;
        this.listener = listener;

        cleanTempFiles();
    }

    /**
     * Synchronized so that reading the counters, calling the listener and clearing the queue
     * happen one caller at a time on this downloader.
     */
    private synchronized void notifyProgress(File file) {

        if (listener != null) {
            // triple all counts since we have 3 sets of data to fetch
            int totalCount = issueSource.getPageCount() * 3;
            int pendingCount = this.pendingCount.get();
            int failedCount = this.failedCount.get();

            // Pages whose files were already local count as ready, because the total covers every
            // page. Example: 10 pages give a total of 30; if 4 downloads were queued and 1 is
            // still pending with 1 failed, 30 - (1 + 1) = 28 are reported as ready.
            int readyCount = totalCount - (pendingCount + failedCount);

            // Completion depends only on pending work, so a run with failures still ends as
            // completed.
            boolean completed = pendingCount == 0;

            listener.onFileReady(readyCount, file, completed);

            // Teardown happens only when a listener is set; the next start then creates a fresh
            // queue.
            if (completed) {
                clearQueue();
            }
        }
    }

    /**
     * Builds one callback per destination file, and the callback captures that file to finish or
     * remove it.
     */
    private FileDownloadListener createCallback(final File file) {
        return new FileDownloadListener() {

            @Override
            public void onComplete(FileDownload download) {
                // Decremented before reporting, so notifyProgress already sees this download as
                // finished.
                pendingCount.decrementAndGet();

                if (file.getName().endsWith(".tmp")) {
                    String name = file.getName();
                    // Drops the 4-character ".tmp" suffix: "pdf_3.pdf.tmp" becomes "pdf_3.pdf" in
                    // the same folder.
                    File target = new File(file.getParent(), name.substring(0, name.length() - 4));

                    // A failed rename counts as a failure, reported like one, and the temp file is
                    // removed.
                    if (!file.renameTo(target)) {
                        failedCount.incrementAndGet();

                        if (!file.delete()) {
                            Logger.error("Failed to remove temporary file after failing to rename it: " + file.getAbsolutePath());
                        }
                        notifyProgress(null);
                    } else {
                        notifyProgress(target);
                    }
                } else {
                    notifyProgress(file);
                }
            }

            @Override
            public void onFailed(FileDownload download, int statusCode, String errorMessage) {
                // Removes any partial temp file; the result of the delete is ignored.
                file.delete();

                pendingCount.decrementAndGet();
                failedCount.incrementAndGet();

                // A cancel is counted as a failure but is not reported to listener.
                if (statusCode != FileDownload.STATUS_CANCELLED) {
                    notifyProgress(null);
                }
            }

            @Override
            public void onProgress(FileDownload download, long progress, long count, int status) {

            }
        };
    }

    /**
     * Acts only while the issue is marked as downloading, or when there is no issue; the flag is
     * then cleared so that start can run again.
     */
    public void stop() {
        if (issueSource == null || issueSource.isDownloading()) {
            clearQueue();

            if (issueSource != null) {
                issueSource.setDownloading(false);
            }
        }
    }

    /**
     * Page pageNumber gets IMMEDIATE, its two neighbours get HIGH and every other page gets LOW.
     * For example, 5 sets page 5 to IMMEDIATE and pages 4 and 6 to HIGH. It matches on
     * PageTask.pageIndex, the remote page number, and has no effect before start or after the
     * queue is cleared.
     */
    public void prioritize(int pageNumber) {
        if (tasks == null || tasks.size() == 0) {
            return;
        }

        for (PageTask task : tasks) {
            if (task.pageIndex == pageNumber) {
                task.setPriority(FileDownload.Priority.IMMEDIATE);
            } else if (task.pageIndex == pageNumber - 1) {
                task.setPriority(FileDownload.Priority.HIGH);
            } else if (task.pageIndex == pageNumber + 1) {
                task.setPriority(FileDownload.Priority.HIGH);
            } else {
                task.setPriority(FileDownload.Priority.LOW);
            }
        }

        if (queue != null) {
            // Priorities are only stored on the downloads until the queue applies them.
            queue.applyPriorities();
        }
    }

    /**
     * Dropping tasks makes prioritize a no-op until the next start.
     */
    protected void clearQueue() {
        if (tasks != null) {
            tasks.clear();
            tasks = null;
        }

        if (queue != null) {
            queue.cancelAll();
            queue.release();
            queue = null;
        }
    }

    /**
     * Deletes every folder whose name before the first "_" equals the issue id, so all revisions
     * ("id", "id_2", ...) are removed.
     */
    public void clearCache() {
        if (issueSource != null) {
            File[] folders = storageDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    String[] split = f.getName().split("_");
                    return split[0].equals(issueSource.getId());
                }
            });

            for (File folder : folders) {
                if (folder != null && folder.exists()) {
                    DeviceUtils.deleteRecursively(folder);
                }
            }
        }
    }

    /**
     * Deletes leftover ".tmp" files in every revision folder of this issue, so interrupted
     * downloads start from scratch. Any exception is logged at debug level and swallowed.
     */
    public void cleanTempFiles() {
        if (issueSource != null) {
            try {
                if (storageDir != null) {
                    File[] folders = storageDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            String[] split = f.getName().split("_");
                            return split[0].equals(issueSource.getId());
                        }
                    });

                    for (File folder : folders) {
                        if (folder != null && folder.exists() && folder.isDirectory()) {

                            for (File file : folder.listFiles()) {
                                if (file != null && file.getName().endsWith(".tmp")) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
    }

    /**
     * Does nothing while a download is already marked as running. The counters are reset before
     * anything is queued, so callbacks of this run never see old values.
     */
    public void start() {
        if (issueSource == null || issueSource.isDownloading()) {
            return;
        }

        if (queue == null) {
            queue = new DownloadQueue();
        }

        this.pendingCount = new AtomicInteger();
        this.failedCount = new AtomicInteger();

        File dir = getIssueDir();

        // The folder must exist before the downloads write their temp files into it.
        dir.mkdirs();

        issueSource.setDownloading(true);

        // The field holds the PageTasks used by prioritize; the local list of the same name below
        // collects the FileDownloads that go into the queue.
        tasks = new ArrayList<PageTask>(issueSource.getPageCount());

        ArrayList<FileDownload> tasks = new ArrayList<FileDownload>();

        // Pages are loaded before they are read by index in the loop.
        issueSource.loadPages();

        // make sure to use local paths if available
        for (int i = 0; i < issueSource.getPageCount(); i++) {

            // get current page
            Page page = issueSource.getPage(i);

            // get page holding the remote urls
            Page pageFullUrl = issueSource.getRemotePage(i);

            PageTask task = new PageTask(i, dir, page, pageFullUrl);
            task.collectTasks(tasks);

            this.tasks.add(task);
        }

        // one task for each missing thumbnail, overlay and pdf file
        pendingCount.set(tasks.size());

        queue.enqueueAll(tasks);

        // With nothing to fetch no download reports, so completion is reported here.
        if (tasks.isEmpty()) {
            // Reports a ready count equal to the whole total, with completed true, which also
            // tears down the empty queue.
            notifyProgress(null);
        }
    }

    /**
     * Revision 1 or below uses the bare id; a higher revision adds it as a suffix. For example, id
     * "abc" with revision 3 gives "abc_3".
     */
    public File getIssueDir() {
        File dir;

        if (issueSource.getRevision() > 1) {
            dir = new File(storageDir, issueSource.getId() + "_" + issueSource.getRevision());
        } else {
            dir = new File(storageDir, issueSource.getId());
        }

        return dir;
    }

    /**
     * Holds up to three downloads for one page; a null field means that file is already local or
     * has no remote URL.
     */
    class PageTask {

        public int pageIndex;

        public FileDownload thumbnailTask = null;
        public FileDownload overlayTask = null;
        public FileDownload pdfTask = null;

        PageTask(int pageIndex, File dir, Page page, Page pageFullUrl) {
            // The field takes the remote page number, while the file names below use the pageIndex
            // parameter (the loop position), because the parameter hides the field inside this
            // constructor.
            this.pageIndex = pageFullUrl.getPageNumber();

            // Thumbnails start at NORMAL priority, while overlays and PDFs start at LOW; each kind
            // gets its own retry settings.
            if (page.getThumbnail() == null && pageFullUrl.getThumbnail() != null) {
                File file = new File(dir, String.format(Locale.UK, "thumbnail_%d.jpg.tmp", pageIndex));
                Uri uri = Uri.parse(pageFullUrl.getThumbnail());
                thumbnailTask = new FileDownload(uri)
                        .setRetrySettings(new RetrySettings(5000, 5, 1f))
                        .setDestination(Uri.fromFile(file))
                        .setPriority(FileDownload.Priority.NORMAL)
                        .setListener(createCallback(file));
            }

            if (page.getOverlay() == null && pageFullUrl.getOverlay() != null) {
                File file = new File(dir, String.format(Locale.UK, "overlay_%d.jpg.tmp", pageIndex));
                Uri uri = Uri.parse(pageFullUrl.getOverlay());
                overlayTask = new FileDownload(uri)
                        .setRetrySettings(new RetrySettings(10000, 5, 1f))
                        .setDestination(Uri.fromFile(file))
                        .setPriority(FileDownload.Priority.LOW)
                        .setListener(createCallback(file));
            }

            if (page.getPdf() == null && pageFullUrl.getPdf() != null) {
                File file = new File(dir, String.format(Locale.UK, "pdf_%d.pdf.tmp", pageIndex));
                Uri uri = Uri.parse(pageFullUrl.getPdf());
                pdfTask = new FileDownload(uri)
                        .setRetrySettings(new RetrySettings(20000, 5, 1f))
                        .setDestination(Uri.fromFile(file))
                        .setPriority(FileDownload.Priority.LOW)
                        .setListener(createCallback(file));
            }
        }

        /**
         * Appends only the downloads that exist, in the order thumbnail, overlay, PDF.
         */
        void collectTasks(ArrayList<FileDownload> tasks) {
            if (thumbnailTask != null) {
                tasks.add(thumbnailTask);
            }

            if (overlayTask != null) {
                tasks.add(overlayTask);
            }

            if (pdfTask != null) {
                tasks.add(pdfTask);
            }
        }

        /**
         * Thumbnails keep their initial priority; only the overlay and PDF downloads are changed.
         */
        void setPriority(FileDownload.Priority priority) {
            if (overlayTask != null) {
                overlayTask.setPriority(priority);
            }

            if (pdfTask != null) {
                pdfTask.setPriority(priority);
            }
        }
    }

}
