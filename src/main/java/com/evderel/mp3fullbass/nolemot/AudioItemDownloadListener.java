package com.evderel.mp3fullbass.nolemot;

/**
 * Passes download callbacks for one AudioItem on to outer.
 */
final class AudioItemDownloadListener implements Downloader.Callback {

    final Audioplayer_1605629950_ad3f833bf1 outer;
    final AudioItem item;

    AudioItemDownloadListener(final Audioplayer_1605629950_ad3f833bf1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadStatus status) {
        outer.handleDownload(item, status);
    }

    @Override
    public final void onStateChanged(String downloadURL, int state) {
        // Only states -3 and -1 store the reported URL on outer; every other state is ignored.
        switch (state) {
            case -3:
            case -1:
                outer.downloadUrl = downloadURL;
                break;
            default:
                break;
        }
    }
}
