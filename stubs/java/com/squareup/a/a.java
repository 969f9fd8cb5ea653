// Stand-in for an unidentified library singleton that MivorioApplication keeps (not served by
// any registry): it holds no state and does nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
