/*
 * Wraps an InputConnection so that rich content committed by an IME goes first to a
 * CallbackDispatcher. The content reaches the wrapped connection only when the dispatcher does not
 * accept it.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

public final class ImeContentConnection extends InputConnectionWrapper {
    public final CallbackDispatcher callback;

    public ImeContentConnection(InputConnection inputConnection, CallbackDispatcher callback) {
        super(inputConnection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        // local is null below API 25 or when no content info arrives. Otherwise the info is
        // wrapped in ClipDataCompat and held with kind 5.
        LocalRecordStore local = inputContentInfo == null || Build.VERSION.SDK_INT < 25 ? null : new LocalRecordStore(5, new ClipDataCompat(inputContentInfo));
        // A true result from the dispatcher ends handling. A false result, including a failed
        // permission request, falls through to the wrapped connection.
        return callback.commitContentFromIme(local, flags, bundle) ? true : super.commitContent(inputContentInfo, flags, bundle);
    }
}
