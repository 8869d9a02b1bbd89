/*
 * Provides a set of unrelated static helpers and a single class that answers many navigation,
 * collection, sync, survey, install-result and view-model factory callbacks. The helpers cover a
 * public-suffix rule lookup, length-prefixed protocol-name encoding, hex and UTF-8 ByteString
 * building, and emoji-aware deletion around a cursor; the static helpers share no state. Each
 * instance keeps one final int, mode, which a constructor sets once. Only a few callbacks read it;
 * most callbacks are empty or pass straight to the interface's default method. One constructor
 * does real work: it fits a circle through three map points and adds the resulting arc to the map
 * as a polyline.
 */
package app.route;

import app.offline2.LoadCallback;

import okhttp3.Protocol;


import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import androidx.fragment.app.Z_2;
import androidx.lifecycle.Q_2;
import androidx.lifecycle.U_2;

import kotlin.collections.CollectionsKt;

import app.guidance.PathIndex;

import viewmodel.InitializerContext;

import app.buffer.HexUtilsKt;

import app.map.MapController;
import app.map.PolylineHandle;

import model.DefaultViewModel;

import app.geo2.LatLng2;
import app.geo2.LineOptions;
import app.geo2.PolylineOptions2;

import okio.Buffer;
import okio.ByteString;

import cn.zalleno.mapsdk.api.ZallenoCollectionListener;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoSurveyListener;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;
import cn.zalleno.mapsdk.api.ZallenoSyncListener;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.navigation3.ArrivalEvent;
import app.navigation3.MapEvent;
import app.navigation3.NavigationListener;

import app.navigation4.NavigationListener2;
import app.navigation4.ServiceNavigationListener;

import kotlin.text.Charsets;

import java.util.Objects;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

@SuppressWarnings("deprecation")
public class NavigationHub implements U_2, LoadCallback, ZallenoNavigationListener, ZallenoCollectionListener, ZallenoSyncListener, ZallenoSurveyListener, NavigationListener, NavigationListener2, ServiceNavigationListener {
    public static NavigationHub instance;
    /**
     * Set once by a constructor and never changed. e, E, onResult, onEventLogged and
     * onCompressedAsset switch on it. The int constructor accepts any value, the arc constructor
     * fixes 19 and the database constructor fixes 22; the switches give special handling only to
     * 3, 4, 24 and 25.
     */
    public final int mode;


    /**
     * Stores the value without a range check, so an unknown mode falls to the default branch of
     * every switch.
     */
    public NavigationHub(int i) {
        mode = i;
    }

    private final void handleEntryA(ArrivalEvent event) {}

    private final void handleTitle(String arg) {}

    private final void onStartB0() {}

    private final void handleEntryC(ArrivalEvent event) {}

    private final void onStartC0() {}

    private final void handleTextD(String arg) {}

    private final void onStartD0() {}

    private final void onStartE0() {}

    private final void handleTextF(String arg) {}

    private final void onStartF0() {}

    private final void handleTextG(String arg) {}

    private final void onStartG0() {}

    private final void handleTextH(String arg) {}

    private final void handleResult(int requestKey, Serializable data) {}

    private final void handleTextI(String arg) {}

    private final void onStartI0() {}

    private final void handleTextJ(String arg) {}

    private final void onStartJ0() {}

    private final void handleDetailK0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleRouteL(ZallenoRoute route) {}

    private final void handleDetailL0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleDetailM0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleMapN0(String requestId, String packageGroupIndex, int trackId, Map extras) {}

    private final void handleDetailO0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleRouteP(ZallenoRoute route) {}

    private final void handleMapP0(String requestId, String packageGroupIndex, int trackId, Map extras) {}

    private final void handleRouteQ(ZallenoRoute route) {}

    private final void handleDetailQ0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleRouteR(ZallenoRoute route) {}

    private final void handleMapR0(String requestId, String packageGroupIndex, int trackId, Map extras) {}

    private final void handleRouteS(ZallenoRoute route) {}

    private final void handleDetailS0(String eventName, String category, int count, String action, LocationFix location, Double value, Map extra) {}

    private final void handleRouteT(ZallenoRoute route) {}

    private final void handleMapT0(String requestId, String packageGroupIndex, int trackId, Map extras) {}

    private final void onStartU() {}

    private final void handleTextU0(String arg) {}

    private final void handlePairV(String first, String second) {}

    private final void handleTextV0(String arg) {}

    private final void handlePairW(String first, String second) {}

    private final void handleTextW0(String arg) {}

    private final void handlePairX(String first, String second) {}

    private final void handleTextX0(String arg) {}

    private final void handlePairY(String first, String second) {}

    private final void handleTextY0(String arg) {}

    private final void handleSampleZ(CueBuilder event) {}

    private final void handleTextZ0(String arg) {}

    private final void handleSampleA(CueBuilder event) {}

    private final void handleSampleB(CueBuilder event) {}

    private final void handleSampleC(CueBuilder event) {}

    /**
     * Binary search over the newline-separated, sorted rules in {@code bytes} for the rule
     * that equals the labels from {@code labelIndex} on, joined by dots.
     */
    public static final String findSuffixRule(byte[] bytes, byte[][] labels, int labelIndex) {
        // PublicSuffixDatabase's wildcard label (private in okhttp's class).
        byte[] publicSuffixDatabase = {'*'};
        // The window [low, high) holds byte offsets, and each pass examines the rule that contains
        // the midpoint. Rules must be sorted byte-wise and each rule, the last included, must end
        // with '\n', or the forward scan runs past the array. Empty bytes gives an empty window
        // and null.
        int high = bytes.length;
        int low = 0;
        while (low < high) {
            int mid;
            // Search back for the '\n' that marks the start of a value.
            for (mid = (low + high) / 2; mid > -1 && bytes[mid] != '\n'; mid--) {}
            // mid reaches -1 when the midpoint lies in the first rule, which makes start 0.
            int start = mid + 1;
            // Search forward for the '\n' that marks the end of the value.
            int offset = 1;
            int end;
            // Scanning starts one byte past start, so every rule is taken to hold at least one
            // byte.
            while (true) {
                end = start + offset;
                if (bytes[end] == '\n') {
                    break;
                }
                offset++;
            }
            int valueLength = end - start;
            // The loop compares the key, labels[labelIndex..] joined with '.', byte by byte
            // against the rule. It stops at the first differing byte, at the end of the rule, or
            // at the end of the last label.
            int currentLabel = labelIndex;
            boolean expectDot = false;
            int labelByte = 0;
            int valueByte = 0;
            int compareResult;
            while (true) {
                int labelValue;
                if (expectDot) {
                    labelValue = '.';
                    expectDot = false;
                } else {
                    labelValue = labels[currentLabel][labelByte] & 0xff;
                }
                // The file stores UTF-8 encoded bytes, so they are compared as unsigned.
                compareResult = labelValue - (bytes[start + valueByte] & 0xff);
                if (compareResult != 0) {
                    break;
                }
                valueByte++;
                labelByte++;
                if (valueByte == valueLength) {
                    break;
                }
                if (labels[currentLabel].length != labelByte) {
                    continue;
                }
                if (currentLabel == labels.length - 1) {
                    break;
                }
                currentLabel++;
                expectDot = true;
                // Set to -1 because the next pass emits the dot, and the increment after it brings
                // labelByte to 0 for the new label's first byte.
                labelByte = -1;
            }
            // A negative difference means the key sorts before this rule, so the code below the
            // branch sets high = mid and the search continues in the lower half.
            if (compareResult >= 0) {
                if (compareResult > 0) {
                    // Next value
                    low = end + 1;
                    continue;
                }
                // Every compared byte matched, so the side with more bytes left sorts later.
                // Example: for key "co","uk" against rule "co", the rule runs out first, so
                // valueRemaining is 0 and labelRemaining is 0 + 2 = 2; the key is longer and low
                // moves past this rule. Against rule "co.uk" both remainders are 0, and the rule
                // is returned.
                int valueRemaining = valueLength - valueByte;
                int labelRemaining = labels[currentLabel].length - labelByte;
                int labelCount = labels.length;
                for (int i = currentLabel + 1; i < labelCount; i++) {
                    labelRemaining += labels[i].length;
                }
                if (labelRemaining >= valueRemaining) {
                    if (labelRemaining <= valueRemaining) {
                        Charset charset = StandardCharsets.UTF_8;
                        // The rule is returned as UTF-8 text, without its trailing newline.
                        return new String(bytes, start, valueLength, charset);
                    }
                    low = end + 1;
                    continue;
                }
            }
            high = mid;
        }
        return null;
    }

    private final void handleSampleD(CueBuilder event) {}

    private final void handleSampleE(CueBuilder event) {}

    /**
     * Returns the names of the given protocols, leaving out HTTP/1.0.
     */
    public static ArrayList toProtocolNames(List protocols) {
        // The first pass drops HTTP/1.0 by identity. Every element must be an okhttp3 Protocol, or
        // the cast throws ClassCastException.
        ArrayList list = new ArrayList();
        for (Object obj : protocols) {
            Protocol protocol = (Protocol) obj;
            if (protocol != Protocol.HTTP_1_0) {
                list.add(protocol);
            }
        }
        // The second pass maps each remaining protocol to its toString value, which is its
        // protocol identifier. The destination is sized to the filtered list up front.
        ArrayList destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (it.hasNext()) {
            destination.add(((Protocol) it.next()).toString());
        }
        return destination;
    }

    private final void handleBytesF(app.location.LocationFix update) {}

    /**
     * Encodes a list of protocols into the binary format.
     */
    public static byte[] encodeProtocols(List protocols) {
        // Each name becomes one length byte followed by its UTF-8 bytes, the same length-prefixed
        // layout TLS ALPN uses. Example: HTTP_1_1 and HTTP_2 give 8, "http/1.1", 2, "h2", which is
        // 12 bytes in all. An empty list yields an empty array.
        Buffer buffer = new Buffer();
        Iterator it = NavigationHub.toProtocolNames(protocols).iterator();
        while (it.hasNext()) {
            String str = (String)it.next();
            // The length is a char count, which equals the UTF-8 byte count only for ASCII names.
            // writeByte keeps just the low 8 bits, so a name must stay under 256 bytes.
            int size = str.length();
            buffer.writeByte(size);
            buffer.writeUtf8(str);
        }
        // readByteArray drains the whole buffer, so the array holds everything written above.
        return buffer.readByteArray();
    }

    private final void handleBytesG(app.location.LocationFix update) {}

    private final void handleBytesH(app.location.LocationFix update) {}

    private final void handleBytesI(app.location.LocationFix update) {}

    public static ByteString decodeHex(String str) {
        // Two hex digits make one byte, so an odd length is rejected before any decoding.
        if (str.length() % 2 != 0) {
            throw new IllegalArgumentException("Unexpected hex string: ".concat(str).toString());
        }
        int i = str.length() / 2;
        byte[] obj = new byte[i];
        int i2 = 0;
        while (i2 < i) {
            int i3 = i2 * 2;
            // The first digit of each pair is the high nibble. Example: "a5" gives 10 << 4 = 160,
            // plus 5 = 165, which is stored as the signed byte -91.
            int high = HexUtilsKt.hexDigitToInt(str.charAt(i3)) << 4;
            obj[i2] = (byte) (HexUtilsKt.hexDigitToInt(str.charAt(i3 + 1)) + high);
            i2++;
        }
        // An empty string passes the length check and yields an empty ByteString.
        return new ByteString(obj);
    }

    private final void handleLocationJ(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    private final void handleLocationK(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    /**
     * Keeps str as cachedText next to its bytes, which are encoded with
     * Charsets.UTF_8.
     */
    public static ByteString encodeUtf8(String str) {
        // String.getBytes with a Charset replaces malformed input, such as an unpaired surrogate,
        // instead of throwing.
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        ByteString obj = new ByteString(bytes);
        // Caching the source string lets a later UTF-8 read of this ByteString return str without
        // decoding the bytes again.
        obj.setUtf8$okio(str);
        return obj;
    }

    private final void handleLocationL(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    private final void handleLocationM(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    /**
     * Deletes text around the cursor; when an emoji span reaches into that range, the whole span is deleted.
     */
    public static boolean handleDeleteSurroundingText(InputConnection ic, Editable editable, int beforeLength, int afterLength, boolean deleteEmoji) {
        // Every false return means this method deleted nothing.
        if (editable == null) return false;
        if (ic == null) return false;
        if (beforeLength < 0 || afterLength < 0) return false;

        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        // Only a collapsed cursor is handled; a missing selection or a selected range returns
        // false.
        if (selectionStart == -1 || selectionEnd == -1) return false;
        if (selectionStart != selectionEnd) return false;

        int end;
        // With deleteEmoji set, the two lengths count code points, so a surrogate pair counts as
        // one; otherwise they count chars.
        if (deleteEmoji) {
            // Move the start back by beforeLength code points; a broken surrogate pair makes it invalid
            int remainingBefore = Math.max(beforeLength, 0);
            int textLength = editable.length();
            findStart: {
                if (selectionStart >= 0 && textLength >= selectionStart && remainingBefore >= 0) {
                    scan: while (true) {
                        boolean waitingForHighSurrogate = false;
                        while (true) {
                            if (remainingBefore == 0) {
                                break findStart;
                            }
                            // Reaching the start of the text stops the walk at offset 0, unless a
                            // low surrogate is still waiting for its high half, which makes the
                            // range invalid.
                            if (--selectionStart < 0) {
                                if (waitingForHighSurrogate) {
                                    break scan;
                                }
                                selectionStart = 0;
                                break findStart;
                            }
                            char c = editable.charAt(selectionStart);
                            if (waitingForHighSurrogate) {
                                if (!Character.isHighSurrogate(c)) {
                                    break scan;
                                }
                                remainingBefore--;
                                // Breaking out after a completed pair restarts the inner loop with
                                // the waiting flag cleared for the next code point.
                                break;
                            }
                            if (!Character.isSurrogate(c)) {
                                remainingBefore--;
                                continue;
                            }
                            // A high surrogate with no low surrogate after it is a broken pair; a
                            // low surrogate is held until the char before it is checked. Example:
                            // in "a😀b" with the cursor at 4 and beforeLength 2, 'b' counts one,
                            // the low surrogate at 2 waits, the high surrogate at 1 completes the
                            // pair, and the start lands on 1.
                            if (Character.isHighSurrogate(c)) {
                                break scan;
                            }
                            waitingForHighSurrogate = true;
                        }
                    }
                }
                selectionStart = -1;
            }

            // Move the end forward by afterLength code points; a broken surrogate pair makes it invalid
            int remainingAfter = Math.max(afterLength, 0);
            end = editable.length();
            findEnd: {
                if (selectionEnd >= 0 && end >= selectionEnd && remainingAfter >= 0) {
                    scan: while (true) {
                        boolean waitingForLowSurrogate = false;
                        while (true) {
                            if (remainingAfter == 0) {
                                // selectionEnd has already moved past every counted code point, so
                                // it becomes the end of the range.
                                end = selectionEnd;
                                break findEnd;
                            }
                            if (selectionEnd >= end) {
                                if (waitingForLowSurrogate) {
                                    break scan;
                                }
                                // Running off the text with no pair pending keeps end at the text
                                // length.
                                break findEnd;
                            }
                            char c = editable.charAt(selectionEnd);
                            if (waitingForLowSurrogate) {
                                if (!Character.isLowSurrogate(c)) {
                                    break scan;
                                }
                                remainingAfter--;
                                selectionEnd++;
                                break;
                            }
                            if (!Character.isSurrogate(c)) {
                                remainingAfter--;
                                selectionEnd++;
                                continue;
                            }
                            // A low surrogate seen first is a broken pair. A high surrogate is
                            // stepped over, and the next char must then be a low surrogate.
                            if (Character.isLowSurrogate(c)) {
                                break scan;
                            }
                            selectionEnd++;
                            waitingForLowSurrogate = true;
                        }
                    }
                }
                end = -1;
            }

            // Early return, the range could not be determined
            if (selectionStart == -1 || end == -1) return false;
        } else {
            // Char counts are clamped to the bounds of the text.
            selectionStart = Math.max(selectionStart - beforeLength, 0);
            end = Math.min(selectionEnd + afterLength, editable.length());
        }

        // Only emoji spans that overlap the computed range matter. If there are none, nothing is
        // deleted and the method returns false.
        androidx.emoji2.text.w_2[] emojiSpans = editable.getSpans(selectionStart, end, androidx.emoji2.text.w_2.class);
        if (emojiSpans == null || emojiSpans.length <= 0) return false;

        // Each span found widens the range to its full extent, so an emoji is never cut in half;
        // any text between the range and a span edge is deleted as well.
        for (androidx.emoji2.text.w_2 span: emojiSpans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            selectionStart = Math.min(spanStart, selectionStart);
            end = Math.max(spanEnd, end);
        }

        selectionStart = Math.max(selectionStart, 0);
        end = Math.min(end, editable.length());
        // The batch edit wraps the delete, so the input connection sees one grouped change.
        ic.beginBatchEdit();
        editable.delete(selectionStart, end);
        ic.endBatchEdit();
        return true;
    }

    private final void handleLocationN(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    private final void handleLocationO(ZallenoLocationSample sample, MatchResult cache, MapEvent event) {}

    /**
     * @return true if the current VM is Dalvik
     */
    public static boolean isDalvik() {
        // equals on the literal gives false when the property is missing, so this never throws.
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }

    private final void handleStateP(MapEvent arg) {}

    private final void handleStateQ(MapEvent arg) {}

    private final void handleStateR(MapEvent arg) {}

    private final void handleStateS(MapEvent arg) {}

    private final void handleEntryT(ArrivalEvent event) {}

    private final void handleStateT(MapEvent arg) {}

    private final void handleStateU(MapEvent arg) {}

    private final void handleServiceV(NavigationForegroundService service) {}

    private final void handleEntryW(ArrivalEvent event) {}

    private final void handleServiceW(NavigationForegroundService service) {}

    private final void handleMessage(String arg) {}

    private final void handleEntryY(ArrivalEvent event) {}

    private final void handleLabel(String arg) {}

    private final void handleEntryZ(ArrivalEvent event) {}

    private final void handleNote(String arg) {}

    @Override
    public void onNavigationEnded() {
    }

    @Override
    public Q_2 E(Class modelClass, InitializerContext extras) {
        // extras is ignored, and both branches delegate to e, so the result depends only on what e
        // does for the current mode.
        switch (mode) {
            case 3:
                return e(modelClass);
            default:
                return e(modelClass);
        }
    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
    }

    @Override
    public void onError2(String error, String text) {
    }

    @Override
    public void onRouteStateChanged(CueBuilder state) {
    }

    @Override
    public void onTrackEvent(String packageName, String commitSha, int versionCode, String message, LocationFix filePath, Double size, Map extras) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onDeviceError(String text) {
    }

    /**
     * Returns whatever the interface's default implementation supplies.
     */
    @Override
    public String buildingActionLabel() {
        return ZallenoCollectionListener.super.buildingActionLabel();
    }

    @Override
    public void onLocation(app.location.LocationFix update) {
    }

    @Override
    public Q_2 e(Class modelClass) {
        // modelClass is ignored. Mode 3 gets a DefaultViewModel and every other mode gets the Z_2
        // branch, and each call creates a new object.
        switch (mode) {
            case 3:
                return new DefaultViewModel();
            default:
                return new Z_2(true);
        }
    }

    @Override
    public void onLocationUpdated(ZallenoLocationSample sample, MatchResult currentRoad, MapEvent progress) {
    }

    @Override
    public void onServiceAttached(NavigationForegroundService service) {
    }

    @Override
    public void onError3(String text) {
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package has that name; the array comes straight
        // from the PackageInfo requested with the signatures flag.
        PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return info.signatures;
    }

    @Override
    public void onResult(int code, Serializable data) {
        // Mode 4 logs nothing; every other mode turns the code into its result name and logs it.
        switch (mode) {
            case 4:
                break;
            default:
                {
                    String message;
                    // Code 9 and any code not listed log an empty message at debug level.
                    switch (code) {
                        case 1:
                            message = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            message = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            message = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            message = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            message = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            message = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            message = "";
                            break;
                    }
                    // Codes 6 to 8 carry the exception that caused them
                    if (code != 6 && code != 7 && code != 8) {
                        Log.d("ProfileInstaller", message);
                        break;
                    }
                    // For codes 6, 7 and 8, data is cast to Throwable, so it must be a Throwable
                    // or null, or the cast throws ClassCastException.
                    Log.e("ProfileInstaller", message, (Throwable) data);
                    break;
                }
        }
    }

    @Override
    public void onArrival() {
        // This and the similar callbacks below call the interface's super method and add nothing
        // to that interface's default behavior.
        ZallenoNavigationListener.super.onArrival();
    }

    @Override
    public void onBuildingAction(long l) {
        ZallenoCollectionListener.super.onBuildingAction(l);
    }

    @Override
    public void onCollectionError(String s) {
        ZallenoCollectionListener.super.onCollectionError(s);
    }

    @Override
    public void onCoordinateCollected(ZallenoLatLng lng) {
        ZallenoCollectionListener.super.onCoordinateCollected(lng);
    }

    @Override
    public void onError(int i, String s) {
        ZallenoNavigationListener.super.onError(i, s);
    }

    @Override
    public void onNavigationStateChanged(boolean z) {
        ZallenoNavigationListener.super.onNavigationStateChanged(z);
    }

    @Override
    public void onPoiSaved(ZallenoPoi poi) {
        ZallenoCollectionListener.super.onPoiSaved(poi);
    }

    @Override
    public void onProgress(ZallenoLatLng lng, double d, String s) {
        ZallenoNavigationListener.super.onProgress(lng, d, s);
    }

    @Override
    public void onRerouting() {
        ZallenoNavigationListener.super.onRerouting();
    }

    @Override
    public void onRoadSaved(ZallenoRoad road) {
        ZallenoCollectionListener.super.onRoadSaved(road);
    }

    @Override
    public void onRouteReady(ZallenoRoute route) {
        ZallenoNavigationListener.super.onRouteReady(route);
    }

    @Override
    public void onSampleAccepted(int i, double d) {
        ZallenoSurveyListener.super.onSampleAccepted(i, d);
    }

    @Override
    public void onSampleRejected(String s) {
        ZallenoSurveyListener.super.onSampleRejected(s);
    }

    @Override
    public void onSurveyFinished(ZallenoSurveyTrack track) {
        ZallenoSurveyListener.super.onSurveyFinished(track);
    }

    @Override
    public void onSurveyStarted(long l) {
        ZallenoSurveyListener.super.onSurveyStarted(l);
    }

    @Override
    public void onSyncCompleted(ZallenoMapPackageResult result) {
        ZallenoSyncListener.super.onSyncCompleted(result);
    }

    @Override
    public void onSyncFailed(String s, boolean z) {
        ZallenoSyncListener.super.onSyncFailed(s, z);
    }

    @Override
    public void onSyncStarted() {
        ZallenoSyncListener.super.onSyncStarted();
    }

    public boolean isEmpty(CharSequence obj) {
        return false;
    }

    @Override
    public void onEventLogged(String requestId, String packageGroupIndex, int trackId, Map meta) {
        // In modes 24 and 25 the call ends with the NullPointerException that throw null raises;
        // every other mode returns without effect.
        switch (mode) {
            case 24:
                throw null;
            case 25:
                throw null;
            default:
                return;
        }
    }

    @Override
    public void onCompressedAsset() {
        // As in onResult, mode 4 stays silent.
        switch (mode) {
            case 4:
                break;
            default:
                {
                    // Logged at debug level under the same tag that onResult uses.
                    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                    break;
                }
        }
    }

    @Override
    public void onProgressUpdated(MapEvent event) {
    }

    @Override
    public void onEventReceived(ArrivalEvent event) {
    }

    @Override
    public void onReady(String json) {
    }

    /**
     * Draws an arc through the three points of the options as a polyline on the map.
     */
    public NavigationHub(MapController map, LineOptions options) {
        // This constructor always fixes mode 19 and adds the arc to the map while the object is
        // being built.
        mode = 19;
        PolylineOptions2 polyline = new PolylineOptions2();
        // The arc starts at start, passes through end and finishes at last, which is
        // options.centerPoint. All three must be non-null.
        LatLng2 start = options.startPoint, end = options.endPoint, last = options.centerPoint;
        Objects.requireNonNull(start);
        Objects.requireNonNull(end);
        Objects.requireNonNull(last);
        // Longitudes are scaled by the cosine of the start latitude, so east and north offsets
        // near the start have about equal length. At a pole that scale vanishes, and the later
        // division by cosLat would blow up, which is why the check throws.
        double lat0 = start.latitude, cosLat = Math.cos(Math.toRadians(lat0));
        if (Math.abs(cosLat) < 1e-6) throw new IllegalArgumentException("Polar arc is not supported");
        // Local planar coordinates relative to the start point
        double bx = PathIndex.normalizeLongitude(end.longitude - start.longitude) * cosLat;
        double by = end.latitude - lat0;
        double cx = PathIndex.normalizeLongitude(last.longitude - start.longitude) * cosLat;
        double cy = last.latitude - lat0;
        // With start at the origin, the circumcentre of the origin, b and c solves two linear
        // equations whose determinant is det. A det near zero means the points are collinear or
        // repeated, and no circle passes through them.
        double det = 2.0 * (bx * cy - by * cx), bSq = by * by + bx * bx, cSq = cx * cx + cy * cy;
        if (Math.abs(det) < 1e-12) throw new IllegalArgumentException("Arc requires three distinct non-collinear points");
        double centerX = (bSq * cy - cSq * by) / det, centerY = (cSq * bx - bSq * cx) / det, radius = Math.hypot(centerX, centerY);
        // Angles are measured from the centre: startAngle points to the origin, midAngle to b, and
        // the end angle points to c, taken relative to startAngle.
        double startAngle = Math.atan2(-centerY, -centerX), midAngle = Math.atan2(by - centerY, bx - centerX);
        // Both sweeps are wrapped into [0, 2π) counterclockwise from the start; adding 2π before
        // the second modulo handles the negative remainders that Java's % returns.
        double endAngle = Math.atan2(cy - centerY, cx - centerX) - startAngle, sweep = ((endAngle % 6.283185307179586) + 6.283185307179586) % 6.283185307179586;
        double midSweep = ((midAngle - startAngle) % 6.283185307179586 + 6.283185307179586) % 6.283185307179586;
        // Go the other way round when the middle point is not on the counter-clockwise arc
        if (midSweep > sweep) sweep -= 6.283185307179586;
        // The arc gets about 32 segments per radian, and never fewer than 16. Example: a sweep of
        // π/2 ≈ 1.571 gives ceil(50.27) = 51 segments and 52 points, while a sweep of 0.1 gives 4,
        // which is raised to 16.
        int n = Math.max(16, (int) Math.ceil(Math.abs(sweep) * 32.0));
        ArrayList list = new ArrayList(n + 1);
        for (int i = 0; i <= n; i++) {
            // Each point is mapped back from the local plane: y plus lat0 gives the latitude, and
            // x divided by cosLat plus the start longitude gives the longitude.
            double angle = i * sweep / n + startAngle;
            list.add(new LatLng2(Math.sin(angle) * radius + (lat0 + centerY),
                                 PathIndex.normalizeLongitude((Math.cos(angle) * radius + centerX) / cosLat + start.longitude)));
        }
        // The exact input points replace the computed ends, so rounding cannot shift where the arc
        // starts or finishes.
        list.set(0, start);
        list.set(n, last);
        polyline.addPoints(list);
        // Color and width go on the options before the polyline is added to the map.
        polyline.color = -15570715;
        polyline.setWidth(options.width);
        // The handle that the map returns is checked first, then made visible, and its color is
        // pushed to the drawn polyline.
        PolylineHandle handle = map.addPolyline(polyline);
        handle.checkNotRemoved();
        handle.visible = true;
        handle.polyline.setColor(handle.color);
    }

    @Override
    public void onProgress(ZallenoNavigationProgress progress) {
        ZallenoNavigationListener.super.onProgress(progress);
    }

    public NavigationHub(MapDataDatabase database) {
        // None of the switches in this class handles mode 22, so this instance takes every default
        // branch.
        mode = 22;
    }
}
