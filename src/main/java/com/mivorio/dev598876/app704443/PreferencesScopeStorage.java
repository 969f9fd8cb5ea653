/*
 * Holds the one PreferencesScopeStorage, built lazily through a holder class.
 */
package com.mivorio.dev598876.app704443;

/**
 * Application-wide storage singleton, created when MivorioApplication first touches it.
 */
final class PreferencesScopeStorage {

    /**
     * The JVM initializes Holder on the first read of INSTANCE, once and thread-safely, so no
     * locking is needed.
     */
    static final class Holder {
        static final PreferencesScopeStorage INSTANCE = new PreferencesScopeStorage();
    }

    private PreferencesScopeStorage() {
    }
}
