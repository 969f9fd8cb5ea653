/*
 * Holds a static helper only; equal defers to a's own equals whenever a is not null.
 */
package com.mivorio.dev598876.app704443;

final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
