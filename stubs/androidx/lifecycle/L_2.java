// Stand-in for androidx.lifecycle.LegacySavedStateHandleController (R8 name L_2);
// a(model, registry, lifecycle) is attachHandleIfNeeded. No model in this stand-in carries a saved
// state handle, so there is nothing to attach.
package androidx.lifecycle;

public final class L_2 {
    private L_2() {
    }

    public static void a(Q_2 model, Object registry, Object lifecycle) {
    }
}
