/*
 * Counts up from 1 with an atomic increment, so concurrent callers get distinct values.
 */
package com.mivorio.dev614087.app1006563;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
