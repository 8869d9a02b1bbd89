package app.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.geo2.TileProvider;
import app.navigation4.SizeListener;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.io.ByteArrayOutputStream;

/**
 * Kind 1 is the map examples' coordinate grid: a local TileProvider that draws each 256 px tile's
 * border and its z/x/y label, with no imagery. Kinds 2 and 3 are the offline route downloads'
 * progress listeners, which show nothing.
 */
public final class DataSetting implements TileProvider, SizeListener {
    public final int kind;

    public DataSetting(int kind) { this.kind = kind; }

    @Override
    public final LocalRecordStore getTile(int x, int y, int zoom) {
        if (zoom < 0 || zoom > 24 || y < 0 || y >= (1 << zoom)) return TileProvider.EMPTY;
        // Columns wrap like the heatmap's: at zoom 2, x = -1 becomes 3.
        int column = ((x % (1 << zoom)) + (1 << zoom)) % (1 << zoom);
        Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(Color.argb(160, 38, 120, 238));
            canvas.drawRect(1f, 1f, 255f, 255f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(24f);
            paint.setColor(Color.argb(200, 36, 60, 80));
            canvas.drawText(zoom + "/" + column + "/" + y, 12f, 36f, paint);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return new LocalRecordStore(stream.toByteArray());
        } finally {
            out.recycle();
        }
    }

    @Override
    public final void onSizeChanged(int done, int total) {}
}
