/*
 * Passes downloader callbacks on to the activity, each paired with the audio item this listener
 * was created for.
 */
package com.evderel.mp3fullbass.nolemot;

final class DownloadListenerImpl
        implements Downloader.DownloadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    DownloadListenerImpl(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(Download download) {
        // The item goes along with the download, so the activity gets both.
        activity.handleDownload(item, download);
    }

    @Override
    public final void onStatus(String message, int status) {
        // keep the text reported with the status codes -3 and -1
        if (status == -3 || status == -1) {
            // A later matching status overwrites the stored message; other statuses leave it
            // unchanged.
            activity.downloadMessage = message;
        }
    }
}
