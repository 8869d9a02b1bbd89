// Stand-in for androidx.lifecycle.ViewModelProvider (R8 name p0.l_2): c(kClass) is get(KClass); it
// keeps one model per class, made with the class's no-argument constructor on first request.
package p0;

import java.util.HashMap;

import w0.a_2;

public class l_2 {
    private final HashMap<Class, y_2> models = new HashMap<>();

    public final y_2 c(a_2 modelClass) {
        y_2 model = models.get(modelClass.a);
        if (model == null) {
            try {
                model = (y_2) modelClass.a.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new RuntimeException("Cannot create an instance of " + modelClass.a, error);
            }
            models.put(modelClass.a, model);
        }
        return model;
    }
}
