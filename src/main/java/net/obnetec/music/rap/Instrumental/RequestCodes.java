package net.obnetec.music.rap.Instrumental;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique request codes for PendingIntents, clear of the fixed codes the screens use.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
