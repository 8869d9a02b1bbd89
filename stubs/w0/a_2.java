// Stand-in for kotlin.jvm.internal.ClassReference as R8 renamed it (w0.a_2): the class a view model
// is asked for by.
package w0;

public final class a_2 {
    public final Class a;

    public a_2(Class jClass) {
        this.a = jClass;
    }
}
