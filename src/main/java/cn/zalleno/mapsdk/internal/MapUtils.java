package cn.zalleno.mapsdk.internal;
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

public abstract class MapUtils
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

    public static byte[] concatWavClips(ArrayList<byte[]> clips) throws IOException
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
                return new ZallenoLatLng(MapScreen.GeoMath.latitudeScaledOffset(current, next.getLatitude(), ratio, current.getLatitude()), MapScreen.GeoMath.longitudeScaledOffset(current, next.getLongitude(), ratio, current.getLongitude()));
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

    public static Bitmap renderLabelBitmap(String text, float scale, boolean close, Bitmap icon, int iconSize)
    {
        LabelStyle style = LabelStyle.DEFAULT;
        Bitmap label = createHaloTextBitmap(buildStaticLayout(text, scale, style), scale, close, iconSize, style);
        return composeMarkerIcon(label, scale, icon, style);
    }
}
