// Stand-in for androidx.fragment.app.DefaultSpecialEffectsController's animation effect (R8 name
// e_2): field c holds the effect's info, whose field a is the operation the effect belongs to.
package androidx.fragment.app;

public class e_2 {
    public final Info c;

    public e_2(s0_2 operation) {
        this.c = new Info(operation);
        operation.effects.add(this);
    }

    public static final class Info {
        public final s0_2 a;

        Info(s0_2 operation) {
            this.a = operation;
        }
    }
}
