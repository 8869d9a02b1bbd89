// Stand-in for androidx.arch.core.internal.SafeIterableMap.SupportRemove (renamed
// app.collect.SafeMapListener): told of an entry before SafeMap unlinks it.
package app.collect;

public abstract class SafeMapListener {
    public abstract void onEntryRemoved(Node node);
}
