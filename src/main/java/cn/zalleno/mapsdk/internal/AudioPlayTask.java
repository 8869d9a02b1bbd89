/*
 * Prepares and plays one voice-guidance utterance for a VoiceGuidance owner in two steps. Action 0
 * rewrites the speech file with the bytes from WavLruCache.normalize, then posts action 1 to the
 * owner's handler. Action 1 starts a MediaPlayer on that file. Each step checks the owner's
 * stopped flag and its speechFile, and action 1 also checks enabled and currentUtteranceId, so a
 * task for a replaced or cancelled utterance writes or plays nothing.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AudioPlayTask implements Runnable {
    public final int action;
    public final VoiceGuidance owner;
    public final File file;
    public final String path;

    /**
     * The (File, String) argument order selects action 0 and the (String, File) order selects
     * action 1, so the overload used is what picks the step.
     */
    public AudioPlayTask(VoiceGuidance owner, File file, String path) {
        this.action = 0;
        this.owner = owner;
        this.file = file;
        this.path = path;
    }

    public AudioPlayTask(VoiceGuidance owner, String path, File file) {
        this.action = 1;
        this.owner = owner;
        this.path = path;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                VoiceGuidance cache = this.owner;
                File pcm = this.file;
                String id = this.path;
                // A null file skips normalization, but the playback step is still posted and
                // decides what to do.
                if (pcm != null) {
                    try {
                        if (pcm.isFile()) {
                            byte[] pcmBytes = VoiceGuidance.readFileBytes(pcm);
                            byte[] wavBytes = WavLruCache.normalize(pcmBytes);
                            // The file is written only when normalize returned a different array
                            // object, the owner is not stopped and this file is still the owner's
                            // speech file. Otherwise the file is left as it is.
                            if (wavBytes != pcmBytes && !cache.stopped && pcm == cache.speechFile) {
                                // The bytes go to a sibling ".tmp" file that is then renamed over
                                // the original, so the player never opens a half-written file. If
                                // the rename fails, the temp file is removed and the original
                                // stays.
                                File tmp = new File(pcm.getPath() + ".tmp");
                                try (OutputStream output = new FileOutputStream(tmp)) {
                                    output.write(wavBytes);
                                } catch (IOException e) {
                                    // The partial temp file is removed before the exception is
                                    // rethrown. The outer catch swallows it, and the playback step
                                    // below is still posted.
                                    tmp.delete();
                                    throw e;
                                }
                                if (!tmp.renameTo(pcm)) {
                                    tmp.delete();
                                }
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
                // Reached after normalization succeeds, is skipped, or fails with an IOException.
                cache.handler.post(new AudioPlayTask(cache, id, pcm));
            }
            default -> {
                VoiceGuidance voiceguidance = this.owner;
                String s = this.path;
                File file = this.file;
                if (!voiceguidance.stopped
                        && voiceguidance.enabled
                        && s.equals(voiceguidance.currentUtteranceId) && file == voiceguidance.speechFile) {
                    if (voiceguidance.stopped || !voiceguidance.enabled
                            || !s.equals(voiceguidance.currentUtteranceId)) {
                        return;
                    }
                    // Audio is ready, so the synthesis timeout no longer applies.
                    voiceguidance.cancelSynthTimeout();
                    // If the speech file is missing, the utterance is ended through
                    // onUtteranceDone without playing anything.
                    if (voiceguidance.speechFile != null && voiceguidance.speechFile.isFile()) {
                        voiceguidance.releasePlayer();
                        MediaPlayer newPlayer = new MediaPlayer();
                        // The new player is stored before it is prepared, so the listeners and the
                        // timeout can compare their player against owner.player.
                        voiceguidance.player = newPlayer;
                        try {
                            newPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                            newPlayer.setDataSource(voiceguidance.speechFile.getAbsolutePath());
                            newPlayer.setVolume(1.0f, 1.0f);
                            newPlayer.setOnPreparedListener(
                                    new MediaPreparedListener(voiceguidance, 1));
                            newPlayer.setOnCompletionListener(
                                    new PlaybackCompletionListener(voiceguidance, 1));
                            newPlayer.setOnErrorListener(new PlaybackErrorListener(voiceguidance, 1));
                            // Any earlier watchdog is cancelled and a new one is posted for 5000
                            // ms. If this player is still current when it fires, playback is
                            // finished as failed.
                            voiceguidance.cancelPlayerTimeout();
                            PlaybackTimeoutTask timeout = new PlaybackTimeoutTask(
                                    voiceguidance, newPlayer, 1);
                            voiceguidance.playerTimeout = timeout;
                            voiceguidance.handler.postDelayed(timeout, 5000L);
                            newPlayer.prepareAsync();
                        } catch (IOException | RuntimeException ignored) {
                            // A setup failure takes the same route as an error from the error
                            // listener in mode 1.
                            voiceguidance.onPlaybackCompleted(newPlayer);
                        }
                    } else {
                        voiceguidance.onUtteranceDone(s);
                    }
                }
            }
        }
    }
}
