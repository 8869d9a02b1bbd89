// Stand-in for androidx.core.graphics.PathParser.PathDataNode (renamed app.path.PathCommand): one
// command of SVG path data, its letter (type) and its numbers (params).
package app.path;

import java.util.Arrays;

public final class PathCommand {
    public char type;
    public final float[] params;

    public PathCommand(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    public PathCommand(PathCommand source) {
        this.type = source.type;
        this.params = Arrays.copyOf(source.params, source.params.length);
    }
}
