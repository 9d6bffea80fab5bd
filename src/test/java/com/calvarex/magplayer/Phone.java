/*
 * Helpers for the Robolectric tests: they put audio files on the shadowed external storage,
 * register durations so the shadow MediaPlayer can play them, start MainActivity and drive its
 * drawer, toolbar, rows and dialogs. Every action that posts work ends with idle, so the main
 * looper runs it before the next assertion. Row lookups go through list, which calls populateItems
 * so the adapter's rows exist as child views. performItemClick takes adapter positions, while
 * getChildAt counts from the first visible row.
 */
package com.calvarex.magplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        // listFiles gives null for a path that is not a readable folder, which ends that branch of
        // the walk.
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Folders are walked recursively. Each file gets length/16 ms with no preparation
            // delay, e.g. a ten-second file of 160000 bytes gets 10000 ms.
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
        // The content is never written; only the length counts. The long literal keeps seconds *
        // 16000 from overflowing int.
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            data.setLength(seconds * 16000L);
        }
        return file;
    }

    /**
     * Starts MainActivity on storage, with the storage permission granted, and lets its scan
     * finish. Robolectric's package manager holds an app's own declared permissions as granted at
     * install, so onCreate scans at once.
     */
    static ActivityController<MainActivity> start(File storage, Intent intent) {
        // Set before the activity is built, since onCreate's scan reads this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Durations are registered before the scan so that every file it finds can play.
        giveDurations(storage);
        // AsyncTasks run inline on the calling thread, so the scan's background work is done by
        // the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what the scan posted back to the main thread, such as its onPostExecute.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration time) {
        // Moves the paused looper's clock forward and runs each delayed message when it falls due;
        // playback progress and track ends happen only through this.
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
        // getCreatedFromResId gives the resource the drawable came from, so tests compare it with
        // R.mipmap ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row at position of the list the screen shows. */
    static void tap(MainActivity activity, int position) {
        ListView list = list(activity);
        // getChildAt counts from the first visible row, hence the subtraction; performItemClick
        // takes the adapter position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Taps the row that shows name. */
    static void tap(MainActivity activity, String name) {
        // Finds the row view first, then turns it back into an adapter position.
        tap(activity, list(activity).getPositionForView(row(activity, name)));
    }

    /** The names of the rows that the screen's list shows. */
    static List<String> names(MainActivity activity) {
        ListView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.textViewName));
        }
        return names;
    }

    /** The names that the screen's list shows, in alphabetical order: the scan keeps none. */
    static List<String> sortedNames(MainActivity activity) {
        return names(activity).stream().sorted().toList();
    }

    /** The row of the screen's list that shows name: a file's or a folder's. */
    static View row(MainActivity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View file = list.getChildAt(i).findViewById(R.id.textViewName);
            // File rows hold textViewName and folder rows hold tvDirectoryName, so the id to read
            // depends on which one the row has.
            int id = file != null ? R.id.textViewName : R.id.tvDirectoryName;
            if (name.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    /** Opens the menu of the row that shows name and picks item in it. */
    static void rowMenu(MainActivity activity, String name, String item) {
        // The ivContextMenu image opens a dialog holding lvContextMenu; idle lets it show before
        // the pick reads it.
        row(activity, name).findViewById(R.id.ivContextMenu).performClick();
        idle();
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.lvContextMenu), item);
    }

    /** Taps the row of a dialog's list whose text is item. */
    static void pick(ListView list, String item) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Playlist chooser rows hold tvPlaylistName, while other dialog lists use the
            // platform's text1 row.
            if (((TextView) list.getChildAt(i).findViewById(list.getId() == R.id.lvPlaylist
                    ? R.id.tvPlaylistName : android.R.id.text1)).getText().toString().equals(item)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Ticks the boxes of the rows that show these names. */
    static void tick(MainActivity activity, String... names) {
        for (String name : names) {
            // cbDelete is the row checkbox of every selection mode, adding as well as deleting.
            row(activity, name).findViewById(R.id.cbDelete).performClick();
        }
        idle();
    }

    static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void toolbar(MainActivity activity, int id) {
        // Sends the id to the activity's options-menu handling, as a toolbar tap would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Presses a button of the alert dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The lines of a playlist's file. */
    static List<String> playlist(MainActivity activity, String name) throws IOException {
        // Throws when the playlist file does not exist.
        return Files.readAllLines(new File(activity.getFilesDir(), "playlists/" + name).toPath());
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
