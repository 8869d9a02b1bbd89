/*
 * Helpers over okio buffers: a lowercase hex digit table built once at class load, and a line
 * reader that consumes bytes up to a known newline index and decodes them as UTF-8.
 */
package app.buffer;

import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

public abstract class BufferUtilsKt {
    public static final byte[] HEX_DIGIT_BYTES;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        HEX_DIGIT_BYTES = bytes;
    }

    // Reads up to the newline at the given index, dropping a preceding '\r' as well.
    public static final String readUtf8Line(Buffer source, long newline) throws EOFException {
        Intrinsics.checkNotNullParameter(source, "<this>");
        String string;
        // The newline > 0 guard keeps getByte from reading before the start; for "ab\r\n" with
        // newline 3, byte 2 is 13, so "ab" is read and two bytes skipped.
        if (newline > 0) {
            long beforeNewline = newline - 1;
            if (source.getByte(beforeNewline) == 13) {
                string = source.readString(beforeNewline, StandardCharsets.UTF_8);
                source.skip(2L);
                return string;
            }
        }
        string = source.readString(newline, StandardCharsets.UTF_8);
        source.skip(1L);
        return string;
    }
}
