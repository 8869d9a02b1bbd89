/*
 * Runs a TTS callback for one utterance id: kind 0 marks the utterance done, and any other kind
 * hands the synthesized speech file to playback.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;

/** TTS 状态回调的小型 Runnable 包装，按 kind 区分回调类型。 */
public final class CallbackTask implements Runnable {
    public final TtsProgressListener owner;
    public final String id;
    public final int kind;

    public CallbackTask(TtsProgressListener owner, String id, int kind) {
        this.owner = owner;
        this.id = id;
        this.kind = kind;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> owner.engine.onUtteranceDone(id);
            default -> {
                // 仍是当前播报且引擎启用时，取消合成超时并提交播放任务。
                VoiceGuidance engine = owner.engine;
                // A callback for a superseded utterance, or for a stopped or disabled engine, does
                // nothing, so stale speech never plays.
                if (!engine.stopped && engine.enabled && id.equals(engine.currentUtteranceId)) {
                    engine.cancelSynthTimeout();
                    File file = engine.speechFile;
                    engine.submitRouteTask(new AudioPlayTask(engine, file, id));
                }
            }
        }
    }
}
