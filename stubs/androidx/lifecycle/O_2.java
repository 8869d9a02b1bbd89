// Stand-in for androidx.lifecycle.SavedStateViewModelFactory (R8 name O_2): field e is the lifecycle
// and f the saved-state registry it attaches models to; e(modelClass) makes the model with its
// no-argument constructor.
package androidx.lifecycle;

public class O_2 implements U_2 {
    public Object e;
    public Object f;

    @Override
    public Q_2 e(Class modelClass) {
        try {
            return (Q_2) modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, error);
        }
    }
}
