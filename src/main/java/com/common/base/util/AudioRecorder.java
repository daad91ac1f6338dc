package com.common.base.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file: 16 kHz, mono, 16-bit PCM. The flow is setOutputPath,
 * prepare, start, startCapture, stop; after stop the same recorder can record again from
 * setOutputPath. A recorder in the ERROR state is to be released and replaced by a new one.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
    private static final int HEADER_SIZE = 44;

    public enum State {
        INITIALIZING, READY, RECORDING, STOPPED, ERROR
    }

    private volatile State state = State.INITIALIZING;
    private String outputPath;
    private AudioRecord audioRecord;
    private int bufferSize;
    private RandomAccessFile file;
    private long dataSize;
    private volatile boolean capturing;
    private Thread captureThread;

    private AudioRecorder() {
    }

    /**
     * Returns a new recorder each time, because a caller that releases one after an error asks
     * for a fresh one here.
     */
    public static AudioRecorder getInstance(Context context) {
        return new AudioRecorder();
    }

    public State getState() {
        return state;
    }

    /**
     * Ignored while recording; the path is used by the next prepare.
     */
    public void setOutputPath(String path) {
        if (state != State.RECORDING) {
            outputPath = path;
        }
    }

    /**
     * Opens the microphone and the output file, and writes a header for an empty recording.
     * Valid after creation or stop; any other state, or a failure, gives ERROR.
     */
    public void prepare() {
        if ((state != State.INITIALIZING && state != State.STOPPED) || outputPath == null) {
            Log.e(TAG, "prepare() in state " + state + " with path " + outputPath);
            releaseResources();
            state = State.ERROR;
            return;
        }
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A tenth of a second at least, also when the minimum cannot be read (negative).
            bufferSize = Math.max(minSize, BYTE_RATE / 10);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord not initialized (no microphone or permission)");
            }
            file = new RandomAccessFile(outputPath, "rw");
            file.setLength(0);
            dataSize = 0;
            writeHeader();
            state = State.READY;
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed", e);
            releaseResources();
            state = State.ERROR;
        }
    }

    /**
     * Starts the microphone; the samples are written once startCapture runs.
     */
    public void start() {
        if (state != State.READY) {
            Log.e(TAG, "start() in state " + state);
            releaseResources();
            state = State.ERROR;
            return;
        }
        try {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord did not start");
            }
            state = State.RECORDING;
        } catch (Exception e) {
            Log.e(TAG, "start() failed", e);
            releaseResources();
            state = State.ERROR;
        }
    }

    /**
     * Starts the thread that reads the microphone into the file. Does nothing unless recording.
     */
    public void startCapture() {
        if (state != State.RECORDING || captureThread != null) {
            return;
        }
        capturing = true;
        captureThread = new Thread(this::capture, "AudioRecorder");
        captureThread.start();
    }

    private void capture() {
        // Local copies: after a stop that timed out waiting for this thread, the fields are
        // cleared, and the released record or closed file then ends the loop.
        AudioRecord record = audioRecord;
        RandomAccessFile out = file;
        byte[] buffer = new byte[bufferSize];
        long startNanos = System.nanoTime();
        try {
            while (capturing) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Log.e(TAG, "read() failed: " + read);
                    break;
                }
                out.write(buffer, 0, read);
                dataSize += read;
                // A source that delivers faster than real time (an emulated microphone) is held
                // to the clock, so the file never holds more audio than the time recorded.
                long aheadMillis = dataSize * 1000L / BYTE_RATE - (System.nanoTime() - startNanos) / 1000000L;
                if (aheadMillis > 0) {
                    Thread.sleep(aheadMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "capture failed", e);
        }
    }

    /**
     * Stops recording and completes the WAV header. Does nothing unless prepared or recording, so
     * it may be called twice.
     */
    public void stop() {
        if (state != State.RECORDING && state != State.READY) {
            return;
        }
        finishRecording();
        state = State.STOPPED;
    }

    /**
     * Frees the microphone; a recording in progress is stopped and its file completed first.
     */
    public void release() {
        stop();
        releaseResources();
    }

    private void finishRecording() {
        capturing = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "AudioRecord.stop() failed", e);
        }
        if (captureThread != null) {
            try {
                captureThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
        try {
            writeHeader();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the WAV header", e);
        }
        releaseResources();
    }

    private void releaseResources() {
        capturing = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close " + outputPath, e);
            }
            file = null;
        }
    }

    /**
     * Writes the 44-byte PCM WAV header for the data written so far at the start of the file.
     */
    private void writeHeader() throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, BYTE_RATE);
        putShort(header, 32, CHANNELS * BITS_PER_SAMPLE / 8);
        putShort(header, 34, BITS_PER_SAMPLE);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        file.seek(0);
        file.write(header);
        file.seek(HEADER_SIZE + dataSize);
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        putShort(bytes, offset, value);
        putShort(bytes, offset + 2, value >>> 16);
    }

    private static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }
}
