/*
 * Accepts directory entries by file-name suffix, chosen by filterType: 0, 6 and 8 accept .json; 7
 * accepts .json except latest.json; 1, 3 and 5 accept .pending; 2 and 4 accept .record; 9, 10 and
 * every other value accept .gz.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;
import java.io.FilenameFilter;

public final class FileSuffixFilter implements FilenameFilter {
    public final int filterType;

    public FileSuffixFilter(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public boolean accept(File directory, String name) {
        switch (this.filterType) {
            case 0:
                return name.endsWith(".json");
            case 6:
                return name.endsWith(".json");
            case 7:
                // Excludes only the exact, case-sensitive name latest.json.
                return name.endsWith(".json") && !name.equals("latest.json");
            case 3:
                return name.endsWith(".pending");
            case 1:
                return name.endsWith(".pending");
            case 4:
                return name.endsWith(".record");
            case 2:
                return name.endsWith(".record");
            case 8:
                return name.endsWith(".json");
            case 5:
                return name.endsWith(".pending");
            case 10:
                return name.endsWith(".gz");
            case 9:
                return name.endsWith(".gz");
            default:
                return name.endsWith(".gz");
        }
    }
}
