package net.obnetec.music.rap.Instrumental;

/**
 * A CacheJob that is a plain flag, set from one thread and read from another.
 */
public final class CancelFlag implements CacheJob {
    /**
     * volatile so that a cancel() on one thread is seen by the worker's next check without
     * locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
