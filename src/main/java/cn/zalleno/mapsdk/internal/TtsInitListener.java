/*
 * Forwards a TextToSpeech init result by posting a TtsInitTask with the request code and status to
 * the VoiceGuidance handler, so the result is handled on that handler's thread.
 */
package cn.zalleno.mapsdk.internal;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final VoiceGuidance host;
    public final int requestCode;

    public TtsInitListener(VoiceGuidance voiceGuidance, int i) {
        this.host = voiceGuidance;
        this.requestCode = i;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        this.host.handler.post(new TtsInitTask(this.host, this.requestCode, status));
    }
}
