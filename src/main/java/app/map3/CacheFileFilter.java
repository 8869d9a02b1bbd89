/*
 * Selects gzip cache files by name.
 */
package app.map3;

import java.io.File;
import java.io.FilenameFilter;

public final class CacheFileFilter implements FilenameFilter {
    public final String prefix;

    public CacheFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File directory, String filename) {
        // With an empty prefix, any .gz not starting with "z" passes; otherwise only .gz names
        // starting with the prefix.
        return filename.endsWith(".gz") && (prefix.isEmpty() ? !filename
            .startsWith("z")
            : filename.startsWith(prefix));
    }
}
