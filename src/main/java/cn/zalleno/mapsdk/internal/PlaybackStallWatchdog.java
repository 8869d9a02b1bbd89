/*
 * Polls an AudioTrack every 100 ms on the service handler while a prompt plays in compatibility
 * mode, and decides how playback ends. Reaching format.hitCount frames counts as finished. No
 * progress, too long a run or any RuntimeException counts as a stall. After a stall, a prompt that
 * had already produced frames and is still current is ended as failed; otherwise playback is
 * retried from the speech file.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioTrack;
import android.os.SystemClock;

public final class PlaybackStallWatchdog implements Runnable {
    public boolean hasPlayed;
    public final VoiceGuidance service;
    public final AudioTrack track;
    public final WavLruCache format;
    public final long startTime;

    public PlaybackStallWatchdog(VoiceGuidance service, AudioTrack track, WavLruCache format, long startTime) {
        this.service = service;
        this.track = track;
        this.format = format;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        AudioTrack currentTrack = this.track;
        WavLruCache format = this.format;
        VoiceGuidance service = this.service;
        final AudioTrack track = service.audioTrack;
        // Stops polling once the service has replaced or cleared this track.
        if (track != currentTrack) {
            return;
        }
        try {
            // The playback head is an unsigned 32-bit count, so the mask keeps large values
            // positive.
            long frames = track.getPlaybackHeadPosition() & 0xffffffffL;
            hasPlayed = hasPlayed || frames > 0;
            service.outputDeviceName = VoiceGuidance.describeDevice(track.getRoutedDevice());
            service.statusText = "兼容播放：" + frames + " / " + format.hitCount + " 帧";
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            if (frames >= format.hitCount) {
                service.stopAudioTrack();
                service.announcing = false;
                service.statusText = "兼容播放帧已输出（不代表已听到）";
                service.deleteSpeechFile();
                service.abandonAudioFocus();
                service.onPlaybackFinished(true);
                return;
            }
            // Stalled if nothing played within 2 s, or if the run exceeds the expected length of
            // hitCount*1000/size ms by more than 4 s. Example: hitCount 48000 and size 24000 give
            // a 6000 ms limit.
            if ((frames == 0 && elapsed > 2000) || elapsed > 4000 + format.hitCount * 1000L / format.size) {
                service.lastError = "AudioTrack playback stalled";
                boolean played = hasPlayed;
                service.stopAudioTrack();
                if (played && service.isCurrentSpeech()) {
                    service.announcing = false;
                    service.deleteSpeechFile();
                    service.abandonAudioFocus();
                    service.onPlaybackFinished(false);
                } else {
                    service.startFilePlayback();
                }
                return;
            }
            service.handler.postDelayed(this, 100);
        } catch (RuntimeException error) {
            service.lastError = error.toString();
            boolean played = hasPlayed;
            service.stopAudioTrack();
            if (played && service.isCurrentSpeech()) {
                service.announcing = false;
                service.deleteSpeechFile();
                service.abandonAudioFocus();
                service.onPlaybackFinished(false);
            } else {
                service.startFilePlayback();
            }
        }
    }
}
