/*
 * Keeps one in-memory draft per file path, shared by every store made for that path, and hands
 * commits to a single background thread. Writes update the shared entry at once, and reads return
 * that pending copy in place of the file, so readers see the latest write while the commit task
 * waits.
 */
package cn.zalleno.mapsdk.internal;

import app.navigation2.NamedThreadFactory;
import tasks.DraftCommitTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FileDraftStore {
    public static final HashMap<String, FileCacheEntry> drafts = new HashMap<>();
    public static final ExecutorService writer = Executors.newSingleThreadExecutor(
            new NamedThreadFactory(5));
    public final FileCacheEntry draft;
    public boolean dirty;

    public FileDraftStore(File file) {
        synchronized (drafts) {
            // Keying by absolute path lets different File objects for the same file share one
            // entry and one lock.
            draft = drafts.computeIfAbsent(file.getAbsolutePath(), ignored -> new FileCacheEntry(file));
        }
    }

    public byte[] readBytes() throws IOException {
        synchronized (draft) {
            if (draft.fresh) {
                if (draft.data == null) {
                    throw new FileNotFoundException("No collection draft");
                }
                // A copy is returned so callers cannot alter the shared buffer, and fresh with
                // null data is reported as a missing file.
                return draft.data.clone();
            }
            return draft.file.readFully();
        }
    }

    public void writeBytes(byte[] bytes) {
        synchronized (draft) {
            draft.data = bytes;
            draft.fresh = true;
            draft.timestamp++;
            // pinned stops further scheduling, so several writes before the commit runs queue only
            // one task. The array is kept without copying.
            if (!draft.pinned) {
                draft.pinned = true;
                writer.execute(new DraftCommitTask(16, draft));
            }
        }
    }
}
