package unnamed;

/** Receives one value when an operation finishes (a result, a response body, a page number...). */
public interface ValueCallback<T> {
    void onValue(T value);
}
