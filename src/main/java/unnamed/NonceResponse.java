package unnamed;

/** Reply to a purchase nonce request: the server's code (100 success, 103 already subscribed, -1 no reply). */
public class NonceResponse {
    private final int statusCode;
    private final long nonce;

    public NonceResponse(int statusCode, long nonce) {
        this.statusCode = statusCode;
        this.nonce = nonce;
    }

    public boolean isSuccess() {
        return statusCode == 100;
    }

    public long getNonce() {
        return nonce;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
