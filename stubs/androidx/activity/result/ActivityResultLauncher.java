// Stand-in for androidx.activity.result.ActivityResultLauncher (AndroidX Activity): launch(input)
// starts the contract's activity from the host (or answers at once with the contract's synchronous
// result); the host hands the activity's result back, parsed by the contract, to the callback.
package androidx.activity.result;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import app.compat.IndexKey;
import app.contract.ResultContract;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ActivityResultLauncher {
    private static final AtomicInteger nextRequestCode = new AtomicInteger(0x2000);

    private final Supplier<ComponentActivity> host;
    private final ResultContract contract;
    private final ActivityResultCallback callback;
    private final int requestCode = nextRequestCode.getAndIncrement() & 0xFFFF;

    public ActivityResultLauncher(Supplier<ComponentActivity> host, ResultContract contract, ActivityResultCallback callback) {
        this.host = host;
        this.contract = contract;
        this.callback = callback;
    }

    public void launch(Object input) {
        ComponentActivity activity = host.get();
        IndexKey synchronous = contract.getSynchronousResult(activity, input);
        if (synchronous != null) {
            callback.onActivityResult(synchronous.getValue());
            return;
        }
        activity.launchers.put(requestCode, this);
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }

    /** Called by the host with the started activity's result. */
    public void deliver(int resultCode, Intent data) {
        callback.onActivityResult(contract.parseResult(data, resultCode));
    }
}
