/*
 * Cache timing values: query-result expiry in milliseconds and a periodic flush interval in server
 * ticks.
 */
package io.eldevan.mineCommunicationR.core.constants;

public final class CacheConstants {

    private CacheConstants() {
    }

    public static final long QUERY_CACHE_EXPIRE_MS = 10000;

    public static final long FLUSH_INTERVAL_TICKS = 600;
}
