/*
 * Robolectric tests of a running session: the sleep timer, the back-button prompt with the state
 * restored on the next start, rescanning, and a file opened by a view intent. Before each test two
 * files are placed under Music, alpha at 60 s and beta at 45 s, and every test starts MainActivity
 * on the temporary root. Actions go through drawer items and dialogs via the Phone helpers. Time
 * is advanced on the Robolectric clock so that countdowns and playback positions can be read as
 * text.
 */
package com.calvarex.magplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The sleep timer, closing and coming back, rescan, opening a file. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Set by place() so that the playlist test can write their full paths.
     */
    private File alpha, beta;

    @Before
    public void place() throws Exception {
        alpha = Phone.audio(new File(storage.getRoot(), "Music"), "alpha.mp3", 60);
        beta = Phone.audio(new File(storage.getRoot(), "Music"), "beta.mp3", 45);
    }

    @Test
    public void theSleepTimerCountsDownAndClosesTheAppUnlessTurnedOff() throws Exception {
        MainActivity activity = Phone.start(storage.getRoot(), new Intent()).get();
        Phone.drawer(activity, R.id.timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        TextView shown = timer.findViewById(R.id.tvCurrentTimer);
        Phone.pick(timer.findViewById(R.id.lvTimerDialog), "5 minutes");
        // The short idle lets the first pending update show the full five minutes, and one more
        // second brings it to 04:59.
        Phone.idleFor(Duration.ofMillis(150));
        assertEquals("05:00", shown.getText().toString());
        Phone.idleFor(Duration.ofSeconds(1));
        assertEquals("04:59", shown.getText().toString());

        timer.findViewById(R.id.btnTimerOff).performClick();
        assertEquals("OFF", shown.getText().toString());
        // Six minutes with the timer off, longer than the five picked, show that turning it off
        // cancels the countdown.
        Phone.idleFor(Duration.ofMinutes(6));
        assertFalse(activity.isFinishing());

        Phone.pick(timer.findViewById(R.id.lvTimerDialog), "5 minutes");
        // Five minutes after picking again, the app closes, and the location saved under the files
        // folder names All Audio.
        Phone.idleFor(Duration.ofMinutes(5));
        assertTrue(activity.isFinishing());
        assertEquals("allAudio", Files.readString(new File(activity.getFilesDir(), "appLocation/currentAppLocation").toPath()));
    }

    @Test
    public void backAsksBeforeClosingAndTheNextStartComesBackToThePlaylistTrackAndPosition() throws Exception {
        MainActivity activity = Phone.start(storage.getRoot(), new Intent()).get();
        // A start loads the first of All Audio before the saved track: the other is saved here,
        // and the first is cut to 10 s, shorter than the saved position.
        List<String> order = Phone.names(activity);
        Phone.audio(alpha.getParentFile(), order.get(0) + ".mp3", 10);
        Map<String, File> files = Map.of("alpha", alpha, "beta", beta);
        File dir = new File(activity.getFilesDir(), "playlists");
        dir.mkdirs();
        // The playlist file holds one full path per line, in the order the list showed, so the
        // playlist keeps that order.
        Files.writeString(new File(dir, "Road").toPath(), files.get(order.get(0)) + "\n" + files.get(order.get(1)) + "\n");
        Phone.drawer(activity, R.id.getPlaylist);
        Phone.pick(ShadowDialog.getLatestDialog().findViewById(R.id.lvPlaylist), "Road");
        Phone.tap(activity, order.get(1));
        // Tapping the second track and letting 20.15 s pass leaves its position at 00:20, the
        // value the next start should restore.
        Phone.idleFor(Duration.ofMillis(20_150));

        activity.onBackPressed();
        Phone.idle();
        // The negative answer keeps the activity open; only the positive answer below finishes it.
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        Phone.idle();
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A second activity on the same storage reads back the saved playlist, track index and
        // position; when beta is second, the total reads 00:45.
        MainActivity next = Phone.start(storage.getRoot(), new Intent()).get();
        assertEquals("Playlist: Road", Phone.text(next, R.id.tvLocation));
        assertEquals(order, Phone.names(next));
        assertEquals(order.get(1), Phone.text(next, R.id.tvTitle));
        assertEquals("# 2", Phone.text(next, R.id.tvTitleIndex));
        assertEquals("00:20", Phone.text(next, R.id.tvCurrentTime));
        assertEquals(Map.of("alpha", "01:00", "beta", "00:45").get(order.get(1)), Phone.text(next, R.id.tvTotalTime));
    }

    @Test
    public void rescanFindsNewFiles() throws Exception {
        // The controller is kept so that the rescan runs on the same activity that first listed
        // two files.
        ActivityController<MainActivity> controller = Phone.start(storage.getRoot(), new Intent());
        assertEquals(2, Phone.names(controller.get()).size());
        Phone.audio(storage.getRoot(), "gamma.mp3", 30);
        Phone.giveDurations(storage.getRoot());

        Phone.drawer(controller.get(), R.id.rescan);
        assertEquals(List.of("alpha", "beta", "gamma"), Phone.sortedNames(controller.get()));
    }

    @Test
    public void aFileOpenedFromAnotherAppPlays() throws Exception {
        // The media store names the new file first; the other app then writes it.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ContentValues media = new ContentValues();
        media.put(MediaStore.Audio.Media.DISPLAY_NAME, "gamma.mp3");
        media.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        media.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting the row lets the media store choose the file's path, which is then read back
        // from the DATA column.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media);
        File gamma;
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            gamma = new File(row.getString(0));
        }
        Phone.audio(gamma.getParentFile(), gamma.getName(), 60);
        // Drops the four-character .mp3 extension, taking the name from the path the store
        // returned rather than from the inserted display name.
        String name = gamma.getName().substring(0, gamma.getName().length() - 4);

        MainActivity activity = Phone.start(storage.getRoot(), new Intent(Intent.ACTION_VIEW, uri)).get();
        assertEquals(List.of(name), Phone.names(activity));
        assertEquals(name, Phone.text(activity, R.id.tvTitle));
        // The pause icon, and the clock reaching 00:01 after 1.15 s, show that the opened file
        // starts playing at once as the only listed track.
        assertEquals(R.mipmap.ic_pause, Phone.image(activity, R.id.btnPlay));
        Phone.idleFor(Duration.ofMillis(1_150));
        assertEquals("00:01", Phone.text(activity, R.id.tvCurrentTime));
    }
}
