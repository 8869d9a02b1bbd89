// Stand-in for androidx.fragment.app.SpecialEffectsController.Operation (R8 name s0_2): one pending
// change of a fragment's view (field c is that fragment); c(effect) marks one of its effects done.
package androidx.fragment.app;

import java.util.LinkedHashSet;

public class s0_2 {
    public Fragment c;
    public final LinkedHashSet<Object> effects = new LinkedHashSet<>();

    public final void c(Object effect) {
        effects.remove(effect);
    }
}
