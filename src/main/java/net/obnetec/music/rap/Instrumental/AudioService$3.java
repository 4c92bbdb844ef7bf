package net.obnetec.music.rap.Instrumental;

final
class AudioService$3
implements Runnable {
    final AudioService service;
    final String name;

    AudioService$3(AudioService audioService, String string) {
        this.service = audioService;
        this.name = string;
    }

    @Override
    public final void run() {
        this.service.processName(this.name);
    }
}
