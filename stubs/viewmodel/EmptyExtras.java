// Stand-in for androidx.lifecycle.viewmodel.CreationExtras.Empty (renamed viewmodel.EmptyExtras):
// the shared extras that hold nothing.
package viewmodel;

public final class EmptyExtras extends InitializerContext {
    public static final EmptyExtras instance = new EmptyExtras();

    private EmptyExtras() {
    }
}
