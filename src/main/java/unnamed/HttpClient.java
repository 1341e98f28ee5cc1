package unnamed;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one OkHttp client (also used by the image pipeline). Headers set with setHeader go on
 * every request it sends. Callbacks of get() run on OkHttp's thread.
 */
public final class HttpClient {
    private static final Map<String, String> headers = new ConcurrentHashMap<>();
    private static OkHttpClient client;

    private HttpClient() { }

    public static synchronized void init() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            for (Map.Entry<String, String> header : headers.entrySet()) {
                                builder.header(header.getKey(), header.getValue());
                            }
                            return chain.proceed(builder.build());
                        }
                    })
                    .build();
        }
    }

    public static OkHttpClient getClient() {
        init();
        return client;
    }

    /** A null value removes the header. Characters HTTP headers cannot carry become '?'. */
    public static void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value.replaceAll("[^\\x20-\\x7e]", "?"));
        }
    }

    /**
     * Sends request; onBody gets the body of a successful response, onError (if set) gets "" when
     * the server cannot be reached and an error text otherwise. A cancelled call reports nothing.
     */
    static Call send(Request request, final ValueCallback<String> onBody, final ValueCallback<String> onError) {
        Call call = getClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && onError != null) {
                    boolean offline = e instanceof UnknownHostException || e instanceof ConnectException;
                    onError.onValue(offline ? "" : String.valueOf(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body = null;
                String error;
                try {
                    body = response.body() != null ? response.body().string() : "";
                    error = response.isSuccessful() ? null : "HTTP " + response.code();
                } catch (IOException e) {
                    error = String.valueOf(e);
                } finally {
                    response.close();
                }
                if (call.isCanceled()) {
                    return;
                }
                if (error == null) {
                    onBody.onValue(body);
                } else if (onError != null) {
                    onError.onValue(error);
                }
            }
        });
        return call;
    }

    public static Call get(Object tag, String url, ValueCallback<String> onBody, ValueCallback<String> onError) {
        return send(new Request.Builder().url(url).tag(tag).build(), onBody, onError);
    }
}
