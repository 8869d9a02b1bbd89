// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult (renamed
// app.result.ResultEvent): the outcome of a font request, the typeface (payload) and the result code
// (0 on success, else the failure reason).
package app.result;

public final class ResultEvent {
    public Object payload;
    public int code;
}
