/*
 * Plays voice posts through a single MediaPlayer, one url at a time. It is driven by the start
 * intent or by AudioEvents that EventBus delivers on the main thread; the registration is made in
 * onCreate and removed in onDestroy. play either resumes the prepared player for the same url or
 * releases it and prepares a new one asynchronously. Start, pause, completion, errors and destroy
 * all report through sticky status events keyed by mUrl, so a row can read the latest state for
 * its url. isRunning is true from onCreate until onDestroy.
 */
package com.telvora.telvora;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.telvora.telvora.event.AudioEvent;
import com.telvora.telvora.event.AudioPlayStatusEvent;

import de.greenrobot.event.EventBus;

/**
 * Plays one voice post at a time. Started with the extra "url" (full http url; "nickName" is sent too);
 * while it runs, the voice rows send it AudioEvents (action 1 play, 2 pause). Every change is
 * posted as a sticky AudioPlayStatusEvent with the same url: status 1 playing, 0 not playing.
 */
public class MediaService extends Service {
    private static final String TAG = "MediaService";

    private static final int STATUS_STOP = 0;
    private static final int STATUS_PLAYING = 1;

    /**
     * The poster's avatar, set by the row before play or pause.
     */
    public static Bitmap avatar;
    public static boolean isRunning = false;

    private MediaPlayer mPlayer;
    private String mUrl;
    /**
     * True only between onPrepared and the next releasePlayer. start, pause and isPlaying are
     * guarded by it because the player cannot be driven while it is still preparing.
     */
    private boolean mPrepared = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without "url" starts nothing, but it still creates the service so that it can
        // receive AudioEvents.
        if (intent != null && intent.getStringExtra("url") != null) {
            play(intent.getStringExtra("url"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    public void onEventMainThread(AudioEvent event) {
        if (event.action == 1) {
            play(event.url);
        } else if (event.action == 2) {
            pause();
        }
    }

    /**
     * The same url while paused resumes; any other url starts from the beginning.
     */
    private void play(String url) {
        // For example, with url A paused, play(A) restarts A and posts status 1 for A. play(B)
        // instead posts status 0 for A, then switches mUrl to B and prepares a fresh player.
        if (url.equals(mUrl) && mPlayer != null && mPrepared) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
            postStatus(STATUS_PLAYING);
            return;
        }
        // The stop status must be posted before mUrl changes, because postStatus reads mUrl and
        // this is how the old url's row gets reset.
        if (mUrl != null && !url.equals(mUrl)) {
            postStatus(STATUS_STOP);
        }
        releasePlayer();
        mUrl = url;
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // For a new url, status 1 is posted only once preparing ends, so no status at all is sent
        // between the tap and the first sound.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mp.start();
                postStatus(STATUS_PLAYING);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                postStatus(STATUS_STOP);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "play error " + what + " " + mUrl);
                releasePlayer();
                postStatus(STATUS_STOP);
                return true;
            }
        });
        // setDataSource can throw for a bad url. In that case the player is released and status 0
        // is posted, the same as for an asynchronous error.
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + url, e);
            releasePlayer();
            postStatus(STATUS_STOP);
        }
    }

    /**
     * Status 0 is posted whether or not anything was actually playing.
     */
    private void pause() {
        if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        postStatus(STATUS_STOP);
    }

    private void postStatus(int status) {
        if (mUrl != null) {
            EventBus.getDefault().postSticky(new AudioPlayStatusEvent(mUrl, status));
        }
    }

    /**
     * mPrepared is cleared even when there is no player, so the next play call always starts from
     * a fresh state.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * releasePlayer does not clear mUrl, so the last url still receives status 0 before the
     * service unregisters from EventBus.
     */
    @Override
    public void onDestroy() {
        releasePlayer();
        postStatus(STATUS_STOP);
        EventBus.getDefault().unregister(this);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
