package com.telvora.telvora;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into the file given to the constructor. The clip is AAC in an ADTS
 * stream, which MediaPlayer plays whatever the file is called. start() may be called again after
 * stop() to record the file anew.
 */
public class MyMP3Recorder {
    private File mFile;
    private MediaRecorder mRecorder;

    public MyMP3Recorder(File file) {
        mFile = file;
    }

    public void start() throws IOException {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mFile.getPath());
        mRecorder.prepare();
        mRecorder.start();
    }

    /**
     * Finishes the file before it returns, so it can be played right away.
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() has no audio to write.
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;
    }
}
