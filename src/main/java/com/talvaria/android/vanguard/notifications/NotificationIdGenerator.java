/*
 * Hands out unique notification ids from a shared atomic counter; the first call returns 8779.
 */
package com.talvaria.android.vanguard.notifications;

import java.util.concurrent.atomic.AtomicInteger;

class NotificationIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(8778);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
