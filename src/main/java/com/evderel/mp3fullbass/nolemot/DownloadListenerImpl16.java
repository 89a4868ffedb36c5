package com.evderel.mp3fullbass.nolemot;

final class DownloadListenerImpl16
        implements Downloader.DownloadListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    DownloadListenerImpl16(AudioplayerActivity audioplayer_1605631607_e8aed70a1c, AudioItem audioitem) {
        activity = audioplayer_1605631607_e8aed70a1c;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(Download download) {
        // Passes the download to the activity together with the item this listener was made for.
        activity.handleDownload(item, download);
    }

    @Override
    public final void onStatus(String message, int status) {
        // keep the text reported with the status codes -3 and -1
        if (status == -3 || status == -1) {
            activity.downloadMessage = message;
        }
    }
}
