package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the issues on the device, one Issue per id, in memory and in the issue table of
 * IssueDatabaseHelper, and loads from the server what a caller's flags ask for.
 * <p>
 * Flag bits of loadIssue and loadIssueById:
 * <ul>
 * <li>1 ({@link #REFRESH}): fetch the asked parts again even when held, so bookmark, revision and
 * articles are current; when that fails, parts already held still answer (reading offline).</li>
 * <li>2 ({@link #ARTICLES}): the articles, TOC categories, hotspots and dynamic content
 * (issue/articles), fetched when not held yet.</li>
 * <li>4 ({@link #PAGES}): the issue itself: name, revision, share url, bookmark and the pages'
 * urls (issue), fetched when not held yet.</li>
 * </ul>
 * Callers pass 0 for a row (what the device holds, no network), 2 to delete and for the TOC, 6 to
 * download (pages, and the articles to read offline) and 7 to open the reader.
 */
public class IssueManager {

    public static final int REFRESH = 1;
    public static final int ARTICLES = 2;
    public static final int PAGES = 4;

    private static IssueManager instance;

    private final Map<String, Issue> issues = new HashMap<>();
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private SQLiteDatabase db;

    public static synchronized IssueManager getInstance() {
        if (instance == null) {
            instance = new IssueManager();
        }
        return instance;
    }

    /** Opens the database and reads the issues saved in it. */
    public synchronized void initialize(Context context) {
        db = new IssueDatabaseHelper(context.getApplicationContext()).getWritableDatabase();
        Cursor c = db.query("issue", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                try {
                    Issue issue = new Issue(c, gson);
                    issues.put(issue.getId(), issue);
                } catch (RuntimeException e) {
                    Logger.error(e);
                }
            }
        } finally {
            c.close();
        }
    }

    /** The held issue whose pages are known, else null. */
    public synchronized Issue getIssue(String id) {
        Issue issue = issues.get(id);
        return issue != null && issue.getPageCount() > 0 ? issue : null;
    }

    private synchronized Issue obtain(String id, String name) {
        Issue issue = issues.get(id);
        if (issue == null) {
            issue = new Issue(id, name);
            issues.put(id, issue);
        }
        return issue;
    }

    void save(Issue issue) {
        SQLiteDatabase database = db;
        if (database != null) {
            try {
                database.insertWithOnConflict("issue", null, issue.toValues(gson), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (RuntimeException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Answers listener with the magazine's Issue once the parts flags ask for are held, or onError
     * with the error text (empty for no connection). Answers may come on a background thread.
     */
    public void loadIssue(Magazine magazine, int flags, ResultListener listener, ValueCallback<String> onError) {
        load(obtain(magazine.getId(), magazine.getTitle()), flags, listener, onError);
    }

    /** loadIssue for an issue known by its id only. */
    public void loadIssueById(String id, int flags, ResultListener listener, ValueCallback<String> onError) {
        load(obtain(id, null), flags, listener, onError);
    }

    private void load(final Issue issue, final int flags, final ResultListener listener, final ValueCallback<String> onError) {
        final boolean refresh = (flags & REFRESH) != 0;
        final int part = (flags & PAGES) != 0 ? PAGES : (flags & ARTICLES) != 0 ? ARTICLES : 0;
        if (part == 0) {
            if (!issue.isDownloading()) {
                issue.loadPages();
            }
            if (listener != null) {
                listener.onResult(issue);
            }
            return;
        }
        final boolean held = part == PAGES ? issue.getPageCount() > 0 : issue.getArticles() != null;
        final int rest = flags & ~part;
        if (held && !refresh) {
            load(issue, rest, listener, onError);
            return;
        }
        ValueCallback<String> onBody = new ValueCallback<String>() {
            @Override
            public void onValue(String body) {
                String error = apply(issue, part, body);
                if (error == null) {
                    load(issue, rest, listener, onError);
                } else {
                    fail(onError, error);
                }
            }
        };
        ValueCallback<String> onFailure = new ValueCallback<String>() {
            @Override
            public void onValue(String error) {
                if (held) {
                    load(issue, rest, listener, onError);
                } else {
                    fail(onError, error);
                }
            }
        };
        if (part == PAGES) {
            ApiClient.fetchIssue(issue.getId(), onBody, onFailure);
        } else {
            ApiClient.fetchIssueArticles(issue.getId(), onBody, onFailure);
        }
    }

    /** Takes a server body into issue and saves it; returns the error text, or null when done. */
    private String apply(Issue issue, int part, String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            int code = root.has("code") ? root.get("code").getAsInt() : 0;
            if (code != 100) {
                JsonElement message = root.get("message");
                return message != null && !message.isJsonNull() ? message.getAsString() : "Error " + code;
            }
            if (part == PAGES) {
                issue.applyIssue(root.getAsJsonObject("issue"), gson);
            } else {
                issue.applyArticles(root, gson);
            }
            save(issue);
            return null;
        } catch (RuntimeException e) {
            Logger.error(e);
            return "Error " + e.getMessage();
        }
    }

    private static void fail(ValueCallback<String> onError, String error) {
        if (onError != null) {
            onError.onValue(error == null ? "" : error);
        }
    }

    /** Pauses every running download (the app is closing). */
    public void stopAll() {
        List<Issue> all;
        synchronized (this) {
            all = new ArrayList<>(issues.values());
        }
        for (Issue issue : all) {
            if (issue.isDownloading()) {
                issue.pause();
            }
        }
    }
}
