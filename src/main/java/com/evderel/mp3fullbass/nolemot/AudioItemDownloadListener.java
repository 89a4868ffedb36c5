/*
 * Ties one AudioItem to a Downloader callback, so a finished download reaches outer together with
 * the item it belongs to. Status messages go to the downloadMessage field that outer holds for all
 * items.
 */
package com.evderel.mp3fullbass.nolemot;

final class AudioItemDownloadListener implements Downloader.DownloadListener {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioItemDownloadListener(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(Download download) {
        // The callback carries only the download, so the item comes from this listener, and each
        // item needs its own listener.
        outer.handleDownload(item, download);
    }

    @Override
    public final void onStatus(String message, int state) {
        // Only states -3 and -1 store the reported text on outer; every other state is ignored.
        switch (state) {
            case -3:
            case -1:
                outer.downloadMessage = message;
                break;
            default:
                break;
        }
    }
}
