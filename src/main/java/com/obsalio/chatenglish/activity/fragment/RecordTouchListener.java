/*
 * Turns press and hold on the record button into a voice message. A press starts the shared
 * AudioRecorder writing to one fixed .wav file in the app's files directory and starts a
 * RecordTimerTask. A release, or the timer after 10 seconds, stops the recording; 500 ms later the
 * file goes to FragmentChat.uploadAudio if the recording lasted over a second. The timer reads
 * recordStartTime and calls stopRecording on this object.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.MotionEvent;
import android.view.View;

import app.util.AppLog;
import com.common.base.util.AudioRecorder;

import com.obsalio.chatenglish.R;

import java.io.File;
import java.util.Timer;

class RecordTouchListener implements View.OnTouchListener {
    final FragmentChat fragment;
    AudioRecorder recorder;
    long recordStartTime;
    long recordStopTime;
    File recordFile;
    Timer recordTimer;

    RecordTouchListener(FragmentChat fragment) {
        this.fragment = fragment;
        this.recorder = AudioRecorder.getInstance(fragment.getContext());
    }

    /**
     * For example, a press at 1000 ms stopped at 1800 ms lasted 800 ms and is dropped. The time
     * text returns to the guide string either way.
     */
    private void sendRecording() {
        // measured at the stop, not 500 ms later when this runs
        if (recordStopTime - recordStartTime > 1000) {
            if (recordFile != null) {
                AppLog.logInfo(fragment.getLogTag(), "File record result:" + recordFile.getAbsolutePath());
                fragment.uploadAudio(recordFile);
                // sent once: a recording the timer stopped is not sent again on release
                recordFile = null;
            }
        } else {
            AppLog.logInfo(fragment.getLogTag(), "Too short to send");
        }

        fragment.txtTimeRecord.setText(R.string.guide_record);
    }

    /**
     * This can run twice for one recording, once from the timer and once on release. The delayed
     * send runs on the UI thread through the view's message queue.
     */
    final void stopRecording() {
        recordStopTime = System.currentTimeMillis();
        recorder.stop();
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        fragment.txtRecord.postDelayed(
                () -> sendRecording(),

                500
        );
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            AppLog.logInfo(fragment.getLogTag(), "Action UP Record");

            stopRecording();

            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppLog.logInfo(fragment.getLogTag(), "Action Down Record");
            String path = fragment.getContext().getFilesDir().getAbsolutePath();
            //Start Recording
            recordFile = new File(path, "record_sample" + ".wav");
            // Every recording reuses the same file name, so any earlier file is deleted first.
            if (recordFile.exists()) {
                AppLog.logInfo(fragment.getLogTag(), "File exists, deleting...");
                if (recordFile.delete()) {
                    AppLog.logInfo(fragment.getLogTag(), "Delete file success");
                } else {
                    AppLog.logDebug(fragment.getLogTag(), "Delete file failed");
                }
                recordFile = new File(path, "record_sample" + ".wav");
            }
            // A recorder left in the ERROR state is released and replaced before it is used.
            if (recorder.getState() == AudioRecorder.State.ERROR) {
                recorder.release();
                recorder = AudioRecorder.getInstance(fragment.getContext());
            }
            recorder.setOutputPath(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            recorder.startCapture();
            recordStartTime = System.currentTimeMillis();

            //Init timer
            fragment.txtTimeRecord.setText("0:00");

            // A new Timer for each press: the first tick comes after one second, then one every
            // 500 ms.
            recordTimer = new Timer();
            recordTimer.scheduleAtFixedRate(
                    new RecordTimerTask(this),
                    1000,
                    500
            );
        }

        // Returns false for every action, so this listener never consumes the event.
        return false;
    }
}
