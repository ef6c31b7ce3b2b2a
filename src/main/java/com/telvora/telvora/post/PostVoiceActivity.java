/*
 * Drives a voice recording screen: the record button toggles MP3 capture into a private temp file,
 * and the finished take can then be played, paused, discarded or handed to PostPreActivity with a
 * chosen background color. A set of boolean flags is the shared state that each click handler
 * checks before acting. startRecord, stopRecord and resetRecordStatus move the screen between its
 * idle, recording and recorded states. One Chronometer is reused both to time recording, where a
 * tick listener stops capture at ten minutes, and to show playback progress. The MediaPlayer is
 * created once, reset between uses and released in onDestroy.
 */
package com.telvora.telvora.post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvora.telvora.BaseActivity;
import com.telvora.telvora.MyMP3Recorder;
import com.telvora.telvora.R;
import com.telvora.telvora.util.ToastUtils;

import java.io.File;
import java.io.IOException;

public class PostVoiceActivity extends BaseActivity {
    private ImageView btn, playPauseBtn, resetBtn;
    private MyMP3Recorder mRecorder;
    private TextView cancelBtn, postBtn;

    /**
     * Gate flags read by the click handlers; canPost starts false so nothing can be posted before
     * a take exists.
     */
    private boolean canCancel = true, canPost = false,
            canPlay = false, canPause = false, canRefresh = false;

    /**
     * isPauseStatus means playback stopped mid-file, so the next play tap resumes instead of
     * preparing the file again.
     */
    private boolean isRecording = false, hasRecorded = false, isPauseStatus = false;
    private MediaPlayer mMediaPlayer;

    private Chronometer mChronometer;
    /**
     * Offset of the chronometer base from now, captured when playback pauses so resuming restores
     * the shown time; pausing at 0:07 stores -7000 ms.
     */
    private long timeWhenStopped = 0;
    /**
     * Id of the highlighted color swatch; it starts at R.id.qing to match the default color and
     * index 4.
     */
    private int currentChoseColorViewId;
    private String color = "#9FDEEC";
    /**
     * Length in milliseconds as reported by MediaPlayer, set when playback starts from the
     * beginning and sent as voiceTime; it goes back to 0 when the file is reset.
     */
    private long recordDuration = 0;
    /**
     * Position of the chosen swatch, 0 to 6 in the order onClickColor handles them; forwarded as
     * voiceColorIndex.
     */
    private  int chooseRecordColorIndex = 4;
    private File recordFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_voice);
        currentChoseColorViewId = R.id.qing;
        btn = (ImageView)findViewById(R.id.record_btn);
        cancelBtn = (TextView)findViewById(R.id.cancel_record);
        postBtn = (TextView)findViewById(R.id.post_record);
        playPauseBtn = (ImageView)findViewById(R.id.record_play_pause_btn);
        resetBtn = (ImageView)findViewById(R.id.record_refresh_btn);
        // 指定音频文件路径和名字

        recordFile = new File(getDir("record",MODE_PRIVATE),
                "temp.mp3");
        // A leftover file from an earlier session is removed so the empty starting state matches
        // the disk; the recorder, playback and posting all use this same path.
        if(recordFile.exists()){
           recordFile.delete();
        }

        mRecorder = new MyMP3Recorder(recordFile);

        // Created once here; resetRecordStatus and the completion listener reset it, and onDestroy
        // releases it.
        mMediaPlayer = new MediaPlayer();
        mChronometer = (Chronometer) findViewById(R.id.current_record_time);
    }

    /**
     * Click handler for the color swatches: picks the hex color and its index, then moves the
     * highlight from the old swatch to the tapped one and repaints the wave area.
     */
    public void onClickColor(View view){
        int clickViewId = view.getId();
        switch(clickViewId){
            case R.id.chi:
                color = "#D97274";;
                chooseRecordColorIndex = 0;
                break;
            case R.id.cheng:
                color = "#F1AA6D";;
                chooseRecordColorIndex = 1;
                break;
            case R.id.huang:
                color = "#F4D37F";
                chooseRecordColorIndex = 2;
                break;
            case R.id.lv:
                color = "#D7DF7F";
                chooseRecordColorIndex = 3;
                break;
            case R.id.qing:
                color = "#9FDEEC";
                chooseRecordColorIndex = 4;
                break;
            case R.id.lan:
                color = "#90B0EB";
                chooseRecordColorIndex = 5;
                break;
            case R.id.zi:
                color = "#9B96D1";
                chooseRecordColorIndex = 6;
                break;
            default:
                break;

        }
        // Tapping the swatch that is already selected skips the repaint, so the highlight it
        // already has is not cleared.
        if(clickViewId != currentChoseColorViewId) {
            View lastChoseView = findViewById(currentChoseColorViewId);
            lastChoseView.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            View currentChooseView = findViewById(clickViewId);
            currentChooseView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            View recordWaveBg = findViewById(R.id.record_wave_bg);
            recordWaveBg.setBackgroundColor(Color.parseColor(color));
            currentChoseColorViewId = clickViewId;
        }
    }


    /**
     * Toggles recording: while capturing it stops; otherwise it starts directly the first time, or
     * after a confirmation dialog when a take already exists, because resetRecordStatus deletes
     * that file before capture restarts.
     */
    public void onClickRecord(View view){
        if (!isRecording){
            if(!hasRecorded){
                startRecord();
            }
            else{
                Dialog dialog = new AlertDialog.Builder(this).setMessage("确定重新录制声音?").setPositiveButton("确定",
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetRecordStatus();
                                startRecord();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                    }
                }).create();
                dialog.show();
            }

        }
        else{
            stopRecord();
        }
    }

    /**
     * Locks cancel and post while capturing, then starts the recorder and a chronometer whose tick
     * listener caps a take at 600000 ms, ten minutes. If the recorder throws on start, the button
     * and cancel are restored and post stays locked because nothing was recorded.
     */
    private void startRecord(){
        btn.setImageResource(R.drawable.pause_btn);
        canCancel = false;
        canPost = false;
        cancelBtn.setTextColor(Color.parseColor("#9B9B9B"));
        postBtn.setTextColor(Color.parseColor("#9B9B9B"));
        isRecording = true;
        try {
            mRecorder.start();
            // Setting the base to now makes the chronometer count from 00:00 for this take.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                    // The chronometer ticks about once a second, so the stop lands at or just
                    // after the ten-minute mark.
                    if(time >= 600000){
                        ToastUtils.show(PostVoiceActivity.this,"录制声音时间最长为10分钟");
                        stopRecord();
                    }
                }
            });
            mChronometer.start();
        } catch (IOException e) {
            e.printStackTrace();
            btn.setImageResource(R.drawable.record_btn);
            isRecording = false;
            canCancel = true;
            cancelBtn.setTextColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * Ends capture and enables cancel, post, play and refresh.
     */
    private void stopRecord(){
        btn.setImageResource(R.drawable.record_btn);
        isRecording = false;
        mRecorder.stop();
        hasRecorded = true;
        mChronometer.stop();
        canCancel = canPost = true;
        cancelBtn.setTextColor(Color.parseColor("#FFFFFF"));
        postBtn.setTextColor(Color.parseColor("#FFFFFF"));
        canPlay = true;
        canRefresh = true;
        playPauseBtn.setImageResource(R.drawable.play_record);
        resetBtn.setImageResource(R.drawable.refresh_record);
        TextView hasRecordTimeTv = (TextView)findViewById(R.id.max_record_time);
        // The chronometer text is copied into the max-time label before the base is reset, so the
        // label keeps the take's length, e.g. 01:23.
        hasRecordTimeTv.setText(mChronometer.getText());
        mChronometer.setBase(SystemClock.elapsedRealtime());
        // Clearing the listener keeps later playback timing from triggering the ten-minute stop.
        mChronometer.setOnChronometerTickListener(null);
    }

   /**
    * Returns the screen to idle: deletes the temp file, locks post, play and refresh, resets the
    * player and pause bookkeeping, and sets the label back to the ten-minute maximum.
    */
   private void resetRecordStatus(){
       if(recordFile.exists()) {
           recordFile.delete();
           hasRecorded = false;
           recordDuration = 0;
       }
       canCancel = true;
       canPost = false;
       cancelBtn.setTextColor(Color.parseColor("#FFFFFF"));
       postBtn.setTextColor(Color.parseColor("#9B9B9B"));
       canPlay = false;
       canRefresh = false;
       playPauseBtn.setImageResource(R.drawable.play_record_disable);
       resetBtn.setImageResource(R.drawable.refresh_record_disable);
       // Reset puts the MediaPlayer back to idle so the next play can call setDataSource again.
       mMediaPlayer.reset();
       canPause = isPauseStatus = false;
       timeWhenStopped = 0;
       mChronometer.setBase(SystemClock.elapsedRealtime());
       TextView hasRecordTimeTv = (TextView)findViewById(R.id.max_record_time);
       hasRecordTimeTv.setText("10:00");
   }

    /**
     * Leaves the screen when cancel is allowed; if a take exists the user confirms first, and the
     * file is deleted before finish.
     */
    public void onClickCancelRecord(View view){
        if(canCancel) {
            if(hasRecorded){
                Dialog dialog = new AlertDialog.Builder(this).setMessage("确定放弃已录制声音?").setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetRecordStatus();
                                finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                    }
                }).create();
                dialog.show();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Hands the temp file path, color, color index and recordDuration to PostPreActivity without
     * finishing this screen; recordDuration is only filled in by onclickPlay.
     */
    public void onClickPostRecord(View view){
        if(canPost) {
            Intent mIntent = new Intent(this, PostPreActivity.class);
            mIntent.putExtra("postType", "voice");
            mIntent.putExtra("voiceFilePath", recordFile.getPath());
            mIntent.putExtra("voiceColor",color);
            mIntent.putExtra("voiceTime", recordDuration);
            mIntent.putExtra("voiceColorIndex", chooseRecordColorIndex);
            startActivity(mIntent);
        }
    }

    /**
     * Play and pause share one button with three paths: when canPause is true audio is playing, so
     * it pauses; when isPauseStatus is true it resumes; otherwise it prepares the file from the
     * start. The record and reset buttons are disabled while audio plays and re-enabled on pause
     * or completion.
     */
    public void onclickPlay(View view){
        if(canPlay) {
            if (!canPause) {
                if(!isPauseStatus) {
                    // On completion the player is reset and both pause flags cleared, so the next
                    // tap takes the fresh-start path.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mMediaPlayer.reset();
                            mChronometer.stop();
                            mChronometer.setBase(SystemClock.elapsedRealtime());
                            playPauseBtn.setImageResource(R.drawable.play_record);
                            btn.setEnabled(true);
                            resetBtn.setEnabled(true);
                            canPause = isPauseStatus = false;
                        }
                    });
                    try {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setDataSource(recordFile.getPath());
                        // prepare is synchronous, so getDuration is valid once it returns.
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        recordDuration = mMediaPlayer.getDuration();
                        mChronometer.setBase(SystemClock.elapsedRealtime());
                        mChronometer.start();
                        playPauseBtn.setImageResource(R.drawable.pause_record);
                        btn.setEnabled(false);
                        resetBtn.setEnabled(false);
                        canPause = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Resetting clears the partly configured player so a later tap can set the
                        // data source again.
                        mMediaPlayer.reset();
                    }
                }
                else {
                    mMediaPlayer.start();
                    // Adding the stored negative offset moves the base into the past; with
                    // timeWhenStopped at -7000 the display resumes at 0:07.
                    mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                    mChronometer.start();
                    playPauseBtn.setImageResource(R.drawable.pause_record);
                    btn.setEnabled(false);
                    resetBtn.setEnabled(false);
                    canPause = true;
                }
            } else {
                mMediaPlayer.pause();
                mChronometer.stop();
                // Base minus now is the negative elapsed time, stored for the resume path.
                timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
                playPauseBtn.setImageResource(R.drawable.play_record);
                btn.setEnabled(true);
                resetBtn.setEnabled(true);
                canPause = false;
                isPauseStatus = true;
            }
        }
    }

    /**
     * Discards the take after confirmation but stays on this screen, unlike cancel.
     */
    public void onClickRefresh(View view){
        if(canRefresh && hasRecorded){
            Dialog dialog = new AlertDialog.Builder(this).setMessage("确定放弃已录制声音?").setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetRecordStatus();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
        }
    }

    /**
     * Stops a capture still in progress when the activity ends, then releases the player; the null
     * check keeps it from being released twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isRecording){
            mRecorder.stop();
            isRecording = false;
            mChronometer.stop();
        }
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
