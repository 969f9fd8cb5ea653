/*
 * Holder's static field creates the one instance on first access; the private constructor blocks
 * any other.
 */
package com.mivorio.dev598876.app704443;

/**
 * Application-wide metadata singleton, created when MivorioApplication first touches it.
 */
final class MetaData {

    static final class Holder {
        static final MetaData INSTANCE = new MetaData();
    }

    private MetaData() {
    }
}
