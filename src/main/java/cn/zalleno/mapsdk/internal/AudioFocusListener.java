/*
 * Receives audio focus changes from AudioManager and passes each value, unchanged, to the owning
 * VoiceGuidance by posting a DeferredCallback in mode 1 to that owner's handler.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final VoiceGuidance owner;

    public AudioFocusListener(VoiceGuidance voiceGuidance) {
        this.owner = voiceGuidance;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        owner.handler.post(new DeferredCallback(this.owner, i, 1));
    }
}
