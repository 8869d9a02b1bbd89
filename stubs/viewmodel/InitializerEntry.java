// Stand-in for androidx.lifecycle.viewmodel.ViewModelInitializer (renamed viewmodel.InitializerEntry):
// the ViewModel class and the function that makes one from the creation extras.
package viewmodel;

import kotlin.jvm.functions.Function1;

public final class InitializerEntry {
    public final Class clazz;
    public final Function1<InitializerContext, Object> initializer;

    public InitializerEntry(Class clazz, Function1<InitializerContext, Object> initializer) {
        this.clazz = clazz;
        this.initializer = initializer;
    }
}
