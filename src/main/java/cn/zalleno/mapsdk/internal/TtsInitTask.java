/*
 * Handles a text-to-speech engine's init result for the voice guidance session that requested it.
 * Results for another session id, a stopped guidance or a missing engine are ignored. A failed
 * init or an unusable language falls back to the next engine, or resets TTS when tryNextEngine
 * returns false. On success, it configures the engine, marks TTS ready and speaks any text queued
 * during startup.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Locale;

public final class TtsInitTask implements Runnable {

    public final VoiceGuidance voiceGuidance;
    public final int sessionId;
    public final int status;

    public TtsInitTask(VoiceGuidance voiceGuidance, int sessionId, int status) {
        this.voiceGuidance = voiceGuidance;
        this.sessionId = sessionId;
        this.status = status;
    }

    @Override
    public final void run() {
        VoiceGuidance voiceGuidance = this.voiceGuidance;
        int sessionId = this.sessionId;
        int status = this.status;
        if (sessionId != voiceGuidance.sessionId || voiceGuidance.stopped || voiceGuidance.tts == null) {
            return;
        }
        voiceGuidance.cancelTtsTimeout();
        // Status 0 is TextToSpeech.SUCCESS, and any other status takes the fallback path.
        if (status != 0) {
            if (voiceGuidance.tryNextEngine()) {
                return;
            }
            voiceGuidance.resetTts();
            return;
        }
        voiceGuidance.tts.setAudioAttributes(voiceGuidance.audioAttributes);
        // The language my is spoken at 1.2 times the normal rate, and every other language at the
        // normal rate.
        voiceGuidance.tts.setSpeechRate(voiceGuidance.language.equals("my") ? 1.2f : 1.0f);
        voiceGuidance.tts.setPitch(1.0f);
        // my maps to my-MM and en to en-US, and any other language falls back to zh-CN.
        int language = voiceGuidance.tts.setLanguage(Locale.forLanguageTag(voiceGuidance.language.equals("my") ? "my-MM" : voiceGuidance.language.equals("en") ? "en-US" : "zh-CN"));
        // -1 and -2 mean missing language data or an unsupported language
        if (language != -1 && language != -2) {
            voiceGuidance.tts.setOnUtteranceProgressListener(new TtsProgressListener(voiceGuidance));
            voiceGuidance.ttsReady = true;
            // Queued text is spoken only while enabled. pendingText is cleared first, so the same
            // text is not handed over twice.
            if (voiceGuidance.enabled && voiceGuidance.pendingText != null) {
                String str = voiceGuidance.pendingText;
                voiceGuidance.pendingText = null;
                voiceGuidance.synthesize(str);
                return;
            }
            return;
        }
        if (voiceGuidance.tryNextEngine()) {
            return;
        }
        voiceGuidance.resetTts();
    }
}
