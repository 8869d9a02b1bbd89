// Stand-in for androidx.lifecycle.ViewModelStore (R8 name V_2): the models by key (field a).
package androidx.lifecycle;

import java.util.LinkedHashMap;

public class V_2 {
    public final LinkedHashMap<String, Q_2> a = new LinkedHashMap<>();
}
