// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult (renamed
// app.result.ResultEvent): the outcome of a font request, the typeface (payload) and the result code
// (0 on success, else the failure reason).
package app.result;

import android.graphics.Typeface;

public final class ResultEvent {
    public final Object payload;
    public final int code;

    public ResultEvent(Typeface payload, int code) {
        this.payload = payload;
        this.code = code;
    }
}
