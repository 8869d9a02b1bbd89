// Stand-in for the loader callback of androidx.emoji2.text.EmojiCompatInitializer (R8 name l_2): it
// passes every call on to the wrapped callback and shuts the loading executor down once the load
// has succeeded (applyLayer) or failed (reportError).
package androidx.emoji2.text;

import app.compat2.CompatUtil;
import app.offline.FillLayer2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

public class l_2 extends CompatUtil {
    public final CompatUtil a;
    public final ThreadPoolExecutor b;

    public l_2(CompatUtil callback, ThreadPoolExecutor executor) {
        this.a = callback;
        this.b = executor;
    }

    @Override
    public boolean supportsClass(Class cls) {
        return a.supportsClass(cls);
    }

    @Override
    public void reportError(Throwable th) {
        try {
            a.reportError(th);
        } finally {
            b.shutdown();
        }
    }

    @Override
    public void applyLayer(FillLayer2 layer) {
        try {
            a.applyLayer(layer);
        } finally {
            b.shutdown();
        }
    }

    @Override
    public void refresh() {
        a.refresh();
    }

    @Override
    public void shutdown() {
        a.shutdown();
    }

    @Override
    public Method findMethodFor(Class cls, Field field) {
        return a.findMethodFor(cls, field);
    }

    @Override
    public Constructor findConstructor(Class cls) {
        return a.findConstructor(cls);
    }

    @Override
    public String[] getFieldNames(Class cls) {
        return a.getFieldNames(cls);
    }
}
