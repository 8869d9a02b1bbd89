/*
 * Runs one of two deferred actions chosen by kind, casting its untyped fields differently in each
 * case. Kind 0 re-enables a login dialog's button on the collection page and shows an error hint.
 * Any other kind runs a cancel token's hook and then hands a value and error to a result callback,
 * unless the client is closed or the token is cancelled.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

public final class DeferredUiTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object dialog;
    public final Object target;
    public final Object value;
    public final Exception error;

    public DeferredUiTask(Object owner, Object dialog, Object target, Object value, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.target = target;
        this.value = value;
        this.error = error;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                CollectionPageView controller = (CollectionPageView) this.owner;
                // Skips the update if the page is destroyed or a newer login dialog has replaced
                // the one this task was built for, so a stale failure never touches the current
                // dialog.
                if (controller.destroyed || controller.loginDialog != (AlertDialog) this.dialog) {
                    return;
                }
                Button button = (Button) this.target;
                button.setEnabled(true);
                button.setText(controller.localize("登录"));
                TextView textView = (TextView) this.value;
                textView.setVisibility(0);
                Exception exception = this.error;
                // An OpusIOException gets the bad-credentials message; any other exception gets
                // the connection message.
                String hint = (exception instanceof OpusIOException) ? "账号或密码不正确，或账号已停用" : "暂时无法连接，请稍后重试";
                textView.setText(controller.localize(hint));
                return;
            }
            default: {
                MapServiceClient client = (MapServiceClient) this.owner;
                CancelToken token = (CancelToken) this.dialog;
                ResultCallback callback = (ResultCallback) this.target;
                Object value = this.value;
                ServiceException error = (ServiceException) this.error;
                client.getClass();
                // The hook runs before the closed and cancelled checks, so it runs even when the
                // callback is then suppressed.
                token.cancelHook.run();
                if (!client.closed && !token.cancelled.get()) {
                    callback.onResult(value, error);
                }
            }
        }
    }
}
