/*
 * Forwards MediaPlayer completion to owner.finishPlayback as a success. Both modes make the same
 * call.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final VoiceGuidance owner;

    public PlaybackCompletionListener(VoiceGuidance owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (mode) {
            case 0 -> owner.finishPlayback(mediaPlayer, true);
            default -> owner.finishPlayback(mediaPlayer, true);
        }
    }
}
