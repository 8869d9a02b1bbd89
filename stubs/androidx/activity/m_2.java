// Stand-in for an R8-renamed androidx class used here only as a three-field holder (R8 name
// androidx.activity.m_2): c and d hold two values, b a flag.
package androidx.activity;

public final class m_2 {
    public boolean b;
    public Object c;
    public Object d;

    public m_2() {
    }

    public m_2(Object c, Object d, boolean b) {
        this.c = c;
        this.d = d;
        this.b = b;
    }
}
