package net.obnetec.music.rap.Instrumental;

/**
 * Cancellation token of a cache load or save running on a worker thread.
 */
public interface CacheJob {
    /**
     * cancel() only marks the token; the work stops only where it checks isCancelled().
     */
    void cancel();

    boolean isCancelled();
}
