/*
 * Reports a failed track info lookup: it removes dialog 3 from the activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.evderel.mp3fullbass.nolemot;

import android.widget.Toast;

final class Audioplayer_1605630331_90b838e041_ErrorRunnable implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1605630331_90b838e041_ErrorRunnable(final AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
