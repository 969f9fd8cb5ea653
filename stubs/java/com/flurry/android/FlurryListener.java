// Stand-in for the analytics library's session listener type (not served by any registry).
package com.flurry.android;

public interface FlurryListener {
    /** Called when an analytics session starts. */
    void a();
}
