// Stand-in for androidx.fragment.app.DefaultSpecialEffectsController's transition effect (R8 name
// l_2): field o tells whether the transition runs for a pop.
package androidx.fragment.app;

public class l_2 {
    public boolean o;
}
