/*
 * Runnable whose mode picks one of three deferred checks: a TTS start-up timeout, an audio focus
 * change for VoiceGuidance, or a load failure for CollectionPageView2. The stored int is, in turn,
 * a session ID, a focus change value or a request ID. Each mode acts only if its owner is still
 * open and, where an ID applies, the ID still matches.
 */
package cn.zalleno.mapsdk.internal;

import android.os.SystemClock;
import android.util.Log;

public final class DeferredCallback implements Runnable {
    public final Object obj;
    public final int n;
    public final int i;

    public DeferredCallback(Object obj, int i, int i2) {
        this.n = i2;
        this.obj = obj;
        this.i = i;
    }

    @Override
    public final void run() {
        switch (this.n) {
            case 0:
                VoiceGuidance voiceGuidance = (VoiceGuidance) this.obj;
                // A timeout from an older session is ignored, because the session ID must still
                // equal the one captured when this callback was created.
                if (!voiceGuidance.stopped && i == voiceGuidance.sessionId) {
                    Log.w("ZallenoVoice", "TTS initialization timed out");
                    voiceGuidance.resetTts();
                }
                return;
            case 1:
                VoiceGuidance obj = (VoiceGuidance) this.obj;
                if (!obj.stopped) {
                    // AudioManager reports gains as positive values and losses as negative ones.
                    // Only the value 1 is handled as a gain here, so other positive values change
                    // nothing.
                    if (i != 1) {
                        if (i < 0) {
                            // The values -2 and -3 are the transient losses, where focus is
                            // expected back, so focusPending becomes true. A permanent loss (-1)
                            // leaves it false. In every case a retry is allowed 5000 ms from now.
                            obj.focusPending = (i == -2 || i == -3);
                            obj.lastFocusCallbackTime = SystemClock.elapsedRealtime();
                            obj.focusRetryAt = SystemClock.elapsedRealtime() + 5000;
                            obj.interruptSpeech("导航语音已被其他音频打断，将在可播放时重新评估提示", (boolean) obj.focusPending);
                        }
                    } else {
                        obj.focusPending = false;
                        obj.focusRetryAt = 0;
                        // If nothing is being spoken, focus is released again at once.
                        if (!obj.speaking) {
                            obj.abandonAudioFocus();
                        }
                        obj.notifyDiagnostics("state", "", "音频焦点恢复，等待新定位评估提示");
                    }
                }
                return;
            default:
                CollectionPageView2 collectionPageView2 = (CollectionPageView2) this.obj;
                if (!collectionPageView2.closed) {
                    CollectionPageView2 o = (CollectionPageView2) this.obj;
                    // Only the latest request may report a failure; a stale request ID is dropped
                    // without touching the page.
                    if (i == o.requestId) {
                        CollectionPageView2 collectionPageView22 = (CollectionPageView2) this.obj;
                        collectionPageView22.loading = false;
                        collectionPageView22.statusText.setText(collectionPageView22.localize("加载失败，请重试"));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
