// Stand-in for androidx.fragment.app.FragmentController (R8 name u_2): the activity's handle on its
// fragment host. Field b is the host (I_2), whose field e is the FragmentManager.
package androidx.fragment.app;

public class u_2 {
    public final Object b;

    public u_2(I_2 host) {
        this.b = host;
    }
}
