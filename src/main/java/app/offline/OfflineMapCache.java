/*
 * One class serves five unrelated roles, chosen by the constructor and recorded in kind: 0 holds
 * the parts of an HTTP request, 1 is a viewport listener that turns map data into layer-load
 * tasks, 2 holds four lists and applies them to a MapDataDatabase, 3 is a gzip-compressed JSON
 * disk cache, and 4 holds font request fields. The shared fields source, key, detail, extra and
 * owner hold different types in each role. Each method casts them to the types of one role, so
 * calling it on an instance of another kind fails with a ClassCastException. In the cache role,
 * store writes through temporary files and then evicts, load touches the files it reads, and a
 * shared lock keeps these steps from interleaving.
 */
package app.offline;

import kotlin.Pair;
import app.navigation2.LayerLoadTask;
import app.navigation2.NavigationFragment;

import android.util.Base64;
import android.widget.Toast;

import app.map3.FileTimestampFunction;
import app.map3.ViewportListener;
import app.maps.core.ServiceException;

import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.FileSuffixFilter;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapLayerType;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class OfflineMapCache implements ViewportListener {
    /**
     * Eviction keeps at most this many cache files, counted from the newest.
     */
    private static final int MAX_FILES = 512;
    /**
     * Total size limit for kept cache files: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private static final long MAX_TOTAL_BYTES = 64L * 1024 * 1024;
    /**
     * Seven days in milliseconds, 604,800,000; older cache files are evicted whatever their rank.
     */
    private static final long MAX_FILE_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Caps both the decompressed size load will accept and the serialized size store will write,
     * so any stored entry can be read back with a full budget.
     */
    private static final int MAX_DECOMPRESSED_BYTES = 16 * 1024 * 1024;

    // Tells which constructor built this instance; the other fields are read according to it.
    public final int kind;
    /**
     * Holds the URL, layer type, first list, cache directory or tag string, depending on kind.
     */
    public final Object source;
    public final Object key;
    public final Object detail;
    public final Object extra;
    /**
     * Not final because only some constructors set it; kind 0 leaves it null.
     */
    public Object owner;

    // Cache variant: extra guards moves and deletions of cache files, owner guards eviction.
    public OfflineMapCache(File root, String backendId, String mapLayerScope) {
        this.kind = 3;
        this.extra = new Object();
        this.owner = new Object();
        this.source = new File(root, "map-viewport-v2");
        this.detail = mapLayerScope;
        // The key feeds every cache file name hash. For example, backend "b1" with scope "night"
        // gives "b1|display=night", so each scope gets its own files, while an empty scope gives
        // plain "b1".
        this.key = backendId + (mapLayerScope.isEmpty() ? "" : "|display=" + mapLayerScope);
    }

    public JSONObject load(File file, String expectedVersion, int[] remainingBudget) {
        // remainingBudget is a one-element array that several loads can share. With 5 MiB left,
        // the limit is 5 MiB rather than 16 MiB.
        int limit = remainingBudget == null
                ? MAX_DECOMPRESSED_BYTES
                : Math.min(MAX_DECOMPRESSED_BYTES, remainingBudget[0]);
        InputStream opened;
        try {
            // Opening the file and refreshing its modification time happen under the same lock
            // that moves and deletes use. The new time puts the file among the newest, and it
            // makes a concurrent eviction, which compares against its earlier snapshot, skip the
            // delete.
            synchronized (extra) {
                opened = new FileInputStream(file);
                file.setLastModified(System.currentTimeMillis());
            }
        } catch (IOException ignored) {
            return null;
        }
        try (InputStream raw = opened;
             GZIPInputStream input = new GZIPInputStream(raw);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before each write, so an oversized file returns null without
                // using up any budget.
                if (output.size() + read > limit) return null;
                output.write(buffer, 0, read);
            }
            // The budget is reduced before parsing, so bytes read still count when parsing, the
            // version check or the truncated check rejects the body.
            if (remainingBudget != null) remainingBudget[0] -= output.size();
            JSONObject body = new JSONObject(output.toString("UTF-8"));
            return (expectedVersion == null || isVersionMatch(expectedVersion, body))
                    && !body.optBoolean("truncated") ? body : null;
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    public void store(String viewKey, String content, String contentHash, JSONObject data) {
        // Truncated responses and those whose datasetVersion matches neither the view key nor the
        // scope are never cached.
        if (data.optBoolean("truncated") || !isVersionMatch(viewKey, data)) return;
        JSONObject cached;
        try {
            cached = new JSONObject();
            // Every key is copied except _offlineStamp, which is set again only for a non-empty
            // contentHash, so an old stamp is never carried into the new entry.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if ("_offlineStamp".equals(key)) continue;
                cached.put(key, data.get(key));
            }
            if (!contentHash.isEmpty()) cached.put("_offlineStamp", contentHash);
            cached.put("_validatedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {
            return;
        }
        byte[] content_bytes = cached.toString().getBytes(StandardCharsets.UTF_8);
        if (content_bytes.length > MAX_DECOMPRESSED_BYTES) return;
        File directory = (File) source;
        // mkdirs returns false if another thread created the directory first, so the directory is
        // checked again before giving up.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return;
        File target = cacheFile(viewKey, content);
        // Data that carries its own contentHash is also written under the "latest" name for the
        // same content, so it can be found without the view key.
        File stableAlias = cached.has("contentHash") ? cacheFile("latest", content) : null;
        File temporary = null;
        File stableTemporary = null;
        try {
            // The temporary file is created in the cache directory so the move below stays within
            // one filesystem. The gzip stream is closed first, which writes its trailer.
            temporary = File.createTempFile(target.getName(), ".tmp", directory);
            try (OutputStream output = new GZIPOutputStream(new FileOutputStream(temporary))) {
                output.write(content_bytes);
            }
            if (stableAlias != null) {
                stableTemporary = File.createTempFile(stableAlias.getName(), ".tmp", directory);
                Files.copy(temporary.toPath(), stableTemporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Both replacements happen under the file lock, so load and the eviction delete never
            // act between them.
            synchronized (extra) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (stableAlias != null) Files.move(stableTemporary.toPath(), stableAlias.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Eviction runs under its own lock, so only one pass at a time walks the directory
            // through this instance.
            synchronized (owner) {
                evictOldFiles();
            }
            // Clearing these marks success, so the finally block deletes nothing. After an
            // IOException, whichever temporaries remain are removed.
            temporary = null;
            stableTemporary = null;
        } catch (IOException ignored) {
        } finally {
            if (temporary != null) temporary.delete();
            if (stableTemporary != null) stableTemporary.delete();
        }
    }

    public boolean isVersionMatch(String content, JSONObject data) {
        // optString yields "" when datasetVersion is absent. A match needs equality with content
        // or, if the scope is non-empty, with the scope; for example, content "v2", scope "night"
        // and returned "night" give true.
        String returned = data.optString("datasetVersion");
        String display = (String) detail;
        return content.equals(returned) || !display.isEmpty() && display.equals(returned);
    }

    /**
     * The body argument is not stored, and owner stays null.
     */
    public OfflineMapCache(HttpUrl url, String method, Headers headers, RequestBody body, Map tags) {
        this.kind = 0;
        this.source = url;
        this.key = method;
        this.detail = headers;
        this.extra = tags;
    }

    public OfflineMapCache(NavigationFragment navigationFragment, MapLayerType mapLayerType, CollectionPageView collectionPageView, MapLibreMap mapLibreMap, Style style) {
        this.kind = 1;
        this.owner = navigationFragment;
        this.source = mapLayerType;
        this.key = collectionPageView;
        this.detail = mapLibreMap;
        this.extra = style;
    }

    public OfflineMapCache(List list, List list2, List list3, List list4, ZallenoMapPackageResult zallenoMapPackageResult, boolean[] zArr) {
        this.kind = 2;
        // A true flag keeps the caller's list as passed; false stores a read-only view of it. zArr
        // must have at least four entries.
        this.source = !zArr[0] ? Collections.unmodifiableList(list) : list;
        this.key = !zArr[1] ? Collections.unmodifiableList(list2) : list2;
        this.detail = !zArr[2] ? Collections.unmodifiableList(list3) : list3;
        this.extra = !zArr[3] ? Collections.unmodifiableList(list4) : list4;
        this.owner = zallenoMapPackageResult;
    }

    @Override public void onStart() {}
    @Override public void onLoading(boolean loading) {}

    @Override public void onIdle() {}

    @Override public void onUpdate(JSONObject data) {
        // Updates are sent with isUpdate true; cached data and region data are sent as full loads.
        dispatchRequest(data, true);
    }

    @Override public void onPartial(JSONObject data) {}

    @Override public void onCachedData(JSONObject data) {
        dispatchRequest(data, false);
    }

    @Override public void onRegion(JSONObject data) {
        dispatchRequest(data, false);
    }

    @Override public void onDataWithBounds(JSONObject data, double[] bounds) {}
    @Override public void onFeatures(JSONObject data) {}

    @Override public void onError(ServiceException e) {
        NavigationFragment fragment = (NavigationFragment) owner;
        // This compares references, so only the listener built for the fragment's current
        // collection page shows the localized message. Errors from listeners of earlier pages stay
        // silent.
        if (fragment.collectionPage == key) {
            Toast.makeText(fragment.requireContext(), fragment.localize("\u90e8\u5206\u5730\u56fe\u6682\u672a\u52a0\u8f7d\uff0c\u8054\u7f51\u540e\u81ea\u52a8\u91cd\u8bd5"), Toast.LENGTH_SHORT).show();
        }
    }

    public FillLayer2 buildRequest() {
        FillLayer2 fillLayer2 = new FillLayer2(0);
        fillLayer2.tags = new LinkedHashMap<>();
        fillLayer2.url = (HttpUrl) source;
        fillLayer2.method = (String) key;
        Map tags = (Map) extra;
        // The tags are copied into a new map, so changes made through the returned object do not
        // touch this instance's map.
        fillLayer2.tags = tags.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(tags);
        fillLayer2.headers = ((Headers) detail).newBuilder();
        return fillLayer2;
    }

    public ZallenoMapPackageResult applyResult(MapDataDatabase db, boolean isUpdate) {
        // For in-memory data the stored lists are assigned directly. An update replaces only roads
        // and waters and keeps the current POIs and buildings.
        if (db.fromMemory) {
            db.cachedRoads = (List) source;
            db.cachedWaters = (List) extra;
            if (!isUpdate) {
                db.cachedPois = (List) key;
                db.cachedBuildings = (List) detail;
            }
        } else if (isUpdate) {
            List items = (List) source;
            List extras = (List) extra;
            if (db.fromMemory) {
                db.cachedRoads = Collections.unmodifiableList(new ArrayList<>(items));
                db.cachedWaters = Collections.unmodifiableList(new ArrayList<>(extras));
            } else {
                // An update passes the database's current POIs and buildings back in, so only
                // roads and waters change.
                db.replaceAll(items, db.queryPois(), db.queryBuildings(), extras);
            }
        } else {
            // A full load replaces all four lists.
            db.replaceAll((List) source, (List) key, (List) detail, (List) extra);
        }
        return (ZallenoMapPackageResult) owner;
    }

    public void dispatchRequest(JSONObject data, boolean isUpdate) {
        NavigationFragment fragment = (NavigationFragment) owner;
        // The fragment's counter is incremented before use, so each task gets a number greater
        // than that of every task dispatched earlier through this counter.
        long requestId = ++fragment.lastRouteTime;
        fragment.routeExecutor.execute(new LayerLoadTask(this, data, isUpdate,
                (MapLayerType) source, requestId, (CollectionPageView) key,
                (MapLibreMap) detail, (Style) extra));
    }

    public File cacheFile(String str, String str2) {
        try {
            // Hashes key, name and content joined by newlines, so the same view under another
            // backend or scope gets a different file.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(((String) key + "\n" + str + "\n" + str2).getBytes(StandardCharsets.UTF_8));
            char[] chars = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // Each byte becomes two lowercase hex digits, for example 0xA7 gives "a7", so 32
                // digest bytes give a 64-character name plus ".gz".
                chars[i * 2] = "0123456789abcdef".charAt((hash[i] & 0xFF) >>> 4);
                chars[i * 2 + 1] = "0123456789abcdef".charAt(hash[i] & 0x0F);
            }
            return new File((File) source, new String(chars) + ".gz");
        } catch (Exception e) {
            // Checked exceptions from creating the digest surface as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // Keeps the newest files within the count, size and age limits and deletes the rest.
    public void evictOldFiles() {
        File[] files = ((File) source).listFiles(new FileSuffixFilter(11));
        // listFiles returns null when the directory is missing or cannot be read, and then there
        // is nothing to evict.
        if (files == null) return;
        // Modification times are read once, so sorting and the later check use the same values
        // while other threads touch files.
        HashMap<File, Long> times = new HashMap<>();
        for (File file : files) times.put(file, file.lastModified());
        Arrays.sort(files, java.util.Comparator.comparingLong(new FileTimestampFunction(times)).reversed());
        long now = System.currentTimeMillis(), retained = 0L;
        for (int i = 0; i < files.length; i++) {
            // The running total includes each file before its check. With the newest files at 30,
            // 30 and 10 MiB, the totals are 30, 60 and 70 MiB, so the third file goes and every
            // older file goes too.
            retained += files[i].length();
            if (!(i >= MAX_FILES || retained > MAX_TOTAL_BYTES || now - times.get(files[i]) > MAX_FILE_AGE_MS)) continue;
            synchronized (extra) {
                // The file is deleted only if its time is unchanged since the snapshot, so a file
                // read or rewritten in the meantime survives.
                if (files[i].lastModified() == times.get(files[i])) files[i].delete();
            }
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0: {
                // This gives text such as "Request{method=GET, url=…, headers=[Name:value],
                // tags={…}}"; headers and tags are left out when empty.
                StringBuilder builder = new StringBuilder("Request{method=");
                builder.append((String) key);
                builder.append(", url=");
                builder.append((HttpUrl) source);
                Headers headers = (Headers) detail;
                if (headers.size() != 0) {
                    builder.append(", headers=[");
                    Iterator iterator = headers.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        int next = index + 1;
                        // index can only turn negative through int overflow, after more than
                        // Integer.MAX_VALUE headers.
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        // Headers iterates as kotlin Pair objects of name and value.
                        Pair header = (Pair) element;
                        String headerName = (String) header.getFirst();
                        String headerValue = (String) header.getSecond();
                        if (index > 0) {
                            builder.append(", ");
                        }
                        builder.append(headerName);
                        builder.append(':');
                        builder.append(headerValue);
                        index = next;
                    }
                    builder.append(']');
                }
                Map tags = (Map) extra;
                if (!tags.isEmpty()) {
                    builder.append(", tags=");
                    builder.append(tags);
                }
                return builder.append('}').toString();
            }
            case 4: {
                StringBuilder sb = new StringBuilder("FontRequest {mProviderAuthority: " + (String) key + ", mProviderPackage: " + (String) source + ", mQuery: " + (String) detail + ", mCertificates:");
                List certificates = (List) extra;
                for (int i = 0; i < certificates.size(); i++) {
                    sb.append(" [");
                    List list = (List) certificates.get(i);
                    for (int i2 = 0; i2 < list.size(); i2++) {
                        sb.append(" \"");
                        // Each certificate's bytes are Base64-encoded with flag 0, Android's
                        // default mode, and each inner list is printed in brackets.
                        sb.append(Base64.encodeToString((byte[]) list.get(i2), 0));
                        sb.append("\"");
                    }
                    sb.append(" ]");
                }
                sb.append("}");
                sb.append("mCertificatesArray: 0");
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    public OfflineMapCache(String id, String tag, String text, List certs) {
        this.kind = 4;
        // getClass() throws NullPointerException for a null id, tag or certificate list; text may
        // be null.
        id.getClass();
        this.key = id;
        tag.getClass();
        this.source = tag;
        this.detail = text;
        certs.getClass();
        this.extra = certs;
        // owner holds the three strings joined by hyphens, for example "a-b-c", and is never
        // printed by toString.
        this.owner = id + "-" + tag + "-" + text;
    }
}
