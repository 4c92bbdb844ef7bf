/*
 * Runnable that holds a stream title captured at construction and passes it to the service's
 * updateStreamTitle when run.
 */
package net.obnetec.music.rap.Instrumental;

final
class StreamTitleRunnable
implements Runnable {
    final AudioService service;
    final String title;

    StreamTitleRunnable(AudioService audioService, String title) {
        this.service = audioService;
        this.title = title;
    }

    @Override
    public final void run() {
        this.service.updateStreamTitle(this.title);
    }
}
