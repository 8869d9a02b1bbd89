/*
 * Maps a File to its last-modified time in milliseconds; a missing file gives 0.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileModifiedTimeFunction implements ToLongFunction {
    @Override
    public long applyAsLong(Object object) {
        return ((File) object).lastModified();
    }
}
