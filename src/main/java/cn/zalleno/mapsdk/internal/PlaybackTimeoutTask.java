/*
 * Delayed task bound to one MediaPlayer. It acts only while that player is still owner.player, so
 * a task left over for a replaced player does nothing. Action 0 records a description of the
 * player's routed output device on SDK 28 and later. Any other action works as a watchdog: it logs
 * a warning and finishes playback as a failure.
 */
package cn.zalleno.mapsdk.internal;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

public final class PlaybackTimeoutTask implements Runnable {
    public final int action;
    public final VoiceGuidance owner;
    public final MediaPlayer player;

    public PlaybackTimeoutTask(VoiceGuidance owner, MediaPlayer player, int action) {
        this.action = action;
        this.owner = owner;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                if (player == owner.player && Build.VERSION.SDK_INT >= 28) {
                    owner.outputDeviceName = VoiceGuidance.describeDevice(player.getRoutedDevice());
                }
            }
            default -> {
                if (player == owner.player) {
                    Log.w("MapVoice", "Playback callback timed out");
                    // This is the branch used by the 5000 ms watchdog that AudioPlayTask posts
                    // with action 1.
                    owner.finishPlayback(player, false);
                }
            }
        }
    }
}
