// Stand-in for androidx.activity.OnBackPressedCallback (AndroidX Activity); the members stand in
// its R8-named form n.
package androidx.activity;

public abstract class OnBackPressedCallback extends n {
    public OnBackPressedCallback(boolean enabled) {
        super(enabled);
    }
}
