package app.navigation;

import android.text.Editable;

/**
 * The Editable.Factory an emoji-aware EditText uses, shared by all of them (factory, made once
 * under lock). watcherClass is the framework's DynamicLayout change watcher, when it loads.
 */
public final class CompassFilterState extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile CompassFilterState factory;
    public static Class<?> watcherClass;

    @Override
    public Editable newEditable(CharSequence source) {
        return super.newEditable(source);
    }
}
