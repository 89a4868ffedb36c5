/*
 * Runnable for a failed track-info lookup: removes dialog 3 from outer, then shows a long toast
 * with the unable_to_get_track_info message.
 */
package com.evderel.mp3fullbass.nolemot;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final AudioplayerActivity outer;

    TrackInfoFailedRunnable(final AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
