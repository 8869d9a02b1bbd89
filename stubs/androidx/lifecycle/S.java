// Stand-in for androidx.lifecycle.ViewModelProvider.NewInstanceFactory's key holder (R8 name S);
// c is VIEW_MODEL_KEY, the extras key under which the model's key is passed to a factory.
package androidx.lifecycle;

public final class S {
    public static final Object c = new Object() {
        @Override
        public String toString() {
            return "androidx.lifecycle.ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY";
        }
    };

    private S() {
    }
}
