package com.evnotro.sebnemferahsongs;

/**
 * Null-safe equals (java.util.Objects needs API 19).
 */
final class EqualityUtils {

    private EqualityUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
