/*
 * File filter that selects cache directories of an OfflineRouteCache other than the current one.
 */
package app.navigation4;

import java.io.File;
import java.io.FileFilter;

import offline.OfflineRouteCache;

// Accepts hash-named cache directories other than the one in use.
public final class CacheDirFilter implements FileFilter {
    public final OfflineRouteCache cacheStore;

    public CacheDirFilter(OfflineRouteCache cacheStore) {
        this.cacheStore = cacheStore;
    }

    @Override
    public final boolean accept(File file) {
        // Names must be exactly 64 lowercase hex characters; uppercase names and plain files are
        // rejected.
        if (file.isDirectory() && file.getName().matches("[0-9a-f]{64}")) {
            return !file.equals((File) cacheStore.distances);
        }
        return false;
    }
}
