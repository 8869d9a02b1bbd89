// Stand-in for androidx.lifecycle.viewmodel.CreationExtras (renamed viewmodel.InitializerContext):
// the extra values handed to a ViewModel factory, by key.
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class InitializerContext {
    public final Map<Object, Object> values = new LinkedHashMap<>();
}
