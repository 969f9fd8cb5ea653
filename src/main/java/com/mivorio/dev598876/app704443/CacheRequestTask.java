/*
 * Declares an empty class with no fields or methods.
 */
package com.mivorio.dev598876.app704443;

class CacheRequestTask {
}
