/*
 * Loads voice clips from assets and returns them as in-memory WAV bytes. loadClip first checks an
 * access-ordered cache; otherwise it reads the duration index once through loadIndex and then
 * reads the .ogg asset. decodeOpus turns it through MediaCodec into 48 kHz mono 16-bit PCM, fitted
 * to the indexed frame count. Decoded clips are kept up to 4 MiB in total, evicting the least
 * recently used first. loadClip is synchronized, which guards the cache and cacheBytes it updates.
 */
package cn.zalleno.mapsdk.internal;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;

public final class OpusClipCache {
    public final AssetManager assets;
    /**
     * Frame counts per clip id from index.tsv; an empty map means the index has not been loaded
     * yet.
     */
    public final LinkedHashMap<String, Integer> durations = new LinkedHashMap<>();
    /**
     * Access order (third argument true) makes iteration start at the least recently used clip,
     * which eviction relies on.
     */
    public final LinkedHashMap<String, byte[]> clipCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the lengths of the arrays held in clipCache.
     */
    public int cacheBytes;

    public OpusClipCache(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Every failure surfaces as IOException; runtime errors from the media APIs are wrapped, and
     * the codec and extractor are released on every path.
     */
    public static byte[] decodeOpus(byte[] encoded, int frames) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            try {
                extractor.setDataSource(new ByteArrayMediaDataSource(encoded));
                int track = -1;
                MediaFormat trackFormat = null;
                // Only the first track whose mime is audio/opus is decoded; any others are
                // ignored.
                for (int index = 0; index < extractor.getTrackCount(); index++) {
                    MediaFormat format = extractor.getTrackFormat(index);
                    if ("audio/opus".equals(format.getString("mime"))) {
                        track = index;
                        trackFormat = format;
                        break;
                    }
                }
                if (track < 0) throw new IOException("Opus track missing");
                extractor.selectTrack(track);
                codec = MediaCodec.createDecoderByType("audio/opus");
                codec.configure(trackFormat, null, null, 0);
                codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // 16-bit mono PCM: two bytes per frame
                int expectedBytes = frames * 2;
                ByteArrayOutputStream pcm = new ByteArrayOutputStream(expectedBytes);
                // A 10 s limit on the whole decode, plus the interruption check, keeps a stalled
                // codec from holding the caller forever.
                long deadline = SystemClock.elapsedRealtime() + 10_000L;
                boolean inputDone = false;
                boolean outputDone = false;
                while (!outputDone) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Opus decode interrupted");
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Opus decode timed out");
                    boolean fed = false;
                    // Queue every input buffer the codec hands out without waiting.
                    while (!inputDone) {
                        // A zero timeout returns a negative index when no buffer is free, which
                        // ends this feeding pass.
                        int inputIndex = codec.dequeueInputBuffer(0L);
                        if (inputIndex < 0) break;
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        if (inputBuffer == null) throw new IOException("Missing codec input");
                        ((Buffer) inputBuffer).clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        // The end of input is signalled by an empty buffer with the end-of-stream
                        // flag; the codec later returns an output buffer with that flag, which
                        // ends the outer loop.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                Math.max(0L, extractor.getSampleTime()),
                                0
                            );
                            extractor.advance();
                        }
                        fed = true;
                    }
                    // When nothing was fed this pass, the call waits up to 1000 microseconds for
                    // output instead of spinning.
                    int outputIndex = codec.dequeueOutputBuffer(info, fed ? 0L : 1_000L);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = codec.getOutputFormat();
                        // Only 48000 Hz mono is accepted; when pcm-encoding is absent, 16-bit
                        // output is assumed.
                        if (outputFormat.getInteger("sample-rate") != 48000
                            || outputFormat.getInteger("channel-count") != 1) {
                            throw new IOException("Unexpected Opus PCM format: " + outputFormat);
                        }
                        if (outputFormat.containsKey("pcm-encoding")
                            && outputFormat.getInteger("pcm-encoding") != AudioFormat.ENCODING_PCM_16BIT) {
                            throw new IOException("Expected PCM16 Opus output");
                        }
                    } else if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        int size = info.size;
                        // Empty and codec-config buffers hold no audio and are skipped.
                        if (size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            if (outputBuffer == null) throw new IOException("Missing codec output");
                            byte[] chunk = new byte[size];
                            ((Buffer) outputBuffer).position(info.offset);
                            ((Buffer) outputBuffer).limit(info.offset + info.size);
                            outputBuffer.get(chunk);
                            pcm.write(chunk);
                            // Output may exceed the expected size by at most one second (48000
                            // frames, 96000 bytes) before decoding aborts.
                            if (pcm.size() > (frames + 48000) * 2) throw new IOException("Excess Opus output");
                        }
                        // The end flag is read before release, and every dequeued buffer is
                        // released, including skipped ones.
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        codec.releaseOutputBuffer(outputIndex, false);
                    }
                }
                byte[] decoded = pcm.toByteArray();
                // Allowed difference is 4800 bytes, which is 2400 frames or 50 ms at 48 kHz.
                if (Math.abs(decoded.length - expectedBytes) > 4800) {
                    throw new IOException("Opus duration mismatch: " + decoded.length + "" + expectedBytes);
                }
                // Copying to exactly expectedBytes drops extra samples or pads a short result with
                // zeros.
                byte[] samples = Arrays.copyOf(decoded, expectedBytes);
                // 44-byte header followed by the samples; numeric fields are little-endian.
                ByteArrayOutputStream wav = new ByteArrayOutputStream(samples.length + 44);
                wav.write(new byte[]{});
                // This size counts the sample bytes plus 36 header bytes, e.g. 96000 sample bytes
                // give 96036.
                writeIntLE(wav, samples.length + 36);
                wav.write(new byte[]{});
                writeIntLE(wav, 16);
                wav.write(new byte[]{});
                writeIntLE(wav, 48000);
                // Byte rate is 48000 frames per second times 2 bytes per mono 16-bit frame.
                writeIntLE(wav, 96000);
                wav.write(new byte[]{});
                writeIntLE(wav, samples.length);
                wav.write(samples);
                return wav.toByteArray();
            } catch (RuntimeException error) {
                throw new IOException("Android Opus decode failed", error);
            }
        } finally {
            if (codec != null) {
                try {
                    // stop may throw after a failed start or decode; that is ignored so release
                    // still runs.
                    codec.stop();
                } catch (RuntimeException ignored) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Writes the low byte first, e.g. 96036 (0x00017724) becomes 24 77 01 00.
     */
    public static void writeIntLE(ByteArrayOutputStream output, int value) throws IOException {
        for (int index = 0; index < 4; index++) {
            output.write(value >>> index * 8 & 0xff);
        }
    }

    public synchronized byte[] loadClip(String clipId) throws IOException {
        // A hit also marks the clip as most recently used because the map is access-ordered.
        byte[] cached = clipCache.get(clipId);
        if (cached != null) return cached;
        loadIndex();
        Integer duration = durations.get(clipId);
        if (duration == null) throw new IOException("Unknown Opus clip: " + clipId);
        byte[] encoded;
        // The asset is read in 8 KiB chunks and refused once it passes 1 MiB, bounding memory
        // before decoding.
        try (InputStream input = assets.open("zalleno_voice_opus/" + clipId + ".ogg");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                if (buffer.size() > 1048576) throw new IOException("Opus asset too large");
            }
            encoded = buffer.toByteArray();
        }
        byte[] decoded = decodeOpus(encoded, duration);
        // Least recently used clips are evicted until the new one fits in 4 MiB, e.g. 3.5 MiB
        // cached plus a 1 MiB clip evicts until at most 3 MiB remain.
        while (cacheBytes + decoded.length > 4 * 1024 * 1024 && !clipCache.isEmpty()) {
            String eldest = clipCache.keySet().iterator().next();
            cacheBytes -= clipCache.remove(eldest).length;
        }
        // A clip larger than the whole budget is returned but not cached, after the loop above has
        // already emptied the cache.
        if (decoded.length <= 4 * 1024 * 1024) {
            clipCache.put(clipId, decoded);
            cacheBytes += decoded.length;
        }
        return decoded;
    }

    public void loadIndex() throws IOException {
        // Loads only once; a failed load leaves the map empty, so the next call tries again.
        if (!durations.isEmpty()) return;
        LinkedHashMap<String, Integer> loaded = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(assets.open("zalleno_voice_opus/index.tsv"), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line must be an id, a tab and a frame count; any other shape, including a
                // blank line, fails the whole load.
                String[] parts = line.split("\t");
                if (parts.length != 2) throw new IOException("Invalid Opus index");
                int frames = Integer.parseInt(parts[1]);
                // Range is 1 to 5,760,000 frames, which is 120 s at 48 kHz.
                if (frames < 1 || frames > 5_760_000) throw new IOException("Invalid Opus duration");
                loaded.put(parts[0], frames);
            }
        } catch (NumberFormatException error) {
            throw new IOException("Invalid Opus frame count", error);
        }
        // Filling a separate map first means a bad line partway through leaves durations
        // untouched.
        durations.putAll(loaded);
    }

}
