package net.obnetec.music.rap.Instrumental;

/**
 * Reports through AudioCacheService when a merged cache map file could not be deleted.
 */
class FileDeleteCallback implements DeleteFileTask.Callback {
    private final AudioCacheService service;
    private final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean result) {
        // Success is silent; a failure goes out as an error broadcast naming the path.
        if (!result) {
            service.broadcastErrorMessage("", service.getString(R.string.unable_to_delete_file, path));
        }
    }
}
