/*
 * Collects reading analytics for a magazine viewer and sends them as Google Analytics hits to an
 * app tracker and a global tracker, each built lazily from ids in the reader settings.
 * onMagazineOpened resets the per-magazine state, starts the magazine and page timers and loads
 * the page-to-article title map. setCurrentPage then turns each page change into page-time and
 * article-time timing hits, and onPause reports the running timings. Hits go through sendAll or
 * sendGlobal into sendOrQueue, which keeps a hit in pendingHits when its tracker cannot be built
 * yet, until sendPending retries it. init must run before getInstance returns anything but null.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GoogleAnalyticsManager {

    /**
     * Set only by init; until then getInstance logs an error and returns null.
     */
    private static GoogleAnalyticsManager instance;
    /**
     * Keys of the trackers cache: APP and GLOBAL take their ids from the settings, while DEBUG
     * uses a fixed id in getTracker.
     */
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        DEBUG_TRACKER
    }
    /**
     * magazineTitle is the category of every timing hit. pageTitle is the article title of the
     * current page, and lastPageTitle is the title before the latest page change; comparing the
     * two detects a move into another article.
     */
    private String magazineTitle, pageTitle, lastPageTitle;
    /**
     * Zero-based page index mapped to an article title, with an entry only on each article's first
     * page, so lookups walk backwards. Null when the issue has no articles.
     */
    SparseArray<String> pageTitles;
    /**
     * Set by onMagazineOpened and not cleared in this class; it selects the label of header-tap
     * events.
     */
    boolean magazineOpened = false;
    boolean active = false;

    private final GoogleAnalytics analytics;
    /**
     * Trackers built by getTracker; a type whose tracker could not be built is left out, so the
     * next lookup tries again.
     */
    private HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Hits whose tracker was unavailable when they were sent, each paired with its tracker type;
     * drained by sendPending.
     */
    private ArrayList<PendingHit> pendingHits = new ArrayList<>();

    /**
     * Each start() begins a fresh interval from zero, so restarting a timer is how one measured
     * period ends and the next begins.
     */
    private Stopwatch pageTimer, articleTimer, magazineTimer;
    /**
     * Page whose time pageTimer is measuring; -1 means none yet, which suppresses the page-time
     * hit on the first page change.
     */
    private int timedPage = -1;
    /**
     * Last page passed to setCurrentPage, kept so that repeated calls with the same page are
     * ignored.
     */
    private int currentPage = -1;

    private GoogleAnalyticsManager(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        // The local dispatch period is in seconds, so queued hits go out about every 20 seconds
        // unless onPause dispatches them sooner.
        analytics.setLocalDispatchPeriod(20);
        analytics.setDryRun(false);

        // All three timers exist from construction on, so the tracking methods use them without
        // null checks.
        pageTimer = new Stopwatch();
        articleTimer = new Stopwatch();
        magazineTimer = new Stopwatch();

        if (analytics.isDryRunEnabled()) {
            Logger.info("GoogleAnalyticsManager", "Google Analytics is running in dry mode.");
        }
    }

    /**
     * Returns the cached tracker, or builds one from the settings id for the type. An empty app or
     * global id returns null and caches nothing, so the settings are read again next time. Every
     * tracker returned is configured again on each call: advertising id collection off, secure
     * transport, and the client id set to the logged-in user's id or cleared. A login or logout
     * therefore applies to the very next hit.
     */
    private Tracker getTracker(TrackerType trackerType) {
        Tracker tracker = trackers.get(trackerType);
        if (!trackers.containsKey(trackerType) || tracker == null) {
            ReaderConfig settings = SettingsManager.getInstance().getSettings(true);
            switch (trackerType) {
                case APP_TRACKER:
                    String trackerId = settings.getAppTrackerId();
                    if (TextUtils.isEmpty(trackerId)) {
                        return null;
                    }
                    tracker = analytics.newTracker(trackerId);
                    break;
                case GLOBAL_TRACKER:
                    String globalTrackerId = settings.getGlobalTrackerId();
                    if (TextUtils.isEmpty(globalTrackerId)) {
                        return null;
                    }
                    tracker = analytics.newTracker(globalTrackerId);
                    break;
                case DEBUG_TRACKER:
                    tracker = analytics.newTracker("UA-00000000-0");
                    break;
                default: break;
            }

            trackers.put(trackerType, tracker);
        }
        tracker = trackers.get(trackerType);
        if (tracker != null) {
            tracker.enableAdvertisingIdCollection(false);
            tracker.setUseSecure(true);

            if (LoginManager.getInstance().isLoggedIn(Credentials.AccountType.User)) {
                tracker.setClientId(LoginManager.getInstance().getCurrentUser().getUserId());
            } else {
                tracker.setClientId(null);
            }
        } else {
            // Dropping a null entry keeps the cache from holding a missing tracker, so the next
            // call tries to build it again.
            trackers.remove(trackerType);
        }

        return tracker;
    }

    public static GoogleAnalyticsManager getInstance() {
        if (instance == null) {
            Logger.error("Error calling GoogleAnalyticsManager.getInstance() before GoogleAnalyticsManager.init()");
        }
        return instance;
    }

    /**
     * Sends a "Page Time" timing hit labelled with the page index. It is sent only when a magazine
     * title is set, the page is not -1 and the time lies between 1500 and 3,600,000 ms. For
     * example, 900 ms is dropped and 4000 ms is sent.
     */
    private void sendPageTime(int pageNumber, long timeMs) {
        if (TextUtils.isEmpty(magazineTitle)){
            Logger.warn("GoogleAnalyticsManager", "The magazineTitle is empty! Did the magazine load correctly?");
        } else {
            if (pageNumber != -1) {
                // Only log page times between 1.5 seconds and one hour.
                if (timeMs >= 1500 && timeMs <= 1000 * 60 * 60) {
                    sendAll(new HitBuilders.TimingBuilder("Page Time", magazineTitle, timeMs).setLabel(String.valueOf(pageNumber)).build());
                }
            } else {
                Logger.warn("GoogleAnalyticsManager", "Trying to send a page hit with pageNumber -1!");
            }
        }
    }

    /**
     * Only the first call creates the instance; the context of any later call is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new GoogleAnalyticsManager(context);
        }
    }

    /**
     * Sends an "Article Time" hit labelled with the article title. It needs a magazine title and a
     * non-empty article title, and the time must lie between 2000 ms and 72,000,000 ms (20 hours).
     */
    private void sendArticleTime(String title, long timeMs) {
        if (TextUtils.isEmpty(magazineTitle)) {
            Logger.warn("GoogleAnalyticsManager", "The magazineTitle is null! Did the magazine load correctly?");
        } else {
            if (!TextUtils.isEmpty(title)) {
                if (timeMs >= 2000 && timeMs <= 1000 * 60 * 60 * 20) {
                    sendAll(new HitBuilders.TimingBuilder("Article Time", magazineTitle, timeMs).setLabel(title).build());
                }
            } else {
                Logger.warn("GoogleAnalyticsManager", "Trying to send an article hit with null title!");
            }
        }
    }

    /**
     * The tracker is looked up before the hit is checked, so a null hit still builds the tracker
     * but is neither sent nor queued. When no tracker can be built, the hit waits in pendingHits
     * for sendPending.
     */
    private void sendOrQueue(Map<String, String> hit, TrackerType trackerType) {
        Tracker tracker = getTracker(trackerType);
        if (hit != null) {
            if (tracker != null) {
                tracker.send(hit);
            } else {
                pendingHits.add(new PendingHit(hit, trackerType));
            }
        }
    }

    /**
     * Walks down from pageNumber to the nearest lower index that has an entry, so every page of an
     * article gets that article's title. With titles at 0 and 4, page 6 checks 6, 5 and 4 and
     * returns the title at 4. Returns null when there is no map or no entry at or below the page,
     * including negative pages.
     */
    private String findPageTitle(int pageNumber) {
        String pageTitle = null;
        if (pageTitles != null) {
            pageTitle = pageTitles.get(pageNumber);
            if (pageTitle == null) {
                while (pageNumber >= 0) {
                    pageTitle = pageTitles.get(pageNumber);
                    if (pageTitle != null) {
                        break;
                    } else {
                        pageNumber--;
                    }
                }
            }
        }
        return pageTitle;
    }

    /**
     * A queued hit together with the tracker it was meant for, so that sendPending can route it to
     * the same tracker later.
     */
    class PendingHit {
        public Map<String, String> hits;
        public TrackerType trackerType;
        public PendingHit(Map<String, String> hits, TrackerType trackerType) {
            this.hits = hits;
            this.trackerType = trackerType;
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values (1 is Sunday, 7 is Saturday) to English names. Any other
     * value logs a warning and returns null, which callers treat as a reason to skip the Day
     * event.
     */
    private String dayName(int dayOfWeek) {
        switch (dayOfWeek) {
            case 1: return "Sunday";
            case 2: return "Monday";
            case 3: return "Tuesday";
            case 4: return "Wednesday";
            case 5: return "Thursday";
            case 6: return "Friday";
            case 7: return "Saturday";
            default:
                Logger.warn("dayOfTheWeek() returns null! Value: " + String.valueOf(dayOfWeek));
        }
        return null;
    }

    /**
     * Reports how long each timer has run since its last start. Page and article times pass
     * through the range checks of their send methods, and magazine time is sent only between 3000
     * ms and 14,400,000 ms (4 hours), labelled with the magazine title.
     */
    private void sendTimings() {
        if (pageTimer != null) {
            sendPageTime(timedPage, pageTimer.getElapsed());
        }
        if(articleTimer != null) {
            sendArticleTime(pageTitle, articleTimer.getElapsed());
        }
        if(magazineTimer != null && !TextUtils.isEmpty(magazineTitle) && magazineTimer.getElapsed() >=  3000 && magazineTimer.getElapsed() <=  1000 * 60 * 60 * 4)  {
            sendAll(new HitBuilders.TimingBuilder("Magazine Time", magazineTitle, magazineTimer.getElapsed()).setLabel(magazineTitle).build());
        }
    }

    /**
     * Ignores a repeat of the current page. When the new page's article title differs from the
     * previous one, the old article's time is sent and the article timer restarts. When the page
     * differs from timedPage, that page's time is sent and the page timer restarts. For example,
     * moving from page 2 to page 3 inside one article sends only the page time for 2.
     */
    public void setCurrentPage(int pageNumber) {

        if (pageNumber != currentPage) {

            currentPage = pageNumber;

            if (pageTitles != null) {
                // This is the first page seen since the titles were loaded, so both titles are
                // taken from it and no article switch is reported.
                if (pageTitle == null || lastPageTitle == null) {
                    if (pageNumber != -1) {
                        pageTitle = findPageTitle(pageNumber);
                        lastPageTitle = pageTitle;
                    }
                } else {

                    pageTitle = findPageTitle(pageNumber);
                }

                // For example, if lastPageTitle is "News" and the new page maps to "Sport", "News"
                // gets its article time and the timer starts over for "Sport".
                if (pageTitle != null && lastPageTitle != null && !pageTitle.equals(lastPageTitle)) {
                    sendArticleTime(lastPageTitle, articleTimer.getElapsed());
                    articleTimer.start();
                }
                lastPageTitle = pageTitle;
            }

            // The page timer was already started in onMagazineOpened, so the first real page keeps
            // timing from the moment the magazine opened.
            if (timedPage != -1 && timedPage != pageNumber) {
                sendPageTime(timedPage, pageTimer.getElapsed());
                pageTimer.start();
            }

            timedPage = pageNumber;
        }
    }

    public void trackDynamicContentClick(DynamicContent content) {
        // The UK locale fixes how the page number is formatted on every device. The label holds
        // the content type's display name, the quoted content name, the magazine title and the
        // page.
        String label = String.format(Locale.UK, "%s Ad \"%s\" in %s, Page: %d", DeviceUtils.getDisplayName(content.getType()), content.getName(), magazineTitle, content.getPage());
        sendAll(new HitBuilders.EventBuilder("Dynamic Content", "Clicked").setLabel(label).build());
    }

    /**
     * Article page numbers are one-based and stored at index page-1, so an article on page 1 sits
     * at index 0. A later article with the same page number overwrites the earlier one. A null or
     * empty list leaves the map null and the article timer untouched, so setCurrentPage then
     * tracks no article times.
     */
    public void setPageTitles(List<Article> articles) {
        pageTitles = null;
        if (articles != null && !articles.isEmpty()) {
            pageTitles = new SparseArray<>();
            for (Article article : articles) {
                pageTitles.put(article.getPageNumber() - 1, article.getPageTitle());
            }

            // If a page is already being timed, its article title is looked up at once so the next
            // page change compares against it.
            if (timedPage != -1) {
                pageTitle = findPageTitle(timedPage);
            }
            articleTimer.start();
        }

    }

    /**
     * The same hit goes to the app and the global tracker, and each is queued on its own when its
     * tracker is missing.
     */
    public void sendAll(Map<String, String> hits) {
        sendOrQueue(hits, TrackerType.APP_TRACKER);
        sendOrQueue(hits, TrackerType.GLOBAL_TRACKER);
    }

    /**
     * Besides resetting the per-magazine state, this sends up to four "Magazine Opened" events:
     * the name (skipped without a title), the weekday, an hour slot and the month and day.
     */
    public void onMagazineOpened(Issue issue) {
        magazineTitle = issue.getName();
        magazineOpened = true;
        active = true;

        // Reset before setPageTitles, which reads timedPage and restarts the article timer. The
        // current page is forgotten too, so the new magazine's first page is always taken.
        pageTitle = null;
        lastPageTitle = null;
        timedPage = -1;
        currentPage = -1;
        magazineTimer.start();
        pageTimer.start();

        setPageTitles(issue.getArticles());

        // Send magazines opened to both app and global GA.
        if (!TextUtils.isEmpty(magazineTitle)) {
            sendAll(new HitBuilders.EventBuilder("Magazine Opened", "Name").setLabel(magazineTitle).build());
        }

        // Set current date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        String day = dayName(calendar.get(Calendar.DAY_OF_WEEK));
        if (day != null) {
            sendAll(new HitBuilders.EventBuilder("Magazine Opened", "Day").setLabel(day).build());
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The end of the slot wraps with % 24, so hour 23 gives "23:00-00:00".
        sendAll(new HitBuilders.EventBuilder("Magazine Opened", "Time").setLabel(String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour, (hour+1)%24)).build());

        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from zero, hence the +1; the 5th of March becomes "03/05".
        int month = calendar.get(Calendar.MONTH) + 1;
        sendAll(new HitBuilders.EventBuilder("Magazine Opened", "Date").setLabel(String.format(Locale.ENGLISH, "%02d/%02d", month, day_of_month)).build());
    }

    /**
     * The hotspot page is one-based, so page-1 finds its article title. The label reads magazine
     * title, article title if any, "Page: n", then " - title" if a title is given, for example
     * "Mag, Sport, Page: 5 - Video". The target file name becomes the event action.
     */
    public void trackHotspot(Hotspot hotspot, String targetFileName, String title) {

        String hotspotName = magazineTitle;
        String pageTitle = findPageTitle(hotspot.getPage() - 1);
        if (!TextUtils.isEmpty(pageTitle)) {
            hotspotName += ", " + pageTitle;
        }
        hotspotName += ", Page: " + hotspot.getPage();

        if (!TextUtils.isEmpty(title)) {
            hotspotName += " - " + title;
        }
        sendAll(new HitBuilders.EventBuilder("Hotspot", targetFileName).setLabel(hotspotName).build());
    }

    /**
     * Retries each queued hit on its own tracker. Sent hits are removed through the iterator, and
     * hits whose tracker is still missing stay queued for the next call.
     */
    public void sendPending() {
        if (!pendingHits.isEmpty()) {
            Logger.info("GoogleAnalyticsManager", "Attempting to send " + pendingHits.size() + " pending hit" + (pendingHits.size() > 1 ? "s" : ""));

            Iterator<PendingHit> it = pendingHits.iterator();
            while (it.hasNext()) {
                try {
                    PendingHit hit = it.next();
                    Tracker tracker = getTracker(hit.trackerType);
                    if (tracker != null) {
                        tracker.send(hit.hits);
                        it.remove();
                    }
                } catch (ConcurrentModificationException exc) {
                    // Ignored; keep going through the remaining hits.
                }
            }
        }
    }

    /**
     * Sends to the global tracker only, queueing the hit if that tracker is missing.
     */
    public void sendGlobal(Map<String, String> hits) {
        sendOrQueue(hits, TrackerType.GLOBAL_TRACKER);
    }

    /**
     * Reports the running timings, then asks the library to dispatch queued hits now rather than
     * waiting for the 20-second period.
     */
    public void onPause() {
        active = false;
        sendTimings();
        analytics.dispatchLocalHits();
    }

    /**
     * Sends the tap event with a label that depends on whether a magazine has been opened,
     * followed by weekday and hour-slot events built the same way as in onMagazineOpened.
     */
    public void trackHeaderTap() {
        if (magazineOpened) {
            sendAll(new HitBuilders.EventBuilder("Header Tapped", "Tapped").setLabel("Tapped after reading a magazine.").build());
        } else {
            sendAll(new HitBuilders.EventBuilder("Header Tapped", "Tapped").setLabel("Tapped before reading a magazine.").build());
        }

        // Set current date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        String day = dayName(calendar.get(Calendar.DAY_OF_WEEK));
        if (day != null) {
            sendAll(new HitBuilders.EventBuilder("Header Tapped", "Day").setLabel(day).build());
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;

        sendAll(new HitBuilders.EventBuilder("Header Tapped", "Time").setLabel(String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour, (hour + 1) % 24)).build());
    }
}
