// Stand-in for androidx.fragment.app.DefaultSpecialEffectsController's animation effect (R8 name
// e_2): field c holds the effect's info, whose field a is the operation the effect belongs to.
package androidx.fragment.app;

public class e_2 {
    public Info c;

    public static final class Info {
        public s0_2 a;
    }
}
