/*
 * Ticks on a Timer thread while a recording runs. Each tick moves to the UI thread to show the
 * time since the press and stops the recording once more than 10 seconds have passed.
 */
package com.obsalio.chatenglish.activity.fragment;

import app.util.DateFormatUtils;

import java.util.TimerTask;

class RecordTimerTask extends TimerTask {
    final RecordTouchListener touchListener;

    RecordTimerTask(RecordTouchListener touchListener) {
        super();
        this.touchListener = touchListener;
    }

    private void updateTimerText() {
        long now = System.currentTimeMillis();
        long durationMillis = now - touchListener.recordStartTime;
        // recording stops on its own after 10 seconds
        if (durationMillis > 10000) {
            touchListener.stopRecording();
        }
        touchListener.fragment.txtTimeRecord.setText(DateFormatUtils.formatDuration(durationMillis));
    }

    @Override
    public void run() {
        // Timer calls run on its own background thread, so the view update is posted to the UI
        // thread.
        touchListener.fragment.activity.runOnUiThread(this::updateTimerText);
    }
}
