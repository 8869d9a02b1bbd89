/*
 * Holds one disk cache item: its bytes, timestamp and fresh or pinned flags beside an AtomicFile
 * wrapping its file.
 */
package cn.zalleno.mapsdk.internal;

import android.util.AtomicFile;

import java.io.File;

public final class FileCacheEntry {
    public byte[] data;
    public long timestamp;
    public boolean fresh, pinned;
    public final AtomicFile file;

    public FileCacheEntry(File file) {
        this.file = new AtomicFile(file);
    }
}
