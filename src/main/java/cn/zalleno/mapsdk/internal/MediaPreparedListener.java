/*
 * A prepared listener that forwards to onPlayerPrepared only when the guidance is enabled and not
 * stopped. Both kinds behave the same way.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public MediaPreparedListener(VoiceGuidance player, int mode) {
        kind = mode;
        voiceGuidance = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (kind) {
            case 0:
                VoiceGuidance player = voiceGuidance;
                // The identity check drops callbacks from a MediaPlayer that has since been
                // replaced as the guidance's current player.
                if (mediaPlayer == player.player && player.enabled && !player.stopped) {
                    player.onPlayerPrepared(mediaPlayer);
                }
                return;
            default:
                VoiceGuidance player2 = voiceGuidance;
                if (mediaPlayer == player2.player && player2.enabled && !player2.stopped) {
                    player2.onPlayerPrepared(mediaPlayer);
                }
        }
    }

    public final int kind;
    public final VoiceGuidance voiceGuidance;
}
