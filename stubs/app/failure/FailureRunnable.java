// Stand-in for the failure Runnable of androidx.core.provider.CallbackWithHandler (renamed
// app.failure.FailureRunnable): posted to the caller's handler, it tells the font callback that the
// request failed with the given reason.
package app.failure;

import fonts.TypefaceCallback;

public final class FailureRunnable implements Runnable {
    public final TypefaceCallback callback;
    public final int reason;

    public FailureRunnable(TypefaceCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onFailed();
    }
}
