/*
 * Renders a 256-pixel heatmap tile as PNG bytes from weighted points. Each point is projected with
 * Web Mercator into a grid padded by radius pixels per side. The grid is then blurred with a
 * separable Gaussian, horizontally into written and vertically per output pixel. Each sum is
 * scaled by the largest intensity and coloured from the gradient. A zoom or y out of range, an
 * interrupted thread or a tile with no non-zero point in range returns the shared EMPTY record.
 */
package app.geo2;

import android.graphics.Bitmap;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class HeatmapTileProvider implements TileProvider {
    public static final ColorGradient DEFAULT_GRADIENT = new ColorGradient(new int[]{ 0xff00aaff, 0xff00ff00, 0xffff0000 }, new float[]{ 0, .5f, 1 });

    public volatile int radius;
    public volatile double opacity;
    public volatile List dataPoints;
    public volatile ColorGradient gradient;

    @Override
    public final LocalRecordStore getTile(int x, int y, int zoom) {
        if (zoom < 0 || zoom > 24 || y < 0 || y >= (1 << zoom)) return TileProvider.EMPTY;
        // Settings are read once so a tile is rendered from one consistent state
        final int radius = this.radius;
        final int size = 256, buffer = radius * 2, workSize = size + buffer, k = workSize * workSize;
        // x is reduced modulo the 2^zoom tiles per row, so at zoom 2 an x of -1 becomes ((-1 % 4)
        // + 4) % 4 = 3.
        final int tx = ((x % (1 << zoom)) + (1 << zoom)) % (1 << zoom), ty = y;
        final double scale = 256.0 * (1 << zoom), maxA = 85.051129;

        final List<WeightedLatLng> points = dataPoints;
        final ColorGradient colorGradient = gradient;
        final double opacity = this.opacity;

        // Starts at 1, so energy never divides by less than 1. It is raised for every point,
        // including points outside this tile, so scaling does not depend on which points land
        // here.
        double maxIntensity = 1;
        boolean hasPoint = false;
        final double[] grid = new double[k];

        for (WeightedLatLng point : points) {
            if (Thread.currentThread().isInterrupted()) return TileProvider.EMPTY;
            maxIntensity = Math.max(maxIntensity, point.intensity);
            final LatLng2 latLng = point.point;

            // Web Mercator projection into tile pixel space
            final double pixelX = ((latLng.longitude + 180.0) / 360.0) * scale - (tx * 256.0);
            final double pitch = Math.max(-maxA, Math.min(maxA, latLng.latitude));
            final double s = Math.sin(Math.toRadians(pitch));
            final double pixelY = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale - (ty * 256.0);

            double u = pixelX, v = pixelY;

            // Wrap around the antimeridian
            if (u > size + radius) u -= scale; else if (u < -radius) u += scale;
            if (u < -radius || u >= size + radius || v < -radius || v >= size + radius) continue;
            if (point.intensity == 0) continue; else hasPoint = true;

            // Cells are offset by radius into the padded grid. With radius 10 (workSize 276), u =
            // 5.3 and v = 7.9 land at 15 + 17 * 276 = 4707.
            final int index = (int) Math.floor(u) + radius + ((int) Math.floor(v) + radius) * workSize;

            grid[index] += point.intensity;
            maxIntensity = Math.max(maxIntensity, point.intensity);
        }
        if (!hasPoint) return TileProvider.EMPTY;

        // Gaussian kernel with sigma = radius / 3
        final double[] kernel = new double[buffer + 1];
        // With radius 3, sigma is 1 and the weights are exp(-i*i/2), running from 1 at the centre
        // to about 0.011 at i = ±3. Radius 0 gives the single weight 1.
        for (int i = -radius; i <= radius; i++) {
            final double sigma = radius / 3.0;
            kernel[i + radius] = sigma == 0 ? 1 : Math.exp(-(i * i) / (2 * sigma * sigma));
        }
        final double[] written = new double[k];

        // Horizontal blur pass
        for (int j0 = 0; j0 < workSize; j0++) {
            for (int i0 = 0; i0 < workSize; i0++) {
                final int sample = j0 * workSize + i0;
                final double I = grid[sample];
                if (I == 0) continue;
                for (int a = -radius; a <= radius; a++) {
                    final int i1 = i0 + a;
                    if (i1 < 0 || i1 >= workSize) continue;
                    // i1 is checked so that sample + a stays in its own row and never spills into
                    // the neighbouring one.
                    written[sample + a] += kernel[a + radius] * I;
                }
            }
        }

        // Vertical blur pass and colouring
        final int[] source = new int[size * size];
        for (int j = 0; j < size; ++j) for (int i = 0; i < size; ++i) {
            double I = 0;
            for (int a = -radius; a <= radius; ++a) {
                // j1 spans j to j + 2*radius, always inside the padded grid, so no bounds check is
                // needed.
                final int j1 = j + radius + a;
                I += written[j1 * workSize + i + radius] * kernel[a + radius];
            }
            if (!(I > 0)) continue;

            final int index = j * size + i;
            final double energy = I / maxIntensity;
            final double alpha = opacity * Math.min(1, energy);
            final double clamped = Math.max(0.0, Math.min(1.0, energy));
            int toColor = colorGradient.colors[0];
            final float firstStop = colorGradient.fractions[0];
            double mix = firstStop > 0 ? clamped / firstStop : 1;

            int fromColor;
            if (clamped < firstStop) {
                // Below the first stop: fade in from a transparent first colour
                fromColor = toColor & 0xffffff;
            } else {
                // For the default stops {0, .5, 1} and clamped 0.75, stop ends at 2, so colors[1]
                // and colors[2] mix with (0.75 - 0.5) / 0.5 = 0.5.
                int stop = 1;
                while (stop < colorGradient.fractions.length && clamped > colorGradient.fractions[stop]) stop++;
                if (stop == colorGradient.fractions.length) {
                    toColor = colorGradient.colors[colorGradient.colors.length - 1];
                    fromColor = toColor;
                    mix = 1;
                } else {
                    fromColor = colorGradient.colors[stop - 1];
                    toColor = colorGradient.colors[stop];
                    final float lower = colorGradient.fractions[stop - 1];
                    mix = (clamped - lower) / (colorGradient.fractions[stop] - lower);
                }
            }

            int pixel = 0;
            // Blue, green, red and alpha are each blended linearly, and alpha is further scaled by
            // opacity times energy capped at 1.
            for (int shift : new int[] { 0, 8, 16, 24 }) {
                double channel = ((toColor >>> shift) & 0xff) * mix + (1 - mix) * ((fromColor >>> shift) & 0xff);
                if (shift == 24) channel *= alpha;
                pixel |= ((int) Math.round(channel) & 0xff) << shift;
            }

            source[index] = pixel;
        }

        final Bitmap out = Bitmap.createBitmap(source, size, size, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            out.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return new LocalRecordStore(stream.toByteArray());
        } finally {
            // Recycled whether or not compression succeeds, because only the PNG bytes are
            // returned.
            out.recycle();
        }
    }
}
