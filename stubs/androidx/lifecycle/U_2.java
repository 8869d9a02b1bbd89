// Stand-in for androidx.lifecycle.ViewModelProvider.Factory (R8 name U_2): e(modelClass) is
// create(Class), E(modelClass, extras) is create(Class, CreationExtras).
package androidx.lifecycle;

import viewmodel.InitializerContext;

public interface U_2 {
    default Q_2 e(Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    default Q_2 E(Class modelClass, InitializerContext extras) {
        return e(modelClass);
    }
}
