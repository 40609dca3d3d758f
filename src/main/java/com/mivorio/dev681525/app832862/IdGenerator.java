package com.mivorio.dev681525.app832862;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so that PendingIntents that differ only in their
 * extras don't replace one another.
 */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
