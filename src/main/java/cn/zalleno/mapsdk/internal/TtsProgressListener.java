/*
 * Forwards text-to-speech progress to the engine's handler as CallbackTask posts, with 1 for done
 * and 0 for error; start events are ignored.
 */
package cn.zalleno.mapsdk.internal;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final VoiceGuidance engine;

    public TtsProgressListener(VoiceGuidance engine) {
        this.engine = engine;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // A done event without an utterance id is dropped. Errors are forwarded even with a null
        // id, and the coded variant delegates to the plain one.
        if (utteranceId == null) {
            return;
        }
        engine.handler.post(new CallbackTask(this, utteranceId, 1));
    }

    @Override
    public void onError(String utteranceId) {
        engine.handler.post(new CallbackTask(this, utteranceId, 0));
    }

    @Override
    public void onError(String utteranceId, int errorCode) {
        onError(utteranceId);
    }
}
