package cn.zalleno.mapsdk.internal;
import app.storage.NavInstructions;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.security.MessageDigest;

import app.navigation2.RouteMath;
import app.offline.OfflineMapCache;
import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.util.AtomicFile;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;

import static org.maplibre.android.style.layers.PropertyFactory.backgroundColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconSize;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineRoundLimit;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;


import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Function;


import android.content.Context;
import android.content.SharedPreferences;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.api.ZallenoWater;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Point;

/**
 * Declared abstract and holds only static members, so it is used as a namespace rather than
 * instantiated.
 */
public abstract class MapUtils extends GeoMath
{
    private static final int MAX_UPLOAD_PHOTO_BYTES = 2 * 1024 * 1024;

    public static String importPhoto(Context context, String draftDir, String requestId, Uri uri) throws IOException, NoSuchAlgorithmException
    {
        String id = UUID.randomUUID().toString();
        File output = getPhotoDraftFile(context, draftDir, requestId, id);
        File input = new File(output.getParentFile(), id + ".input");
        Bitmap bitmap = null;
        try
        {
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(input))
            {
                if (inputStream == null)
                    throw new IOException("");
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = inputStream.read(buffer)) != -1)
                {
                    total += read;
                    if (total > 25L * 1024 * 1024)
                        throw new IOException("照片过大，请选择较小照片");
                    outputStream.write(buffer, 0, read);
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(input.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 60_000_000L)
                throw new IOException("");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600)
                options.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(input.getPath(), options);
            if (bitmap == null)
                throw new IOException("");
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try
            {
                orientation = new ExifInterface(input.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (IOException ignored)
            {
                // Orientation unreadable; keep the decoded pixels as they are.
            }
            Matrix rotation = new Matrix();
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    rotation.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotation.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotation.setRotate(90);
                    rotation.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotation.setRotate(-90);
                    rotation.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation.setRotate(-90);
                    break;
            }
            if (!rotation.isIdentity())
            {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
                if (oriented != bitmap)
                {
                    bitmap.recycle();
                    bitmap = oriented;
                }
            }
            // Lower the JPEG quality step by step until the photo fits the upload limit.
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            int quality = 84;
            do
            {
                encoded.reset();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded))
                    throw new IOException("无法处理照片");
                quality -= 14;
            }
            while (encoded.size() > MAX_UPLOAD_PHOTO_BYTES && quality >= 42);
            if (encoded.size() > MAX_UPLOAD_PHOTO_BYTES)
                throw new IOException("照片过大，请选择较小照片");
            AtomicFile atomic = new AtomicFile(output);
            FileOutputStream out = atomic.startWrite();
            try
            {
                out.write(encoded.toByteArray());
                atomic.finishWrite(out);
            }
            catch (Exception error)
            {
                atomic.failWrite(out);
                throw error;
            }
        }
        finally
        {
            if (bitmap != null)
                bitmap.recycle();
            input.delete();
        }
        return id;
    }

    public static Bitmap decodeScaledBitmap(File file, int sizePx)
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > sizePx * 2)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static void styleEditText(EditText editText)
    {
        Context context = editText.getContext();
        editText.setTextSize(15);
        editText.setTextColor(0xFF24364B);
        editText.setHintTextColor(0xFFA0ACBC);
        editText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        editText.setPadding(dpToPx(context, 14), 0, dpToPx(context, 14), 0);
        editText.setBackgroundTintList(null);
        editText.setBackground(roundedBackground(context, 0xFFF3F6FA, 12, 0));
        editText.setOnFocusChangeListener(new FocusBackgroundListener(context, editText));
    }

    public static double turnAngle(ZallenoLatLng a, ZallenoLatLng b, ZallenoLatLng c)
    {
        double incoming = Math.atan2(b.getLongitude() - a.getLongitude(), b.getLatitude() - a.getLatitude());
        double outgoing = Math.atan2(c.getLongitude() - b.getLongitude(), c.getLatitude() - b.getLatitude());
        double angle = Math.toDegrees(outgoing - incoming);
        while (angle > 180)
            angle -= 360;
        while (angle < -180)
            angle += 360;
        return angle;
    }

    public static boolean isVerifiedNamed(ZallenoBuilding building)
    {
        String name = building.getName() == null ? "" : building.getName().trim();
        return building.isFieldVerified()
                && !name.isEmpty()
                && !name.startsWith("")
                && !name.equals("");
    }

    public static final String[] buildingTypes = {"yes", "house", "apartments", "commercial", "retail", "office", "hotel", "school", "hospital", "civic", "cultural", "sports", "religious", "temple", "transport", "parking", "industrial", "warehouse", "agricultural", "village", "", "bar", "internet_cafe", "cinema", "billiards", "chess_room"};

    public static String normalizeBuildingType(String type)
    {
        return Arrays.asList(buildingTypes).contains(type) ? type : "yes";
    }

    public static byte[] concatWavClips(List<byte[]> clips) throws IOException
    {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] format = null;
        for (byte[] clip : clips)
        {
            if (clip.length < 12 || !startsWithAt(clip, 0, "RIFF") || !startsWithAt(clip, 8, "WAVE"))
                throw new IOException("Invalid WAV header");
            byte[] clipFormat = null, data = null;
            for (int offset = 12; offset + 8 <= clip.length; )
            {
                int size = (clip[offset + 4] & 0xff) | ((clip[offset + 5] & 0xff) << 8) | ((clip[offset + 6] & 0xff) << 16) | ((clip[offset + 7] & 0xff) << 24);
                if (size < 0 || size > clip.length - offset - 8)
                    throw new IOException("Invalid WAV chunk");
                if (startsWithAt(clip, offset, ""))
                    clipFormat = Arrays.copyOfRange(clip, offset + 8, offset + 8 + size);
                if (startsWithAt(clip, offset, "data"))
                    data = Arrays.copyOfRange(clip, offset + 8, offset + 8 + size);
                // Chunks are padded to an even length.
                offset += 8 + size + (size & 1);
            }
            if (clipFormat == null || clipFormat.length < 16 || clipFormat[0] != 1 || clipFormat[1] != 0 || data == null)
                throw new IOException("Expected PCM WAV");
            if (format == null)
                format = clipFormat;
            else if (!Arrays.equals(format, clipFormat))
                throw new IOException("Incompatible WAV formats");
            audio.write(data);
        }
        if (format == null)
            throw new IOException("No audio clips");
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(new byte[]{});
        writeIntLittleEndian(wav, 4 + 8 + format.length + (format.length & 1) + 8 + audio.size() + (audio.size() & 1));
        wav.write(new byte[]{});
        writeIntLittleEndian(wav, format.length);
        wav.write(format);
        if ((format.length & 1) != 0)
            wav.write(0);
        wav.write(new byte[]{});
        writeIntLittleEndian(wav, audio.size());
        audio.writeTo(wav);
        if ((audio.size() & 1) != 0)
            wav.write(0);
        return wav.toByteArray();
    }

    public static JSONArray uploadPhotos(Context context, String server, String requestId, JSONArray names) throws IOException, NoSuchAlgorithmException, JSONException
    {
        if (!"https".equalsIgnoreCase(URI.create(server).getScheme()))
            throw new IOException("照片上传需要安全连接");
        JSONArray urls = new JSONArray();
        for (int count = 0; count < names.length(); count++)
        {
            File file = getPhotoDraftFile(context, server, requestId, names.getString(count));
            File remote = new File(file.getPath() + ".remote");
            String remoteId = null;
            try
            {
                if (remote.isFile())
                {
                    String cached = new String(new AtomicFile(remote).readFully(), StandardCharsets.UTF_8);
                    if (cached.matches(""))
                        remoteId = cached;
                }
            }
            catch (IOException ignored)
            {
                // An unreadable receipt means the photo is uploaded again.
            }
            if (remoteId == null)
            {
                if (!file.isFile())
                    throw new IOException("照片草稿不可用，请移除后重新选择");
                ByteArrayOutputStream draft = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file))
                {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        if (draft.size() + read > MAX_UPLOAD_PHOTO_BYTES)
                            throw new IOException("照片草稿过大");
                        draft.write(buffer, 0, read);
                    }
                }
                remoteId = CollectionSession.request(server, "/photos", new JSONObject().put("requestId", requestId).put("data", Base64.encodeToString(draft.toByteArray(), Base64.NO_WRAP)), false).getString("");
                if (!remoteId.matches(""))
                    throw new IOException("照片回执无效");
                AtomicFile atomic = new AtomicFile(remote);
                FileOutputStream out = atomic.startWrite();
                try
                {
                    out.write(remoteId.getBytes(StandardCharsets.UTF_8));
                    atomic.finishWrite(out);
                }
                catch (Exception error)
                {
                    atomic.failWrite(out);
                    throw error;
                }
            }
            urls.put(remoteId);
        }
        return urls;
    }

    public static String getUploadStatusText(Context context, String entryId)
    {
        String state;
        synchronized (MapUtils.class)
        {
            state = "local";
            try
            {
                JSONObject status = readJsonFile(new File(new File(context.getFilesDir(), "road-upload-queue"), entryId + ".json"));
                state = status.optString("state", "local");
            }
            catch (Exception ignored)
            {
            }
        }
        return MapRouteUtils.localize(context, state.equals("stored") ? "已接收，待道路审核" : state.equals("rejected") ? "上传未通过，请检查线路" : state.equals("uploading") ? "" : state.equals("login-required") ? "请登录后重试" : state.equals("pending") ? "" : "仅保存在手机");
    }

    public static void checkRoadResponse(JSONObject request, JSONObject response) throws IOException, JSONException
    {
        if (!"road".equals(response.optString("kind")) || !response.has("") || response.isNull("") && (!"received".equals(response.optString("state")) || !request.getString("requestId").equals(response.optString("requestId"))))
            throw new IOException("未收到有效采集回执");
    }

    public static String localizedTitle(Context context, String fallback, JSONObject loaded)
    {
        return getLocalizedText(MapRouteUtils.getLanguageTag(context), loaded, "titles", "label", fallback);
    }

    public static LabelLayout buildLabel(String text, float scale, LabelStyle style, LocationMode mode)
    {
        if (mode == LocationMode.LEGACY)
            return new LabelLayout(buildStaticLayout(text, scale, style), style, scale, "legacy", false);
        String normalized = text == null ? "" : text.trim().replace('\n', ' ').replace('\r', ' ');
        int maxDp = mode == LocationMode.CLOSE ? 172 : 148;
        int budget = (int) Math.ceil(scale * maxDp);
        TextPaint normal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        normal.setTypeface(Typeface.create(style.font, Typeface.NORMAL));
        normal.setTextSize(scale * style.size);
        float normalWidth = Layout.getDesiredWidth(normalized, normal);
        if (normalWidth <= budget)
            return new LabelLayout(buildSingleLineLayout(normalized, normal, Math.max(1, (int) Math.ceil(normalWidth))), style, scale, "normal", false);
        normal.setTextSize(scale * Math.max(10, style.size - 1));
        float compactWidth = Layout.getDesiredWidth(normalized, normal);
        if (compactWidth <= budget)
            return new LabelLayout(buildSingleLineLayout(normalized, normal, Math.max(1, (int) Math.ceil(compactWidth))), style, scale, "compact", true);
        return new LabelLayout(buildSingleLineLayout(normalized, normal, budget), style, scale, mode == LocationMode.CLOSE ? "ellipsis-close" : "ellipsis-street", true);
    }

    public static StaticLayout buildStaticLayout(String text, float scale, LabelStyle style)
    {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(Typeface.create(style.font, Typeface.NORMAL));
        paint.setTextSize(scale * style.size);
        String safeText = text == null ? "" : text.trim();
        int desired = Math.max(1, (int) Math.ceil(Math.min(scale * 132, Layout.getDesiredWidth(safeText, paint))));
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(safeText, 0, safeText.length(), paint, desired).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(true);
        return builder.build();
    }

    public static ZallenoLatLng findPointAtDistance(List<ZallenoLatLng> points, int start, int direction)
    {
        ZallenoLatLng current = points.get(start);
        double remaining = 25;
        for (int index = start + direction; index >= 0 && index < points.size(); index += direction)
        {
            ZallenoLatLng next = points.get(index);
            double segment = haversineDistance(current, next);
            if (segment >= remaining && segment > 0)
            {
                double ratio = remaining / segment;
                return new ZallenoLatLng(RouteMath.latitudeScaledOffset(current, next.getLatitude(), ratio, current.getLatitude()), RouteMath.longitudeScaledOffset(current, next.getLongitude(), ratio, current.getLongitude()));
            }
            remaining -= segment;
            current = next;
        }
        return current;
    }

    public static TextView createLabelView(Context context, String text, int sizeSp, int color)
    {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    public static Bitmap renderLabelBitmap(String text, float scale, boolean close, Bitmap icon, int color)
    {
        LabelStyle style = LabelStyle.DEFAULT;
        Bitmap label = createHaloTextBitmap(buildStaticLayout(text, scale, style), scale, close, color, style);
        return composeMarkerIcon(label, scale, icon, style);
    }

/*
 * Static helpers for a navigation map SDK. They turn voice clip lists into locale resource keys,
 * restyle MapLibre layers for theme, guidance and collection modes, do small geometry and text
 * work, and persist road upload queue entries. localizeClips rewrites compound clips into plain
 * sequences, spelling numbers through addSpokenNumber, and then checks each key against
 * LocaleTable.texts. applyMapTheme and applyCollectionLayers both reset roads through
 * applyRoadStyle before applying their own overrides, so the layer ids they share must stay in
 * step. completeQueuedUpload rewrites a queue entry through writeJsonAtomically; the class itself
 * holds no state.
 */


    /**
     * When the voice locale is "zh" the input list itself is returned untouched. Otherwise every
     * clip is first expanded into plain clip names, then each is prefixed with "locale/<voice>/".
     * One key missing from LocaleTable.texts fails the whole call with IllegalArgumentException.
     * Elements are cast to String.
     */
    public static List localizeClips(String language, List clips) {
        String voiceLocale = getVoiceLocale(language);
        if (voiceLocale.equals("zh")) {
            return clips;
        }
        ArrayList clipNames = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            String clip = (String) clips.get(i);
            // Any num_ clip except num_point starts a number run, which the inner loop consumes.
            if (clip.startsWith("num_") && !clip.equals("num_point")) {
                // Collapse a run of number words (digits with ten/hundred/thousand/wan units) into one value.
                long total = 0;
                // group holds the part below wan, and digit holds the last bare digit. For num_3,
                // num_wan, num_2, num_thousand, num_5: wan gives total 30000, thousand gives group
                // 2000, and digit ends at 5, for 32005. A unit with nothing before it counts as
                // one of that unit, so a lone num_ten is 10.
                long group = 0;
                long digit = 0;
                for (; i < clips.size(); i++) {
                    String current = (String) clips.get(i);
                    if (!current.startsWith("num_") || current.equals("num_point")) {
                        break;
                    }
                    String word = current.substring(4);
                    int unit = word.equals("ten") ? 10 : word.equals("hundred") ? 100 : word.equals("thousand") ? 1000 : word.equals("wan") ? 10000 : 0;
                    if (unit == 10000) {
                        long multiplier = group + digit;
                        total = (multiplier == 0 ? 1 : multiplier) * unit + total;
                        group = 0;
                        digit = 0;
                    } else if (unit > 0) {
                        group = (digit == 0 ? 1 : digit) * unit + group;
                        digit = 0;
                    } else {
                        // Any word that is not a unit is parsed as an integer, so a clip such as
                        // num_abc throws NumberFormatException.
                        digit = Integer.parseInt(word);
                    }
                }
                // The inner loop stops on the first clip after the run, or at size. Stepping back
                // keeps the outer loop's increment from skipping that clip.
                i--;
                // The value is spelled again with thousand and hundred only, and values over
                // 1,000,000 throw. For example, 32005 becomes num_32, num_thousand, num_5.
                addSpokenNumber(clipNames, total + group + digit);
            } else if (clip.startsWith("phrases/km_")) {
                // Route summaries keep one decimal place: 1.2 kilometers is num_1, num_point, num_2.
                int tenths = Integer.parseInt(clip.substring(11));
                // The suffix after "phrases/km_" counts tenths of a kilometre. For example, km_125
                // gives total, num_12, num_point, num_5, kilometers, and km_120 leaves out the
                // point and fraction.
                clipNames.add("phrases/total");
                addSpokenNumber(clipNames, tenths / 10);
                int fraction = tenths % 10;
                if (fraction != 0) {
                    clipNames.add("num_point");
                    addSpokenNumber(clipNames, fraction);
                }
                clipNames.add("phrases/kilometers");
            } else if (clip.startsWith("guidance/drive_")) {
                // "guidance/drive_300" becomes corridor, the spoken 300, then meters.
                clipNames.add("guidance/20_corridor");
                addSpokenNumber(clipNames, Integer.parseInt(clip.substring(15)));
                clipNames.add("guidance/20_meters");
            } else if (clip.matches("phrases/duration_[0-9]+")) {
                // For example, duration_135 gives duration_intro, num_2, start_hours, num_15,
                // start_minutes. Duration_120 stops after the hours, and duration_0 yields only
                // the intro.
                int minutes = Integer.parseInt(clip.substring(17));
                clipNames.add("phrases/duration_intro");
                if (minutes >= 60) {
                    addSpokenNumber(clipNames, minutes / 60);
                    clipNames.add("start_hours");
                }
                minutes %= 60;
                if (minutes == 0) {
                    // Whole hours end here; the outer loop still moves on to the next clip.
                    continue;
                }
                addSpokenNumber(clipNames, minutes);
                clipNames.add("start_minutes");
            } else {
                // The two rewrites run in order, so guidance/150_enter_x becomes
                // guidance/20_enter_x and then direction/enter_x.
                if (clip.startsWith("guidance/150_")) {
                    clip = clip.replace("guidance/150_", "guidance/20_");
                }
                if (clip.startsWith("guidance/20_enter_")) {
                    clip = clip.replace("guidance/20_enter_", "direction/enter_");
                }
                // For example, meters300_left adds detail/distance_300 and then becomes
                // guidance/20_left. The ahead_ and now_ forms drop their prefix and add no
                // distance clip. Only one lowercase word may follow the underscore.
                if (clip.matches("(?:ahead|now|meters[0-9]+)_[a-z]+")) {
                    int separator = clip.indexOf('_');
                    String distance = clip.substring(0, separator);
                    if (distance.startsWith("meters")) {
                        clipNames.add("detail/distance_" + distance.substring(6));
                    }
                    clip = "guidance/20_" + clip.substring(separator + 1);
                }
                if (clip.startsWith("junction/") && !clip.equals("junction/reminder")) {
                    // The first part after "junction/" is ignored. Fewer than four underscore
                    // parts throws ArrayIndexOutOfBoundsException. For example,
                    // junction/x_left_200_right reads as left, then, distance 200, right.
                    String[] junction = clip.substring(9).split("_");
                    // Junction clips are read as: turn, then, distance, next turn.
                    clipNames.add("guidance/20_" + junction[1]);
                    clipNames.add("detail/then");
                    clipNames.add("detail/distance_" + junction[2]);
                    clip = "guidance/20_" + junction[3];
                }
                // Every clip ends up here once the rewrites above have run, even one that matched
                // none of them.
                clipNames.add(clip);
            }
        }
        ArrayList localizedNames = new ArrayList<>();
        for (Iterator iterator = clipNames.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            String resourceKey = "locale/" + voiceLocale + "/" + name;
            if (!LocaleTable.texts.containsKey(resourceKey)) {
                throw new IllegalArgumentException(RouteMath.concatStrings("Missing localized navigation clip: ", resourceKey));
            }
            localizedNames.add(resourceKey);
        }
        return localizedNames;
    }


    /**
     * AtomicFile writes to a side file and replaces the target only in finishWrite, so readers see
     * either the old or the new complete JSON. A failed write discards the partial file and
     * rethrows. If startWrite itself fails, output stays null and nothing needs discarding.
     */
    public static void writeJsonAtomically(File file, JSONObject json) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (Exception e) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw e;
        }
    }


    /**
     * texts is expected to look like {field: {locale: text}}. A blank or missing localized entry
     * falls back to texts[fallbackField], or to fallback when that field is absent. Fallback text
     * always goes through lookupTranslation, but a localized entry found here is returned as is.
     */
    public static String getLocalizedText(String language, JSONObject texts, String field, String fallbackField, String fallback) {
        String locale = NavInstructions.resolveLanguage(language);
        if (texts == null) {
            return NavInstructions.lookupTranslation(locale, fallback);
        }
        JSONObject localizedTexts = texts.optJSONObject(field);
        String text = "";
        if (localizedTexts != null) {
            text = localizedTexts.optString(locale, "").trim();
        }
        return text.isEmpty() ? NavInstructions.lookupTranslation(locale, texts.optString(fallbackField, fallback)) : text;
    }

    /**
     * Writes the lowest byte first, so 0x01020304 becomes 04 03 02 01. The unsigned shift writes a
     * negative value's two's-complement bytes.
     */
    public static void writeIntLittleEndian(ByteArrayOutputStream output, int value) {
        for (int i = 0; i < 4; i++) {
            output.write((value >>> (i * 8)) & 0xff);
        }
    }

    /**
     * detailedMode counts every road as major, even a null class. Otherwise the trimmed,
     * lowercased class must match one of the listed English classes or Chinese labels.
     */
    public static boolean isMajorRoad(String roadClass, boolean detailedMode) {
        String type = roadClass == null ? "" : roadClass.trim().toLowerCase(Locale.ROOT);
        return detailedMode || Arrays.asList(new String[]{"motorway", "motorway_link", "trunk", "trunk_link", "primary", "primary_link", "secondary", "secondary_link", "roundabout", "主干道", "次干道", "二级干道", "环岛"}).contains(type);
    }

    /**
     * Each margin is 45% of its side, clamped to [48, 192]. A width of 100 gets 48, 300 gets 135,
     * and 1000 gets 192. It assumes top is at most bottom.
     */
    public static FloatRect expandBounds(FloatRect bounds) {
        float xMargin = Math.min(192f, Math.max(48f, (bounds.right - bounds.left) * 0.45f));
        float yMargin = Math.min(192f, Math.max(48f, (bounds.bottom - bounds.top) * 0.45f));
        return new FloatRect(bounds.left - xMargin, bounds.top - yMargin, bounds.right + xMargin, bounds.bottom + yMargin);
    }

    /**
     * A null, empty or whitespace-only name is checked code point by code point. Such a name, or
     * one starting with "未命名", is replaced by the id-based label from appendLong. The prefix test
     * runs on the untrimmed name.
     */
    public static String getBuildingName(long id, String name) {
        if (name != null) {
            for (int i = 0, length = name.length(); i < length; ) {
                int codePoint = name.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    return name.startsWith("未命名") ? RouteMath.appendLong(id, "建筑 #") : name;
                }
                i += Character.charCount(codePoint);
            }
        }
        return RouteMath.appendLong(id, "建筑 #");
    }


    /**
     * The result is half the input plus 3, but never below 12. For example, 10 gives 12 and 30
     * gives 18.
     */
    public static float getLabelPadding(float minimumPadding) {
        return Math.max(12f, minimumPadding / 2f + 3f);
    }

    /**
     * synchronized keeps two completions in this process from interleaving the read and rewrite of
     * one entry. checkRoadResponse runs before any file access. A missing requestId throws
     * JSONException, and a missing entry file is silently ignored.
     */
    public static synchronized void completeQueuedUpload(Context context, JSONObject payload, JSONObject response) throws IOException, JSONException {
        checkRoadResponse(payload, response);

        File queueDir = new File(context.getFilesDir(), "road-upload-queue");
        File entry = new File(queueDir, payload.getString("requestId") + ".json");
        if (entry.exists()) {
            JSONObject state = readJsonFile(entry);
            // A receipt for a different body is only accepted while the queued entry is still editable.
            if (!jsonEquals(state.getJSONObject("body"), payload) && !state.optBoolean("editable")) {
                throw new IOException("采集回执与队列内容不一致");
            }
            // The entry is marked stored, with its receipt and receive time, editing is locked,
            // and any earlier error is removed.
            state.put("body", payload).put("state", "stored").put("receipt", response).put("receivedAt", System.currentTimeMillis()).put("editable", false).remove("error");
            writeJsonAtomically(entry, state);
        }
    }


    /**
     * Opaque ARGB colours: a lighter blue for dark mode, a deeper blue otherwise.
     */
    public static int getThemeColor(boolean dark) {
        return dark ? 0xFF49B9FF : 0xFF1268E5;
    }

    /**
     * Building layers are always made visible, and only the imagery follows the flag. At 0.18
     * opacity the building fill lets the imagery show through.
     */
    public static void applyCollectionLayers(Style style, boolean visible) {
        if (style == null) return;
        Layer imagery = style.getLayer("collection-imagery");
        if (imagery != null) imagery.setProperties(visibility(visible ? "visible" : "none"));
        for (String layer : new String[]{"building-fill", "selected-building-fill", "building-name", "building-other-name"}) {
            Layer value = style.getLayer(layer);
            if (value != null) value.setProperties(visibility("visible"));
        }
        Layer fill = style.getLayer("building-fill");
        if (fill != null) fill.setProperties(fillOpacity(visible ? 0.18f : 1f));
        // The outline layer is created on demand above the building fill.
        if (style.getSource("buildings") != null && fill != null) {
            Layer outline = style.getLayer("collection-building-outline");
            if (outline == null) {
                outline = new LineLayer("collection-building-outline", "buildings");
                style.addLayerAbove(outline, "building-fill");
            }
            outline.setProperties(lineColor(visible ? "#f3f7ff" : "#8899a8"), lineWidth(0.8f));
        }

        // Roads start from the light base style; collection mode draws them red on a white casing.
        Layer casing = style.getLayer("road-casing");
        Layer road = style.getLayer("road-line");
        // Roads are reset to the light styling on every call, whatever the map theme, so leaving
        // collection mode restores light roads.
        applyRoadStyle(style, false);
        if (visible) {
            if (casing != null) casing.setProperties(lineColor("#ffffff"), lineWidth(4f));
            if (road != null) road.setProperties(lineColor("#ff5349"), lineWidth(2f));
        }
    }

    /**
     * findLastGeometryIndex returning a negative index means false. Otherwise that point must lie
     * at least 100 from the route's final point, as measured by haversineDistance.
     */
    public static boolean isLongRoute(ZallenoRoute route) {
        int index = findLastGeometryIndex(route);
        return index >= 0 && haversineDistance(route.getGeometry().get(index), route.getGeometry().get(route.getGeometry().size() - 1)) >= 100;
    }

    /**
     * style must not be null, because it is used without a check. Active guidance dims the road
     * lines and road-name icons and shrinks POI icons.
     */
    public static void applyMapTheme(Style style, boolean activeGuidance, boolean dark) {
        Layer bg = style.getLayer("background");
        if (bg != null) bg.setProperties(backgroundColor(dark ? "#18232d" : "#f1f3f4"));
        Layer fill = style.getLayer("building-fill");
        if (fill != null)
            fill.setProperties(fillColor(dark ? "#2b3742" : "#e5e8ec"), fillOutlineColor(dark ? "#384550" : "#d4d9df"), fillOpacity(1f), visibility("visible"));
        applyRoadStyle(style, dark);
        Layer roadCasing = style.getLayer("road-casing");
        if (roadCasing != null) roadCasing.setProperties(lineOpacity(activeGuidance ? 0.65f : 1f));
        Layer roadLine = style.getLayer("road-line");
        if (roadLine != null) roadLine.setProperties(lineOpacity(activeGuidance ? 0.76f : 1f));

        Layer roadName = style.getLayer("road-name");
        Expression roadLabel = Expression.get("roadLabel");
        if (roadName != null)
            roadName.setProperties(iconImage(dark ? Expression.concat(roadLabel, Expression.literal(":dark")) : roadLabel), iconOpacity(activeGuidance ? 0.76f : 1f));

        Layer route = style.getLayer("route-line");
        if (route != null) route.setProperties(lineColor(dark ? "#49b9ff" : "#1768e8"), lineWidth(10f));
        for (String id : new String[]{"route-approach-line", "route-end-access-line", "start-connector-line", "end-connector-line"}) {
            Layer layer = style.getLayer(id);
            // The approach and connector lines share one yellow, given as ARGB ints.
            if (layer != null) layer.setProperties(lineColor(dark ? 0xFFFFD34D : 0xFFEAB308));
        }
        Layer alternative = style.getLayer("alternatives-line");
        if (alternative != null)
            alternative.setProperties(lineColor(dark ? "#728ca8" : "#94aec9"));
        Layer homeRoute = style.getLayer("home-cruise-line");
        // Solid red, unaffected by theme.
        if (homeRoute != null)
            homeRoute.setProperties(lineColor("#e23b3b"), lineWidth(5f));
        Layer poi = style.getLayer("poi-symbol");
        if (poi != null) poi.setProperties(visibility("visible"), iconSize(activeGuidance ? 0.72f : 0.8f));
        Layer buildingLayer = style.getLayer("building-name");
        if (buildingLayer != null) buildingLayer.setProperties(iconImage(Expression.get(dark ? "buildingLabelDark" : "buildingLabel")));
        Layer otherBuildingLayer = style.getLayer("building-other-name");
        if (otherBuildingLayer != null) otherBuildingLayer.setProperties(iconImage(Expression.get(dark ? "buildingLabelDark" : "buildingLabel")));
        Layer label = style.getLayer("poi-label");
        if (label != null) label.setProperties(visibility("visible"), iconImage(Expression.get(dark ? "labelDark" : "label")));
        Layer dot = style.getLayer("poi-dot");
        if (dot != null) dot.setProperties(circleColor(dark ? "#a6bdcd" : "#91a5ba"), circleStrokeColor(dark ? "#101f2d" : "#ffffff"));
    }

    /**
     * Matching is by prefix on the lowercased tag, so "en-US" gives en and "my_MM" gives my. Null
     * and every other tag give zh.
     */
    public static String getVoiceLocale(String authorizedLocale) {
        String locale = authorizedLocale == null ? "zh" : authorizedLocale.toLowerCase(Locale.ROOT);
        return locale.startsWith("my") ? "my" : locale.startsWith("en") ? "en" : "zh";
    }

    /**
     * Casing and line widths come from RoadStyleConfig, with true for the casing. Round caps and
     * joins are set on both.
     */
    public static void applyRoadStyle(Style style, boolean darkRoads) {
        Layer casing = style.getLayer("road-casing");
        if (casing != null)
            casing.setProperties(lineColor(darkRoads ? "#52606c" : "#ccd4da"), lineWidth(app.map2.RoadStyles.lineWidth(true)), lineCap("round"), lineJoin("round"), lineRoundLimit(1f));

        Layer line = style.getLayer("road-line");
        if (line != null)
            line.setProperties(lineColor(app.map2.RoadStyles.roadColor(darkRoads)), lineWidth(app.map2.RoadStyles.lineWidth(false)), lineCap("round"), lineJoin("round"), lineRoundLimit(1f));

    }

    /**
     * Matches Chinese "N 米 … turn" instructions with optional lead words and end punctuation. Text
     * that doesn't match, or a distance over 1000, is returned unchanged.
     */
    public static String simplifyInstruction(String instruction) {
        if (instruction == null) return null;
        Matcher meters = Pattern.compile("^(?:前方|距离路口|距路口|请在)?\\s*(\\d{1,4})\\s*米(?:后|处)?[，,\\s]*(左转|右转|掉头|直行)[。！!]?\\s*$").matcher(instruction);
        if (!meters.matches()) return instruction;
        int distance = Integer.parseInt(meters.group(1));
        if (distance > 1000) return instruction;
        // Under 10 only the action is kept, so "前方5米左转" becomes "左转". Otherwise the distance
        // passes through round20 into a "前方…米，action" form.
        return distance < 10 ? meters.group(2) : "前方" + round20(distance) + "米，" + meters.group(2);
    }

    /**
     * Applies the shoelace formula in metres after projecting about the first vertex, with
     * longitude scaled by cos(latitude). Fewer than three vertices give 0. The modulo closes the
     * ring, and abs makes winding order irrelevant. For example, a 0.001° square at the equator
     * gives about 12305 m².
     */
    public static double polygonArea(List vertices) {
        double area = 0;
        double referenceLatitude = !vertices.isEmpty() ? ((ZallenoLatLng) vertices.get(0)).getLatitude() : 0;
        if (vertices.size() > 2) {
            double referenceLongitude = ((ZallenoLatLng) vertices.get(0)).getLongitude(), longitudeScale = Math.cos(Math.toRadians(referenceLatitude)) * 111_320, latitudeScale = 110_540;
            for (int i = 0; i < vertices.size(); i++) {
                ZallenoLatLng a = (ZallenoLatLng) vertices.get(i), b = (ZallenoLatLng) vertices.get((i + 1) % vertices.size());
                area += ((a.getLongitude() - referenceLongitude) * (b.getLatitude() - referenceLatitude) - (b.getLongitude() - referenceLongitude) * (a.getLatitude() - referenceLatitude)) * longitudeScale * latitudeScale;
            }
            area = Math.abs(area) / 2;
        }
        return area;
    }

    /**
     * Accepts only 0 to 1,000,000 and spells thousands and hundreds recursively, with any
     * remainder under 100 as one num_N clip. For example, 1205 gives num_1, num_thousand, num_2,
     * num_hundred, num_5. Zero remainders are left out, and 0 itself gives num_0.
     */
    public static void addSpokenNumber(ArrayList names, long value) {
        if (value < 0 || value > 1_000_000) throw new IllegalArgumentException("Invalid spoken number");
        if (value >= 1000) {
            addSpokenNumber(names, value / 1000);
            names.add("num_thousand");
            if (value % 1000 > 0) addSpokenNumber(names, value % 1000);
        } else if (value >= 100) {
            addSpokenNumber(names, value / 100);
            names.add("num_hundred");
            if (value % 100 > 0) addSpokenNumber(names, value % 100);
        } else {
            names.add("num_" + value);
        }
    }


/*
 * Static helpers for a map UI: a bottom-sheet dialog setup that follows the keyboard,
 * halo-outlined label bitmaps, validation of a building outline, button styling, and
 * collision-based label placement. The dialog code builds a group of listener objects that share
 * state through one-element arrays and removes them when the dialog's decor view detaches. Label
 * placement is driven by placeLabels, which sorts candidates, spends icon and name budgets, and
 * calls pickLabelAnchor for each label that may show text. Both share one LabelCollisionGrid, so
 * whatever an earlier candidate reserves blocks later ones, and the sort order decides priority.
 */

    /**
     * Turns the dialog into a full-width sheet docked at the bottom with the given height. A
     * positive height also attaches keyboard tracking, once per window. A dialog without a window
     * is left untouched.
     */
    public static void setupBottomDialog(Dialog dialog, int height) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(topRoundedBackground(dialog.getContext(), 0xffffffff));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setDimAmount(0.30f);
        // On API 30 and above the window fits the system bars, display cutout and IME insets
        // itself, so the sheet stays clear of them.
        if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.disableFitSystemWindows(window);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            window.setAttributes(attrs);
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.setWindowAnimations(android.R.style.Animation_InputMethod);
        window.setNavigationBarColor(0xffffffff);
        // Keyboard tracking needs a fixed positive height. The WeakHashMap of windows stops a
        // second call on the same dialog from adding a second set of listeners, and it does not
        // keep a dismissed window alive.
        if (height > 0 && dialog.getWindow() != null) {
            WeakHashMap tracked = WeakRegistry.cache;
            if (!tracked.containsKey(dialog.getWindow())) {
                // Walk the context wrappers up to the hosting activity
                Context context = dialog.getContext();
                while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    // A wrapper whose base context is itself would loop forever, so the walk stops
                    // there.
                    if (baseContext == context) break;
                    context = baseContext;
                }
                // With no Activity found, the window is not recorded and nothing is tracked. A
                // later call may try again.
                if (context instanceof Activity) {
                    tracked.put(dialog.getWindow(), Boolean.TRUE);
                    Activity activity = (Activity) context;
                    Window dialogWindow = dialog.getWindow();
                    if (dialogWindow != null) {
                        View decorView = dialogWindow.getDecorView();
                        float density = activity.getResources().getDisplayMetrics().density;
                        // These one-element arrays are mutable slots shared by the scroller, the
                        // focus tracker, the resize task, the insets callbacks and the cleanup, so
                        // each sees the others' updates.
                        WindowInsets[] lastInsets = {null};
                        Runnable[] relayout = {null};
                        EditText[] focusedField = {null};
                        boolean[] layoutFlag = {false};
                        boolean[] focusFlag = {false};
                        app.navigation2.UiUpdateTask scroller = new app.navigation2.UiUpdateTask(focusedField, focusFlag,
                                dialog, activity, decorView, dialogWindow, 3);
                        EditTextFocusListener focusListener = new EditTextFocusListener(focusedField, focusFlag, decorView, scroller);
                        decorView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
                        // Seeds the focused field when an EditText already has focus, since the
                        // global focus listener only reports later changes.
                        if (dialogWindow.getCurrentFocus() instanceof EditText) {
                            focusedField[0] = (EditText) dialogWindow.getCurrentFocus();
                        }
                        relayout[0] = new ImeHeightAdjuster(dialog, activity, lastInsets, decorView, density, layoutFlag,
                                focusFlag, scroller, height, dialogWindow);
                        View activityDecor = activity.getWindow().getDecorView();
                        // Re-run the resize whenever either the dialog or the activity lays out again
                        GlobalLayoutDispatcher layoutListener = new GlobalLayoutDispatcher(0, relayout[0]);
                        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        activityDecor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        if (Build.VERSION.SDK_INT >= 30) {
                            // The insets recorder stores the latest WindowInsets in lastInsets.
                            // The animation callback reads the same slots, so the resize task can
                            // follow the keyboard while it animates.
                            decorView.setOnApplyWindowInsetsListener(new WindowInsetsDispatcher(lastInsets, relayout));
                            decorView.setWindowInsetsAnimationCallback(new InsetsAnimationCallback(lastInsets, decorView,
                                    relayout, scroller, focusFlag));
                            decorView.requestApplyInsets();
                        }
                        // The cleanup receives every listener that was added, so detaching the
                        // decor view can remove them from both view trees.
                        app.navigation2.RouteTaskRunnable cleanup = new app.navigation2.RouteTaskRunnable(dialogWindow, focusFlag, focusedField,
                                decorView, focusListener, layoutListener, activityDecor, 1);
                        decorView.addOnAttachStateChangeListener(new AttachStateListener(0, cleanup));
                        // Posting runs the first resize after the dialog's first layout pass
                        // rather than before its views are measured.
                        decorView.post(relayout[0]);
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Draws the layout twice into a padded bitmap: first as a rounded stroke for the halo, then
     * filled in a text colour adjusted until it reaches style.contrast against the halo. The
     * StaticLayout's own Paint is changed and is left in FILL style with the final colour.
     */
    public static Bitmap createHaloTextBitmap(StaticLayout layout, float density, boolean night, int color, LabelStyle style) {
        Paint paint = layout.getPaint();
        // Padding of 3 dp keeps the stroke from being clipped. At density 2 the padding is 6 px,
        // so the bitmap is layout width + 12 by layout height + 12, tagged at 320 dpi.
        int padding = (int) Math.ceil(density * 3f);
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth() + padding * 2, layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        bitmap.setDensity((int) (density * 160f));
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(padding, padding);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(style.halo * density);
        paint.setColor(night ? 0xff172331 : (style == LabelStyle.DEFAULT ? MapRouteUtils.lightenColor(color) : 0xfffafbfc));
        layout.draw(canvas);
        paint.setStyle(Paint.Style.FILL);

        double target = style.contrast;
        // The contrast is measured against a fixed halo colour for each mode, not against the
        // stroke colour drawn above, which in day mode can depend on the text colour.
        int haloColor = night ? 0xff172331 : 0xfff0f2f5;
        double haloLum = MapRouteUtils.relativeLuminance(haloColor);
        double currentLum = MapRouteUtils.relativeLuminance(color);
        // Contrast ratio is (lighter + 0.05) / (darker + 0.05) of relative luminance, so it runs
        // from 1 (equal) to 21 (white against black).
        double ratio = (Math.max(currentLum, haloLum) + 0.05) / (Math.min(currentLum, haloLum) + 0.05);

        // Binary search for the smallest blend toward white/black that reaches the contrast target
        if (!(ratio >= target)) {
            int toward = night ? 0xffffffff : 0xff000000;
            double low = 0.0, high = 1.0;
            int best = color;
            // Twelve halvings narrow the blend fraction to about 1/4096. best only changes when a
            // candidate meets the target, so if none does within the search, the original colour
            // is kept.
            for (int step = 0; step < 12; step++) {
                double mid = (low + high) / 2.0;
                int candidate = Color.rgb(
                        (int) Math.round(Color.red(color) * (1.0 - mid) + Color.red(toward) * mid),
                        (int) Math.round(Color.green(color) * (1.0 - mid) + Color.green(toward) * mid),
                        (int) Math.round(Color.blue(color) * (1.0 - mid) + Color.blue(toward) * mid));
                double candLum = MapRouteUtils.relativeLuminance(candidate);
                if ((Math.max(candLum, haloLum) + 0.05) / (Math.min(candLum, haloLum) + 0.05) >= target) {
                    best = candidate;
                    high = mid;
                } else {
                    low = mid;
                }
            }
            color = best;
        }
        paint.setColor(color);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Checks that a building outline of 3 to 500 nodes is a simple polygon with no near-duplicate
     * neighbours and enough area. It returns a new list that is closed by repeating the first
     * node, so n nodes give n + 1 entries. Every failure throws IllegalArgumentException with a
     * message for the user.
     */
    public static ArrayList<ZallenoLatLng> closeOutlineRing(List<ZallenoLatLng> nodes) {
        if (nodes.size() < 3 || nodes.size() > 500) {
            throw new IllegalArgumentException("建筑轮廓需要 3 至 500 个节点");
        }
        int count = nodes.size();
        double[] xs = new double[count];
        double[] ys = new double[count];
        // Project to local metres relative to the first node
        double scale = Math.cos(Math.toRadians(nodes.get(0).getLatitude())) * 111_320.0;
        for (int i = 0; i < count; i++) {
            xs[i] = RouteMath.longitudeScaled(nodes.get(0), nodes.get(i).getLongitude(), scale);
            ys[i] = (nodes.get(i).getLatitude() - nodes.get(0).getLatitude()) * 110_540.0;
        }
        double area = 0.0;
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            // Consecutive nodes, including the last and the first, closer than 0.1 m count as
            // duplicates.
            if (Math.hypot(xs[i] - xs[next], ys[i] - ys[next]) < 0.1) {
                throw new IllegalArgumentException("轮廓节点重复，请撤销多余节点");
            }
            // Shoelace term. The sum is twice the signed area, so the check below against 2.0
            // rejects outlines under about 1 m².
            area += xs[i] * ys[next] - xs[next] * ys[i];
            // Each edge i→next is tested only against edges starting at least two nodes later, so
            // each non-adjacent pair is tested once. The wrap-around edge whose end is node i
            // shares a vertex with edge i and is skipped. With 4 nodes, edge 0-1 is tested against
            // edge 2-3 only.
            for (int left = i + 2; left < count; left++) {
                int right = (left + 1) % count;
                if (right == i) continue;
                double d1 = orientation(xs[i], ys[i], xs[next], ys[next], xs[left], ys[left]);
                double d2 = orientation(xs[i], ys[i], xs[next], ys[next], xs[right], ys[right]);
                double d3 = orientation(xs[left], ys[left], xs[right], ys[right], xs[i], ys[i]);
                double d4 = orientation(xs[left], ys[left], xs[right], ys[right], xs[next], ys[next]);
                // Opposite-or-zero orientation signs on both segments, plus overlapping bounding
                // boxes, catch proper crossings as well as collinear touching or overlapping
                // edges.
                if (d1 * d2 <= 0 && d3 * d4 <= 0
                        && Math.max(Math.min(xs[i], xs[next]), Math.min(xs[left], xs[right])) <= Math.min(Math.max(xs[i], xs[next]), Math.max(xs[left], xs[right]))
                        && Math.max(Math.min(ys[i], ys[next]), Math.min(ys[left], ys[right])) <= Math.min(Math.max(ys[i], ys[next]), Math.max(ys[left], ys[right]))) {
                    throw new IllegalArgumentException("建筑边界不能交叉，请修改轮廓");
                }
            }
        }
        if (Math.abs(area) < 2.0) {
            throw new IllegalArgumentException("建筑轮廓面积过小，请放大地图检查");
        }
        ArrayList<ZallenoLatLng> closed = new ArrayList<>(nodes);
        closed.add(nodes.get(0));
        return closed;
    }

    /**
     * Returns the side index (0 to 3) of the label box that was placed around the candidate, or
     * -1. A cheap pre-check at the candidate's stored size runs before the resolve function
     * measures the real label. The remembered anchor is tried first, then sides in the order 0, 1,
     * 3, 2.
     */
    public static int pickLabelAnchor(LabelCollisionGrid grid, LabelCandidate candidate, HashMap<String, Integer> anchors, boolean navigation, Function<LabelCandidate, LabelCandidate> resolve) {
        // Sizes are clamped to at least 1 so the pre-check boxes are never empty.
        float width = Math.max(1f, candidate.labelWidth);
        float height = Math.max(1f, candidate.labelHeight);
        float anchorOffset = getLabelPadding(candidate.iconSize);
        FloatRect[] outer = LabelCollisionGrid.sidesAround(candidate.x, candidate.y, width, height, anchorOffset);

        // Only measure the label when at least one side is free at minimum size
        boolean anySideFree = false;
        for (int i = 0; i < 4; i++) {
            if (grid.isFree(outer[i])) {
                anySideFree = true;
                break;
            }
        }
        if (!anySideFree) return -1;

        LabelCandidate measured = resolve.apply(candidate);
        width = measured.labelWidth;
        height = measured.labelHeight;
        // A measured width of zero or less means there is no text to place.
        if (width <= 0f) return -1;
        float padding = getLabelPadding(candidate.iconSize);
        // Anchor hints are keyed by candidate id. Values outside 0 to 3 are ignored below.
        int preferred = anchors.getOrDefault(candidate.id, -1);

        // During navigation the label also takes the candidate's own bounds, which must still be free
        FloatRect permanent = navigation && !candidate.isPoi() ? candidate.bounds() : null;
        if (permanent != null && !grid.isFree(permanent)) return -1;

        FloatRect[] anchorsWithPermanent = LabelCollisionGrid.sidesAround(candidate.x, candidate.y, width, height, padding);
        if (permanent != null) {
            for (int i = 0; i < 4; i++) {
                anchorsWithPermanent[i] = LabelCollisionGrid.union(anchorsWithPermanent[i], permanent);
            }
        }

        // The first box that tryPlace accepts wins, so the remembered side keeps a label from
        // jumping between frames when it still fits.
        if (preferred >= 0 && preferred < 4 && grid.tryPlace(anchorsWithPermanent[preferred])) {
            return preferred;
        }
        int[] order = {0, 1, 3, 2};
        for (int side : order) {
            if (side != preferred && grid.tryPlace(anchorsWithPermanent[side])) {
                return side;
            }
        }
        return -1;
    }

    /**
     * Styles a button as a flat rounded pill. filled selects a solid filled look over a light one.
     * Background and text colour both switch on the enabled state.
     */
    public static void styleButton(Button button, boolean filled) {
        Context ctx = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dpToPx(ctx, 12), 0, dpToPx(ctx, 12), 0);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setBackgroundTintList(null);
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        // The disabled state is added before the empty state set. StateListDrawable uses the first
        // matching entry, and the empty set matches every state.
        bg.addState(new int[]{-android.R.attr.state_enabled}, roundedBackground(ctx, filled ? 0xffe5edfa : 0xfff5f7fa, 11, 0));
        bg.addState(new int[0], new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x18246fe5),
                roundedBackground(ctx, filled ? 0xff246fe5 : 0xfff3f6fa, 11, 0), null));
        button.setBackground(bg);
        app.compat.AndroidCompatHelpers.setAutoSizeTextTypeUniform(button, 11, 14);
        // The state order matches the background's: disabled first, with the empty set as the
        // fallback.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new android.content.res.ColorStateList(states, new int[]{0xffa0acbc, filled ? 0xffffffff : 0xff24364b}));
    }

    /**
     * Decides for every candidate whether it shows a name on some side, an icon, a dot or nothing,
     * with a reason string. Candidates are handled in sorted order against one collision grid
     * seeded with the occupied rectangles. The returned map keeps insertion order and holds an
     * entry for every candidate id by the end of the main loop. Navigation mode returns after its
     * own extra passes. Otherwise, crowded dots and margin items are thinned out at the end.
     */
    public static LinkedHashMap<String, LabelPlacement> placeLabels(ArrayList<LabelCandidate> candidates, FloatRect viewport, ArrayList<FloatRect> occupied,
            HashMap<String, Integer> anchors, String selectedId, double zoom, boolean navigation, boolean prefetch,
            Function<LabelCandidate, LabelCandidate> resolve) {
        LabelCollisionGrid grid = new LabelCollisionGrid(viewport.left, viewport.top, viewport.right, viewport.bottom);
        for (FloatRect rect : occupied) grid.insert(rect);
        ArrayList<LabelCandidate> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingInt(new MatchRank(0, selectedId))
                .thenComparing(new app.navigation2.FunctionMapper(19))
                .thenComparingInt(new SortKeyFunction(1))
                .thenComparingInt(new MatchRank(1, anchors))
                .thenComparingInt(new SortKeyFunction(2))
                .thenComparing(new app.navigation2.FunctionMapper(20)));

        LinkedHashMap<String, LabelPlacement> result = new LinkedHashMap<>();
        HashSet<String> visibleSources = new HashSet<>();
        // Budget scales with the viewport area and shrinks as the distance grows
        int iconBudget = Math.max(1,
                (int) Math.round(Math.max(8, Math.min(40, Math.round((viewport.bottom - viewport.top) * (viewport.right - viewport.left) / 8000f)))
                        * Math.max(0.45, Math.min(1.2, Math.log(100.0 / Math.max(1.0, zoom)) * 0.3 / Math.log(2.0) + 0.7))));
        if (navigation) {
            // Navigation raises the budget by a quarter, capped at 56. For example, 28 becomes 35.
            iconBudget = Math.min(56, Math.round(iconBudget * 1.25f));
        }
        // With a budget of 35, quarter is 8, so nameBudget is clamped to 6 and longNameBudget is
        // 8.
        int quarter = iconBudget / 4;
        int nameBudget = Math.max(2, Math.min(6, quarter));
        int longNameBudget = Math.min(12, Math.max(4, quarter));
        HashMap<Long, Integer> tileCounts = new HashMap<>();
        ArrayList<LabelCandidate> deferredRoadLabels = new ArrayList<>();
        ArrayList<LabelCandidate> prefetchedRouteLabels = new ArrayList<>();
        FloatRect expanded = expandBounds(viewport);

        // Prefetch pass, only in navigation and only when there is no selection or the selection
        // has a remembered anchor. Labels with a remembered side are re-placed first, on that side
        // only, so they keep their place as the map moves.
        if (navigation && prefetch && (selectedId.isEmpty() || anchors.containsKey(selectedId))) {
            // The grid temporarily accepts boxes out to the expanded bounds and is reset to the
            // viewport after the pass.
            grid.bounds = expanded;
            for (LabelCandidate item : sorted) {
                Integer hint = anchors.get(item.id);
                if (hint == null || item.isPoi() || !item.iconInScale || !item.nameVisible || !rectContainsPoint(viewport, item)) continue;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                if (iconBudget <= 0 && !item.id.equals(selectedId)) continue;
                LabelCandidate measured = resolve.apply(item);
                float width = measured.labelWidth;
                if (width <= 0f) continue;
                float padding = getLabelPadding(item.iconSize);
                int preferred = hint;
                FloatRect permanent = item.bounds();
                // The box joins the label side with the item's own bounds. No other side is tried
                // here, so an item that does not fit falls through to the main loop.
                if (!(preferred >= 0 && preferred < 4 && grid.tryPlace(LabelCollisionGrid.union(LabelCollisionGrid.sidesAround(item.x, item.y, width, measured.labelHeight, padding)[preferred], permanent)))) {
                    continue;
                }
                result.put(item.id, new LabelPlacement(preferred, true, false, "name"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                tileCounts.merge(tileKey(item), 1, Integer::sum);
                iconBudget--;
            }
            grid.bounds = viewport;
        }

        for (LabelCandidate item : sorted) {
            // Items placed by the prefetch pass are skipped, so each id gets its placement once in
            // this loop.
            if (result.containsKey(item.id)) continue;
            if (!item.iconInScale) {
                result.put(item.id, new LabelPlacement(-1, false, false, "below_icon_scale"));
                continue;
            }
            if (navigation && !item.nameVisible && !item.forceIcon) {
                String reason = item.hasName ? "below_name_scale" : "missing_name";
                result.put(item.id, new LabelPlacement(-1, false, false, reason));
                continue;
            }
            // Items just outside the viewport but inside the expanded bounds are marked
            // prefetched_anchor. In navigation, those with visible names are queued for the final
            // prefetched-name pass.
            if (!rectContainsPoint(viewport, item)) {
                boolean prefetchedMarker = rectContainsPoint(expanded, item);
                if (prefetchedMarker && navigation && item.nameVisible) prefetchedRouteLabels.add(item);
                boolean prefetchedIcon = prefetchedMarker && !navigation && !item.isPoi();
                String reason = prefetchedMarker ? "prefetched_anchor" : "outside_viewport";
                result.put(item.id, new LabelPlacement(-1, prefetchedIcon, false, reason));
                continue;
            }
            // Only one candidate per non-empty entityId may show. A later candidate for the same
            // entity is hidden.
            if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) {
                result.put(item.id, new LabelPlacement(-1, false, false, "same_entity"));
                continue;
            }

            // The icon box is tried before any text, so an icon reserves its space ahead of its
            // own label.
            boolean allowIcon = !item.isPoi() && (!navigation || item.forceIcon) && grid.tryPlace(item.bounds());

            // text placement logic
            int side = -1;
            boolean shouldTryText = false;

            if (item.nameVisible) {
                // POIs draw from their own, smaller budget
                if ((item.isPoi() ? nameBudget : iconBudget) > 0 || item.id.equals(selectedId)) {
                    shouldTryText = true;
                }
            }

            if (shouldTryText) {
                 // Defer road labels once a tile already holds two of them
                 long itemTileKey = tileKey(item);
                 // Example: a non-POI of rank 50 in a tile that already holds two placed labels is
                 // queued and reconsidered after all other items, if budget remains.
                 boolean deferred = !item.isPoi()
                        && tileCounts.getOrDefault(itemTileKey, 0) >= 2
                        && item.rank < 75
                        && !item.id.equals(selectedId);
                 if (deferred) {
                     deferredRoadLabels.add(item);
                     side = -1;
                 } else {
                     side = pickLabelAnchor(grid, item, anchors, navigation, resolve);
                     if (side >= 0) {
                         if (item.isPoi()) nameBudget--;
                         else iconBudget--;
                         tileCounts.merge(itemTileKey, 1, Integer::sum);
                     }
                 }
            }

            // These items show an icon only together with their name
            if (navigation && !item.forceIcon || item.isPoi()) {
                allowIcon = side >= 0;
            }

            boolean showIcon = allowIcon;

            boolean dotOnly = !item.isPoi() && !navigation && !showIcon;
            // Reason priority: a placed name, then an icon, then hidden_label in navigation or for
            // POIs, else a dot.
            String reason = side >= 0 ? "name" : showIcon ? "icon" : navigation || item.isPoi() ? "hidden_label" : "dot";
            result.put(item.id, new LabelPlacement(side, showIcon, dotOnly, reason));
            // Outside navigation the entity is claimed even when nothing visible was placed, which
            // blocks its other candidates.
            if (!item.entityId.isEmpty() && (!navigation || showIcon)) visibleSources.add(item.entityId);
        }

        // handle deferred items if any
        for (LabelCandidate item : deferredRoadLabels) {
             if (iconBudget <= 0) break;
             if (navigation && !item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
             int side = pickLabelAnchor(grid, item, anchors, navigation, resolve);
             if (side >= 0) {
                 LabelPlacement current = result.get(item.id);
                 // The earlier icon and dot decisions carry over outside navigation. In navigation
                 // a placed deferred name always brings its icon.
                 boolean allowIcon = navigation || item.isPoi() || current.iconVisible;
                 boolean dotOnly = !navigation && current.dotVisible;
                 result.put(item.id, new LabelPlacement(side, allowIcon, dotOnly, "name"));
                 if (navigation && !item.entityId.isEmpty()) visibleSources.add(item.entityId);
                 iconBudget--;
             }
        }

        if (navigation) {
            // Navigation-only pass that adds icons without names for hidden items whose resolved
            // label is a long name. It is capped at longNameBudget clamped to 4 to 10 and does not
            // use up longNameBudget.
            int smallCap = Math.min(10, Math.max(4, longNameBudget));
            for (LabelCandidate item : sorted) {
                if (smallCap == 0) break;
                FloatRect permanent = item.bounds();
                if (!result.get(item.id).reason.equals("hidden_label") || !item.nameVisible) continue;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                if (!grid.isFree(permanent)) continue;
                if (!resolve.apply(item).deferred) continue;
                // The icon bounds are inserted directly after the isFree check, so later items in
                // this pass collide with them.
                grid.insert(permanent);
                result.put(item.id, new LabelPlacement(-1, true, false, "long_name_icon"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                smallCap--;
            }

            // Queued items just outside the viewport are placed within the expanded bounds. Each
            // placement uses one unit of longNameBudget, and the grid keeps the expanded bounds on
            // return.
            grid.bounds = expanded;
            for (LabelCandidate item : prefetchedRouteLabels) {
                if (longNameBudget == 0) break;
                if (!item.entityId.isEmpty() && visibleSources.contains(item.entityId)) continue;
                int side = pickLabelAnchor(grid, item, anchors, true, resolve);
                if (side < 0) continue;
                result.put(item.id, new LabelPlacement(side, true, false, "prefetched_name"));
                if (!item.entityId.isEmpty()) visibleSources.add(item.entityId);
                longNameBudget--;
            }
            return result;
        }

        // Cluster removal
        float minX = expanded.left, minY = expanded.top, maxX = expanded.right, maxY = expanded.bottom;
        LabelCollisionGrid dotGrid = new LabelCollisionGrid(minX, minY, maxX, maxY);
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.iconVisible && current.anchor < 0) continue;
            float x = item.x, y = item.y;
            dotGrid.insert(new FloatRect(x - 2.5f, y - 2.5f, x + 2.5f, y + 2.5f));
        }
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.dotVisible || current.anchor >= 0) continue;
            float x = item.x, y = item.y;
            if (!dotGrid.tryPlace(new FloatRect(x - 2.5f, y - 2.5f, x + 2.5f, y + 2.5f))) {
                result.put(item.id, new LabelPlacement(-1, false, false, "density"));
            }
        }

        // A fresh grid reaching 64 past the expanded bounds thins out items outside the viewport
        // that still show an icon or dot. Items inside the viewport are skipped and never reserve
        // space in this grid.
        LabelCollisionGrid finalGrid = new LabelCollisionGrid(minX - 64f, minY - 64f, maxX + 64f, maxY + 64f);
        for (LabelCandidate item : sorted) {
            LabelPlacement current = result.get(item.id);
            if (!current.iconVisible && !current.dotVisible) continue;
            float x = item.x, y = item.y;
            boolean outside = x < viewport.left || x > viewport.right || y < viewport.top || y > viewport.bottom;
            if (!outside) continue;
            if (!finalGrid.tryPlace(item.bounds())) {
                result.put(item.id, new LabelPlacement(-1, false, false, "density_margin"));
            }
        }
        return result;
    }

/*
 * Provides stateless geometry, routing and map-package helpers that other SDK code calls directly.
 * The geometry helpers work on latitude/longitude lists: finding a label point inside a building
 * outline, placing a point at a distance along a line, and classifying a point against a ring. The
 * package parser turns a package JSON object into road, POI, building and water lists, and can
 * reuse earlier lists or cached objects so an unchanged package costs little to reload. The route
 * helpers choose between two routes of the same routing revision and mark straight-on steps at
 * junctions. The upload helper writes requests to a file queue under a class-wide lock.
 */
    /**
     * Building class values that are recognised; "yes" is also the fallback class the package
     * parser gives a building without a buildingClass.
     */
    public static final String[] BUILDING_CLASSES = {"yes", "house", "apartments", "commercial", "retail", "office",
            "hotel", "school", "hospital", "civic", "cultural", "sports", "religious", "temple", "transport",
            "parking", "industrial", "warehouse", "agricultural", "village", "ktv", "bar", "internet_cafe", "cinema",
            "billiards", "chess_room"};

    /**
     * Returns the outline's centroid, or, when that lies outside the outline, the point inside it on a
     * horizontal scan line that is closest to the centroid.
     */
    public static ZallenoLatLng polygonLabelPoint(List<ZallenoLatLng> outline) {
        // A one-point outline is a building mapped as a single node, so that node is its own label
        // point.
        if (outline.size() == 1) {
            return outline.get(0);
        }
        // Two points, or an empty list, cannot enclose an area, so they are rejected here rather
        // than producing a meaningless centroid.
        if (outline.size() < 3) {
            throw new IllegalArgumentException("\u5efa\u7b51\u7269\u8f6e\u5ed3\u4e0d\u8db3");
        }
        // Coordinates are shifted so the first vertex is the origin, which keeps the cross
        // products small and limits rounding loss when degree values are large.
        ZallenoLatLng origin = outline.get(0);
        double area = 0.0;
        double longitudeSum = 0.0;
        double latitudeSum = 0.0;
        for (int index = 0; index < outline.size(); index++) {
            ZallenoLatLng current = outline.get(index);
            ZallenoLatLng next = outline.get((index + 1) % outline.size());
            double currentX = current.getLongitude() - origin.getLongitude();
            double currentY = current.getLatitude() - origin.getLatitude();
            double nextX = next.getLongitude() - origin.getLongitude();
            double nextY = next.getLatitude() - origin.getLatitude();
            // Shoelace term for the edge from current to next; summed, it gives twice the signed
            // area, and the weighted sums give the centroid numerators.
            double cross = currentX * nextY - nextX * currentY;
            area += cross;
            longitudeSum += (currentX + nextX) * cross;
            latitudeSum += (currentY + nextY) * cross;
        }
        ZallenoLatLng centroid;
        // With area equal to twice the signed area, the centroid is the sum divided by 6 times
        // half the area, which is 3 times area. A near-zero area (a collinear outline) would
        // divide by almost zero, so the first vertex is used instead.
        if (Math.abs(area) > 1e-18) {
            double factor = area * 3.0;
            centroid = new ZallenoLatLng(latitudeSum / factor + origin.getLatitude(),
                    longitudeSum / factor + origin.getLongitude());
        } else {
            centroid = origin;
        }
        // Concave shapes such as an L or U can have their centroid outside the outline; only then
        // is the scan-line search below needed.
        if (isPointInPolygon(outline, centroid)) {
            return centroid;
        }
        ArrayList<Double> latitudes = new ArrayList<>();
        for (ZallenoLatLng point : outline) {
            latitudes.add(point.getLatitude());
        }
        Collections.sort(latitudes);
        // Scan lines run at the centroid latitude and halfway between each pair of sorted vertex
        // latitudes, so no line passes exactly through a vertex. For example, vertex latitudes 0,
        // 0, 1 and 2 give midpoints 0, 0.5 and 1.5.
        ArrayList<Double> scanLatitudes = new ArrayList<>();
        scanLatitudes.add(centroid.getLatitude());
        for (int index = 1; index < latitudes.size(); index++) {
            scanLatitudes.add((latitudes.get(index) + latitudes.get(index - 1)) / 2.0);
        }
        ZallenoLatLng best = origin;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double scanLatitude : scanLatitudes) {
            ArrayList<Double> crossings = new ArrayList<>();
            for (int index = 0; index < outline.size(); index++) {
                ZallenoLatLng current = outline.get(index);
                ZallenoLatLng next = outline.get((index + 1) % outline.size());
                // The half-open comparison counts an edge only when its ends lie on opposite sides
                // of the scan line, so a vertex shared by two edges is not counted twice.
                if ((current.getLatitude() > scanLatitude) != (next.getLatitude() > scanLatitude)) {
                    crossings.add(RouteMath.longitudeScaled(current, next.getLongitude(),
                            scanLatitude - current.getLatitude())
                            / (next.getLatitude() - current.getLatitude()) + current.getLongitude());
                }
            }
            Collections.sort(crossings);
            // After sorting, crossings pair up as enter/leave longitudes, so the middle of each
            // pair (0,1), (2,3) and so on lies inside the outline.
            for (int index = 1; index < crossings.size(); index += 2) {
                double middleLongitude = (crossings.get(index) + crossings.get(index - 1)) / 2.0;
                ZallenoLatLng candidate = new ZallenoLatLng(scanLatitude, middleLongitude);
                // The candidate closest to the centroid by great-circle distance wins. If no scan
                // line produces a pair, the first vertex is returned unchanged.
                double distance = haversineDistance(candidate, centroid);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Expects cumulative to be sorted ascending, as Arrays.binarySearch requires, with one entry
     * per geometry point and at least two entries; each entry is the distance from the start to
     * that point.
     */
    public static ZallenoLatLng interpolateAtDistance(List<ZallenoLatLng> geometry, double[] cumulative, double distance) {
        // An exact match returns the vertex itself. Otherwise binarySearch returns minus the
        // insertion point minus one.
        int index = Arrays.binarySearch(cumulative, distance);
        if (index >= 0) {
            return geometry.get(index);
        }
        // The insertion point is clamped to 1 through length-1, so distances before the start or
        // past the end extrapolate along the first or last segment, with a fraction below 0 or
        // above 1. Example: cumulative {0, 10, 30} and distance 20 give a search result of -3,
        // nextIndex 2, previousIndex 1, a segment length of 20 and a fraction of 0.5.
        int nextIndex = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previousIndex = nextIndex - 1;
        // A floor of 0.001 keeps repeated points, whose segment length is zero, from dividing by
        // zero.
        double segmentLength = Math.max(0.001, cumulative[nextIndex] - cumulative[previousIndex]);
        double fraction = (distance - cumulative[previousIndex]) / segmentLength;
        ZallenoLatLng previous = geometry.get(previousIndex);
        ZallenoLatLng next = geometry.get(nextIndex);
        return new ZallenoLatLng(
                RouteMath.latitudeScaledOffset(previous, next.getLatitude(), fraction, previous.getLatitude()),
                RouteMath.longitudeScaledOffset(previous, next.getLongitude(), fraction, previous.getLongitude()));
    }

    /**
     * Returns left whenever the two routes were built from different routing revisions, when
     * either duration is infinite, NaN or negative, or when both routes give the same
     * isRouteHeadingAlong answer. A preference is applied only when exactly one route is aligned
     * with the heading.
     */
    public static ZallenoRoute pickBetterRoute(ZallenoRoute left, ZallenoRoute right, float heading, int preferencePressure) {
        if (!left.getRoutingRevision().equals(right.getRoutingRevision())) {
            return left;
        }
        double leftDuration = left.getDurationSeconds();
        boolean leftAligned = isRouteHeadingAlong(left, heading);
        double rightDuration = right.getDurationSeconds();
        boolean rightAligned = isRouteHeadingAlong(right, heading);
        if (Double.isInfinite(leftDuration) || Double.isNaN(leftDuration)
                || Double.isInfinite(rightDuration) || Double.isNaN(rightDuration)
                || leftDuration < 0.0 || rightDuration < 0.0
                || leftAligned == rightAligned) {
            return left;
        }
        double fastestDuration = Math.min(leftDuration, rightDuration);
        // The allowance grows with preferencePressure and with the faster duration, and is then
        // capped by an absolute limit. Example: at pressure 1 with a fastest duration of 600 s,
        // max(45, 90) is 90 and min(120, 90) is 90 s. At pressure 2 with 2000 s, max(90, 500) is
        // 500, capped to 300 s.
        double minimumAllowance = preferencePressure >= 2
                ? Math.max(90.0, fastestDuration * 0.25)
                : preferencePressure == 1 ? Math.max(45.0, fastestDuration * 0.15)
                : Math.max(10.0, fastestDuration * 0.05);
        double absoluteAllowance = preferencePressure >= 2 ? 300.0
                : preferencePressure == 1 ? 120.0 : 30.0;
        double allowance = Math.min(absoluteAllowance, minimumAllowance);
        // In both branches the route that is not aligned with the heading is chosen unless it is
        // slower than the other by more than the allowance; a tie also goes to it.
        boolean takeRight = leftAligned
                ? rightDuration <= leftDuration + allowance
                : leftDuration > rightDuration + allowance;
        return takeRight ? right : left;
    }

    /**
     * Returns 0 when the point lies on the ring, 1 when it lies inside and -1 when it lies outside.
     */
    public static int locatePointInRing(List<Point> ring, Point point) {
        // Ray casting toward increasing longitude: each edge crossed to the east flips inside.
        // Edges are consecutive pairs only, so the closing edge is tested only when the last point
        // repeats the first, as closed GeoJSON rings do.
        boolean inside = false;
        for (int index = 1; index < ring.size(); index++) {
            Point start = ring.get(index - 1);
            Point end = ring.get(index);
            // The boundary test runs before the crossing test so a point lying on an edge returns
            // 0 at once. The 1e-10 tolerance on the bounding box absorbs rounding in coordinates
            // that sit exactly on the edge.
            if (orientationOf(start, end, point) == 0) {
                double startLongitude = start.longitude();
                double endLongitude = end.longitude();
                double pointLongitude = point.longitude();
                if (pointLongitude >= Math.min(startLongitude, endLongitude) - 1e-10
                        && pointLongitude <= Math.max(startLongitude, endLongitude) + 1e-10) {
                    double startLatitude = start.latitude();
                    double endLatitude = end.latitude();
                    double pointLatitude = point.latitude();
                    if (pointLatitude >= Math.min(startLatitude, endLatitude) - 1e-10
                            && pointLatitude <= Math.max(startLatitude, endLatitude) + 1e-10) {
                        return 0;
                    }
                }
            }
            // The half-open latitude comparison counts a vertex on the ray for only one of its two
            // edges, and it also skips horizontal edges, whose latitude difference would be zero
            // in the division.
            if ((start.latitude() > point.latitude()) != (end.latitude() > point.latitude())) {
                double crossingLongitude = (point.latitude() - start.latitude())
                        * (end.longitude() - start.longitude())
                        / (end.latitude() - start.latitude()) + start.longitude();
                if (crossingLongitude > point.longitude()) {
                    inside = !inside;
                }
            }
        }
        return inside ? 1 : -1;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot read and rewrite the same queue file
     * at the same time.
     */
    public static synchronized JSONObject queueRoadUpload(Context context, String server, JSONObject body)
            throws IOException, JSONException {
        String requestId = body.getString("requestId");
        // The request id must be exactly 36 hexadecimal digits or hyphens, as in a UUID string. It
        // also becomes the file name, so nothing else is accepted.
        if (!requestId.matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        File queueDirectory = new File(context.getFilesDir(), "road-upload-queue");
        if (!queueDirectory.isDirectory() && !queueDirectory.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u4e0a\u4f20\u961f\u5217");
        }
        File entryFile = new File(queueDirectory, requestId.concat(".json"));
        // Entries written by this method carry no editable key, so a repeated call with the same
        // id returns the body stored first and ignores the new one, unless the stored entry has
        // editable set to true. The queue is still processed so a stalled entry gets another
        // attempt.
        if (entryFile.exists()) {
            JSONObject existing = readJsonFile(entryFile);
            if (!existing.optBoolean("editable")) {
                scheduleRoadUpload(context);
                return existing.getJSONObject("body");
            }
        }
        JSONObject entry = new JSONObject();
        SharedPreferences preferences = context.getSharedPreferences("road-upload", 0);
        // A new or editable entry is overwritten in full with state pending before processing
        // starts, so the request is already saved on disk even if processing fails.
        writeJsonAtomically(entryFile, entry.put("server", server).put("commonSession", false).put("body", body)
                .put("state", "pending"));
        scheduleRoadUpload(context);
        return body;
    }

    /**
     * reuse holds four flags: roads, POIs, buildings and waters. A true flag takes that list from
     * previous as the same list object and skips parsing that array. The road and building caches
     * are keyed by JSON objects; the old maps are read, and the identity maps passed in receive
     * the entries for this package.
     */
    public static OfflineMapCache parseMapPackage(JSONObject source,
            OfflineMapCache previous, boolean[] reuse, Map previousBuildings,
            IdentityHashMap buildingCache, Map previousRoads, IdentityHashMap roadCache)
            throws IOException, JSONException {
        JSONArray roadArray = source.getJSONArray("roads");
        JSONArray poiArray = source.getJSONArray("pois");
        JSONArray buildingArray = source.optJSONArray("buildings");
        List<ZallenoRoad> roads = reuse[0] ? (List<ZallenoRoad>) previous.source : new ArrayList<>();
        List<ZallenoPoi> pois = reuse[1] ? (List<ZallenoPoi>) previous.key : new ArrayList<>();
        List<ZallenoBuilding> buildings = reuse[2] ? (List<ZallenoBuilding>) previous.detail : new ArrayList<>();
        // The reuse check sits in the loop condition, so a reused road list is never appended to.
        for (int i = 0; !reuse[0] && i < roadArray.length(); i++) {
            JSONObject roadJson = roadArray.getJSONObject(i);
            JSONArray displayParts = roadJson.optJSONArray("displayParts");
            // Only roads without displayParts are cached. A cached road is reused when its rules
            // string still matches the one recorded in the cache entry; otherwise it is parsed
            // again and a new entry is stored.
            if (displayParts == null && roadCache != null) {
                RoadRules cached = (RoadRules) previousRoads.get(roadJson);
                if (cached != null) {
                    ZallenoRoad cachedRoad = cached.road;
                    if (cached.rulesJson.equals(cachedRoad.getNavigationRulesJson())) {
                        roadCache.put(roadJson, cached);
                        roads.add(cachedRoad);
                        continue;
                    }
                }
            }
            // Each display part becomes its own ZallenoRoad with the same id, name and attributes.
            // Without parts, the road's points array is the single part.
            int partCount = displayParts == null ? 1 : displayParts.length();
            for (int part = 0; part < partCount; part++) {
                JSONArray pointArray = displayParts == null
                        ? roadJson.getJSONArray("points") : displayParts.getJSONArray(part);
                ArrayList<ZallenoLatLng> points = new ArrayList<>();
                for (int pointIndex = 0; pointIndex < pointArray.length(); pointIndex++) {
                    JSONObject pointJson = pointArray.getJSONObject(pointIndex);
                    double latitude = pointJson.getDouble("latitude");
                    double longitude = pointJson.getDouble("longitude");
                    points.add(new ZallenoLatLng(latitude, longitude));
                }
                // Any part with fewer than two points aborts the whole package with an IOException
                // that includes the road name, unlike buildings, which are skipped.
                if (points.size() < 2) {
                    String message = "\u9053\u8def\u201c" + roadJson.optString("name")
                            + "\u201d\u8282\u70b9\u4e0d\u8db3";
                    throw new IOException(message);
                }
                long id = roadJson.optLong("id", 0L);
                String name = roadJson.getString("name");
                String junction = roadJson.optString("junction");
                // A road is classed as roundabout when either its junction is "roundabout" or its
                // roundabout flag is set; otherwise it takes roadClass, which defaults to
                // residential.
                String roadClass = "roundabout";
                if (!"roundabout".equals(junction) && !roadJson.optBoolean("roundabout", false)) {
                    roadClass = roadJson.optString("roadClass", "residential");
                }
                boolean oneWay = roadJson.optBoolean("oneWay", false);
                double speedKph = roadJson.optDouble("speedKph", 30.0);
                boolean isolated = roadJson.optBoolean("isolated", false);
                boolean nameHidden = roadJson.optBoolean("nameHidden", false);
                ZallenoRoad road = new ZallenoRoad(id, name, roadClass, oneWay, speedKph, points, isolated, nameHidden)
                        .withNavigationRules(roadJson.optString("navigationRules", "{}"));
                roads.add(road);
                if (displayParts == null && roadCache != null) {
                    roadCache.put(roadJson, new RoadRules(road));
                }
            }
        }
        for (int i = 0; !reuse[1] && i < poiArray.length(); i++) {
            JSONObject poiJson = poiArray.getJSONObject(i);
            long id = poiJson.optLong("id", 0L);
            String name = poiJson.getString("name");
            String category = poiJson.optString("category", "\u5176\u4ed6");
            double latitude = poiJson.getDouble("latitude");
            double longitude = poiJson.getDouble("longitude");
            ZallenoLatLng location = new ZallenoLatLng(latitude, longitude);
            ZallenoPoi poi = new ZallenoPoi(id, name, category, location)
                    .withDisplay(jsonToMap(poiJson.optJSONObject("display")));
            ZallenoLatLng entrance;
            // isNull is true for both missing and JSON null values, so an entrance is set only
            // when both coordinates are present; one coordinate alone yields no entrance.
            if (!poiJson.isNull("entranceLatitude") && !poiJson.isNull("entranceLongitude")) {
                double entranceLatitude = poiJson.getDouble("entranceLatitude");
                double entranceLongitude = poiJson.getDouble("entranceLongitude");
                entrance = new ZallenoLatLng(entranceLatitude, entranceLongitude);
            } else {
                entrance = null;
            }
            pois.add(poi.withVehicleEntrance(entrance,
                    poiJson.isNull("entranceRoadId") ? null : Long.valueOf(poiJson.getLong("entranceRoadId"))));
        }
        if (!reuse[2] && buildingArray != null) {
            for (int i = 0; i < buildingArray.length(); i++) {
                JSONObject buildingJson = buildingArray.getJSONObject(i);
                JSONArray pointArray = buildingJson.getJSONArray("points");
                // The lookup key is the points JSONArray. A cached building is reused unchanged
                // only when its source is the same JSON object and its manual-verification flag
                // and display map, compared by reference, still match the values recorded in the
                // cache entry.
                BuildingEntry cached = (BuildingEntry) previousBuildings.get(pointArray);
                ZallenoBuilding cachedBuilding;
                if (cached != null && cached.json == buildingJson
                        && (cachedBuilding = cached.building).isManuallyVerified() == cached.manuallyVerified
                        && cachedBuilding.getDisplay() == cached.display) {
                    buildings.add(cachedBuilding);
                    buildingCache.put(pointArray, cached);
                } else {
                    // On a partial cache hit, the cached outline is reused so the point parsing
                    // below is skipped; the building's other fields are still read from the new
                    // JSON.
                    List<ZallenoLatLng> outline = cached == null ? null : cached.building.getPoints();
                    if (outline == null) {
                        ArrayList<ZallenoLatLng> parsed = new ArrayList<>(pointArray.length());
                        outline = parsed;
                        for (int pointIndex = 0; pointIndex < pointArray.length(); pointIndex++) {
                            JSONObject pointJson = pointArray.getJSONObject(pointIndex);
                            double latitude = pointJson.getDouble("latitude");
                            double longitude = pointJson.getDouble("longitude");
                            parsed.add(new ZallenoLatLng(latitude, longitude));
                        }
                    }
                    // Same outline rule as polygonLabelPoint: a single point or at least three
                    // points. Outlines of zero or two points are dropped without any error.
                    if (outline.size() == 1 || outline.size() >= 3) {
                        long id = buildingJson.optLong("id", 0L);
                        String name = buildingJson.optString("name", "\u672a\u547d\u540d\u5efa\u7b51");
                        String buildingClass = buildingJson.optString("buildingClass", "yes");
                        Integer levels = buildingJson.has("levels") && !buildingJson.isNull("levels")
                                ? Integer.valueOf(buildingJson.getInt("levels")) : null;
                        boolean fieldVerified = buildingJson.optBoolean("fieldVerified", false);
                        ZallenoBuilding building = new ZallenoBuilding(id, name, buildingClass, levels, outline,
                                fieldVerified)
                                .withManuallyVerified(buildingJson.optBoolean("manuallyVerified", false))
                                .withDisplay(jsonToMap(buildingJson.optJSONObject("display")));
                        buildings.add(building);
                        if (buildingCache != null) {
                            buildingCache.put(pointArray, new BuildingEntry(buildingJson, building));
                        }
                    }
                }
            }
        }
        ArrayList<String> attributions = new ArrayList<>();
        JSONArray attributionArray = source.optJSONArray("attributions");
        if (attributionArray != null) {
            for (int i = 0; i < attributionArray.length(); i++) {
                attributions.add(attributionArray.optString(i));
            }
        }
        // Water lookups use getLong, getString and getDouble, so a water missing its id, type,
        // geometry or label coordinates fails the whole parse with a JSONException.
        List<ZallenoWater> waters = reuse[3] ? (List<ZallenoWater>) previous.extra : new ArrayList<>();
        JSONArray waterArray = source.optJSONArray("waters");
        if (!reuse[3] && waterArray != null) {
            for (int i = 0; i < waterArray.length(); i++) {
                JSONObject waterJson = waterArray.getJSONObject(i);
                long id = waterJson.getLong("id");
                String name = waterJson.optString("name");
                String type = waterJson.getString("type");
                // The geometry object is kept as JSON text rather than parsed into points.
                String geometry = waterJson.getJSONObject("geometry").toString();
                double labelLatitude = waterJson.getDouble("labelLatitude");
                double labelLongitude = waterJson.getDouble("labelLongitude");
                ZallenoLatLng entrance;
                if (!waterJson.isNull("entranceLatitude") && !waterJson.isNull("entranceLongitude")) {
                    double entranceLatitude = waterJson.getDouble("entranceLatitude");
                    double entranceLongitude = waterJson.getDouble("entranceLongitude");
                    entrance = new ZallenoLatLng(entranceLatitude, entranceLongitude);
                } else {
                    entrance = null;
                }
                Map display = jsonToMap(waterJson.optJSONObject("display"));
                waters.add(new ZallenoWater(id, name, type, geometry, labelLatitude, labelLongitude, entrance,
                        display));
            }
        }
        // Counts cover reused lists as well as newly parsed ones.
        int roadCount = roads.size();
        int poiCount = pois.size();
        int buildingCount = buildings.size();
        String generatedAt = source.optString("generatedAt", "");
        ZallenoMapPackageResult result = new ZallenoMapPackageResult(roadCount, poiCount, buildingCount, generatedAt,
                attributions);
        return new OfflineMapCache(roads, pois, buildings, waters, result, reuse);
    }

    public static ZallenoRoute markStraightSteps(ZallenoRoute route, ArrayList<ZallenoRoad> roads) {
        // Nodes are keyed by coordinates rounded to 1e-7 degrees, so a vertex shared by several
        // roads lands in one entry. Example: a latitude of 31.2345678912 becomes 312345679.
        Map<String, PointCollector> nodes = new HashMap<>();
        for (ZallenoRoad road : roads) {
            // Isolated roads contribute neither seen entries nor headings, so they never form a
            // junction.
            if (road.isIsolated()) {
                continue;
            }
            List<ZallenoLatLng> points = road.getPoints();
            for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                ZallenoLatLng point = points.get(pointIndex);
                PointCollector node = nodes.computeIfAbsent(
                        Math.round(point.getLatitude() * 10_000_000.0) + ":"
                                + Math.round(point.getLongitude() * 10_000_000.0),
                        ignored -> new PointCollector(point));
                node.seen.add(road.getId());
                // Every non-isolated road marks the node as seen, but only roads that isMajorRoad
                // accepts add side headings.
                if (!isMajorRoad(road.getRoadClass(), road.isRoundabout())) {
                    continue;
                }
                // In each direction, neighbours closer than 6 m are skipped so very short segments
                // do not give unstable bearings. An end vertex, or a run of close points reaching
                // the end, adds no heading in that direction.
                for (int direction : new int[] { -1, 1 }) {
                    int neighbour = pointIndex + direction;
                    while (neighbour >= 0 && neighbour < points.size()
                            && haversineDistance(point, points.get(neighbour)) < 6.0) {
                        neighbour += direction;
                    }
                    if (neighbour >= 0 && neighbour < points.size()) {
                        node.points.add(MapRouteUtils.bearingBetween(point, points.get(neighbour)));
                    }
                }
            }
        }
        Map<String, List<PointCollector>> indexedNodes = new HashMap<>();
        for (PointCollector node : nodes.values()) {
            // A node seen fewer than twice is not a junction and is left out of the spatial index.
            if (node.seen.size() < 2) {
                continue;
            }
            ZallenoLatLng origin = node.origin;
            // The grid uses 1e-4-degree cells, floored; for example, a latitude of 31.23456789
            // falls in cell 312345. A cell is roughly 11 m north-south, so the 3x3 search below
            // covers the 2.1 m radius.
            indexedNodes.computeIfAbsent(
                    (long) Math.floor(origin.getLatitude() * 10000.0) + ":"
                            + (long) Math.floor(origin.getLongitude() * 10000.0),
                    ignored -> new ArrayList<>()).add(node);
        }
        List<ZallenoLatLng> geometry = route.getGeometry();
        ArrayList<ZallenoRouteStep> decoratedSteps = new ArrayList<>();
        boolean changed = false;
        for (ZallenoRouteStep step : route.getSteps()) {
            int geometryIndex = step.getGeometryIndex();
            // Only straight-action steps at interior geometry points are examined, because both a
            // point behind and a point ahead are needed for bearings.
            if (!GuidanceCodec.isStraightAction(step.getInstruction())
                    || geometryIndex <= 0 || geometryIndex >= geometry.size() - 1) {
                decoratedSteps.add(step);
                continue;
            }
            ZallenoLatLng location = geometry.get(geometryIndex);
            long latitudeCell = (long) Math.floor(location.getLatitude() * 10000.0);
            long longitudeCell = (long) Math.floor(location.getLongitude() * 10000.0);
            PointCollector nearest = null;
            // Starting at 2.1 means a junction is matched only when it is closer than 2.1 m to the
            // step location.
            double nearestDistance = 2.1;
            for (int latitudeOffset = -1; latitudeOffset <= 1; latitudeOffset++) {
                for (int longitudeOffset = -1; longitudeOffset <= 1; longitudeOffset++) {
                    List<PointCollector> cellNodes = indexedNodes.getOrDefault(
                            (latitudeCell + latitudeOffset) + ":" + (longitudeCell + longitudeOffset),
                            Collections.emptyList());
                    for (PointCollector candidate : cellNodes) {
                        double distance = haversineDistance(location, candidate.origin);
                        if (distance < nearestDistance) {
                            nearest = candidate;
                            nearestDistance = distance;
                        }
                    }
                }
            }
            if (nearest == null) {
                decoratedSteps.add(step);
                continue;
            }
            // Adding 180 turns the bearing of the incoming segment around, so it points back the
            // way the route came, like the side headings stored at the node.
            double entryBearing = MapRouteUtils.bearingBetween(
                    findPointAtDistance(geometry, geometryIndex, -1),
                    geometry.get(geometryIndex)) + 180.0;
            double straightBearing = MapRouteUtils.bearingBetween(
                    geometry.get(geometryIndex),
                    findPointAtDistance(geometry, geometryIndex, 1));
            // A side road leaving away from both the entry and the straight-on direction makes the straight worth announcing.
            boolean announce = false;
            for (double side : (List<Double>) nearest.points) {
                if (MapRouteUtils.angleDifference(side, entryBearing) > 25.0
                        && MapRouteUtils.angleDifference(side, straightBearing) > 25.0) {
                    announce = true;
                }
            }
            // A step is replaced only when it has no straight classification yet or its stored
            // flag differs, so a route that is already up to date is returned as the same object.
            if (!step.hasStraightClassification() || step.shouldAnnounceStraight() != announce) {
                decoratedSteps.add(step.withStraightNotice(announce));
                changed = true;
            } else {
                decoratedSteps.add(step);
            }
        }
        // The rebuilt route copies every field of the original and keeps its routing revision, so
        // pickBetterRoute can still compare it with routes of that revision.
        return changed ? new ZallenoRoute(
                geometry,
                decoratedSteps,
                route.getDistanceMeters(),
                route.getDurationSeconds(),
                route.getMovingSeconds(),
                route.getEntryDelays(),
                route.getJunctionIndices()).withRoutingRevision(route.getRoutingRevision()) : route;
    }

    /**
     * NaN and infinite values are left out, so the key is simply missing and any earlier value
     * under that name stays as it was.
     */
    public static void putFiniteDouble(LinkedHashMap<String, ? super Double> target, String name, double value) {
        if (!Double.isInfinite(value) && !Double.isNaN(value)) {
            target.put(name, value);
        }
    }

    /** Glyphs drawn on the building type icons, in the order of buildingTypes. */
    public static final String[] buildingTypeLabels = {"楼", "住", "寓", "商", "店", "办", "宿", "学", "医", "政", "文", "体", "宗", "寺", "站", "停", "工", "仓", "农", "村", "K", "吧", "网", "影", "台", "棋"};

    /** A photo draft: files/collection-photos/<hash of server>/<requestId>/<photoId>.jpg, its folder made on demand. */
    public static File getPhotoDraftFile(Context context, String server, String requestId, String photoId) throws IOException, NoSuchAlgorithmException
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(server.getBytes(StandardCharsets.UTF_8));
        StringBuilder folder = new StringBuilder();
        for (int index = 0; index < 8; index++)
            folder.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
        File directory = new File(new File(new File(context.getFilesDir(), "collection-photos"), folder.toString()), requestId);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("无法保存照片草稿");
        return new File(directory, photoId + ".jpg");
    }

    /** True when the bytes at offset spell tag in ASCII, as RIFF chunk ids do. */
    public static boolean startsWithAt(byte[] data, int offset, String tag)
    {
        byte[] expected = tag.getBytes(StandardCharsets.US_ASCII);
        if (offset < 0 || offset + expected.length > data.length)
            return false;
        for (int index = 0; index < expected.length; index++)
            if (data[offset + index] != expected[index])
                return false;
        return true;
    }

    /** One line of at most width pixels, ending in an ellipsis when the text is longer. */
    public static StaticLayout buildSingleLineLayout(String text, TextPaint paint, int width)
    {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(true).build();
    }

    /** Rounds to the nearest 20 m, then to a distance the voice clips hold (50 m steps past 500 m). */
    public static int round20(int distance)
    {
        return roundSearchRadius(Math.round(distance / 20.0) * 20.0);
    }

    /** The 256 px screen tile a label candidate falls in: column in the high 32 bits, row in the low. */
    public static long tileKey(LabelCandidate item)
    {
        return ((long) Math.floor(item.x / 256f) << 32) ^ ((long) Math.floor(item.y / 256f) & 0xffffffffL);
    }

    /** A JSON object as a map, nested objects and arrays converted too and JSON null as null. A null object gives null. */
    public static Map<String, Object> jsonToMap(JSONObject json)
    {
        if (json == null)
            return null;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            map.put(key, jsonToValue(json.opt(key)));
        }
        return map;
    }

    private static Object jsonToValue(Object value)
    {
        if (value instanceof JSONObject)
            return jsonToMap((JSONObject) value);
        if (value instanceof JSONArray)
        {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < ((JSONArray) value).length(); index++)
                list.add(jsonToValue(((JSONArray) value).opt(index)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Geometry index where driving ends and the walk to the destination starts, from the last handoff step; -1 when there is none. */
    public static int findLastGeometryIndex(ZallenoRoute route)
    {
        for (int index = route.getSteps().size() - 1; index >= 0; index--)
        {
            ZallenoRouteStep step = route.getSteps().get(index);
            String instruction = step.getInstruction() == null ? "" : step.getInstruction();
            if (instruction.startsWith("后续路程请步行前往目的地") || instruction.startsWith("驾车结束，请步行前往目的地"))
                return step.getGeometryIndex();
        }
        return -1;
    }

    /** The "保存后自动上传" switch, written by CheckChangeListener; off until the user turns it on. */
    public static boolean isRoadUploadEnabled(Context context)
    {
        return context.getSharedPreferences("road-upload", 0).getBoolean("enabled", false);
    }

    /** The body queued for upload under requestId, or null when nothing is queued or the entry is unreadable. */
    public static JSONObject loadQueuedSubmission(Context context, String requestId)
    {
        synchronized (MapUtils.class)
        {
            try
            {
                return readJsonFile(new File(new File(context.getFilesDir(), "road-upload-queue"), requestId + ".json")).getJSONObject("body");
            }
            catch (Exception missing)
            {
                return null;
            }
        }
    }

    /** Builds a road submission the first time and queues it; later attempts resend the queued body unchanged. */
    public static JSONObject prepareRoadSubmission(Context context, String server, JSONObject payload) throws IOException, JSONException
    {
        JSONObject queued = loadQueuedSubmission(context, payload.getString("requestId"));
        return queueRoadUpload(context, server, queued != null ? queued : buildRoadSubmission(payload));
    }

    /** A line icon drawn by IconDrawable, sizeDp square. */
    public static Drawable createIcon(Context context, String name, int color, int sizeDp)
    {
        return new IconDrawable(name, color, dpToPx(context, sizeDp));
    }

    /** A borderless button showing the named icon, described for accessibility. */
    public static ImageButton createIconButton(Context context, String iconName, String description)
    {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(createIcon(context, iconName, 0xFF24364B, 20));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(description);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18246fe5), null, roundedBackground(context, 0xffffffff, 12, 0)));
        return button;
    }

    /** A rounded input row: the label on the left and the field filling the rest. */
    public static LinearLayout createFilterRow(Context context, String label, View field)
    {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(context, 14), 0, dpToPx(context, 4), 0);
        row.setBackground(roundedBackground(context, 0xFFF3F6FA, 12, 0));
        row.addView(createLabel(context, label, 14, 0xFF748398, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        fieldParams.leftMargin = dpToPx(context, 8);
        row.addView(field, fieldParams);
        return row;
    }

    /** A sheet background: the colour with its top corners rounded by 18 dp. */
    public static GradientDrawable topRoundedBackground(Context context, int color)
    {
        float radius = dpToPx(context, 18);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return background;
    }

    /** The catalog entry whose "value" is value, or null (also for a null catalog). */
    public static JSONObject findOptionByValue(String value, JSONArray catalog)
    {
        for (int index = 0; catalog != null && index < catalog.length(); index++)
        {
            JSONObject option = catalog.optJSONObject(index);
            if (option != null && option.optString("value").equals(value))
                return option;
        }
        return null;
    }

    /** The POI display category whose colour and icon a building type borrows. */
    public static String toDisplayCategory(String buildingType)
    {
        switch (normalizeBuildingType(buildingType))
        {
            case "house": return "residential";
            case "commercial": return "shopping";
            case "retail": return "shop";
            case "civic": return "government";
            case "cultural": return "library";
            case "sports": return "sport";
            case "religious": return "worship";
            case "transport": return "transit";
            case "industrial":
            case "warehouse": return "factory";
            case "agricultural": return "village";
            case "internet_cafe":
            case "billiards":
            case "chess_room": return "entertainment";
            default: return MapRouteUtils.mapPoiCategory(buildingType);
        }
    }

    /** Drops track points that lie within 2 m of the line kept around them (Douglas-Peucker); the ends stay. */
    public static ArrayList<ZallenoLatLng> simplifyRoute(List<ZallenoLatLng> points)
    {
        ArrayList<ZallenoLatLng> kept = new ArrayList<>();
        if (points.size() < 3)
        {
            kept.addAll(points);
            return kept;
        }
        boolean[] keep = new boolean[points.size()];
        keep[0] = keep[points.size() - 1] = true;
        simplifySpan(points, 0, points.size() - 1, keep);
        for (int index = 0; index < points.size(); index++)
            if (keep[index])
                kept.add(points.get(index));
        return kept;
    }

    private static void simplifySpan(List<ZallenoLatLng> points, int first, int last, boolean[] keep)
    {
        ZallenoLatLng start = points.get(first);
        double scale = Math.cos(Math.toRadians(start.getLatitude())) * 111_320.0;
        double endX = RouteMath.longitudeScaled(start, points.get(last).getLongitude(), scale);
        double endY = (points.get(last).getLatitude() - start.getLatitude()) * 110_540.0;
        double length = Math.hypot(endX, endY);
        int farthest = -1;
        double farthestDistance = 2.0;
        for (int index = first + 1; index < last; index++)
        {
            double x = RouteMath.longitudeScaled(start, points.get(index).getLongitude(), scale);
            double y = (points.get(index).getLatitude() - start.getLatitude()) * 110_540.0;
            double distance = length < 0.01 ? Math.hypot(x, y) : Math.abs(x * endY - y * endX) / length;
            if (distance > farthestDistance)
            {
                farthest = index;
                farthestDistance = distance;
            }
        }
        if (farthest < 0)
            return;
        keep[farthest] = true;
        simplifySpan(points, first, farthest, keep);
        simplifySpan(points, farthest, last, keep);
    }

    /** Speed in whole km/h for the delivery panel, or a dash when the fix has no usable speed. */
    public static String formatSpeed(LocationFix location)
    {
        int speedKmh = location.speedKmh();
        return speedKmh < 0 ? "—" : String.valueOf(speedKmh);
    }

    /**
     * The category picker sheet: a search field, group chips ("全部" first), the recent choices
     * and the category tiles by group. A tile click records it among the recent choices of kind,
     * hands its value to listener and closes the sheet.
     */
    public static Dialog showCategoryDialog(Context context, String kind, JSONArray catalog, List values, List labels, String selected, TextCallback listener)
    {
        Dialog dialog = new Dialog(context);
        String language = MapRouteUtils.getLanguageTag(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dpToPx(context, 16), dpToPx(context, 16), dpToPx(context, 16), dpToPx(context, 8));
        root.addView(createLabel(context, MapRouteUtils.localize(context, "POI".equals(kind) ? "地点类型" : "BUILDING".equals(kind) ? "建筑类型" : "道路类型"), 17, 0xFF24364B, true));
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(MapRouteUtils.localize(context, "搜索类型"));
        styleEditText(search);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 44));
        searchParams.topMargin = dpToPx(context, 12);
        root.addView(search, searchParams);
        LinearLayout filterBar = new LinearLayout(context);
        HorizontalScrollView chips = new HorizontalScrollView(context);
        chips.setHorizontalScrollBarEnabled(false);
        chips.addView(filterBar);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.topMargin = dpToPx(context, 8);
        root.addView(chips, chipParams);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Catalog records by value, and the positions of each group in catalog order.
        LinkedHashMap<Object, JSONObject> records = new LinkedHashMap<>();
        LinkedHashMap<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int index = 0; index < values.size(); index++)
        {
            JSONObject record = findOptionByValue((String) values.get(index), catalog);
            records.put(values.get(index), record);
            groups.computeIfAbsent(record == null ? "其他" : record.optString("group", "其他"), group -> new ArrayList<>()).add(index);
        }
        SharedPreferences prefs = context.getSharedPreferences("collection-category-recent", 0);
        ArrayList<String> recent = new ArrayList<>();
        try
        {
            JSONArray stored = new JSONArray(prefs.getString(kind, "[]"));
            for (int index = 0; index < stored.length(); index++)
                if (values.contains(stored.optString(index)))
                    recent.add(stored.optString(index));
        }
        catch (JSONException unreadable)
        {
            // A damaged list starts empty again.
        }
        String sourceKey = kind.toLowerCase(Locale.ROOT);
        CategoryOptionsBuilder tiles = new CategoryOptionsBuilder(context, list, values, records, labels, selected, "POI".equals(kind),
                new PoiStyleRegistry(sourceKey, catalog), sourceKey, new HashMap(), context.getResources().getDisplayMetrics().density,
                recent, prefs, kind, listener, dialog);
        String[] selectedTag = {"全部"};
        CategoryFilterTask filter = new CategoryFilterTask(list, search, filterBar, selectedTag, values, records, context, labels,
                new app.navigation2.CallbackConsumer(context, 1, list), tiles, recent, groups, scroll);
        ArrayList<String> tags = new ArrayList<>();
        tags.add("全部");
        tags.addAll(groups.keySet());
        for (String tag : tags)
        {
            JSONObject first = tag.equals("全部") ? null : records.get(values.get(groups.get(tag).get(0)));
            TextView chip = createLabel(context, tag.equals("全部") ? MapRouteUtils.localize(context, "全部") : getLocalizedText(language, first, "groupTitles", "group", tag), 13, 0xFF627F8C, false);
            chip.setTag(tag);
            chip.setPadding(dpToPx(context, 12), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));
            chip.setOnClickListener(new ClearInputClickListener(selectedTag, tag, search, new Runnable[]{filter}));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dpToPx(context, 6);
            filterBar.addView(chip, params);
        }
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable text)
            {
                filter.run();
            }
        });
        filter.run();
        dialog.setContentView(root);
        setupBottomDialog(dialog, Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.8f));
        dialog.show();
        return dialog;
    }
}
