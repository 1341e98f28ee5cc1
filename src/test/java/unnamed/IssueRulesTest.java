/*
 * Runs IssueDownloader and IssueManager under Robolectric against the StubServer that
 * TestApp.server() returns, whose files route builds page images and PDFs when they are requested.
 * The downloader test builds an Issue from inline JSON whose page URLs point at that route and
 * turns every progress callback into a string. It then checks the last report, the final file
 * names in the app's private "storage/77" folder, and that no report names a .tmp file. The
 * manager test points the server address property at a closed port, to see which answers come from
 * data already held, and restores it afterwards.
 */
package unnamed;

import android.content.Context;

import com.google.gson.JsonParser;
import com.valnomex.whitelabel.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** IssueDownloader's counts and temp files, and IssueManager's answers when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class IssueRulesTest {

    @Test
    public void downloaderCountsAndTempFiles() throws Exception {
        String files = TestApp.server().getBaseUrl() + "files/77/";
        Issue issue = new Issue("77", "Test");
        // Page 2's thumbnail path ends in "missing", which has neither a .png nor a .pdf ending,
        // so StubServer's file route answers it with 404. The three page 1 URLs get generated
        // files.
        issue.applyIssue(JsonParser.parseString("{pages:[{page_number:1,thumbnail:'" + files + "thumb/1.png',overlay:'" + files
                + "page/1.png',pdf:'" + files + "pdf/1.pdf'},{page_number:2,thumbnail:'" + files + "thumb/missing'}]}")
                .getAsJsonObject(), ReaderRulesTest.GSON);
        File dir = new File(RuntimeEnvironment.getApplication().getDir("storage", Context.MODE_PRIVATE), "77");
        dir.mkdirs();
        // A leftover .tmp file is planted before construction. The assertion just after the
        // IssueDownloader is built expects the constructor alone to delete it, before start()
        // runs.
        File leftover = new File(dir, "overlay_0.jpg.tmp");
        leftover.createNewFile();

        // Reports may arrive from download threads, hence the synchronized list. Each report is
        // the count, then the file name if there is one, then " done" when completed.
        final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        IssueDownloader downloader = new IssueDownloader(issue, (count, file, completed) ->
                reports.add(count + (file == null ? "" : " " + file.getName()) + (completed ? " done" : "")));
        assertFalse(leftover.exists());
        downloader.start();
        TestApp.idleUntil(() -> reports.size() == 4, 20000);

        // 6 files: 3 arrive under their final names, the missing one counts as failed; the last report ends it.
        assertEquals(5, Integer.parseInt(reports.get(3).split(" ")[0]));
        assertEquals(" done", reports.get(3).substring(reports.get(3).length() - 5));
        // Sorted because File.list() gives names in no fixed order. Page 1's files carry the
        // suffix _0.
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals("[overlay_0.jpg, pdf_0.pdf, thumbnail_0.jpg]", Arrays.toString(names));
        for (String report : reports) {
            assertFalse(report, report.contains(".tmp"));
        }

        // A start with every file already on disk reports the issue complete at once.
        Issue held = new Issue("77", "Test");
        held.applyIssue(JsonParser.parseString("{pages:[{page_number:1,thumbnail:'" + files + "thumb/1.png',overlay:'" + files
                + "page/1.png',pdf:'" + files + "pdf/1.pdf'}]}").getAsJsonObject(), ReaderRulesTest.GSON);
        reports.clear();
        // Same issue id and folder, so the three page 1 files from the first run are already on
        // disk. Asserted right after start() without idling, so the single report "3 done" is
        // expected before start() returns.
        new IssueDownloader(held, (count, file, completed) -> reports.add(count + (completed ? " done" : ""))).start();
        assertEquals(Arrays.asList("3 done"), reports);
    }

    @Test
    public void managerErrors() throws Exception {
        TestApp.server();
        // One slot shared by both callbacks: the Issue on success, the error text on failure. It
        // is set back to null before each call so the wait sees only the new answer.
        final Object[] answer = new Object[1];
        ResultListener onIssue = i -> answer[0] = i;
        ValueCallback<String> onError = e -> answer[0] = e;
        // StubServer has no issue 9999, so its issue route answers code 104 with "No such issue.",
        // which onError is expected to receive unchanged.
        IssueManager.getInstance().loadIssueById("9999", 4, onIssue, onError);
        TestApp.idleUntil(() -> answer[0] != null, 10000);
        assertEquals("No such issue.", answer[0]);
        answer[0] = null;
        // Loaded while the server is reachable, so that its pages are held for the offline calls
        // below. The answer itself is not checked.
        IssueManager.getInstance().loadIssueById("1003", 4, onIssue, onError);
        TestApp.idleUntil(() -> answer[0] != null, 10000);

        // Without a connection: a refresh answers with the pages held; what is not held yet is an empty error.
        String setting = System.getProperty("valnomex.server");
        // Nothing listens on port 1, so every request fails to connect instead of getting an HTTP
        // error.
        System.setProperty("valnomex.server", "http://127.0.0.1:1/api/v11/");
        try {
            answer[0] = null;
            IssueManager.getInstance().loadIssueById("1003", 5, onIssue, onError);
            TestApp.idleUntil(() -> answer[0] != null, 10000);
            assertEquals(4, ((Issue) answer[0]).getPageCount());
            answer[0] = null;
            IssueManager.getInstance().loadIssueById("1003", 2, onIssue, onError);
            TestApp.idleUntil(() -> answer[0] != null, 10000);
            assertEquals("", answer[0]);
        } finally {
            System.setProperty("valnomex.server", setting);
        }
    }
}
