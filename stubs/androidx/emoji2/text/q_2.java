// Stand-in for androidx.emoji2.text.FontRequestEmojiCompatConfig.FontRequestMetadataLoader (R8 name
// q_2): a metadata loader that loads on executor g, guarded by lock e. No emoji font provider
// exists on this host, so a load reports that to the callback.
package androidx.emoji2.text;

import app.compat2.CompatUtil;

import java.util.concurrent.Executor;

public class q_2 implements j_2 {
    public final Object e = new Object();
    public Executor g;

    @Override
    public void J(CompatUtil callback) {
        Runnable failure = () -> callback.reportError(new RuntimeException("EmojiCompat font provider not available on this device."));
        Executor executor;
        synchronized (e) {
            executor = g;
        }
        if (executor != null) executor.execute(failure); else failure.run();
    }
}
