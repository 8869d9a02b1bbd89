// Stand-in for androidx.emoji2.text.TypefaceEmojiRasterizer (R8 name v_2): one emoji's metadata.
// a is its code point, field c its cached glyph check (low two bits: 0 unchecked, 1 no glyph,
// 2 glyph; bit 4 exclusion), c() its metadata table (a flatbuffers table over buffer at position).
package androidx.emoji2.text;

import java.nio.ByteBuffer;

public class v_2 {
    public int a;
    public volatile int c;
    public Table table;

    public final Table c() {
        return table;
    }

    /** A flatbuffers table: offset(vtableOffset) gives a field's offset from position, 0 if absent. */
    public static final class Table {
        public ByteBuffer buffer;
        public int position;

        public int offset(int vtableOffset) {
            if (buffer == null) return 0;
            int vtable = position - buffer.getInt(position);
            return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
        }
    }
}
