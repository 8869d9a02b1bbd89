/*
 * Collects static helpers that work alone: map zoom, resolution and bounds math, HTTP header,
 * status-line and Retry-After parsing, a recursive trie writer, a path-data parser, and key-event
 * dispatch for platforms below API 28. The reflection helpers share static state. Each looks up a
 * platform method or field on its first call, records that the attempt happened, and reuses the
 * result, which may be null, on later calls. placeRank feeds getMarkerScale, containsAny feeds
 * placeRank and getRoadWeight, and headersOf checks each pair with checkHeaderName and
 * checkHeaderValue. The abstract methods at the end are left for subclasses.
 */
package app.compat2;

import app.data.KeyEventInterceptor;
import app.data.KeyEventTracker;
import app.data.RecordingListener;

import app.offline.FillLayer2;
import okhttp3.Protocol;
import okhttp3.Headers;

import app.navigation2.RouteMath;

import app.location.LocationPriority;
import app.location.LocationRequest;

import okio.ByteString;
import okio.Buffer;
import kotlin.jvm.internal.Intrinsics;
import app.geo2.BitmapCopy;
import okhttp3.internal.http.StatusLine;
import app.labels.LabelStyles;
import app.path.PathCommand;
import kotlin.ranges.IntRange;
import kotlin.ranges.IntProgression;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.Task;
import kotlin.text.StringsKt;
import kotlin.internal.ProgressionUtilKt;
import okhttp3.internal.Util;
import app.widget.EdgeEffectApi31;
import app.widget.EdgeEffectLegacy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;

import java.util.TimeZone;
import java.util.Objects;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Only the methods at the bottom need a subclass; every other member is static and is called
 * without an instance.
 */
public abstract class CompatUtil {
    /**
     * Each flag is set once the lookup for its paired member has been tried, whether or not it
     * succeeded, so a true flag with a null member means the lookup failed and will not be tried
     * again.
     */
    public static boolean menuKeyMethodFetched;
    public static Method onMenuKeyEventMethod;
    public static boolean onKeyListenerFieldFetched;
    public static Field onKeyListenerField;
    public static Field otherCacheField;
    public static boolean otherCacheFieldFetched;
    public static Class themedResourceCacheClass;
    public static boolean themedCacheLookedUp;
    public static Field unthemedEntriesField;
    public static boolean unthemedEntriesLookedUp;
    public static Field auxiliaryField;
    public static boolean auxiliaryFieldFetched;

    /**
     * Latitude is clamped to [-80, 80] so the cosine stays positive and the log is defined. The
     * result is log2(cos(lat) * 78271.517 * 0.66). At latitude 0 that is log2(51659.2) ≈ 15.66,
     * and at 60° it is about 14.66. Passing this zoom to resolutionAt gives exactly 50 at any
     * latitude, because 33 / 0.66 = 50.
     */
    public static double zoomForLatitude(double latitude) {
        double v = Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude)))) * 78271.517 * 66.0 / 100.0;
        return Math.log(v) / Math.log(2.0);
    }

    /**
     * Rejects null, blank after trimming, and names that begin with either of the two fixed
     * prefixes. The prefix test runs on the untrimmed name, so leading whitespace before a prefix
     * lets it pass.
     */
    public static boolean isNameUsable(String name) {
        return name != null && !name.trim().isEmpty() && !name.startsWith("未命名") && !name.startsWith("建筑 #");
    }

    /**
     * Takes name, value, name, value… in order. It rejects an odd count or any null, trims every
     * entry, validates each pair, then builds the Headers.
     */
    public static Headers headersOf(String... namesAndValues) {
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Expected alternating header names and values".toString());
        }
        // Trimming writes into the array, so it works on a clone and leaves the caller's varargs
        // array untouched.
        String[] attachments = (String[]) namesAndValues.clone();
        for (int i = 0; i < attachments.length; i++) {
            String str = attachments[i];
            if (str == null) {
                throw new IllegalArgumentException("Headers cannot be null".toString());
            }
            attachments[i] = StringsKt.trim((CharSequence) str).toString();
        }
        // Index of the last name in the name/value pairs, stepping by two.
        int last = ProgressionUtilKt.getProgressionLastElement(0, attachments.length - 1, 2);
        // With no entries, last is -1 and the loop is skipped. With four entries, last is 2, so
        // names at 0 and 2 are checked against values at 1 and 3.
        if (last >= 0) {
            int i2 = 0;
            while (true) {
                String name = attachments[i2];
                String value = attachments[i2 + 1];
                checkHeaderName(name);
                checkHeaderValue(value, name);
                if (i2 == last) {
                    break;
                }
                i2 += 2;
            }
        }
        return Headers.of(attachments);
    }

    public static void checkParentHierarchy(InputConnection ic, EditorInfo editorInfo, View view) {
        if (ic == null || editorInfo.hintText != null) {
            return;
        }
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            parent = parent.getParent();
        }
    }

    /**
     * On API 31 and above it returns the distance the helper reports as consumed. Older platforms
     * call onPull and report the whole delta as consumed.
     */
    public static float pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.pullDistance(edgeEffect, deltaDistance, displacement);
        }
        EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Tests exact equality against each candidate, not substrings, so "park" matches only the
     * whole string "park". A null value returns false, and no candidates also returns false.
     */
    public static boolean containsAny(String value, String... values) {
        for (String item : values) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rectangles are [left, top, right, bottom]. Width and height are clamped at 0, so disjoint
     * rectangles give 0. For example, [0,0,4,4] and [2,1,6,3] give left 2, top 1, width 2, height
     * 2, area 4.
     */
    public static double intersectionArea(double[] first, double[] second) {
        double left = Math.max(first[0], second[0]);
        double top = Math.max(first[1], second[1]);
        double width = Math.max(0.0, Math.min(first[2], second[2]) - left);
        return Math.max(0.0, Math.min(first[3], second[3]) - top) * width;
    }

    /**
     * Returns the delay in milliseconds, or -1 when the header is null or matches neither form.
     * For example, "120" gives 120000. A date in the past gives 0, not a negative number.
     */
    public static long parseRetryAfterMillis(long nowMs, String header) {
        if (header == null) {
            return -1L;
        }
        String s = header.trim();
        if (s.matches("[0-9]+")) {
            try {
                long value = Long.parseLong(s);
                // The cap is Long.MAX_VALUE / 1000, so the multiplication by 1000 cannot overflow.
                // Larger values, and strings too long for parseLong, give -1.
                return value > 9223372036854775L ? -1L : value * 1000;
            } catch (NumberFormatException unused) {
                return -1L;
            }
        }
        // The regex fixes the shape of the date first, so the formatter only ever sees a string
        // with the exact GMT layout.
        if (!s.matches("[A-Z][a-z]{2}, [0-9]{2} [A-Z][a-z]{2} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} GMT")) {
            return -1L;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Strict parsing rejects out-of-range fields, such as day 32, that lenient parsing would
        // roll over into the next month.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(s, pos);
        // The parse must consume the whole string; a parse that stops early counts as a failure.
        boolean isCompletelyParsed = date != null && pos.getIndex() == s.length();
        if (isCompletelyParsed) {
            return Math.max(0L, date.getTime() - nowMs);
        }
        return -1L;
    }

    /**
     * Accepts "HTTP/1.x CODE[ MESSAGE]" and "ICY CODE[ MESSAGE]". For "HTTP/1.1 200 OK", codeStart
     * is 9, the code is chars 9–11 ("200"), and the message starts at 13 ("OK"). For "ICY 200 OK",
     * codeStart is 4 and the message starts at 8. Every malformed form throws ProtocolException.
     */
    public static StatusLine parseStatusLine(String statusLine) throws ProtocolException {
        Intrinsics.checkNotNullParameter(statusLine, "statusLine");
        boolean startsWith = StringsKt.startsWith(statusLine, "HTTP/1.", false);
        int codeStart = 9;
        Protocol protocol;
        if (startsWith) {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            // Subtracting 48 turns the minor-version character into a digit: 0 selects HTTP/1.0
            // and 1 selects HTTP/1.1. Any other character is rejected.
            int statusDigit = statusLine.charAt(7) - 48;
            if (statusDigit != 0) {
                if (statusDigit != 1) {
                    throw new ProtocolException("Unexpected status line: " + statusLine);
                }
                protocol = Protocol.HTTP_1_1;
            } else {
                protocol = Protocol.HTTP_1_0;
            }
        } else if (StringsKt.startsWith(statusLine, "ICY ", false)) {
            protocol = Protocol.HTTP_1_0;
            codeStart = 4;
        } else {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        // j is just past the three-digit code. A line that ends there gets an empty message, and
        // anything after it must start with a space.
        int j = codeStart + 3;
        if (statusLine.length() < j) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        String code = null;
        try {
            String substring = statusLine.substring(codeStart, j);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            code = substring;
            int statusCode = Integer.parseInt(code);
            String str = "";
            if (statusLine.length() > j) {
                if (statusLine.charAt(j) != ' ') {
                    throw new ProtocolException("Unexpected status line: " + statusLine);
                }
                String substring2 = statusLine.substring(codeStart + 4);
                Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String).substring(startIndex)");
                str = substring2;
            }
            return new StatusLine(protocol, statusCode, str);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
    }

    /**
     * A higher rank gives a smaller value. For example, "park" ranks 85 and gives 10.0, and an
     * unmatched or null address ranks 40 and gives 15.0.
     */
    public static double getMarkerScale(String address) {
        int rank = placeRank(address);
        if (rank >= 95) {
            return 8.0;
        }
        if (rank >= 85) {
            return 10.0;
        }
        if (rank >= 75) {
            return 12.5;
        }
        if (rank >= 60) {
            return 14.0;
        }
        return 15.0;
    }

    /**
     * Returns an empty list only when both flags are false. Otherwise, "gps" needs GPS enabled and
     * a priority other than Battery_Saving. "network" depends only on useSensors and a priority
     * other than Device_Sensors. "fused" needs trackMotion with Hight_Accuracy. They are added in
     * that order.
     */
    public static ArrayList buildProviderList(LocationRequest locationRequest, boolean isGpsEnabled, boolean isNetworkEnabled) {
        ArrayList providers = new ArrayList();
        if (!isGpsEnabled && !isNetworkEnabled) {
            return providers;
        }
        if (isGpsEnabled && locationRequest.accuracyPriority != LocationPriority.Battery_Saving) {
            providers.add("gps");
        }
        if (locationRequest.useSensors && locationRequest.accuracyPriority != LocationPriority.Device_Sensors) {
            providers.add("network");
        }
        if (locationRequest.trackMotion && locationRequest.accuracyPriority == LocationPriority.Hight_Accuracy) {
            providers.add("fused");
        }
        return providers;
    }

    /**
     * Keys are matched exactly by tier. The result is the smaller of the tier's cap and
     * LabelStyles.scaleToZoom(base, zoom). Major roads and secondary roads cap at 8, tertiary at
     * 12, service-type roads at 14.5, and foot and cycle ways at 15.5 with base 50. Everything
     * else, including pedestrian_motorcycle, caps at 14 with base 100.
     */
    public static double getRoadWeight(String key, double zoom) {
        if (!containsAny(key, "motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link")) {
            if (!containsAny(key, "secondary", "secondary_link")) {
                if (containsAny(key, "tertiary", "tertiary_link")) {
                    return Math.min(12.0, LabelStyles.scaleToZoom(100.0, zoom));
                }
                if (!containsAny(key, "pedestrian_motorcycle")) {
                    if (containsAny(key, "service", "living_street", "track")) {
                        return Math.min(14.5, LabelStyles.scaleToZoom(100.0, zoom));
                    }
                    if (!containsAny(key, "footway", "pedestrian", "cycleway", "steps", "path")) {
                        return Math.min(14.0, LabelStyles.scaleToZoom(100.0, zoom));
                    }
                    return Math.min(15.5, LabelStyles.scaleToZoom(50.0, zoom));
                }
                return Math.min(14.0, LabelStyles.scaleToZoom(100.0, zoom));
            }
            return Math.min(8.0, LabelStyles.scaleToZoom(100.0, zoom));
        }
        return Math.min(8.0, LabelStyles.scaleToZoom(100.0, zoom));
    }

    /**
     * Halves with each zoom step. At latitude 0, zoom 0 gives 78271.517 * 33 ≈ 2582960 and zoom 1
     * gives about 1291480. Latitude is clamped to ±80 as in zoomForLatitude.
     */
    public static double resolutionAt(double zoom, double latitude) {
        double cos = Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude))));
        return (cos * 78271.517 * 33.0) / Math.pow(2.0, zoom);
    }

    /**
     * Keeps the range's first and last bounds and its direction, replacing only the step size. For
     * example, 0..10 with step 3 yields 0, 3, 6, 9, because fromClosedRange moves the last element
     * to the final reachable value. A non-positive step throws.
     */
    public static IntProgression withStep(IntRange range, int step) {
        Intrinsics.checkNotNullParameter(range, "<this>");
        int step2 = step;
        if (step2 <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step2 + ".");
        }
        int i = range.getStep();
        int i2 = range.getFirst();
        int i3 = i > 0 ? step2 : -step2;
        return IntProgression.Companion.fromClosedRange(i2, range.getLast(), i3);
    }

    /**
     * Reads the attribute from the platform Animation_Activity style and returns -1 when it holds
     * no resource. The TypedArray is recycled before the method returns.
     */
    public static int resolveThemeResourceId(Context context, int i) {
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, new int[]{i});
        int iResourceId = typedArrayObtainStyledAttributes.getResourceId(0, -1);
        typedArrayObtainStyledAttributes.recycle();
        return iResourceId;
    }

    /**
     * Builds a half-open range start until end: (2, 5) gives 2..4. At Integer.MIN_VALUE, end - 1
     * would wrap to MAX_VALUE, so the empty range is returned instead.
     */
    public static IntRange createRangeTo(int start, int end) {
        if (end <= Integer.MIN_VALUE) {
            IntRange EMPTY = IntRange.Companion.getEMPTY();
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, end - 1);
    }

    /**
     * Writes one FINE log line in the form "queue name<padded to 22 chars>: task". The name is
     * left-justified in a 22-character field so the task names line up.
     */
    public static final void logFineEntry(Task entry, TaskQueue scope, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(scope.getName$okhttp());
        sb.append(" ");
        String key = "%-22s";
        Object[] key2 = {name};
        sb.append(String.format(key, Arrays.copyOf(key2, 1)));
        sb.append(": ");
        sb.append(entry.getName());
        TaskRunner.Companion.getLogger().fine(sb.toString());
    }

    /**
     * Bounds are [minX, minY, maxX, maxY]. Unlike intersectionArea nothing is clamped, so reversed
     * bounds give a negative or inverted result.
     */
    public static double area(double[] bounds) {
        return (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
    }

    /**
     * Compares byteCount bytes starting at each offset and stops at the first mismatch. A zero
     * count returns true. Ranges past either array's end throw ArrayIndexOutOfBoundsException from
     * indexing.
     */
    public static final boolean rangeEquals(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the trie node for the byte strings in [fromIndex, startIndex) at the given prefix position,
     * either as a select node (differing next bytes) or as a scan node (shared prefix).
     */
    public static void writeTrie(long bufferSize, Buffer buffer, int prefixIndex, ArrayList byteString, int fromIndex, int startIndex, ArrayList endIndex) {
        // Needs at least one string in the range fromIndex (inclusive) to startIndex (exclusive).
        // Every string there must be at least prefixIndex long. Grouping by adjacent bytes only
        // works if the list is sorted.
        if (fromIndex >= startIndex) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        for (int i = fromIndex; i < startIndex; i++) {
            if (((ByteString) byteString.get(i)).size() < prefixIndex) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
        }
        ByteString fromValue = (ByteString) byteString.get(fromIndex);
        ByteString toValue = (ByteString) byteString.get(startIndex - 1);
        int result;
        // A string that ends exactly at the prefix becomes this node's own result and leaves the
        // range; sorting puts it first. Otherwise the node's result is -1.
        if (prefixIndex == fromValue.size()) {
            result = ((Number) endIndex.get(fromIndex)).intValue();
            fromIndex++;
            fromValue = (ByteString) byteString.get(fromIndex);
        } else {
            result = -1;
        }
        // Because the list is sorted, equal bytes at the first and last string mean every string
        // shares that byte. That case takes the scan branch; differing bytes take the select
        // branch.
        if (fromValue.getByte(prefixIndex) != toValue.getByte(prefixIndex)) {
            // Counts distinct bytes at prefixIndex by counting changes between neighbours. For
            // example, bytes a, a, b, c give 3.
            int selectChoiceCount = 1;
            for (int i5 = fromIndex + 1; i5 < startIndex; i5++) {
                if (((ByteString) byteString.get(i5 - 1)).getByte(prefixIndex) != ((ByteString) byteString.get(i5)).getByte(prefixIndex)) {
                    selectChoiceCount++;
                }
            }
            // Positions count 4-byte ints. buffer.size() / 4 plus bufferSize is where this node
            // starts, and len is just past its header, bytes and slots, which is where the first
            // child goes. E.g. a node at 0 with 3 choices gives 0 + 2 + 3 + 3 = 8.
            long len = buffer.size() / 4 + bufferSize + 2 + selectChoiceCount * 2;
            // A select node's header is its positive choice count, then its result. A scan node
            // writes a negative count instead, and the sign is what tells the two apart.
            buffer.writeInt(selectChoiceCount);
            buffer.writeInt(result);
            // Writes each distinct byte once, in sorted order, as an unsigned value from 0 to 255.
            for (int i6 = fromIndex; i6 < startIndex; i6++) {
                byte first = ((ByteString) byteString.get(i6)).getByte(prefixIndex);
                if (i6 == fromIndex || first != ((ByteString) byteString.get(i6 - 1)).getByte(prefixIndex)) {
                    buffer.writeInt(first & 255);
                }
            }
            // Child subtrees are built in their own buffer and appended after all the slots. That
            // is why each child's position is len plus the ints already in child2.
            Buffer child2 = new Buffer();
            int byteCount = fromIndex;
            while (byteCount < startIndex) {
                byte first2 = ((ByteString) byteString.get(byteCount)).getByte(prefixIndex);
                int end2 = byteCount + 1;
                // findStart ends up one past the last string that shares this group's byte.
                int findStart = end2;
                while (findStart < startIndex) {
                    if (first2 != ((ByteString) byteString.get(findStart)).getByte(prefixIndex)) {
                        break;
                    }
                    findStart++;
                }
                // A group of exactly one string that ends right after this byte stores that
                // string's value directly in the slot. Any other group stores the negated position
                // of its subtree. For example, with len 8 and a first child of 5 ints, the second
                // child's slot holds -13.
                if (end2 == findStart && prefixIndex + 1 == ((ByteString) byteString.get(byteCount)).size()) {
                    buffer.writeInt(((Number) endIndex.get(byteCount)).intValue());
                } else {
                    buffer.writeInt((int) ((child2.size() / 4) + len) * -1);
                    writeTrie(len, child2, prefixIndex + 1, byteString, byteCount, findStart, endIndex);
                }
                byteCount = findStart;
            }
            buffer.write(child2, child2.size());
        } else {
            // Scan node. It counts how many bytes from prefixIndex the first and last strings
            // share, up to the shorter length; sorting means every string in between shares them
            // too.
            int heapSize = Math.min(fromValue.size(), toValue.size());
            int commonPrefixLength = 0;
            for (int i2 = prefixIndex; i2 < heapSize && fromValue.getByte(i2) == toValue.getByte(i2); i2++) {
                commonPrefixLength++;
            }
            // The child's position is the node start plus 2 header ints, plus one int per prefix
            // byte, plus the single slot. A node at 0 with 3 prefix bytes gives 6.
            long posUpperWithLength = buffer.size() / 4 + bufferSize + 2 + commonPrefixLength + 1L;
            buffer.writeInt(-commonPrefixLength);
            buffer.writeInt(result);
            int sourceString = commonPrefixLength + prefixIndex;
            for (int i3 = prefixIndex; i3 < sourceString; i3++) {
                buffer.writeInt(fromValue.getByte(i3) & 255);
            }
            // With one string left, that string must end exactly after the scanned bytes, and its
            // value fills the slot.
            if (fromIndex + 1 == startIndex) {
                if (!(sourceString == ((ByteString) byteString.get(fromIndex)).size())) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                buffer.writeInt(((Number) endIndex.get(fromIndex)).intValue());
            } else {
                Buffer child = new Buffer();
                // child is still empty here, so the slot holds -posUpperWithLength, pointing just
                // past this node.
                buffer.writeInt((int) ((child.size() / 4) + posUpperWithLength) * -1);
                writeTrie(posUpperWithLength, child, sourceString, byteString, fromIndex, startIndex, endIndex);
                buffer.write(child, child.size());
            }
        }
    }

    /**
     * Two paths count as equal when they have the same length, the same command letter at each
     * index and the same number of parameters. Parameter values are not compared. A null on either
     * side gives false.
     */
    public static boolean equalPathCommands(PathCommand[] first, PathCommand[] second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i].type != second[i].type) {
                return false;
            }
            if (first[i].params.length != second[i].params.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only '!' through '~' (0x21–0x7e) are allowed, so spaces, tabs, control characters and
     * non-ASCII are rejected. The message gives the character in hex, for example 0x20 for a
     * space, and its index.
     */
    public static void checkHeaderName(String str) {
        if (str.length() <= 0) {
            throw new IllegalArgumentException("name is empty".toString());
        }
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = str.charAt(i);
            if (cCharAt < '!' || cCharAt >= 127) {
                throw new IllegalArgumentException(Util.format("Unexpected char %#04x at %d in header name: %s", (int) cCharAt, Integer.valueOf(i), str).toString());
            }
        }
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // ORing the two values gives a negative result if either is negative, so one test covers
        // both. Comparing size - offset with byteCount avoids overflowing offset + byteCount. For
        // example, size 10, offset 4 and count 7 fails because 6 < 7.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * An empty value passes. The second argument is the header name, used only in the error
     * message.
     */
    public static void checkHeaderValue(String str, String str2) {
        int i = 0;
        int length = str.length();
        while (i < length) {
            char cCharAt = str.charAt(i);
            // Tab and ' ' through '~' pass. The value is left out of the message when
            // Util.isSensitiveHeader returns true for the name.
            if (cCharAt != '\t' && (' ' > cCharAt || cCharAt >= 127)) {
                int i2 = i;
                throw new IllegalArgumentException((Util.format("Unexpected char %#04x at %d in %s value", Integer.valueOf(cCharAt), Integer.valueOf(i2), str2) + (Util.isSensitiveHeader(str2) ? "" : ": ".concat(str))).toString());
            }
            i++;
        }
    }

    /**
     * Returns a new array of length i. The first min(i, length) elements are copied and the rest
     * stay 0, so [1,2,3] with 5 gives [1,2,3,0,0] and with 2 gives [1,2]. A negative length
     * throws.
     */
    public static float[] copyFloatArray(float[] floatArr, int i) {
        int min;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        int length = floatArr.length;
        if (length >= 0) {
            min = Math.min(i, length);
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
        float[] fArr = new float[i];
        System.arraycopy(floatArr, 0, fArr, 0, min);
        return fArr;
    }

    /**
     * Bounds are [minX, minY, maxX, maxY] and edges count as inside. A null outer gives false.
     */
    public static boolean boundsContain(double[] outer, double[] inner) {
        return outer != null && inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * Splits the string at command letters. Each segment's first character becomes the command,
     * and the numbers after it become its parameters. For example, "M10-5.5.5" gives M with 10,
     * -5.5 and 0.5. Any z or Z segment gets no parameters.
     */
    public static PathCommand[] parsePathData(String pathData) {
        ArrayList commands = new ArrayList();
        int endPosition = 0;
        int end;
        for (end = 1; end < pathData.length(); end++) {
            // Advance to the next command letter (any ASCII letter except an exponent 'e'/'E').
            for (; end < pathData.length(); end++) {
                char c = pathData.charAt(end);
                // (c-90)*(c-65) <= 0 holds only for 'A'..'Z', and the second product only for
                // 'a'..'z'. The exponent letters are excluded so "1e-3" stays inside one segment.
                if (((c - 90) * (c - 65) <= 0 || (c - 122) * (c - 97) <= 0) && c != 'e' && c != 'E') {
                    break;
                }
            }
            String s = pathData.substring(endPosition, end).trim();
            if (!s.isEmpty()) {
                float[] fArrExtract;
                if (s.charAt(0) != 'z' && s.charAt(0) != 'Z') {
                    try {
                        // Each number takes at least one character, so the segment length is a
                        // safe upper bound; the array is trimmed to count afterwards.
                        float[] results = new float[s.length()];
                        int count = 0;
                        int startPosition = 1;
                        while (startPosition < s.length()) {
                            boolean isExponent = false;
                            boolean seenDot = false;
                            boolean endOfNumber = false;
                            boolean separatorStartsNext = false;
                            int currentIndex;
                            for (currentIndex = startPosition; currentIndex < s.length(); currentIndex++) {
                                char c = s.charAt(currentIndex);
                                if (c == ' ') {
                                    isExponent = false;
                                    endOfNumber = true;
                                } else if (c == 'E' || c == 'e') {
                                    isExponent = true;
                                } else if (c == ',') {
                                    isExponent = false;
                                    endOfNumber = true;
                                } else if (c == '-') {
                                    // A minus not right after an exponent starts the next number.
                                    if (currentIndex != startPosition && !isExponent) {
                                        endOfNumber = true;
                                        separatorStartsNext = true;
                                    }
                                    isExponent = false;
                                } else if (c == '.') {
                                    // A second dot starts the next number.
                                    if (!seenDot) {
                                        seenDot = true;
                                    } else {
                                        endOfNumber = true;
                                        separatorStartsNext = true;
                                    }
                                    isExponent = false;
                                } else {
                                    isExponent = false;
                                }
                                if (endOfNumber) {
                                    break;
                                }
                            }
                            // Empty tokens, as between ", ," or after a trailing separator, are
                            // skipped rather than parsed.
                            if (startPosition < currentIndex) {
                                results[count] = Float.parseFloat(s.substring(startPosition, currentIndex));
                                count++;
                            }
                            // When a '-' or a second '.' ended the token, that character belongs
                            // to the next number, so parsing resumes on it instead of skipping it.
                            if (separatorStartsNext) {
                                startPosition = currentIndex;
                            } else {
                                startPosition = currentIndex + 1;
                            }
                        }
                        fArrExtract = copyFloatArray(results, count);
                    } catch (NumberFormatException e) {
                        // The message carries the failing segment, with the NumberFormatException
                        // as its cause.
                        throw new RuntimeException(RouteMath.concatTriple("error in parsing \"", s, "\""), e);
                    }
                } else {
                    fArrExtract = new float[0];
                }
                commands.add(new PathCommand(s.charAt(0), fArrExtract));
            }
            endPosition = end;
        }
        // A command letter in the last position is never processed inside the loop. For example,
        // "M1 2z" leaves 'z' at endPosition 4 with end 5, and it is added here with no parameters.
        // A one-character string such as "z" is handled the same way, and an empty string gives an
        // empty array.
        if (end - endPosition == 1 && endPosition < pathData.length()) {
            commands.add(new PathCommand(pathData.charAt(endPosition), new float[0]));
        }
        return (PathCommand[]) commands.toArray(new PathCommand[0]);
    }

    /**
     * The new array holds a new PathCommand for each element, built by PathCommand's copy
     * constructor.
     */
    public static PathCommand[] deepCopyPath(PathCommand[] source) {
        PathCommand[] copy = new PathCommand[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathCommand(source[i]);
        }
        return copy;
    }

    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent keyEvent) {
        WeakHashMap registeredViews = RecordingListener.registeredViews;
        // From API 28 the method returns false at once without touching any state.
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }
        ArrayList arrayList = KeyEventTracker.trackedViews;
        // Per-view state lives in a view tag and is created on first use.
        KeyEventTracker state = (KeyEventTracker) view.getTag(2131230895);
        if (state == null) {
            state = new KeyEventTracker();
            state.viewsWithListeners = null;
            state.capturedKeys = null;
            state.lastDispatchedEvent = null;
            view.setTag(2131230895, state);
        }
        WeakReference weakReference = state.lastDispatchedEvent;
        // The event is held weakly and compared by identity, so the same event instance arriving a
        // second time returns false.
        if (weakReference != null && weakReference.get() == keyEvent) {
            return false;
        }
        state.lastDispatchedEvent = new WeakReference(keyEvent);
        if (state.capturedKeys == null) {
            state.capturedKeys = new SparseArray();
        }
        SparseArray sparseArray = state.capturedKeys;
        WeakReference sLast = null;
        // Action 1 is KeyEvent.ACTION_UP. On key up the captured entry for that key code is taken
        // and removed, so it is used once and then forgotten.
        boolean isKeyUp = keyEvent.getAction() == 1;
        if (isKeyUp) {
            int indexOfKey = sparseArray.indexOfKey(keyEvent.getKeyCode());
            if (indexOfKey >= 0) {
                sLast = (WeakReference) sparseArray.valueAt(indexOfKey);
                sparseArray.removeAt(indexOfKey);
            }
        }
        if (sLast == null) {
            sLast = (WeakReference) sparseArray.get(keyEvent.getKeyCode());
        }
        if (sLast != null) {
            View view2 = (View) sLast.get();
            if (view2 != null && view2.isAttachedToWindow()) {
                ArrayList listeners = (ArrayList) view2.getTag(2131230896);
                if (listeners != null) {
                    int lastIndex = listeners.size() - 1;
                    if (lastIndex >= 0) {
                        RouteMath.requireNull(listeners.get(lastIndex));
                        throw null;
                    }
                }
            }
            // Returns true whenever an entry for this key code was found, whether or not its view
            // is still attached.
            return true;
        }
        return false;
    }

    public static boolean dispatchKeyEventCompat(KeyEventInterceptor interceptor, View view, Window.Callback callback, KeyEvent event) {
        // Starts true, so every path in which an earlier stage consumed the event returns true
        // without further work.
        boolean handled = true;
        boolean menuHandled = false;
        if (interceptor == null) {
            return false;
        }
        // A null interceptor returns false on any version. From API 28 the interceptor handles the
        // event alone.
        if (Build.VERSION.SDK_INT >= 28) {
            return interceptor.dispatchKey(event);
        }
        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            // onUserInteraction is called first, before any handler sees the event, whether or not
            // the event ends up handled.
            activity.onUserInteraction();
            Window window = activity.getWindow();
            // 8 is Window.FEATURE_ACTION_BAR and key code 82 is KEYCODE_MENU. Only this
            // combination consults the action bar.
            if (window.hasFeature(8)) {
                ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == 82 && actionBar != null) {
                    if (!menuKeyMethodFetched) {
                        try {
                            // getMethod finds public methods only. The lookup is tried once, and a
                            // missing method leaves onMenuKeyEventMethod null for good.
                            onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException e) {
                            // Not available on this action bar.
                        }
                        menuKeyMethodFetched = true;
                    }
                    Method method = onMenuKeyEventMethod;
                    if (method != null) {
                        try {
                            Object o = method.invoke(actionBar, event);
                            if (o != null) {
                                // A null return from the invoked method counts as not handled.
                                menuHandled = (Boolean) o;
                            }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // Treated as not handled.
                        }
                    }
                    if (menuHandled) {
                        return handled;
                    }
                }
            }
            // Order matters: window first, then the decor-view handler, then KeyEvent.dispatch
            // with the activity as callback. Each later stage runs only if the earlier one did not
            // consume the event.
            if (!window.superDispatchKeyEvent(event)) {
                View decorView = window.getDecorView();
                if (!RecordingListener.handleKeyEvent(decorView, event)) {
                    handled = event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null,
                            activity);
                }
            }
            return handled;
        }
        if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;
            // mOnKeyListener is a private field of Dialog, so it is made accessible. A failed
            // lookup or read counts as having no listener.
            if (!onKeyListenerFieldFetched) {
                try {
                    (onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener")).setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // Not available on this platform.
                }
                onKeyListenerFieldFetched = true;
            }
            Field field = onKeyListenerField;
            DialogInterface.OnKeyListener listener;
            if (field != null) {
                try {
                    listener = (DialogInterface.OnKeyListener) field.get(dialog);
                } catch (IllegalAccessException e) {
                    listener = null;
                }
            } else {
                listener = null;
            }
            // A key listener that consumes the event ends dispatch with true.
            if (listener == null || !listener.onKey(dialog, event.getKeyCode(), event)) {
                Window window = dialog.getWindow();
                if (!window.superDispatchKeyEvent(event)) {
                    View decorView = window.getDecorView();
                    if (!RecordingListener.handleKeyEvent(decorView, event)) {
                        handled = event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null,
                                dialog);
                    }
                }
            }
            return handled;
        }
        // For other callbacks, the view's handler runs first and the interceptor only if that
        // handler declined.
        return (view != null && RecordingListener.handleKeyEvent(view, event)) || interceptor.dispatchKey(event);
    }

    /**
     * Each side is padded by 35% of the span, then clamped to ±180 longitude and ±85 latitude. For
     * example, longitude 10..20 gets a pad of 3.5 and becomes 6.5..23.5.
     */
    public static double[] expandBounds(double minLon, double minLat, double maxLon, double maxLat) {
        double padLon = (maxLon - minLon) * 0.35;
        double padLat = (maxLat - minLat) * 0.35;
        return new double[]{Math.max(-180.0, minLon - padLon), Math.max(-85.0, minLat - padLat),
                Math.min(180.0, maxLon + padLon), Math.min(85.0, maxLat + padLat)};
    }

    /**
     * Clears the unthemed-entries map held by the given ThemedResourceCache object. If the class,
     * the field or the value cannot be obtained, the failure is logged and the method returns
     * quietly. The class and field lookups each run once.
     */
    public static void flushThemedResourcesCache(Object resources) {
        if (!themedCacheLookedUp) {
            try {
                themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e);
            }
            themedCacheLookedUp = true;
        }
        Class cls = themedResourceCacheClass;
        if (cls == null) {
            return;
        }
        LongSparseArray array = null;
        if (!unthemedEntriesLookedUp) {
            try {
                Field declaredField = cls.getDeclaredField("mUnthemedEntries");
                unthemedEntriesField = declaredField;
                declaredField.setAccessible(true);
            } catch (NoSuchFieldException e2) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e2);
            }
            unthemedEntriesLookedUp = true;
        }
        Field field = unthemedEntriesField;
        if (field == null) {
            return;
        }
        try {
            array = (LongSparseArray) field.get(resources);
        } catch (IllegalAccessException e3) {
            Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e3);
        }
        if (array != null) {
            array.clear();
        }
    }

    /**
     * Non-positive, NaN or infinite distances return 17. Otherwise the result is log2(cos(lat) *
     * 78271.517 * 5 / sqrt(distance)), clamped to [13.5, 19]. At latitude 0, distance 100 gives
     * about 15.26, and distance 10000 gives about 11.93, which is raised to 13.5.
     */
    public static double zoomForDistance(double latitude, double distance) {
        if (Double.isInfinite(distance) || Double.isNaN(distance) || distance <= 0.0) {
            return 17.0;
        }
        double zoom = Math.log(Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude)))) * 78271.517 * 5.0
                / Math.sqrt(distance)) / Math.log(2.0);
        return Math.max(13.5, Math.min(19.0, zoom));
    }

    public static final String formatNanos(long nanos) {
        String result;
        String key;
        Object[] key2;
        // The unit depends on magnitude, and each branch rounds half away from zero by adding or
        // subtracting half a unit before dividing. For example, 999499 ns gives 999 µs, 999500 ns
        // gives 1 ms, and -1500000 ns gives -2 ms.
        if (nanos > -999500000 && nanos < 999500000) {
            if (nanos > -999500 && nanos < 999500) {
                if (nanos > 0) {
                    result = (nanos + 500) / 1000 + " µs";
                } else {
                    // Zero falls into this branch too: (0 - 500) / 1000 truncates to 0, giving "0
                    // µs".
                    long micros = nanos - 500;
                    result = (micros / 1000) + " µs";
                }
            } else if (nanos > 0) {
                StringBuilder sbAppend = new StringBuilder().append((nanos + 500000) / 1000000).append(" ms");
                result = sbAppend.toString();
            } else {
                StringBuilder sbAppend2 = new StringBuilder().append((nanos - 500000) / 1000000).append(" ms");
                result = sbAppend2.toString();
            }
        } else if (nanos > 0) {
            // The seconds suffix has a trailing space, so "s " is two characters like "ms" and
            // "µs", and the columns line up.
            result = (nanos + 500000000) / 1000000000 + " s ";
        } else {
            result = (nanos - 500000000) / 1000000000 + " s ";
        }
        StringBuilder sb = new StringBuilder();
        key = "%6s";
        Object[] key3 = {result};
        key2 = Arrays.copyOf(key3, 1);
        // Right-aligns to 6 characters, so 1500000 ns gives "  2 ms".
        return sb.append(String.format(key, key2)).toString();
    }

    public static BitmapCopy createMarkerBitmap(View contentView) {
        Objects.requireNonNull(contentView, "Marker content required");
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        // An unlaid-out view is measured and laid out at (0, 0). 1073741824 is MeasureSpec.EXACTLY
        // and 0 is UNSPECIFIED, so only a positive size in the layout params is enforced.
        if (width <= 0 || height <= 0) {
            // Measure with the layout params' exact size when given, otherwise unspecified.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            int specWidth = layoutParams == null ? 0 : layoutParams.width;
            int specHeight = layoutParams == null ? 0 : layoutParams.height;
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, specWidth), specWidth > 0 ? 1073741824 : 0),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, specHeight), specHeight <= 0 ? 0 : 1073741824));
            width = contentView.getMeasuredWidth();
            height = contentView.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Marker content must have a positive size");
            }
            contentView.layout(0, 0, width, height);
        }
        // The bitmap is recycled on every exit, including when drawing throws. That happens after
        // the BitmapCopy constructor has run.
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            contentView.draw(new Canvas(bitmapCreateBitmap));
            return new BitmapCopy(bitmapCreateBitmap);
        } finally {
            bitmapCreateBitmap.recycle();
        }
    }

    /**
     * Below API 31 there is no distance to query, so 0 is returned.
     */
    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.distanceOf(edgeEffect);
        }
        return 0.0f;
    }

    public static double clampZoomDelta(double minDeltaZoom, double zoom) {
        // A zoom below the minimum is raised by log2(1.1) ≈ 0.1375 but never past the minimum.
        // With a minimum of 10, zoom 9 gives 9.1375 and zoom 9.95 gives 10. A NaN minimum, or a
        // zoom already at or above it, is returned unchanged.
        return (Double.isNaN(minDeltaZoom) || zoom >= minDeltaZoom) ? zoom : Math.min(minDeltaZoom, (Math.log(1.1) / Math.log(2.0)) + zoom);
    }

    /**
     * Lowercases with Locale.ROOT so results do not depend on the device locale, then matches the
     * whole string exactly against each tier in order. A null address is treated as empty and
     * ranks 40.
     */
    public static int placeRank(String address) {
        String str;
        if (address == null) {
            str = "";
        } else {
            str = address.toLowerCase(Locale.ROOT);
        }
        if (containsAny(str, "airport", "train", "station", "railway", "city", "town")) {
            return 95;
        }
        if (containsAny(str, "attraction", "scenic", "park", "landmark", "mountain", "village")) {
            return 85;
        }
        if (containsAny(str, "hospital", "school", "university", "government", "temple", "religious", "police", "civic", "transport", "fire", "worship", "library")) {
            return 75;
        }
        if (containsAny(str, "hotel", "market", "mall", "supermarket", "bus", "parking", "cultural", "sports", "sport", "shopping", "transit", "factory", "fuel")) {
            return 60;
        }
        return 40;
    }

    /**
     * boot does nothing and isDisabled returns false, so a subclass overrides them only when it
     * needs different behaviour.
     */
    public void boot() {
    }

    public boolean isDisabled() {
        return false;
    }

    public abstract boolean supportsClass(Class cls);

    public abstract void reportError(Throwable th);

    public abstract void applyLayer(FillLayer2 layer);

    public abstract void refresh();

    public abstract void shutdown();

    public abstract Method findMethodFor(Class cls, Field field);

    public abstract Constructor findConstructor(Class cls);

    public abstract String[] getFieldNames(Class cls);
}
