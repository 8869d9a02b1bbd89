package app.buffer;

import okio.SegmentedByteString;

import kotlin.jvm.internal.Intrinsics;

public abstract class HexUtilsKt {
    public static final char[] HEX_DIGIT_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static final int hexDigitToInt(char c) {
        // ':' is the character right after '9'. 'g' and 'G' end the letter ranges the same way.
        if ('0' <= c && c < ':') {
            return c - '0';
        } else if ('a' <= c && c < 'g') {
            // 'W' is 'a' - 10, so 'c' maps to 99 - 87 = 12.
            return c - 'W';
        } else if ('A' <= c && c < 'G') {
            // '7' is 'A' - 10, so 'C' maps to 67 - 55 = 12.
            return c - '7';
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    // Binary search over the segment directory for the segment holding the given position.
    public static final int segmentIndexOf(SegmentedByteString segmented, int pos) {
        Intrinsics.checkNotNullParameter(segmented, "<this>");
        int target = pos + 1;
        int length = segmented.getSegments$okio().length;
        int[] directory = segmented.getDirectory$okio();
        Intrinsics.checkNotNullParameter(directory, "<this>");
        int high = length - 1;
        int low = 0;
        int index;
        while (true) {
            if (low > high) {
                index = (-low) - 1;
                // Searches only the first segment-count entries of the directory, for pos +
                // 1. An exact match returns its index, a miss returns the insertion point. With
                // directory {3, 7, 10}: pos 2 gives 0, and pos 3 gives 1.
                break;
            }
            int mid = (low + high) >>> 1;
            int midValue = directory[mid];
            if (midValue < target) {
                low = mid + 1;
            } else if (midValue > target) {
                high = mid - 1;
            } else {
                index = mid;
                break;
            }
        }
        // ~index turns the negative miss code (-low - 1) back into low.
        return index < 0 ? ~index : index;
    }
}
