package unnamed;

/** A server reply reduced to whether it succeeded and the object it carried. */
public class ApiResult<T> {
    private final boolean success;
    private final T result;

    public ApiResult(boolean success, T result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
