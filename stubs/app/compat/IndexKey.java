// Stand-in for androidx.activity.result.contract.ActivityResultContract.SynchronousResult (renamed
// app.compat.IndexKey): a result a contract gives at once, without starting an activity.
package app.compat;

public final class IndexKey {
    private Object value;

    public Object getValue() {
        return value;
    }
}
