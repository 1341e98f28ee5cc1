package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valnomex.helsingborgsdagblad.R;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.BuildConfig;

import java.io.File;
import java.util.Locale;

/**
 * Small device, text, view and JSON helpers used all over the app.
 */
public final class DeviceUtils {

    // The models mark their JSON fields with @Expose and name them with @SerializedName.
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private DeviceUtils() {
    }

    /** From bool/isTablet, which the resources set per screen size. */
    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** First letter upper-cased: "samsung" gives "Samsung". */
    public static String capitalize(String text) {
        if (isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Runs the task when online; otherwise tells the user there is no connection. */
    public static void checkNetworkAndRun(BaseActivity activity, Runnable task) {
        if (isOnline(activity)) {
            task.run();
        } else if (activity != null) {
            activity.showMessage(R.string.no_internet_connection);
        }
    }

    /** A mail composer intent with the fields of a mailto link; to and cc may list several addresses. */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (!isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, to.split("\\s*,\\s*"));
        }
        if (!isEmpty(cc)) {
            intent.putExtra(Intent.EXTRA_CC, cc.split("\\s*,\\s*"));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return intent;
    }

    public static float dpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The value the fraction t of the way from a to b. */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Hidden views stay in the layout (INVISIBLE), so bars that slide over the page move nothing. */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity != null && view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = view != null ? view : activity.getCurrentFocus();
            if (imm != null && focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** Throws Gson's JsonSyntaxException on malformed JSON; null JSON gives null. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** A model as JSON text, to hand it to a fragment that reads it back with fromJson. */
    public static String convert(Object object) {
        return toJson(object);
    }

    /** A dynamic-content type as a label: "startpage" gives "Startpage", "full_page" "Full page". */
    public static String getDisplayName(String type) {
        return isEmpty(type) ? "Unknown" : capitalize(type.replace('_', ' '));
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
