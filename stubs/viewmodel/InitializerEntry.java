// Stand-in for androidx.lifecycle.viewmodel.ViewModelInitializer (renamed viewmodel.InitializerEntry):
// the ViewModel class and the function that makes one from the creation extras.
package viewmodel;

import kotlin.jvm.functions.Function1;

public final class InitializerEntry {
    public Class clazz;
    public Function1<InitializerContext, Object> initializer;
}
