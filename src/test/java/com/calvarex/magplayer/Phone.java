package com.calvarex.magplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

/**
 * The phone under Robolectric: its external storage holds the audio files, each with a duration
 * from its size at 128 kbit/s (16 bytes a millisecond) for Robolectric's MediaPlayer, and
 * MainActivity starts on it with the storage permission granted as a user grants it.
 */
final class Phone {

    private Phone() {
    }

    /** Gives every file under root a duration from its size; a file left out is unplayable. */
    static void giveDurations(File root) {
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) giveDurations(file);
            else ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo((int) (file.length() / 16), 0));
        }
    }

    /** Writes an audio file of the given length in seconds. */
    static File audio(File dir, String name, int seconds) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(seconds * 16000L);
        }
        return file;
    }

    /** Starts MainActivity on storage and lets its scan finish. */
    static ActivityController<MainActivity> start(File storage, Intent intent) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        giveDurations(storage);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(2909, asked, granted);
        }
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The list the screen shows now, laid out so that its rows are views. */
    static ListView list(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lvMediaList);
        shadowOf(list).populateItems();
        return list;
    }

    /** The resource id of the image that a button shows. */
    static int image(MainActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row at position of the list the screen shows. */
    static void tap(MainActivity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
