package com.mivorio.dev396765.app392115;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process.
 */
final class RequestCodes {

    // never returned by next()
    static final int NO_INTERSTITIAL = -1;

    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {}

    static int next() {
        return lastCode.incrementAndGet();
    }
}
