package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings the library of downloaded issues to version 2. Before version 2 the issue folders (named
 * like IssueDownloader's: id, or id_revision) lay on external storage in .Valnomex/package, beside
 * the credentials file; version 2 keeps them in the private storage IssueDownloader uses.
 */
public class LibraryManager {

    public enum Result { Success, Failed }

    protected Context context;

    /**
     * Answers Success when the library is at version 2 afterwards, Failed when some folder could
     * not be moved (so the next launch tries again). preferences are the app's settings, whose
     * valnomex_lib_version the caller updates on Success.
     */
    public void migrate(int previousVersion, SharedPreferences preferences, ValueCallback<Result> callback) {
        callback.onValue(migrateNow(previousVersion));
    }

    protected Result migrateNow(int previousVersion) {
        if (previousVersion >= 2) {
            return Result.Success;
        }
        try {
            File oldDir = Environment.getExternalStoragePublicDirectory(".Valnomex" + File.separatorChar + context.getPackageName());
            File[] folders = oldDir.listFiles();
            if (folders == null) {
                return Result.Success;
            }
            File storage = context.getDir("storage", Context.MODE_PRIVATE);
            boolean moved = true;
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    moved &= move(folder, new File(storage, folder.getName()));
                }
            }
            return moved ? Result.Success : Result.Failed;
        } catch (Exception e) {
            Logger.error(e);
            return Result.Failed;
        }
    }

    /** Renames, or copies then deletes across file systems; files already at the target stay. */
    private static boolean move(File from, File to) throws IOException {
        if (!to.exists() && from.renameTo(to)) {
            return true;
        }
        if (from.isDirectory()) {
            to.mkdirs();
            boolean moved = true;
            File[] children = from.listFiles();
            for (File child : children == null ? new File[0] : children) {
                moved &= move(child, new File(to, child.getName()));
            }
            return moved && from.delete();
        }
        if (!to.exists()) {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return from.delete();
    }
}
