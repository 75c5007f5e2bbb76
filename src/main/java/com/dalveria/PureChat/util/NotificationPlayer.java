/*
 * Plays one notification sound at a time on a worker thread named by the tag. Each play starts a
 * thread that takes mLock, releases any sound still playing, then prepares and starts a new
 * MediaPlayer and acquires the wake lock if one was set up. Completion and stop() release the
 * player and wake lock under the same lock. A failed load is logged and frees only the new player.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

public class NotificationPlayer {
    private final String mTag;
    private final Object mLock = new Object();
    private PowerManager.WakeLock mWakeLock;
    private MediaPlayer mPlayer;

    public NotificationPlayer(String tag) {
        // A null tag falls back to a default, used as thread name, log tag and wake lock tag.
        mTag = tag != null ? tag : "NotificationPlayer";
    }

    /**
     * Must be called before play for the wake lock to be taken during playback.
     */
    public void setUsesWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
    }

    public void play(final Context context, final Uri uri, final boolean looping, final int stream,
            final float volume) {
        new Thread(mTag) {
            @Override
            public void run() {
                synchronized (mLock) {
                    // Stops and frees the previous sound first, so two sounds never overlap.
                    release();
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setAudioStreamType(stream);
                        player.setDataSource(context, uri);
                        player.setLooping(looping);
                        player.setVolume(volume, volume);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                NotificationPlayer.this.stop();
                            }
                        });
                        // prepare is synchronous, so it blocks this worker thread and not the
                        // caller.
                        player.prepare();
                        player.start();
                        // Stored only after start succeeds, so release never sees a player that
                        // failed to load.
                        mPlayer = player;
                        if (mWakeLock != null) {
                            mWakeLock.acquire();
                        }
                    } catch (Exception e) {
                        Log.w(mTag, "error loading sound for " + uri, e);
                        player.release();
                    }
                }
            }
        }.start();
    }

    public void stop() {
        synchronized (mLock) {
            release();
        }
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            // isHeld guards release, since play may have found no wake lock set up when it
            // acquired.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
