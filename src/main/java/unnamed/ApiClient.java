package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnomex.whitelabel.firebase.FirebaseIdService;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.managers.store.model.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The publisher's API (server address: getBaseUrl()). Requests carry the current user's
 * credentials and HttpClient's headers. Every reply has a "code", 100 meaning success. Typed
 * results (settings, store, categories, search, guest accounts, nonces, receipts, unlocks) are
 * delivered on the main thread, failures included; a cancelled call delivers nothing. The raw issue
 * bodies of fetchIssue and fetchIssueArticles are delivered on OkHttp's thread.
 */
public final class ApiClient {
    private static final String TAG = "ApiClient";

    private ApiClient() { }

    /** Builds the result from a reply with code 100, or the failure result when json is null. */
    private interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    /** The server address setting; it always ends with '/'. */
    public static String getBaseUrl() {
        String url = System.getProperty("valnomex.server", "https://www.publisher.example/api/v11/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** Same question as DeviceUtils.isOnline. */
    public static boolean isNetworkAvailable(Context context) {
        return DeviceUtils.isOnline(context);
    }

    /** A request to a path under the base URL (or to an absolute URL) with the user's credentials. */
    private static Request.Builder request(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        Credentials user = LoginManager.getInstance().getCurrentUser();
        if (user != null && user.getUserId() != null && user.getToken() != null) {
            builder.header("X_VALNOMEX_USER_ID", user.getUserId());
            builder.header("X_VALNOMEX_USER_TOKEN", user.getToken());
        }
        return builder;
    }

    private static HttpUrl url(String pathOrUrl) {
        HttpUrl base = HttpUrl.parse(getBaseUrl());
        HttpUrl url = base != null && pathOrUrl != null ? base.resolve(pathOrUrl) : null;
        if (url == null) {
            throw new IllegalArgumentException("Bad url: " + pathOrUrl);
        }
        return url;
    }

    /** A form POST; null values are left out. */
    private static Request.Builder post(String path, String... namesAndValues) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                form.add(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return request(url(path)).post(form.build());
    }

    private static <T> T parse(Parser<T> parser, String body) {
        try {
            if (body != null) {
                JSONObject json = new JSONObject(body);
                if (json.optInt("code", -1) == 100) {
                    return parser.parse(json);
                }
                Log.w(TAG, "Server code " + json.optInt("code", -1));
            }
        } catch (Exception e) {
            Log.w(TAG, "Bad reply", e);
        }
        try {
            return parser.parse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> void deliver(final ValueCallback<T> callback, final T value) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onValue(value);
                }
            });
        }
    }

    /** Sends the request and delivers the parsed reply (or the failure result) on the main thread. */
    private static <T> Call call(Request.Builder request, final ValueCallback<T> callback, final Parser<T> parser) {
        return HttpClient.send(request.build(), new ValueCallback<String>() {
            @Override
            public void onValue(String body) {
                deliver(callback, parse(parser, body));
            }
        }, new ValueCallback<String>() {
            @Override
            public void onValue(String error) {
                Log.w(TAG, "Request failed: " + error);
                deliver(callback, parse(parser, null));
            }
        });
    }

    /** Hands the push token (when there is one) to the server with the settings request. */
    public static Call fetchSettings(ValueCallback<ApiResult<ReaderConfig>> callback) {
        Request.Builder request = request(url("settings"));
        if (FirebaseIdService.getToken() != null) {
            request.header("X_VALNOMEX_PUSH_TOKEN", FirebaseIdService.getToken());
        }
        return call(request, callback, new Parser<ApiResult<ReaderConfig>>() {
            @Override
            public ApiResult<ReaderConfig> parse(JSONObject json) throws Exception {
                ReaderConfig settings = json == null ? null
                        : DeviceUtils.fromJson(json.getJSONObject("settings").toString(), ReaderConfig.class);
                return new ApiResult<>(settings != null, settings);
            }
        });
    }

    /** Delivers the JSON text of the store object, or null on failure. */
    public static Call fetchStore(ValueCallback<String> callback) {
        return call(request(url("store")), callback, new Parser<String>() {
            @Override
            public String parse(JSONObject json) throws Exception {
                return json == null ? null : json.getJSONObject("store").toString();
            }
        });
    }

    /** url is a category's first or next url from the server. */
    public static Call fetchCategory(String url, ValueCallback<CategoryResponse> callback) {
        return call(request(url(url)), callback, new Parser<CategoryResponse>() {
            @Override
            public CategoryResponse parse(JSONObject json) throws Exception {
                if (json == null) {
                    return new CategoryResponse(false, null);
                }
                JSONObject category = json.optJSONObject("category");
                return new CategoryResponse(true,
                        category == null ? null : DeviceUtils.fromJson(category.toString(), Category.class));
            }
        });
    }

    public static Call fetchSearch(ValueCallback<SearchResponse> callback, String query, int limit) {
        HttpUrl url = url("search").newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        return call(request(url), callback, new Parser<SearchResponse>() {
            @Override
            public SearchResponse parse(JSONObject json) throws Exception {
                if (json == null) {
                    return new SearchResponse(false, null, null);
                }
                JSONArray array = json.optJSONArray("results");
                List<SearchMagazine> results = new ArrayList<>();
                if (array != null) {
                    results.addAll(Arrays.asList(DeviceUtils.fromJson(array.toString(), SearchMagazine[].class)));
                }
                return new SearchResponse(true, results, json.optString("message", null));
            }
        });
    }

    /** Delivers the reply (code, uid, token), or null when there is none. */
    public static void fetchGuestAccount(ValueCallback<JSONObject> callback) {
        HttpClient.send(post("user/guest").build(), new ValueCallback<String>() {
            @Override
            public void onValue(String body) {
                JSONObject json = null;
                try {
                    json = new JSONObject(body);
                } catch (Exception e) {
                    Log.w(TAG, "Bad guest reply", e);
                }
                deliver(callback, json);
            }
        }, new ValueCallback<String>() {
            @Override
            public void onValue(String error) {
                deliver(callback, (JSONObject) null);
            }
        });
    }

    public static void makeValnomexNonce(ValueCallback<NonceResponse> callback, String productId) {
        HttpClient.send(post("purchase/nonce", "product_id", productId).build(), new ValueCallback<String>() {
            @Override
            public void onValue(String body) {
                int code = -1;
                long nonce = 0;
                try {
                    JSONObject json = new JSONObject(body);
                    code = json.optInt("code", -1);
                    nonce = json.optLong("nonce", 0);
                } catch (Exception e) {
                    Log.w(TAG, "Bad nonce reply", e);
                }
                deliver(callback, new NonceResponse(code, nonce));
            }
        }, new ValueCallback<String>() {
            @Override
            public void onValue(String error) {
                deliver(callback, new NonceResponse(-1, 0));
            }
        });
    }

    /** Delivers the server's reply text (its code says whether the receipt was accepted), or null. */
    public static void verifyPurchase(final ValueCallback<String> callback, String signedData, String signature, long nonce) {
        HttpClient.send(post("purchase/verify", "signed_data", signedData, "signature", signature,
                "nonce", String.valueOf(nonce)).build(), new ValueCallback<String>() {
            @Override
            public void onValue(String body) {
                deliver(callback, body);
            }
        }, new ValueCallback<String>() {
            @Override
            public void onValue(String error) {
                deliver(callback, (String) null);
            }
        });
    }

    public static void unlockFreeIssue(ValueCallback<Boolean> callback, String valnomexId) {
        call(post("issue/unlock", "id", valnomexId), callback, new Parser<Boolean>() {
            @Override
            public Boolean parse(JSONObject json) {
                return json != null;
            }
        });
    }

    /** page is one-based. Nothing is reported back. */
    public static void postBookmark(String issueId, int page) {
        call(post("bookmark", "issue_id", issueId, "page", String.valueOf(page)), null, new Parser<Object>() {
            @Override
            public Object parse(JSONObject json) {
                return null;
            }
        });
    }

    /** The raw body of issue?id=; onError gets "" without a connection, else an error text. */
    public static void fetchIssue(String issueId, ValueCallback<String> onBody, ValueCallback<String> onError) {
        HttpClient.send(request(url("issue").newBuilder().addQueryParameter("id", issueId).build()).build(), onBody, onError);
    }

    /** The raw body of issue/articles?id=; onError as in fetchIssue. */
    public static void fetchIssueArticles(String issueId, ValueCallback<String> onBody, ValueCallback<String> onError) {
        HttpClient.send(request(url("issue/articles").newBuilder().addQueryParameter("id", issueId).build()).build(), onBody, onError);
    }
}
