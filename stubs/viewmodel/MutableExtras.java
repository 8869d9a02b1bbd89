// Stand-in for androidx.lifecycle.viewmodel.MutableCreationExtras (renamed viewmodel.MutableExtras):
// a copy of other extras that more values can be put into.
package viewmodel;

public final class MutableExtras extends InitializerContext {
    public MutableExtras(InitializerContext initial) {
        values.putAll(initial.values);
    }
}
