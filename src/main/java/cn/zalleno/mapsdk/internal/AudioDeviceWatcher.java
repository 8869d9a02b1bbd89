/*
 * Forwards every audio-device add and remove callback from the platform to
 * VoiceGuidance.checkDeviceChange for the owning instance, ignoring which devices changed, so both
 * events run the same check.
 */
package cn.zalleno.mapsdk.internal;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceWatcher extends AudioDeviceCallback {
    public final VoiceGuidance owner;

    public AudioDeviceWatcher(VoiceGuidance owner) {
        this.owner = owner;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] deviceInfo) {
        VoiceGuidance.checkDeviceChange(this.owner);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] deviceInfo) {
        VoiceGuidance.checkDeviceChange(this.owner);
    }
}
