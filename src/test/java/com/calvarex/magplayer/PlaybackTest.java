/*
 * Tests MainActivity's player controls on three tracks in Music of 20, 90 and 40 seconds. The
 * scan's order is not fixed, so start records each name's row position in row, and at turns a
 * position back into a name. assertPlaying checks the title, the 1-based "# n" index and the play
 * button's image. Time passes only through play, which advances the paused main looper, so
 * positions and track ends in the shadow MediaPlayer follow that clock.
 */
package com.calvarex.magplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The player's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** Row position of each track, by name, and its length in seconds. */
    private final Map<String, Integer> row = new HashMap<>();
    /**
     * Phone.audio turns each length into a file of seconds * 16000 bytes.
     */
    private final Map<String, Integer> seconds = Map.of("one", 20, "two", 90, "three", 40);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        for (Map.Entry<String, Integer> track : seconds.entrySet()) {
            Phone.audio(new File(storage.getRoot(), "Music"), track.getKey() + ".mp3", track.getValue());
        }
        controller = Phone.start(storage.getRoot(), new Intent());
        activity = controller.get();
        List<String> names = Phone.names(activity);
        // If the scan lists two, one, three, then two maps to 0.
        for (int i = 0; i < names.size(); i++) row.put(names.get(i), i);
    }

    private void assertPlaying(String name, boolean playing) {
        assertEquals(name, Phone.text(activity, R.id.tvTitle));
        // The label counts from 1 while row holds 0-based positions.
        assertEquals("# " + (row.get(name) + 1), Phone.text(activity, R.id.tvTitleIndex));
        assertEquals(playing ? R.mipmap.ic_pause : R.mipmap.ic_play, Phone.image(activity, R.id.btnPlay));
    }

    private String at(int position) {
        for (Map.Entry<String, Integer> entry : row.entrySet()) {
            // getValue() == position unboxes the Integer, so the comparison is by value.
            if (entry.getValue() == position) return entry.getKey();
        }
        throw new AssertionError(position);
    }

    @Test
    public void aTappedRowPlaysAndPlayPausesAndResumes() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Phone.tap(activity, row.get("two"));
        assertPlaying("two", true);
        // One tap builds exactly one MediaPlayer for the row.
        assertEquals("one player for the row", 1, players.size());
        // 90 seconds shows as 01:30.
        assertEquals("01:30", Phone.text(activity, R.id.tvTotalTime));
        play(3);
        assertEquals("00:03", Phone.text(activity, R.id.tvCurrentTime));

        // While paused the clock keeps running, but the shown position stays at 00:03.
        Phone.click(activity, R.id.btnPlay);
        assertPlaying("two", false);
        play(3);
        assertEquals("00:03", Phone.text(activity, R.id.tvCurrentTime));

        Phone.click(activity, R.id.btnPlay);
        assertPlaying("two", true);
        // Resuming continues from 3 s, so two more seconds show 00:05.
        play(2);
        assertEquals("00:05", Phone.text(activity, R.id.tvCurrentTime));
    }

    @Test
    public void nextAndPreviousWrapAndSeekingMovesThePosition() {
        // Before any tap the first row is loaded but not playing.
        assertPlaying(at(0), false);
        // Previous from row 0 wraps to row 2, and next from row 2 wraps back to 0.
        Phone.click(activity, R.id.btnPrevious);
        assertPlaying(at(2), false);
        Phone.click(activity, R.id.btnNext);
        assertPlaying(at(0), false);
        Phone.click(activity, R.id.btnNext);
        assertPlaying(at(1), false);

        Phone.tap(activity, row.get("two"));
        play(30);
        // The forward button reacts to a bare ACTION_DOWN and moves 30 s to 40 s.
        press(R.id.btnForward);
        assertEquals("00:40", Phone.text(activity, R.id.tvCurrentTime));
        Phone.click(activity, R.id.btnRewind);
        // Each rewind click takes 10 s off: 40 to 30 to 20.
        Phone.click(activity, R.id.btnRewind);
        assertEquals("00:20", Phone.text(activity, R.id.tvCurrentTime));
        play(1);
        assertEquals("00:21", Phone.text(activity, R.id.tvCurrentTime));

        SeekBar bar = activity.findViewById(R.id.mediaProgressBar);
        // The listener is called by hand around setProgress, so the seek happens on release at
        // 82000 ms (01:22), and two more seconds show 01:24.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(82_000);
        drag.onStopTrackingTouch(bar);
        play(2);
        assertEquals("01:24", Phone.text(activity, R.id.tvCurrentTime));
        // a jump past the end is ignored
        press(R.id.btnForward);
        // 84 + 10 s would pass the 90 s end, so the position stays at 01:24.
        assertEquals("01:24", Phone.text(activity, R.id.tvCurrentTime));
    }

    /** Lets the given seconds pass, and the 100 ms clock that shows them. */
    private static void play(int seconds) {
        // The extra 150 ms lets the 100 ms update after the last whole second run; play(3) runs to
        // 3150 ms, shown as 00:03.
        Phone.idleFor(Duration.ofMillis(seconds * 1000L + 150));
    }

    private void press(int id) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; no ACTION_UP follows.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Phone.idle();
    }

    @Test
    public void nextWhilePausedLoadsTheTrackWholeAndItsEndPlaysTheNext() {
        // Next while paused loads the next row without starting it, and its full length is shown,
        // e.g. 40 s as 00:40.
        Phone.click(activity, R.id.btnNext);
        assertPlaying(at(1), false);
        int length = seconds.get(at(1));
        assertEquals(String.format("%02d:%02d", length / 60, length % 60), Phone.text(activity, R.id.tvTotalTime));

        Phone.click(activity, R.id.btnPlay);
        // One second past the end lets completion move to row 2 and start it.
        play(length + 1);
        assertPlaying(at(2), true);
    }

    @Test
    public void theEndOfATrackPlaysTheNextOrRepeatsOrShuffles() {
        // Starting on the last row, its end wraps playback to row 0.
        Phone.tap(activity, 2);
        play(seconds.get(at(2)) + 1);
        assertPlaying(at(0), true);

        // With repeat on, row 0's end restarts row 0 instead of moving on.
        Phone.click(activity, R.id.btnRepeat);
        assertEquals(R.mipmap.ic_repeat_on, Phone.image(activity, R.id.btnRepeat));
        play(seconds.get(at(0)) + 1);
        assertPlaying(at(0), true);
        assertEquals("00:02", Phone.text(activity, R.id.tvCurrentTime));

        // Turning shuffle on turns repeat off, as the repeat image shows.
        Phone.click(activity, R.id.btnShuffle);
        assertEquals(R.mipmap.ic_shuffle_on, Phone.image(activity, R.id.btnShuffle));
        assertEquals(R.mipmap.ic_repeat_off, Phone.image(activity, R.id.btnRepeat));
        play(seconds.get(at(0)));
        String shuffled = Phone.text(activity, R.id.tvTitle);
        // When other tracks exist, shuffle picks one other than the current track.
        assertNotEquals(at(0), shuffled);
        assertPlaying(shuffled, true);

        // Turning repeat on turns shuffle off, and the shuffled track then plays again.
        Phone.click(activity, R.id.btnRepeat);
        assertEquals(R.mipmap.ic_shuffle_off, Phone.image(activity, R.id.btnShuffle));
        play(seconds.get(shuffled));
        assertPlaying(shuffled, true);
    }

    @Test
    public void shuffleReplaysALoneTrackAndKeepsToTheListShown() throws Exception {
        // A fourth track alone in Solo is added after the first scan, given a duration, and picked
        // up by the rescan.
        Phone.audio(new File(storage.getRoot(), "Solo"), "four.mp3", 30);
        Phone.giveDurations(storage.getRoot());
        Phone.drawer(activity, R.id.rescan);
        activity = controller.get();
        Phone.drawer(activity, R.id.directories);
        Phone.tap(activity, "Solo");
        Phone.tap(activity, "four");
        Phone.click(activity, R.id.btnShuffle);
        // With shuffle on and only one track in the folder, the end replays that same track.
        play(31);
        assertEquals("four", Phone.text(activity, R.id.tvTitle));
        assertEquals(R.mipmap.ic_pause, Phone.image(activity, R.id.btnPlay));

        // an order of the four tracks of All Audio, then the three of Music
        Phone.click(activity, R.id.btnShuffle);
        Phone.drawer(activity, R.id.allAudio);
        Phone.click(activity, R.id.btnShuffle);
        Phone.drawer(activity, R.id.directories);
        Phone.tap(activity, "Music");
        int toasts = ShadowToast.shownToastCount();
        Phone.tap(activity, "one");
        // seconds has no entry for four, so if shuffle strayed outside Music's three tracks this
        // lookup would fail with a NullPointerException.
        for (int end = 0; end < 4; end++) {
            play(seconds.get(Phone.text(activity, R.id.tvTitle)) + 1);
        }
        // An unchanged toast count means every track played without an error.
        assertEquals("no error toast", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void theVolumeBarAndKeysSetTheMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) activity.findViewById(R.id.sbVolume)).setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume-up key adds one step, 4 to 6; one down gives 5, and the bar follows.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.sbVolume)).getProgress());
    }

    @Test
    public void aTrackLongerThanTheSettingResumesWhereItWasLeft() {
        // With "1" stored, the 90-second track two remembers its position while the 40-second
        // track three does not.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("audioPositionPref", "1").commit();
        Phone.tap(activity, row.get("two"));
        play(40);
        Phone.tap(activity, row.get("three"));
        play(10);
        // Tapping three again starts it at 00:00 despite the 10 s it had played.
        Phone.tap(activity, row.get("three"));
        assertEquals("00:00", Phone.text(activity, R.id.tvCurrentTime));

        Phone.tap(activity, row.get("two"));
        // Two resumes at the 40 s it had reached.
        assertEquals("00:40", Phone.text(activity, R.id.tvCurrentTime));
    }

    @Test
    public void unpluggingHeadphonesPauses() {
        Phone.tap(activity, row.get("two"));
        play(2);
        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast sent as audio output is about to
        // fall back to the speaker; the player pauses on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Phone.idle();
        assertPlaying("two", false);
        play(2);
        assertEquals("00:02", Phone.text(activity, R.id.tvCurrentTime));
    }

    @Test
    public void withPowerControlsAStopRightAfterAStartSkipsToTheNextTrack() throws Exception {
        // With the power setting off, a stop leaves the first track loaded.
        controller.pause().stop();
        assertPlaying(at(0), false);

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("powerControlsToggle", true).commit();
        controller.restart().resume();
        // More than a second passes between this resume and the stop, so this stop does not skip.
        Thread.sleep(1100); // onStop reads the wall clock
        controller.pause().stop();
        assertPlaying(at(0), false);

        // A stop with no wait after the start moves to row 1.
        controller.restart().resume().pause().stop();
        assertPlaying(at(1), false);
    }
}
