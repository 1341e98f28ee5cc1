package unnamed;

/**
 * How a FileDownload retries: wait delayMs before the first retry, at most retries times, each
 * later wait multiplied by backoff (1 keeps it constant).
 */
public class RetrySettings {

    private final long delayMs;
    private final int retries;
    private final float backoff;

    public RetrySettings(long delayMs, int retries, float backoff) {
        this.delayMs = delayMs;
        this.retries = retries;
        this.backoff = backoff;
    }

    public long getDelayMs() { return delayMs; }
    public int getRetries() { return retries; }
    public float getBackoff() { return backoff; }
}
