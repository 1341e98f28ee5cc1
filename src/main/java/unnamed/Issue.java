package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An issue as the device holds it: what the server said about it (pages, articles, hotspots,
 * dynamic content) and what is on disk. IssueManager keeps one instance per id and saves it in the
 * issue table. Observers hear IssueUpdate, ArticleEvent and ArticleRemovedEvent, possibly on a
 * background thread.
 */
public class Issue extends Observable implements FileReadyListener {

    static final Type PAGES = new TypeToken<List<Page>>() {}.getType();
    static final Type ARTICLES = new TypeToken<List<Article>>() {}.getType();
    static final Type CATEGORIES = new TypeToken<List<TocCategory>>() {}.getType();
    static final Type HOTSPOTS = new TypeToken<List<Hotspot>>() {}.getType();
    static final Type CONTENTS = new TypeToken<List<DynamicContent>>() {}.getType();
    private static final Pattern FILE_NAME = Pattern.compile("(thumbnail|overlay|pdf)_(\\d+)\\..*");

    /** The one-based page the reader opens at; page 1 when the server keeps no bookmark. */
    public static class Bookmark {
        private final int page;

        Bookmark(int page) { this.page = page; }

        public int getPage() { return page > 0 ? page : 1; }
    }

    private final String id;
    private String name;
    private int revision = 1;
    private int bookmark;
    private String shareUrl;
    private List<Page> remotePages = new ArrayList<>();
    private List<Page> pages = new ArrayList<>();
    private List<Article> articles;
    private List<TocCategory> categories;
    private List<Hotspot> hotspots;
    private List<DynamicContent> dynamicContents;
    private volatile int progress;
    private volatile boolean downloading;
    private IssueDownloader downloader;

    Issue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Restores a row of the issue table. */
    Issue(Cursor c, Gson gson) {
        this(c.getString(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("name")));
        revision = Math.max(1, c.getInt(c.getColumnIndexOrThrow("asset_version")));
        bookmark = c.getInt(c.getColumnIndexOrThrow("bookmark"));
        shareUrl = c.getString(c.getColumnIndexOrThrow("share_url"));
        List<Page> list = gson.fromJson(c.getString(c.getColumnIndexOrThrow("download_pages")), PAGES);
        remotePages = list == null ? new ArrayList<Page>() : list;
        dynamicContents = gson.fromJson(c.getString(c.getColumnIndexOrThrow("dynamic_content")), CONTENTS);
        if (c.getInt(c.getColumnIndexOrThrow("xform_capable")) == 1) {
            articles = gson.fromJson(c.getString(c.getColumnIndexOrThrow("xform_texts")), ARTICLES);
            categories = gson.fromJson(c.getString(c.getColumnIndexOrThrow("xform_categories")), CATEGORIES);
            hotspots = gson.fromJson(c.getString(c.getColumnIndexOrThrow("xform_hotspots")), HOTSPOTS);
        }
        loadPages();
    }

    /** The row of the issue table; xform_capable says whether the articles were loaded. */
    synchronized ContentValues toValues(Gson gson) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        v.put("asset_version", revision);
        v.put("end_page", getPageCount());
        v.put("bookmark", bookmark);
        v.put("share_url", shareUrl);
        v.put("download_pages", gson.toJson(remotePages, PAGES));
        v.put("progress", progress);
        v.put("is_downloading", 0);
        v.put("dynamic_content", gson.toJson(dynamicContents, CONTENTS));
        v.put("xform_capable", articles != null ? 1 : 0);
        v.put("xform_texts", gson.toJson(articles, ARTICLES));
        v.put("xform_categories", gson.toJson(categories, CATEGORIES));
        v.put("xform_hotspots", gson.toJson(hotspots, HOTSPOTS));
        return v;
    }

    /** Takes the server's "issue" object: name, revision, share url, bookmark and pages. */
    synchronized void applyIssue(JsonObject o, Gson gson) {
        name = string(o, "name", name);
        int newRevision = o.has("revision") ? Math.max(1, o.get("revision").getAsInt()) : revision;
        if (newRevision != revision && articles != null) {
            clearArticles();
        }
        revision = newRevision;
        shareUrl = string(o, "share_url", shareUrl);
        bookmark = o.has("bookmark") && !o.get("bookmark").isJsonNull() ? o.get("bookmark").getAsInt() : 0;
        List<Page> list = gson.fromJson(o.get("pages"), PAGES);
        remotePages = list == null ? new ArrayList<Page>() : list;
        loadPages();
    }

    /** Takes the server's articles body: articles, categories, hotspots and dynamic content. */
    void applyArticles(JsonObject o, Gson gson) {
        List<Hotspot> loaded;
        synchronized (this) {
            List<Article> list = gson.fromJson(o.get("articles"), ARTICLES);
            articles = list == null ? new ArrayList<Article>() : list;
            categories = gson.fromJson(o.get("categories"), CATEGORIES);
            hotspots = gson.fromJson(o.get("hotspots"), HOTSPOTS);
            dynamicContents = gson.fromJson(o.get("dynamic_content"), CONTENTS);
            loaded = hotspots;
        }
        setChanged();
        notifyObservers(new ArticleEvent(id, loaded));
    }

    /** Forgets articles, categories and hotspots (a new revision has others). */
    void clearArticles() {
        synchronized (this) {
            articles = null;
            categories = null;
            hotspots = null;
        }
        setChanged();
        notifyObservers(new ArticleRemovedEvent(id));
    }

    private static String string(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private synchronized IssueDownloader downloader() {
        if (downloader == null) {
            downloader = new IssueDownloader(this, this);
        }
        return downloader;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public int getRevision() { return revision; }
    public String getShareUrl() { return shareUrl; }
    public Bookmark getBookmark() { return new Bookmark(bookmark); }

    /** Known once the issue was loaded from the server; 0 before. */
    public synchronized int getPageCount() { return remotePages.size(); }

    /** The pages with the local paths of the files on disk (null fields for missing files). */
    public synchronized List<Page> getPages() { return pages; }

    /** Zero-based; null outside the issue. */
    public synchronized Page getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    /** The same page with the server's urls; null outside the issue. */
    public synchronized Page getRemotePage(int index) {
        return index >= 0 && index < remotePages.size() ? remotePages.get(index) : null;
    }

    /**
     * Looks on disk for every page's thumbnail, overlay and PDF. Unless a download runs, progress
     * becomes what IssueDownloader would count: pageCount x 3 less the files missing that the
     * server has, or 0 while nothing of the issue is on disk.
     */
    public synchronized void loadPages() {
        File dir = downloader().getIssueDir();
        List<Page> local = new ArrayList<>(remotePages.size());
        int missing = 0, present = 0;
        for (int i = 0; i < remotePages.size(); i++) {
            Page r = remotePages.get(i);
            String[] paths = {file(dir, "thumbnail_%d.jpg", i), file(dir, "overlay_%d.jpg", i), file(dir, "pdf_%d.pdf", i)};
            String[] urls = {r.getThumbnail(), r.getOverlay(), r.getPdf()};
            for (int k = 0; k < 3; k++) {
                if (paths[k] != null) present++;
                else if (urls[k] != null) missing++;
            }
            local.add(new Page(r.getPageNumber(), paths[0], paths[1], paths[2]));
        }
        pages = local;
        if (!downloading) {
            progress = present == 0 ? 0 : remotePages.size() * 3 - missing;
        }
    }

    private static String file(File dir, String format, int index) {
        File f = new File(dir, String.format(Locale.UK, format, index));
        return f.isFile() ? f.getAbsolutePath() : null;
    }

    /** Files of the issue ready, out of getPageCount() x 3. */
    public int getProgress() { return progress; }

    public boolean isDownloading() { return downloading; }

    public void setDownloading(boolean downloading) { this.downloading = downloading; }

    /** Fetches what is missing on disk; does nothing while downloading or when all is there. */
    public void download() {
        synchronized (this) {
            if (downloading || remotePages.isEmpty()) {
                return;
            }
            loadPages();
            if (progress >= getPageCount() * 3) {
                return;
            }
            downloader().start();
        }
        notifyUpdate(IssueUpdate.Type.State, null);
    }

    public void pause() {
        downloader().stop();
        loadPages();
        IssueManager.getInstance().save(this);
        notifyUpdate(IssueUpdate.Type.State, null);
    }

    /** Stops any download and removes the issue's files; progress goes back to 0. */
    public void delete() {
        downloader().stop();
        downloader().clearCache();
        synchronized (this) {
            loadPages();
            progress = 0;
        }
        IssueManager.getInstance().save(this);
        notifyUpdate(IssueUpdate.Type.State, null);
    }

    /** The reader's zero-based page: its files and its neighbours' are fetched first. */
    public void setCurrentPage(int page) {
        Page remote = getRemotePage(page);
        if (remote != null && downloading) {
            downloader().prioritize(remote.getPageNumber());
        }
    }

    public synchronized List<Article> getArticles() { return articles; }
    public synchronized List<TocCategory> getCategories() { return categories; }
    public synchronized List<Hotspot> getHotspots() { return hotspots; }
    public synchronized List<DynamicContent> getDynamicContents() { return dynamicContents; }

    /** The dynamic content of the one-based page number; empty when there is none. */
    public synchronized List<DynamicContent> getDynamicContent(int page) {
        if (dynamicContents == null) {
            return Collections.emptyList();
        }
        List<DynamicContent> list = new ArrayList<>();
        for (DynamicContent content : dynamicContents) {
            if (content.getPage() == page) list.add(content);
        }
        return list;
    }

    /** IssueDownloader's report: a file arrived (or failed, file null); completed ends the download. */
    @Override
    public void onFileReady(int readyCount, File file, boolean completed) {
        IssueUpdate.Type type = IssueUpdate.Type.State;
        Integer index = null;
        synchronized (this) {
            progress = readyCount;
            Matcher m = file == null ? null : FILE_NAME.matcher(file.getName());
            if (m != null && m.matches()) {
                index = Integer.valueOf(m.group(2));
                Page p = getPage(index);
                if (p != null) {
                    String path = file.getAbsolutePath();
                    if (m.group(1).equals("thumbnail")) {
                        type = IssueUpdate.Type.Thumbnail;
                        p = new Page(p.getPageNumber(), path, p.getOverlay(), p.getPdf());
                    } else if (m.group(1).equals("overlay")) {
                        type = IssueUpdate.Type.Overlay;
                        p = new Page(p.getPageNumber(), p.getThumbnail(), path, p.getPdf());
                    } else {
                        type = IssueUpdate.Type.Pdf;
                        p = new Page(p.getPageNumber(), p.getThumbnail(), p.getOverlay(), path);
                    }
                    pages.set(index, p);
                }
            }
            if (completed) {
                downloading = false;
            }
        }
        if (completed) {
            IssueManager.getInstance().save(this);
        }
        notifyUpdate(type, index);
    }

    private void notifyUpdate(IssueUpdate.Type type, Integer index) {
        setChanged();
        notifyObservers(new IssueUpdate(this, type, index));
    }
}
