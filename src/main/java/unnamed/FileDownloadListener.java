package unnamed;

/**
 * Hears how one FileDownload ends: onComplete or onFailed, exactly once, on a download thread
 * (onFailed with status 1008 on the thread that cancelled it). statusCode is the HTTP status, 0
 * for a network or file error, 1008 when cancelled.
 */
public interface FileDownloadListener {

    void onComplete(FileDownload download);

    void onFailed(FileDownload download, int statusCode, String errorMessage);

    /** progress bytes written of count (-1 when unknown); status is the percentage or -1. */
    void onProgress(FileDownload download, long progress, long count, int status);
}
