// Stand-in for androidx.fragment.app.FragmentTransition (R8 name h0_2); a is its platform
// transition implementation.
package androidx.fragment.app;

public final class h0_2 {
    public static final m0_2 a = new m0_2();

    private h0_2() {
    }
}
