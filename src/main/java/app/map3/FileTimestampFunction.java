/*
 * Maps a File to the timestamp stored for it in a shared map, as a long sort key.
 */
package app.map3;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

public final class FileTimestampFunction implements ToLongFunction {
    public final Map timestamps;

    public FileTimestampFunction(HashMap timestamps) {
        this.timestamps = timestamps;
    }

    @Override
    public final long applyAsLong(Object value) {
        File file = (File)value;
        // Unboxing throws NullPointerException for a file with no entry in the map.
        return (Long) this.timestamps.get(file);
    }
}
