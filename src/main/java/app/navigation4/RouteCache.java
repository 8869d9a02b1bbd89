/*
 * Stores prepared navigation routes as AES-GCM encrypted JSON under the app's private
 * "prepared-navigation" directory, and draws white maneuver icons onto bitmaps. Saving goes
 * through toJson and writeEncrypted, then prunes old entries. Loading goes through readEncrypted,
 * parseRoute and a fingerprint comparison, and any failure during loading returns null. The
 * Keystore key is held in a shared static field, and the methods that touch it are synchronized on
 * the class, so encryption, decryption and key creation never overlap. isSameRoute and
 * describeSteps decide whether a fresh route is the remainder of a prepared one, and fetchRoads
 * downloads road data along a route's corridor.
 */
package app.navigation4;

import app.navigation2.PlacesQuery;
import app.navigation2.RouteMath;
import app.navigation3.NavigationEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.FileSuffixFilter;
import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.MapUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import offline.OfflineRouteCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and has no instance state.
 */
public abstract class RouteCache {
    /**
     * Set once by getOrCreateKey and reused by every later encrypt and decrypt call; null until
     * the first call.
     */
    public static SecretKey key;
    /**
     * Four-byte marker at the start of every encrypted file, which lets readEncrypted tell
     * encrypted files apart from plain JSON.
     */
    public static final byte[] MAGIC = new byte[]{'Z', 'X', 'N', '1'};

    /**
     * Builds the GCM associated data from the package name and the file's path relative to the
     * private files directory. A ciphertext copied or renamed to another path therefore fails
     * authentication. Canonical paths are compared so that ".." segments or symlinks cannot place
     * the file outside the root unnoticed. A file outside the root makes the call throw.
     */
    public static byte[] buildAad(Context context, File file) throws IOException {
        String root = context.getFilesDir().getCanonicalPath() + File.separator;
        String path = file.getCanonicalPath();
        if (!path.startsWith(root)) {
            throw new IOException("Navigation cache outside private directory");
        }
        String aad = "ZXN1\n" + context.getPackageName() + "\n" + path.substring(root.length());
        return aad.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Draws a straight arrow centered slightly below the middle. Canvas y grows downward, so
     * angles turn clockwise: -90 points up, 45 points down-right and 135 points down-left. With
     * size 100 and -90 degrees the stem runs from (50,85) to (50,25), and a 15-pixel tip is drawn
     * at (50,25).
     */
    public static void drawArrow(Canvas canvas, Paint stem, Paint head, float size, float degrees) {
        float center = size * 0.5F;
        float y = size * 0.55F;
        float length = size * 0.3F;
        double radians = Math.toRadians(degrees);
        float x1 = center - (float) Math.cos(radians) * length;
        float y1 = y - (float) Math.sin(radians) * length;
        float x2 = center + (float) Math.cos(radians) * length;
        float y2 = y + (float) Math.sin(radians) * length;
        canvas.drawLine(x1, y1, x2, y2, stem);
        drawArrowTip(canvas, head, x2, y2, degrees, size * 0.15F);
    }

    /**
     * Draws a stem rising from the bottom, then a quadratic curve bending sideways, with a
     * horizontal tip pointing left (180) or right (0). For size 100, left and not upper, the stem
     * starts at x 68, rises from y 88 to y 40, and curves to (18,22). The upper variant turns
     * higher with a shallower sideways reach.
     */
    public static void drawBranchArrow(Canvas canvas, Paint stem, Paint head,
                                        float size, boolean left, boolean upper) {
        float start = size * (left ? 0.68F : 0.32F);
        float turn = size * 0.88F;
        float sourceFraction = upper ? 0.30F : 0.18F;
        // Right-hand branches mirror the left source fractions around the middle, for example 0.30
        // becomes 0.70.
        if (!left) {
            sourceFraction = upper ? 0.70F : 0.82F;
        }
        float source = size * sourceFraction;
        float target = size * (upper ? 0.48F : 0.40F);
        float bend = size * (upper ? 0.30F : 0.22F);
        Path path = new Path();
        path.moveTo(start, turn);
        path.lineTo(start, target);
        path.quadTo(start, bend, source, bend);
        canvas.drawPath(path, stem);
        drawArrowTip(canvas, head, source, bend, left ? 180F : 0F, size * 0.15F);
    }

    /**
     * Builds a triangle whose apex points along +x at distance length from the origin. It is
     * rotated first and translated second, so the rotation pivots on the origin rather than on
     * (x,y). The apex therefore ends up length beyond (x,y) in the given direction.
     */
    public static void drawArrowTip(Canvas canvas, Paint paint,
                                     float x, float y, float degrees, float length) {
        Path tip = new Path();
        tip.moveTo(length, 0);
        tip.lineTo(-length * 0.85F, length * 0.72F);
        tip.lineTo(-length * 0.85F, -length * 0.72F);
        tip.close();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postTranslate(x, y);
        tip.transform(matrix);
        canvas.drawPath(tip, paint);
    }

    /**
     * The bitmap side is never below 32 pixels, while every coordinate is a fraction of the
     * requested size. Any symbol not listed, including null, falls through to an upward arrow.
     */
    public static Bitmap createManeuverIcon(int size, String symbol) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(32, size), Math.max(32, size), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint stem = new Paint(Paint.ANTI_ALIAS_FLAG);
        stem.setColor(Color.WHITE);
        stem.setStyle(Paint.Style.STROKE);
        stem.setStrokeCap(Paint.Cap.ROUND);
        stem.setStrokeJoin(Paint.Join.ROUND);
        float extent = size;
        // A stroke width of 13% of the size keeps line thickness proportional: 13 pixels at size
        // 100.
        stem.setStrokeWidth(extent * 0.13F);
        Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
        head.setColor(Color.WHITE);
        head.setStyle(Paint.Style.FILL);
        if ("↰".equals(symbol)) {
            drawBranchArrow(canvas, stem, head, extent, true, false);
        } else if ("↱".equals(symbol)) {
            drawBranchArrow(canvas, stem, head, extent, false, false);
        } else if ("↖".equals(symbol)) {
            drawBranchArrow(canvas, stem, head, extent, true, true);
        } else if ("↗".equals(symbol)) {
            drawBranchArrow(canvas, stem, head, extent, false, true);
        } else if ("↙".equals(symbol)) {
            drawArrow(canvas, stem, head, extent, 135.0F);
        } else if ("↘".equals(symbol)) {
            drawArrow(canvas, stem, head, extent, 45.0F);
        } else if ("↶".equals(symbol)) {
            // U-turn: up on the right, over the top, down on the left
            Path path = new Path();
            float right = extent * 0.7F;
            // The path starts low on the right, rises to the shoulder, arcs over the top through
            // two quadratic curves, and descends on the left. The downward tip (90 degrees) ends
            // at 62% of the height.
            path.moveTo(right, extent * 0.86F);
            float shoulder = extent * 0.4F;
            path.lineTo(right, shoulder);
            float top = extent * 0.18F;
            path.quadTo(right, top, extent * 0.48F, top);
            float leftSide = extent * 0.26F;
            path.quadTo(leftSide, top, leftSide, shoulder);
            float end = extent * 0.62F;
            path.lineTo(leftSide, end);
            canvas.drawPath(path, stem);
            drawArrowTip(canvas, head, leftSide, end, 90.0F, extent * 0.14F);
        } else if ("◎".equals(symbol)) {
            float center = extent * 0.5F;
            canvas.drawCircle(center, center, extent * 0.28F, stem);
            canvas.drawCircle(center, center, extent * 0.1F, head);
        } else if ("…".equals(symbol)) {
            // Three dots at 28%, 50% and 72% of the width, spaced 0.22 apart.
            for (int dot = 0; dot < 3; dot++) {
                canvas.drawCircle((dot * 0.22F + 0.28F) * extent, extent * 0.5F, extent * 0.07F, head);
            }
        } else if ("环岛".equals(symbol)) {
            float centerX = extent * 0.5F;
            float centerY = extent * 0.46F;
            // The ring sits slightly above center, with a short stem below it and a right-pointing
            // tip on its right edge.
            canvas.drawCircle(centerX, centerY, extent * 0.22F, stem);
            canvas.drawLine(centerX, extent * 0.68F, centerX, extent * 0.86F, stem);
            drawArrowTip(canvas, head, extent * 0.72F, centerY, 0.0F, extent * 0.12F);
        } else if ("信号".equals(symbol)) {
            float center = extent * 0.5F;
            canvas.drawCircle(center, center, extent * 0.28F, stem);
            float low = extent * 0.32F;
            float high = extent * 0.68F;
            // The diagonal runs from lower left to upper right across the circle.
            canvas.drawLine(low, high, high, low, stem);
        } else {
            drawArrow(canvas, stem, head, extent, -90.0F);
        }
        return bitmap;
    }

    /**
     * Returns the cached key if one exists, otherwise loads it from the Android Keystore by alias,
     * otherwise generates it. The alias is fixed, so every call shares one key. The key is 256-bit
     * AES for GCM with no padding and no user authentication. Because randomized encryption is
     * required, the Keystore supplies the nonce and callers must not pass an IV when encrypting.
     */
    public static synchronized SecretKey getOrCreateKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException, CertificateException {
        if (key != null) return key;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore needs load(null) before any lookup.
        store.load(null);
        java.security.Key existing = store.getKey("zalleno.navigation.cache.v1", null);
        // Any entry under the alias that is not a SecretKey falls through to generation.
        if (existing instanceof SecretKey) {
            key = (SecretKey) existing;
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("zalleno.navigation.cache.v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build();
        generator.init(spec);
        key = generator.generateKey();
        return key;
    }

    /**
     * Writes the file as MAGIC, then the 12-byte nonce, then ciphertext with the 16-byte tag.
     * Encryption finishes before the file is opened, so a crypto failure never truncates an
     * existing file. Security exceptions are rethrown as IOException with the original cause.
     */
    public static synchronized void writeEncrypted(Context context, File file, byte[] plain) throws IOException {
        final byte[] buffer;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(buildAad(context, file));
            // The nonce comes from the cipher because the key requires randomized encryption.
            // readEncrypted assumes exactly 12 bytes at offsets 4 to 16, so any other length is
            // rejected here.
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new GeneralSecurityException("Unexpected nonce length");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(MAGIC);
            output.write(iv);
            output.write(cipher.doFinal(plain));
            buffer = output.toByteArray();
        } catch (GeneralSecurityException exception) {
            throw new IOException("无法加密离线数据，请重试", exception);
        }
        // AtomicFile writes to a side file and commits it in finishWrite, so readers see either
        // the old content or the new, never a partial write. failWrite discards the side file.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(buffer);
            atomic.finishWrite(stream);
        } catch (IOException exception) {
            if (stream != null) atomic.failWrite(stream);
            throw exception;
        }
    }

    /**
     * Returns decrypted bytes, or migrates a legacy plain JSON file. Data with the magic prefix is
     * decrypted with the same associated data writeEncrypted used, and a tag mismatch, wrong key
     * or moved file all raise IOException.
     */
    public static synchronized byte[] readEncrypted(Context context, File file) throws IOException {
        byte[] data = new AtomicFile(file).readFully();
        // Layout: magic (4 bytes), nonce (12 bytes), ciphertext with tag
        if (data.length >= 32 && Arrays.equals(MAGIC, Arrays.copyOf(data, 4))) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                        new GCMParameterSpec(128, Arrays.copyOfRange(data, 4, 16)));
                cipher.updateAAD(buildAad(context, file));
                return cipher.doFinal(data, 16, data.length - 16);
            } catch (GeneralSecurityException exception) {
                throw new IOException("离线数据校验失败或不属于此设备", exception);
            }
        }
        // Anything that is neither encrypted nor starts with '{' is rejected, and an empty file is
        // rejected too.
        if (data.length <= 0 || data[0] != '{') {
            throw new IOException("无法识别离线数据格式");
        }
        // Plain JSON file: check its location, then store it encrypted
        buildAad(context, file);
        writeEncrypted(context, file, data);
        return data;
    }

    /**
     * Produces a 64-character lowercase hex SHA-256 over the route's geometry, totals, steps,
     * timings, junctions and optional revision, in a fixed order. It serves both as the cache file
     * name and as an equality check in load. writeUTF throws on a string longer than 65535 encoded
     * bytes.
     */
    public static String fingerprint(ZallenoRoute route) throws IOException, NoSuchAlgorithmException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        for (ZallenoLatLng point : route.getGeometry()) {
            output.writeDouble(point.getLatitude());
            output.writeDouble(point.getLongitude());
        }
        output.writeDouble(route.getDistanceMeters());
        output.writeLong(route.getDurationSeconds());
        for (ZallenoRouteStep step : route.getSteps()) {
            output.writeUTF(step.getInstruction());
            output.writeInt(step.getGeometryIndex());
            output.writeDouble(step.getDistanceMeters());
        }
        for (double seconds : route.getMovingSeconds()) output.writeDouble(seconds);
        // The negative sentinel values separate the variable-length lists, so moving a value from
        // one list to the next changes the hashed bytes.
        output.writeLong(-1L);
        for (double seconds : route.getEntryDelays()) output.writeDouble(seconds);
        output.writeLong(-2L);
        for (int index : route.getJunctionIndices()) output.writeInt(index);
        // An empty revision adds no bytes, so it hashes exactly like a route that carries no
        // revision marker at all.
        if (!route.getRoutingRevision().isEmpty()) {
            output.writeLong(-3L);
            output.writeUTF(route.getRoutingRevision());
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        StringBuilder text = new StringBuilder();
        for (byte value : hash) {
            // Masking with 0xff prints a byte such as -1 as "ff" rather than a sign-extended
            // value.
            text.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * Rebuilds a route from the layout toJson writes and rejects out-of-range data with
     * IOException. Geometry needs 2 to 100000 points and steps are capped at 100000. Coordinates
     * must be finite and within ±90 latitude and ±180 longitude. Step and junction indices must
     * address an existing point. A missing key raises JSONException.
     */
    public static ZallenoRoute parseRoute(JSONObject object) throws IOException, JSONException {
        JSONArray geometry = object.getJSONArray("geometry");
        JSONArray events = object.getJSONArray("steps");
        if (geometry.length() < 2 || geometry.length() > 100000 || events.length() > 100000) {
            throw new IOException("Invalid cached route");
        }
        List<ZallenoLatLng> points = new ArrayList<>();
        for (int index = 0; index < geometry.length(); index++) {
            JSONArray point = geometry.getJSONArray(index);
            double latitude = point.getDouble(0);
            double longitude = point.getDouble(1);
            if (Double.isInfinite(latitude) || Double.isNaN(latitude)
                    || Double.isInfinite(longitude) || Double.isNaN(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new IOException("Invalid coordinate");
            }
            points.add(new ZallenoLatLng(latitude, longitude));
        }
        List<ZallenoRouteStep> steps = new ArrayList<>();
        for (int index = 0; index < events.length(); index++) {
            JSONObject step = events.getJSONObject(index);
            int geometryIndex = step.getInt("index");
            if (geometryIndex < 0 || geometryIndex >= points.size()) {
                throw new IOException("Invalid event");
            }
            steps.add(new ZallenoRouteStep(step.getString("instruction"),
                    step.getDouble("distance"), geometryIndex));
        }
        List<Integer> junctions = new ArrayList<>();
        JSONArray jsonJunctions = object.getJSONArray("junctions");
        for (int index = 0; index < jsonJunctions.length(); index++) {
            int vertex = jsonJunctions.getInt(index);
            if (vertex < 0 || vertex >= points.size()) throw new IOException("Invalid junction");
            junctions.add(vertex);
        }
        // A missing routingRevision becomes the empty string, which matches what fingerprint
        // treats as no revision.
        ZallenoRoute route = new ZallenoRoute(points, steps, object.getDouble("distance"),
                object.getLong("duration"), parseTimings(object.getJSONArray("moving")),
                parseTimings(object.getJSONArray("delays")), junctions)
                .withRoutingRevision(object.optString("routingRevision", ""));
        // The route additionally passes the engine's validation against a point taken from the
        // geometry through RouteMath.fromEnd.
        NavigationEngine.validateRoute(route, (ZallenoLatLng) RouteMath.fromEnd(points, 1));
        return route;
    }

    /**
     * Accepts only finite, non-negative seconds, and an empty array yields an empty list.
     */
    public static java.util.ArrayList<Double> parseTimings(JSONArray values) throws IOException, JSONException {
        java.util.ArrayList<Double> result = new java.util.ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            double value = values.getDouble(index);
            if (Double.isInfinite(value) || Double.isNaN(value) || value < 0) {
                throw new IOException("Invalid timing");
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Writes the keys parseRoute reads. Each point becomes a two-element [latitude, longitude]
     * array, and each step records its instruction, distance and geometry index.
     */
    public static JSONObject toJson(ZallenoRoute route) throws JSONException {
        JSONObject root = new JSONObject()
                .put("distance", route.getDistanceMeters())
                .put("duration", route.getDurationSeconds())
                .put("routingRevision", route.getRoutingRevision());
        JSONArray geometry = new JSONArray();
        JSONArray steps = new JSONArray();
        for (ZallenoLatLng point : route.getGeometry()) {
            geometry.put(new JSONArray().put(point.getLatitude()).put(point.getLongitude()));
        }
        for (ZallenoRouteStep step : route.getSteps()) {
            steps.put(new JSONObject()
                    .put("instruction", step.getInstruction())
                    .put("distance", step.getDistanceMeters())
                    .put("index", step.getGeometryIndex()));
        }
        return root.put("geometry", geometry).put("steps", steps)
                .put("moving", new JSONArray(route.getMovingSeconds()))
                .put("delays", new JSONArray(route.getEntryDelays()))
                .put("junctions", new JSONArray(route.getJunctionIndices()));
    }

    /**
     * Fetches a token once, then requests road data for each corridor tile with that token, so a
     * token request failure aborts before any tile is fetched. The interrupt flag is checked
     * before every tile, which makes a long download cancellable.
     */
    public static ArrayList<ZallenoRoad> fetchRoads(MapServiceClient client, ZallenoRoute route)
            throws ServiceException, IOException, InterruptedException, JSONException {
        String token = (String) client.execute(new RequestFactory(client, 1));
        java.util.ArrayList<ZallenoRoad> roads = new java.util.ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (GridCell cell : OfflineRouteCache.corridorTiles(route)) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject area = OfflineRouteCache.fetchArea(
                    new PlacesQuery(client, token), cell.bounds(), 0);
            JSONArray items = area.getJSONArray("roads");
            for (int index = 0; index < items.length(); index++) {
                JSONObject road = items.getJSONObject(index);
                JSONArray jsonPoints = road.getJSONArray("points");
                // Neighboring tiles can return the same road, so id plus the serialized point list
                // forms the dedupe key. A road with the same id but different points is kept.
                String key = road.getLong("id") + jsonPoints.toString();
                if (!seen.add(key)) continue;
                java.util.ArrayList<ZallenoLatLng> points = new java.util.ArrayList<>();
                for (int pointIndex = 0; pointIndex < jsonPoints.length(); pointIndex++) {
                    JSONObject point = jsonPoints.getJSONObject(pointIndex);
                    points.add(new ZallenoLatLng(point.getDouble("latitude"),
                            point.getDouble("longitude")));
                }
                // Missing optional fields fall back to org.json defaults: an empty string for
                // text, false for flags, and 30 for speed.
                roads.add(new ZallenoRoad(road.getLong("id"), road.optString("name"),
                        road.optString("roadClass"), road.optBoolean("oneWay"),
                        road.optDouble("speedKph", 30), points, road.optBoolean("isolated")));
            }
        }
        return roads;
    }

    /**
     * Decides whether the candidate is the unfinished remainder of the prepared route. It looks
     * for the first prepared segment on which the candidate's start lies, meaning the distances to
     * both segment ends add up to the segment length within 0.001. It then rebuilds the remainder
     * from that start point plus the later prepared points and compares geometry hashes. Any
     * exception counts as no match.
     */
    public static boolean isSameRoute(ZallenoRoute prepared, ZallenoRoute candidate) {
        int segment = -1;
        try {
            ZallenoLatLng prefix = candidate.getGeometry().get(0);
            List<ZallenoLatLng> points = prepared.getGeometry();
            String candidateHash = OfflineRouteCache.hashGeometry(candidate);
            for (int index = 1; index < points.size(); index++) {
                ZallenoLatLng a = points.get(index - 1);
                ZallenoLatLng b = points.get(index);
                double length = MapUtils.haversineDistance(a, b);
                double start = MapUtils.haversineDistance(a, prefix);
                double end = MapUtils.haversineDistance(prefix, b);
                if (start > length + 0.01 || end > length + 0.01 || Math.abs(start + end - length) > 0.001) continue;
                List<ZallenoLatLng> rest = new java.util.ArrayList<>();
                rest.add(prefix);
                // Points within 0.001 of the last kept point are skipped, so a start that
                // coincides with a vertex does not produce a duplicate point.
                for (int tail = index; tail < points.size(); tail++) {
                    if (MapUtils.haversineDistance(rest.get(rest.size() - 1), points.get(tail)) > 0.001) {
                        rest.add(points.get(tail));
                    }
                }
                if (rest.size() > 1 && candidateHash.equals(OfflineRouteCache.hashGeometry(
                        new ZallenoRoute(rest, java.util.Collections.emptyList(), 0, 0)))) {
                    segment = index;
                    break;
                }
            }
        } catch (Exception exception) {
            // Unusable geometry counts as no matching segment.
        }
        if (segment < 0) return false;
        // Step lists must match as well. The prepared steps from the matched segment onward are
        // compared with the candidate steps from vertex 1 onward, and steps at the start point are
        // ignored on both sides.
        List<String> suffix = describeSteps(prepared, segment, candidate.getGeometry().get(0));
        List<String> next = describeSteps(candidate, 1, candidate.getGeometry().get(0));
        // The prepared duration is scaled by the remaining distance ratio, capped at 1. For 1000 s
        // over 20000 m and a 5000 m candidate this gives 250 s. The tolerance is max(30, 25) = 30,
        // so the candidate must take 220 to 280 s.
        double remainingDuration = prepared.getDurationSeconds() * Math.min(1,
                candidate.getDistanceMeters() / Math.max(1, prepared.getDistanceMeters()));
        return suffix.equals(next) && Math.abs(remainingDuration - candidate.getDurationSeconds())
                <= Math.max(30, remainingDuration * 0.10);
    }

    /**
     * Describes each step as "lat:lon:instruction", with coordinates rounded to 1e-7 degrees:
     * latitude 31.2304 becomes 312304000. Steps before firstIndex, steps on the final vertex and
     * steps within 0.02 of offRoute are left out, so the comparison ignores arrival and the
     * starting point.
     */
    public static ArrayList<String> describeSteps(ZallenoRoute route, int firstIndex, ZallenoLatLng offRoute) {
        ArrayList<String> result = new java.util.ArrayList<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            int index = step.getGeometryIndex();
            if (index < firstIndex || index >= route.getGeometry().size() - 1) continue;
            ZallenoLatLng point = route.getGeometry().get(index);
            if (MapUtils.haversineDistance(point, offRoute) < 0.02) continue;
            result.add(Math.round(point.getLatitude() * 1e7) + ":"
                    + Math.round(point.getLongitude() * 1e7) + ":" + step.getInstruction());
        }
        return result;
    }

    /**
     * Validates the route against its last point and writes it as JSON with schema 1 and its
     * source metadata. The JSON goes to a fingerprint-named file and, when activate is set, with
     * identical bytes to latest.json. Both writes are encrypted and atomic. A missing package
     * version throws before anything is written.
     */
    public static void save(Context context, String normalizedEndpoint, String dataset, String packageVersion,
                     String destinationName, ZallenoRoute route, boolean activate)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (packageVersion == null || packageVersion.isEmpty()) {
            throw new IOException("路线版本缺失");
        }
        NavigationEngine.validateRoute(route, route.getGeometry().get(route.getGeometry().size() - 1));
        JSONObject object = toJson(route)
                .put("schema", 1)
                .put("server", normalizedEndpoint.replaceAll("/+$", ""))
                .put("dataset", dataset)
                .put("version", packageVersion)
                .put("name", destinationName == null ? "已缓存目的地" : destinationName)
                .put("savedAt", System.currentTimeMillis());
        File directory = new File(context.getFilesDir(), "prepared-navigation");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建路线缓存目录");
        }
        byte[] encoded = object.toString().getBytes(StandardCharsets.UTF_8);
        writeEncrypted(context, new File(directory, fingerprint(route) + ".json"), encoded);
        if (activate) writeEncrypted(context, new File(directory, "latest.json"), encoded);
        // When the filter matches more than eight files, they are sorted newest first by
        // modification time and every file from the ninth onward is deleted.
        File[] stored = directory.listFiles(new FileSuffixFilter(7));
        if (stored == null || stored.length <= 8) return;
        // Keep only the eight most recently modified entries
        Arrays.sort(stored, Comparator.comparingLong(new FileModifiedTimeFunction()).reversed());
        for (int index = 8; index < stored.length; index++) {
            new AtomicFile(stored[index]).delete();
        }
    }

    /**
     * Loads latest.json when route is null, otherwise the route's fingerprint file. It returns
     * null for any size, format, schema, decryption or parsing failure. Because readEncrypted may
     * rewrite a plain JSON file encrypted, reading can modify the file.
     */
    public static RouteCacheEntry load(Context context, String server, String dataset, ZallenoRoute route) {
        try {
            File file = new File(new File(context.getFilesDir(), "prepared-navigation"),
                    route == null ? "latest.json" : fingerprint(route) + ".json");
            // Refuse files larger than 16 MiB
            if (file.length() > 16777216L) {
                return null;
            }
            JSONObject object = new JSONObject(new String(readEncrypted(context, file), StandardCharsets.UTF_8));
            if (object.getInt("schema") != 1) {
                return null;
            }
            ZallenoRoute cached = parseRoute(object);
            RouteCacheEntry entry = new RouteCacheEntry(cached, object.getString("server"),
                    object.getString("dataset"), object.getString("version"),
                    object.optString("name", "已缓存目的地"), object.getLong("savedAt"));
            // The entry must match the requested server and dataset according to
            // RouteCacheEntry.matches, which also receives the current time. For a fingerprint
            // lookup, the cached route must hash to the requested fingerprint, which rejects a
            // file whose content does not agree with its name.
            if (entry.matches(server, dataset, System.currentTimeMillis())) {
                if (route != null && !fingerprint(route).equals(fingerprint(cached))) {
                    return null;
                }
                return entry;
            }
        } catch (Exception exception) {
            // A missing or unreadable entry counts as not cached.
        }
        return null;
    }

    /**
     * Deletes every file the filter lists whose stored server matches the given server with
     * trailing slashes stripped, and whose dataset matches too. A file that cannot be decrypted or
     * parsed raises an exception inside the loop, is skipped, and does not stop the rest.
     */
    public static void deleteCached(Context context, String server, String dataset) {
        File[] files = new File(context.getFilesDir(), "prepared-navigation").listFiles(new FileSuffixFilter(8));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                JSONObject object = new JSONObject(new String(readEncrypted(context, file), StandardCharsets.UTF_8));
                if (server.replaceAll("/+$", "").equals(object.optString("server"))
                        && dataset.equals(object.optString("dataset"))) {
                    new AtomicFile(file).delete();
                }
            } catch (Exception exception) {
                // Unreadable files are left in place.
            }
        }
    }
}
