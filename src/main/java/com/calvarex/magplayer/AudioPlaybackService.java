/*
 * Plays a list of audio file paths in the background as a started service. The first start command
 * loads the list and prepares its first track without playing it, and later start commands pause
 * or resume that player. When a track ends, onCompletion builds a player for the next path and
 * starts it.
 */
package com.calvarex.magplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class AudioPlaybackService extends Service implements
         MediaPlayer.OnCompletionListener {

    /**
     * False until the first start command has loaded a playlist; it decides how onStartCommand
     * reads its intent.
     */
    public Boolean activeServer;

    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    public static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";
    public static final String ACTION = "PLAY";
    public static final String PLAY = "PLAY";
    public static final String PAUSE = "PAUSE";

    public ArrayList<String> playlist;

    private MediaPlayer mp;

    private int currentIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SERVICE", "Service onCreate");

        activeServer = false; // denotes first time use

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SERVICE", "Service onBind");

        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE", "Service onStartCommand");

        // The first start after onCreate loads the playlist from the "list" extra and its first
        // track, paused; every later start is read as a control command from the "action" extra.
        if(! activeServer){
            Log.d("SERVICE", "Service first run");
            playlist = intent.getStringArrayListExtra("list");
            Log.d("STAG", "Array check" + playlist);
            activeServer = true;
            playTrack(0);
            Log.d("SERVICE", "playlist: " + PAUSE + PLAY + "String intent ");

        }else{
            Log.d("SERVICE", "Service second run");
            String action = intent.getStringExtra("action");

            // An action of "play" pauses the player and "pause" resumes it; any other value is
            // only logged.
            if(action.equals("play")){
                Log.d("SERVICE", "Service pausing play");
                mp.pause();
            }
            else if(action.equals("pause")){
                Log.d("SERVICE", "Service staring play");
                mp.start();
            }
            else{
                Log.d("SERVICE", "Service action equals something else :" + action);
            }
            Log.d("SERVICE", "Intent: " + action);

        }

        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }



    public void playTrack(int mediaIndex){
        // The old player is released before it is replaced.
        if (mp != null) mp.release();
        currentIndex = mediaIndex;
        mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(playlist.get(mediaIndex))));
        mp.setOnCompletionListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("SERVICE", "Service onCompletion");
        // After the last track the first plays again.
        playTrack((currentIndex + 1) % playlist.size());
        // The parameter mp is the finished player, already released by playTrack; this.mp is the
        // new one for the next track, and it is started here.
        this.mp.start();

    }

    @Override
    public void onDestroy() {
        Log.d("SERVICE", "Service onDestroy");
        super.onDestroy();
        if (mp != null) {
            mp.stop();
        }
    }
}
