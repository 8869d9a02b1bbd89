/*
 * One class with two uses, chosen by constructor. One is a PCM16 WAV clip parsed from bytes, which
 * normalize uses to raise quiet audio. The other is an access-ordered LRU map with a maximum entry
 * count and hit and miss statistics. The WAV path walks RIFF chunks with little-endian reads,
 * checks the format chunk and keeps a copy of the data chunk. The LRU path counts one unit per
 * entry, evicts least-recently-used entries after each put, and synchronizes map access on the
 * instance.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Either an LRU cache (mode 1) or a parsed PCM16 WAV clip (mode 0). For a WAV clip
 * {@code store} holds the PCM bytes, {@code size} the sample rate, {@code maxSize} the
 * channel count, {@code hitCount} the frame count and {@code missCount} the peak magnitude.
 */
public class WavLruCache {

    /** Boosts quiet PCM16 audio, limited by the RMS of the louder samples and by the peak. */
    public static byte[] normalize(byte[] wav) throws IOException {
        WavLruCache source = parseWav(wav);
        byte[] data = (byte[]) source.store;
        double sumSquares = 0.0;
        int voicedSamples = 0;
        for (int offset = 0; offset < data.length; offset += 2) {
            int sample = ((data[offset] & 0xff) | (data[offset + 1] << 8));
            int magnitude = Math.abs((short) sample);
            // Only samples louder than 200 enter the RMS, so silence and low noise don't pull the
            // level down.
            if (magnitude > 200) {
                sumSquares += sample * sample;
                voicedSamples++;
            }
        }
        // Clips with no loud samples or a zero peak are returned unchanged, which also avoids
        // dividing by zero below.
        if (voicedSamples == 0 || source.missCount == 0) {
            return wav;
        }
        double rms = Math.sqrt(sumSquares / voicedSamples);
        // Gain aims the RMS of the loud samples at 10000, capped at 4 and at the factor that lifts
        // the peak to 30000. RMS 2500 and peak 10000 give min(4, 4, 3) = 3.
        double gain = Math.min(4.0, 10000 / rms);
        gain = Math.min(gain, 30000 / (double) source.missCount);
        // A gain within 1% of unity returns the original array instead of a rewritten copy.
        if (gain <= 1.01) {
            return wav;
        }
        byte[] out = wav.clone();
        // The chunk walk is repeated on the copy, so each data chunk is scaled in place while the
        // header and all other chunks keep their bytes.
        for (int offset = 12; offset + 8 <= out.length; ) {
            int chunkSize = readLeInt(out, offset + 4);
            if (matchTag(out, offset, "data")) {
                for (int sampleOffset = offset + 8; sampleOffset + 1 < offset + 8 + chunkSize; sampleOffset += 2) {
                    int sample = (short) ((out[sampleOffset] & 0xff) | (out[sampleOffset + 1] << 8));
                    int adjusted = (int) Math.round(sample * gain);
                    out[sampleOffset] = (byte) adjusted;
                    out[sampleOffset + 1] = (byte) (adjusted >> 8);
                }
            }
            // A chunk of odd size is followed by a pad byte, which (chunkSize & 1) skips.
            offset += chunkSize + 8 + (chunkSize & 1);
        }
        return out;
    }

    public final int mode;
    public final int maxSize;
    public final Object store;
    public int size;
    public int hitCount;
    public int missCount;

    public WavLruCache(byte[] data, int size, int maxSize) {
        mode = 0;
        this.store = data;
        this.size = size;
        this.maxSize = maxSize;
        // Frame count is bytes divided by bytes per frame. 8820 bytes of stereo PCM16 make 2205
        // frames.
        this.hitCount = data.length / (maxSize * 2);
        int peak = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            int v = ((data[i] & 0xff) | (data[i + 1] << 8));
            // The short cast sign-extends each little-endian pair, and abs of -32768 as an int
            // gives 32768.
            peak = Math.max(peak, Math.abs((short) v));
        }
        this.missCount = peak;
    }

    public static WavLruCache parseWav(byte[] wav) throws IOException {
        // Input shorter than a 44-byte canonical header, or without RIFF at 0 and WAVE at 8, is
        // rejected before the chunk walk.
        if (wav.length < 44 || !matchTag(wav, 0, "RIFF") || !matchTag(wav, 8, "WAVE")) {
            throw new IOException("Invalid WAV");
        }
        int channels = 0;
        int rate = 0;
        byte[] pcm = null;
        for (int offset = 12; offset + 8 <= wav.length; ) {
            int chunkSize = readLeInt(wav, offset + 4);
            // A negative size or one that runs past the buffer is rejected, so the copy and the
            // reads below stay in bounds.
            if (chunkSize < 0 || chunkSize > wav.length - offset - 8) {
                throw new IOException("Invalid WAV chunk");
            }
            if (matchTag(wav, offset, "fmt ")) {
                // The format code at offset 8 must be 1, meaning integer PCM, and bits per sample
                // at offset 22 must be 16. Channels and sample rate are read from offsets 10 and
                // 12.
                if (chunkSize < 16 || wav[offset + 8] != 1 || wav[offset + 9] != 0
                        || wav[offset + 22] != 16 || wav[offset + 23] != 0) {
                    throw new IOException("Expected PCM16");
                }
                channels = (wav[offset + 10] & 0xff) | ((wav[offset + 11] & 0xff) << 8);
                rate = readLeInt(wav, offset + 12);
            }
            if (matchTag(wav, offset, "data")) {
                // A later data chunk replaces an earlier one.
                pcm = Arrays.copyOfRange(wav, offset + 8, offset + 8 + chunkSize);
            }
            offset += chunkSize + 8 + (chunkSize & 1);
        }
        // The data must hold whole frames. 4410 bytes of stereo fail because 4410 is not a
        // multiple of 4.
        if (rate < 8000 || rate > 48000 || channels < 1 || channels > 2
                || pcm == null || pcm.length == 0 || pcm.length % (channels * 2) != 0) {
            throw new IOException("Invalid PCM format");
        }
        return new WavLruCache(pcm, rate, channels);
    }

    public static boolean matchTag(byte[] data, int offset, String tag) {
        for (int index = 0; index < 4; index++) {
            // Raw bytes are compared with the tag's characters, so only ASCII tags can match.
            if (data[offset + index] != tag.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    public static int readLeInt(byte[] data, int offset) {
        // The top byte is not masked, so it supplies the sign of the 32-bit result.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
    }

    public WavLruCache(int maxSize) {
        mode = 1;
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // Access order moves each read or written key to the end, so the iterator's first entry is
        // the least recently used.
        this.store = new LinkedHashMap<>(0, 0.75f, true);
    }

    private synchronized final String describe() {
        int accesses = hitCount + missCount;
        // Integer percentage, so 3 hits and 1 miss give 75.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format(Locale.US, "LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }

    public Object get(Object key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Object mapValue;
        synchronized (this) {
            mapValue = ((LinkedHashMap<?, ?>) store).get(key);
            if (mapValue != null) {
                hitCount++;
                return mapValue;
            }
            missCount++;
        }

        return null;
    }

    public Object put(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("key == null || value == null");
        }

        Object previous;
        synchronized (this) {
            // Each entry counts as 1. The increment is undone when the key already existed, so
            // size tracks the entry count.
            size++;
            boolean replaced = ((LinkedHashMap<Object, Object>) store).containsKey(key);
            previous = ((LinkedHashMap<Object, Object>) store).put(key, value);
            if (replaced) {
                size--;
            }
        }

        // Trimming runs after the lock is released and takes the lock again for each eviction.
        trimToSize(maxSize);
        return previous;
    }

    public void trimToSize(int maxSize) {
        while (true) {
            synchronized (this) {
                if (size < 0 || (((LinkedHashMap<?, ?>) store).isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                // With maxSize 2, putting a and b, reading a, then putting c evicts b.
                if (size <= maxSize || ((LinkedHashMap<?, ?>) store).isEmpty()) {
                    break;
                }

                Map.Entry<Object, Object> toEvict = ((LinkedHashMap<Object, Object>) store).entrySet().iterator().next();
                Object key = toEvict.getKey();
                Object value = toEvict.getValue();
                ((LinkedHashMap<?, ?>) store).remove(key);
                size--;
            }
        }
    }

	@Override
    public String toString() {
        switch (mode) {
            case 0:
                return super.toString();
            case 1:
                return describe();
        }
        return super.toString();
    }
}
