package com.renvafen.ilbas2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that are unique in this process, e.g. for PendingIntent request codes.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
