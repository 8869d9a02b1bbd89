package cn.zalleno.mapsdk.internal;

import android.view.View;

import app.navigation2.DeferredUiTask;

public final class PcmToggleListener implements View.OnClickListener {
    public final VoiceGuidance engine;
    public final boolean pcmEnabled;
    public final Runnable callback;

    public PcmToggleListener(VoiceGuidance engine, boolean pcmEnabled, DeferredUiTask callback) {
        this.engine = engine;
        this.pcmEnabled = pcmEnabled;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        VoiceGuidance engine = this.engine;
        // State is reset before the mode changes. The choice is stored under "pcm" in
        // "zalleno-voice" with apply, which writes asynchronously. Guidance is then re-enabled and
        // the callback runs.
        engine.resetState();
        boolean pcmMode = pcmEnabled;
        engine.compatPlayback = pcmMode;
        engine.context.getSharedPreferences("zalleno-voice", 0).edit().putBoolean("pcm", pcmMode).apply();
        engine.setEnabled(true, true);
        callback.run();
    }
}
