package com.pellenia.android.appframework;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the identifiers that tie Java objects to their native counterparts.
 */
public class JniService {
    private static final AtomicInteger lastId = new AtomicInteger();

    private JniService() {
    }

    /** A new identifier on each call: 1, 2, 3, ... */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
