// Stand-in for androidx.fragment.app.FragmentHostCallback (R8 name I_2): the host activity of a
// fragment manager. Field e is the host's FragmentManager (X_2), field a its activity.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class I_2 {
    public final ComponentActivity a;
    public final X_2 e;

    public I_2(ComponentActivity activity) {
        this.a = activity;
        this.e = new X_2(this);
    }
}
