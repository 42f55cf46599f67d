package com.mivorio.dev622020.app663222;

/**
 * Null-safe equality for field-by-field comparisons.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        // Two nulls are equal; a null and a non-null never are.
        return a == null ? b == null : a.equals(b);
    }
}
