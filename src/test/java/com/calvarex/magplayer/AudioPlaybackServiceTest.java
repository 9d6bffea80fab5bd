/*
 * Drives AudioPlaybackService directly through onStartCommand, with two five-second files in a
 * temporary folder. Every MediaPlayer the shadow creates is recorded, so the last one in the list
 * is the service's current track. Its data source and playing state are checked after each start
 * intent.
 */
package com.calvarex.magplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A first start loads the "list" playlist; later "action" starts pause and resume it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void playsThePlaylistByStartCommands() throws Exception {
        // Five seconds become 80000 bytes, which giveDurations turns into 5000 ms of playable
        // length.
        File first = Phone.audio(storage.getRoot(), "first.mp3", 5);
        File second = Phone.audio(storage.getRoot(), "second.mp3", 5);
        // Without these durations the shadow MediaPlayer has no media info for the files and
        // cannot play them.
        Phone.giveDurations(storage.getRoot());
        List<MediaPlayer> players = new ArrayList<>();
        // The listener sees every player built from here on, so a new entry appears whenever the
        // service loads a track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ArrayList<String> list = new ArrayList<>(List.of(first.getPath(), second.getPath()));

        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        service.onStartCommand(new Intent().putStringArrayListExtra("list", list), 0, 1);
        // The first start loads the first path but leaves it paused.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(source(first), shadowOf(player).getDataSource());
        assertFalse(player.isPlaying());

        // As the assertions show, an action of "pause" starts the loaded player and an action of
        // "play" stops it.
        service.onStartCommand(new Intent().putExtra("action", "pause"), 0, 2);
        assertTrue(player.isPlaying());
        service.onStartCommand(new Intent().putExtra("action", "play"), 0, 3);
        assertFalse(player.isPlaying());

        service.onStartCommand(new Intent().putExtra("action", "pause"), 0, 4);
        // Six seconds outlast the 5000 ms track, so its end makes the service build a new player
        // for the second path and start it.
        Phone.idleFor(Duration.ofSeconds(6));
        MediaPlayer next = players.get(players.size() - 1);
        assertEquals(source(second), shadowOf(next).getDataSource());
        assertTrue(next.isPlaying());
    }

    private static DataSource source(File file) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
    }
}
