// Stand-in for androidx.fragment.app.FragmentManagerViewModel (R8 name Z_2): the view model that
// keeps a fragment manager's retained state. The flag says whether that state is saved
// automatically.
package androidx.fragment.app;

import androidx.lifecycle.Q_2;

public class Z_2 extends Q_2 {
    public final boolean a;

    public Z_2(boolean stateAutomaticallySaved) {
        this.a = stateAutomaticallySaved;
    }
}
