/*
 * Receives download progress: files ready, the file, and completion.
 */
package unnamed;

import java.io.File;

public interface FileReadyListener {
    public void onFileReady(int readyCount, File file, boolean completed);

}
