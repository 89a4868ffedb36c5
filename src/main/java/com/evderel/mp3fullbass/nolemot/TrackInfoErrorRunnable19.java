package com.evderel.mp3fullbass.nolemot;

import android.widget.Toast;

final class TrackInfoErrorRunnable19
        implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorRunnable19(AudioplayerActivity audioplayer_1605631607_e8aed70a1c) {
        activity = audioplayer_1605631607_e8aed70a1c;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long error toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
