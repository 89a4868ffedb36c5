/*
 * Forwards a downloader's callbacks for one audio item to the activity, so the activity learns
 * which item each finished download belongs to.
 */
package com.evderel.mp3fullbass.nolemot;

final class Audioplayer_1605630331_90b838e041_DownloadListener implements Downloader.DownloadListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1605630331_90b838e041_DownloadListener(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final Download download) {
        owner.handleDownload(item, download);
    }

    @Override
    public final void onStatus(final String message, final int status) {
        // Keep the message of statuses -3 and -1
        if (status == -3 || status == -1) {
            // Other status codes leave any earlier stored message in place.
            owner.downloadMessage = message;
        }
    }
}
