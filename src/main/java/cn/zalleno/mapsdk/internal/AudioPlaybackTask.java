/*
 * Runs one of two voice-guidance steps, chosen by kind. Kind 0 claims a synthesized speech file
 * from the player's pending set, discards it if the session or prompt has gone stale, and
 * otherwise hands it on to playback. Kind 1 reads the file, parses it as WAV and loads the PCM
 * into a static AudioTrack. Both paths compare the captured generation with player.sequence and
 * check stopped and enabled, so work left over from an older prompt is dropped. A loaded track is
 * registered in activeTracks under player.lock and posted to the player's handler, and any failure
 * is reported through the same handler.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AudioPlaybackTask implements Runnable {
    /**
     * Builds a kind 0 task, which run() routes to handleReadyFile. The kind 1 constructor takes
     * the generation before the file, so the argument order tells the two apart.
     */
    public AudioPlaybackTask(VoiceGuidance player, File audioFile, int generation) {
        kind = 0;
        this.player = player;
        this.audioFile = audioFile;
        this.generation = generation;
    }

    /**
     * Kind 1 path. The staleness check runs twice, before reading the file and again after
     * parsing, because a stop or a newer prompt can arrive while the file is read.
     */
    private void playFile() {
        VoiceGuidance player = this.player;
        int generation = this.generation;
        File audioFile = this.audioFile;
        AudioTrack track = null;
        try {
            if (player.stopped || !player.enabled || generation != player.sequence) {
                return;
            }
            ByteArrayOutputStream audioBytes = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(audioFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    audioBytes.write(buffer, 0, count);
                }
            }
            // A parsed result whose missCount is 0 is rejected and takes the same failure path as
            // an I/O error.
            WavLruCache audio = WavLruCache.parseWav(audioBytes.toByteArray());
            if (audio.missCount == 0) {
                throw new IOException("Audio frames are silent");
            }
            if (player.stopped || !player.enabled || generation != player.sequence) {
                return;
            }
            Thread.currentThread().getName();
            // Encoding 2 is 16-bit PCM. A maxSize of 1 selects mono (mask 4) and any other value
            // selects stereo (mask 12). The size field supplies the sample rate.
            AudioFormat format = (new AudioFormat.Builder())
                    .setEncoding(2)
                    .setSampleRate(audio.size)
                    .setChannelMask(audio.maxSize == 1 ? 4 : 12)
                    .build();
            // Mode 0 is static mode, so the buffer size equals the PCM length and the whole clip
            // must be written before playback.
            track = new AudioTrack(
                    player.audioAttributes,
                    format,
                    ((byte[]) audio.store).length,
                    0,
                    0
            );
            // State 2 (no static data) is accepted alongside state 1 (initialized), because the
            // static buffer is only filled by the write below.
            if (track.getState() != 2 && track.getState() != 1) {
                throw new IOException("AudioTrack initialization failed");
            }
            byte[] pcm = (byte[]) audio.store;
            // A short write counts as a failure. The catch block then releases the track, because
            // track is still set at this point.
            if (track.write(pcm, 0, pcm.length) != ((byte[]) audio.store).length) {
                throw new IOException("AudioTrack write failed");
            }
            AudioTrack readyTrack = track;
            // from here on the track is released by the player, not by the error path
            track = null;
            // Checking stopped under the lock that also guards activeTracks means the track is
            // either released here or registered for the player to release.
            synchronized (player.lock) {
                if (player.stopped) {
                    VoiceGuidance.releaseTrack(readyTrack);
                    return;
                }
                player.activeTracks.add(readyTrack);
                player.handler.post(new app.navigation2.MapBackgroundTask(player, readyTrack, generation, audioFile, audio));
            }
        } catch (Exception ex) {
            if (track != null) {
                VoiceGuidance.releaseTrack(track);
            }
            player.handler.post(new app.offline2.TaskRunnable(player, generation, ex, 9));
        }
    }

    public AudioPlaybackTask(VoiceGuidance player, int generation, File audioFile) {
        kind = 1;
        this.player = player;
        this.generation = generation;
        this.audioFile = audioFile;
    }

    /**
     * Kind 0 path. Removing the file from speechFiles under the lock lets only one task claim it.
     * If the file was already removed, this task does nothing.
     */
    private void handleReadyFile() {
        VoiceGuidance player = this.player;
        File audioFile = this.audioFile;
        int generation = this.generation;
        synchronized (player.lock) {
            if (!player.speechFiles.remove(audioFile)) {
                return;
            }
        }
        // A file claimed for a stale session is deleted on SPEECH_EXECUTOR instead of being
        // played.
        if (player.stopped || !player.enabled || generation != player.sequence) {
            VoiceGuidance.SPEECH_EXECUTOR.execute(new FileDeleteTask(audioFile, 0));
            return;
        }
        // When the prompt is no longer current, the file is deleted and speaking, activeCue and
        // the guidance's lastPrompt are cleared, so the player no longer holds this prompt.
        if (!player.isPromptStillCurrent()) {
            player.notifyDiagnostics("skipped", player.currentText, "准备期间定位过期或已越过路口");
            VoiceGuidance.SPEECH_EXECUTOR.execute(new FileDeleteTask(audioFile, 0));
            player.speaking = false;
            player.activeCue = null;
            PromptPlanner guidance = player.activeGuidance;
            if (guidance != null) {
                guidance.lastPrompt = null;
            }
            return;
        }
        player.speechFile = audioFile;
        // In compat mode, playback goes through a new kind 1 task that uses the current sequence.
        // Otherwise the player starts file playback itself.
        if (player.compatPlayback) {
            player.submitRouteTask(new AudioPlaybackTask(player, player.sequence, player.speechFile));
        } else {
            player.startFilePlayback();
        }
    }

    @Override
    public final void run() {
        // Kind 0 handles a ready file, and every other kind, including 1, plays it.
        switch (kind) {
            case 0:
                handleReadyFile();
                break;

            default:
                playFile();
        }
    }

    public final VoiceGuidance player;
    public final File audioFile;
    public final int generation;
    public final int kind;
}
