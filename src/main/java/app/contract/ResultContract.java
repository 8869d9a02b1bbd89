/*
 * Declares a contract that builds an Intent from an input and parses the returned Intent and
 * result code back into a value. The base synchronous-result lookup only checks the context and
 * returns null.
 */
package app.contract;

import app.compat.IndexKey;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

public abstract class ResultContract {
    public IndexKey getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(Intent intent, int resultCode);
}
