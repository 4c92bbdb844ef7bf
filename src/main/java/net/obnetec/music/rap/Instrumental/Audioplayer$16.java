package net.obnetec.music.rap.Instrumental;

final
class Audioplayer$16
implements MetadataFetchTask.LoadCallback {
    final Audioplayer player;
    final AudioItem item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.player.metadataError = message;
        }
    }

    @Override
    public final void onLoaded(ListenerStats listenerStats) {
        this.player.applyListenerStats(this.item, listenerStats);
    }
}
