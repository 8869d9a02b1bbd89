package offline;

import android.graphics.PorterDuff;

/** The tint mode MapControls uses, and the lock its filter lookups share. */
public final class TintState {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private TintState() {}
}
