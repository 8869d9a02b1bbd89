// Stand-in for androidx.emoji2.text.UnprecomputeTextOnModificationSpannable (R8 name A_2): a
// Spannable that passes every call to the wrapped text.
package androidx.emoji2.text;

import android.text.Spannable;

/**
 * Forwards each call to a, writing spans directly; AndroidX first swaps precomputed text for a
 * plain copy.
 */
public class A_2 implements Spannable {
    public final Spannable a;

    public A_2(Spannable text) {
        this.a = text;
    }

    @Override public void setSpan(Object what, int start, int end, int flags) { a.setSpan(what, start, end, flags); }
    @Override public void removeSpan(Object what) { a.removeSpan(what); }
    @Override public <T> T[] getSpans(int start, int end, Class<T> type) { return a.getSpans(start, end, type); }
    @Override public int getSpanStart(Object tag) { return a.getSpanStart(tag); }
    @Override public int getSpanEnd(Object tag) { return a.getSpanEnd(tag); }
    @Override public int getSpanFlags(Object tag) { return a.getSpanFlags(tag); }
    @Override public int nextSpanTransition(int start, int limit, Class type) { return a.nextSpanTransition(start, limit, type); }
    @Override public int length() { return a.length(); }
    @Override public char charAt(int index) { return a.charAt(index); }
    @Override public CharSequence subSequence(int start, int end) { return a.subSequence(start, end); }
    @Override public String toString() { return a.toString(); }
}
