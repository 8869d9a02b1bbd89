/*
 * Tests values against text in one of two ways. Mode 0 takes a String and matches it to the
 * trimmed text ignoring case, without trimming the candidate. Any other mode takes a GuidanceStep
 * and matches its id exactly. The and, negate and or overrides only call the default Predicate
 * versions.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Predicate;

public final class StringMatchFilter
        implements Predicate {
    public final int mode;
    public final String text;

    public StringMatchFilter(String text, int mode) {
        this.mode = mode;
        this.text = text;
    }

    public final Predicate and(
            Predicate other) {
        return Predicate.super.and(other);
    }

    public final Predicate negate() {
        switch(this.mode) {
            case 0: {
                return Predicate.super.negate();
            }
        }
        return Predicate.super.negate();
    }

    public final Predicate or(
            Predicate other) {
        return Predicate.super.or(other);
    }

    @Override
    public final boolean test(Object value) {
        switch(mode) {
            case 0: {
                String candidate = (String) value;
                return candidate.equalsIgnoreCase(this.text.trim());
            }
        }
        app.guidance.GuidanceStep feature = (app.guidance.GuidanceStep) value;
        return feature.id.equals(this.text);
    }
}
