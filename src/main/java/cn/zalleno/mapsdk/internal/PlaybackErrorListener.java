/*
 * Error listener for a VoiceGuidance player. Mode 0 finishes playback as a failure, and any other
 * mode, such as the 1 used by AudioPlayTask, goes to onPlaybackCompleted.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final VoiceGuidance owner;

    public PlaybackErrorListener(VoiceGuidance owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (mode) {
            case 0 -> {
                owner.finishPlayback(mediaPlayer, false);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
            default -> {
                owner.onPlaybackCompleted(mediaPlayer);
                return true;
            }
        }
    }
}
