/*
 * Exercises MainActivity's library features under Robolectric: folder browsing, playlist files,
 * multi-row selection modes, deleting and searching. Each test starts from four ten-second files,
 * two in Music/Rock, one in Music/Jazz and one at the storage root, scanned by Phone.start.
 * Playlists are plain files under the app's files dir in "playlists", one path per line, so tests
 * write them with playlistFile and check them by reading the lines back. Dialogs are reached
 * through ShadowDialog.getLatestDialog, so each step relies on the previous action having opened
 * the newest dialog.
 */
package com.calvarex.magplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Folders, playlists, selection, delete and search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * The four audio files, and an activity built anew for every test by start.
     */
    private File alpha, beta, gamma, delta;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        File root = storage.getRoot();
        alpha = Phone.audio(new File(root, "Music/Rock"), "alpha.mp3", 10);
        beta = Phone.audio(new File(root, "Music/Rock"), "beta.mp3", 10);
        gamma = Phone.audio(new File(root, "Music/Jazz"), "gamma.m4a", 10);
        // The .mp3, .m4a and .wma extensions all reach the scan, as the four-row All Audio list in
        // later tests shows.
        delta = Phone.audio(root, "delta.wma", 10);
        activity = Phone.start(root, new Intent()).get();
    }

    /**
     * Lays a playlist out as the app reads it: one path per line under files/playlists/name. With
     * no tracks it writes an empty file, which is an empty playlist.
     */
    private void playlistFile(String name, File... tracks) throws Exception {
        File dir = new File(activity.getFilesDir(), "playlists");
        dir.mkdirs();
        StringBuilder lines = new StringBuilder();
        for (File track : tracks) lines.append(track.getPath()).append('\n');
        Files.writeString(new File(dir, name).toPath(), lines);
    }

    /**
     * Callers must have just opened the playlist chooser, since this reads whichever dialog was
     * shown last.
     */
    private static ListView playlists() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.lvPlaylist);
    }

    @Test
    public void directoriesListFoldersWithCountsAndOpenTheirFiles() {
        Phone.drawer(activity, R.id.directories);
        ListView list = Phone.list(activity);
        Map<String, String> counts = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            counts.put(Phone.text(list.getChildAt(i), R.id.tvDirectoryName), Phone.text(list.getChildAt(i), R.id.tvDirectoryCount));
        }
        // Rock holds alpha and beta, Jazz holds gamma, and the temporary root holds delta under
        // its generated name. Music holds only folders and is not listed.
        assertEquals(Map.of("Rock", "2", "Jazz", "1", storage.getRoot().getName(), "1"), counts);

        Phone.tap(activity, "Rock");
        // Opening a folder labels the location with its full path and lists its tracks without
        // extensions.
        assertEquals("Directory: " + alpha.getParent(), Phone.text(activity, R.id.tvLocation));
        assertEquals(List.of("alpha", "beta"), Phone.sortedNames(activity));

        // Back from a folder's tracks returns to the three-row folder list instead of leaving the
        // activity.
        activity.onBackPressed();
        Phone.idle();
        assertEquals(3, Phone.list(activity).getChildCount());
        assertEquals("Rock", Phone.text(Phone.row(activity, "Rock"), R.id.tvDirectoryName));
    }

    /**
     * After a rejected name the latest dialog still has this input field, so the test can retry at
     * once.
     */
    private void typePlaylistName(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput)).setText(name);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void playlistsAreCreatedOpenedRenamedAndDeleted() throws Exception {
        Phone.drawer(activity, R.id.getPlaylist);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddPlaylist).performClick();
        // An empty name is refused with a toast and creates no file.
        typePlaylistName("");
        assertEquals("Playlist name is invalid, please enter a valid name", ShadowToast.getTextOfLatestToast());
        typePlaylistName("Road");
        assertTrue(new File(activity.getFilesDir(), "playlists/Road").exists());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddPlaylist).performClick();
        // A name already on disk is refused too; the negative button then dismisses the dialog.
        typePlaylistName("Road");
        assertEquals("Playlist with this name already exists, please enter another name", ShadowToast.getTextOfLatestToast());
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);

        Phone.drawer(activity, R.id.getPlaylist);
        // Opening the empty playlist shows its name as the location and no rows.
        Phone.pick(playlists(), "Road");
        assertEquals("Playlist: Road", Phone.text(activity, R.id.tvLocation));
        assertEquals(List.of(), Phone.names(activity));

        Phone.drawer(activity, R.id.getPlaylist);
        ListView rows = playlists();
        // populateItems lays the rows out so that each row's edit and delete buttons exist as
        // child views; row 0 is the only playlist.
        org.robolectric.Shadows.shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.btnEditPlaylist).performClick();
        Phone.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRenamePlaylist)).setText("Trip");
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        // Renaming moves the file, so only Trip is left in the folder.
        assertEquals(List.of("Trip"), List.of(new File(activity.getFilesDir(), "playlists").list()));

        rows = playlists();
        org.robolectric.Shadows.shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.btnDeletePlaylist).performClick();
        Phone.idle();
        // Delete asks first, and only the positive answer removes the file.
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(activity.getFilesDir(), "playlists").list().length);
    }

    @Test
    public void rowsAreAddedToAPlaylistOnceFromTheirMenuOrBySelection() throws Exception {
        playlistFile("Road");
        // The row menu opens the chooser, and picking Road writes gamma's path into it.
        Phone.rowMenu(activity, "gamma", "Add to playlist");
        Phone.pick(playlists(), "Road");
        assertEquals(List.of(gamma.getPath()), Phone.playlist(activity, "Road"));

        // The toolbar item switches the list into selection mode with a checkbox per row; OK then
        // opens the chooser.
        Phone.toolbar(activity, R.id.add_to_playlist);
        Phone.tick(activity, "alpha", "beta");
        Phone.click(activity, R.id.btnOK);
        // the chooser closed, OK opens it again
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        Phone.click(activity, R.id.btnOK);
        Phone.pick(playlists(), "Road");
        // Three lines: gamma from before, then alpha and beta.
        assertEquals(3, Phone.playlist(activity, "Road").size());

        Phone.toolbar(activity, R.id.add_to_playlist);
        // Select all ticks all four rows, yet Road ends with four lines, so paths already in it
        // are not written twice.
        Phone.click(activity, R.id.cbSelectAll);
        Phone.click(activity, R.id.btnOK);
        Phone.pick(playlists(), "Road");
        List<String> lines = Phone.playlist(activity, "Road");
        assertEquals(Set.of(alpha.getPath(), beta.getPath(), gamma.getPath(), delta.getPath()), new HashSet<>(lines));
        assertEquals(4, lines.size());

        // a row's pick, its chooser closed, is not added when a playlist is opened later
        playlistFile("Trip");
        Phone.rowMenu(activity, "gamma", "Add to playlist");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        Phone.drawer(activity, R.id.getPlaylist);
        Phone.pick(playlists(), "Trip");
        // The gamma pick was dropped when its chooser closed, so Trip stays empty.
        assertEquals(List.of(), Phone.playlist(activity, "Trip"));
    }

    @Test
    public void anOpenPlaylistTakesFromAllAudioAndGivesBack() throws Exception {
        playlistFile("Road", alpha, beta);
        Phone.drawer(activity, R.id.getPlaylist);
        Phone.pick(playlists(), "Road");
        assertEquals(List.of("alpha", "beta"), Phone.names(activity));

        // Inside an open playlist, add_from_playlist lists all four audio files to choose from.
        Phone.toolbar(activity, R.id.add_from_playlist);
        assertEquals(4, Phone.names(activity).size());
        Phone.tick(activity, "gamma");
        Phone.click(activity, R.id.btnOK);
        // The chosen track is appended after the playlist's own tracks, keeping their order.
        assertEquals(List.of("alpha", "beta", "gamma"), Phone.names(activity));

        Phone.toolbar(activity, R.id.remove_from_playlist);
        Phone.tick(activity, "alpha");
        Phone.click(activity, R.id.btnOK);
        // Removing rewrites the file without alpha while the other lines keep their order.
        assertEquals(List.of(beta.getPath(), gamma.getPath()), Phone.playlist(activity, "Road"));

        // The row menu removes a single track from both the file and the shown rows.
        Phone.rowMenu(activity, "beta", "Remove from playlist");
        assertEquals(List.of(gamma.getPath()), Phone.playlist(activity, "Road"));
        assertEquals(List.of("gamma"), Phone.names(activity));
    }

    @Test
    public void deletedFilesLeaveStorageTheListsAndEveryPlaylist() throws Exception {
        playlistFile("Road", alpha, beta, gamma);
        // With deleteConfirmation unset, a row's Delete removes the file at once; the last test
        // shows the asking case.
        Phone.rowMenu(activity, "delta", "Delete");
        assertFalse(delta.exists());
        assertEquals(List.of("alpha", "beta", "gamma"), Phone.sortedNames(activity));

        // Deleting a ticked selection asks for confirmation even with the setting unset.
        Phone.toolbar(activity, R.id.action_delete);
        Phone.tick(activity, "alpha", "beta");
        Phone.click(activity, R.id.btnOK);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(alpha.exists() || beta.exists());
        assertTrue(gamma.exists());
        // Deleted paths are stripped from every playlist file, leaving only gamma in Road.
        assertEquals(List.of(gamma.getPath()), Phone.playlist(activity, "Road"));
        Phone.drawer(activity, R.id.allAudio);
        assertEquals(List.of("gamma"), Phone.names(activity));
    }

    @Test
    public void aFileDeletedInAFolderLeavesAllAudio() {
        Phone.drawer(activity, R.id.directories);
        Phone.tap(activity, "Rock");
        Phone.rowMenu(activity, "beta", "Delete");
        assertEquals(List.of("alpha"), Phone.names(activity));

        Phone.drawer(activity, R.id.allAudio);
        // The delete from the Rock folder also removed beta from All Audio.
        assertEquals(List.of("alpha", "delta", "gamma"), Phone.sortedNames(activity));
    }

    @Test
    public void searchFiltersRowsAsTypedAndATappedResultPlays() {
        Phone.toolbar(activity, R.id.action_search);
        SearchView search = activity.findViewById(R.id.search);
        // Without a submit the list filters as typed; "ta" matches beta and delta anywhere in the
        // name.
        search.setQuery("ta", false);
        Phone.idle();
        assertEquals(List.of("beta", "delta"), Phone.sortedNames(activity));
        // Matching ignores case, so "DEL" still finds delta.
        search.setQuery("DEL", false);
        Phone.idle();
        assertEquals(List.of("delta"), Phone.names(activity));

        // Tapping a filtered row plays that file, and the list then shows all four rows again.
        Phone.tap(activity, "delta");
        assertEquals("delta", Phone.text(activity, R.id.tvTitle));
        assertEquals(R.mipmap.ic_pause, Phone.image(activity, R.id.btnPlay));
        assertEquals(4, Phone.names(activity).size());
    }

    @Test
    public void theSettingsScreenSetsEachKeyAndDeleteConfirmationMakesARowsDeleteAskFirst() throws Exception {
        // The settings item starts UserSettingActivity by intent, so the test builds that screen
        // from the recorded intent.
        Phone.drawer(activity, R.id.settings);
        Intent settings = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        UserSettingActivity screen = org.robolectric.Robolectric.buildActivity(UserSettingActivity.class, settings).setup().get();
        ListView options = screen.getListView();
        org.robolectric.Shadows.shadowOf(options).populateItems();
        // Rows 0 and 1 toggle the two boolean preferences on, and row 2 opens the edit dialog of
        // audioPositionPref, which the next two lines fill and confirm.
        options.performItemClick(options.getChildAt(0), 0, 0);
        options.performItemClick(options.getChildAt(1), 1, 1);
        options.performItemClick(options.getChildAt(2), 2, 2);
        ((android.preference.EditTextPreference) screen.findPreference("audioPositionPref")).getEditText().setText("2");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(stored.getBoolean("deleteConfirmation", false) && stored.getBoolean("powerControlsToggle", false));
        assertEquals("2", stored.getString("audioPositionPref", null));

        // Alpha goes into Road before the deletes and must come through them untouched.
        playlistFile("Road");
        Phone.toolbar(activity, R.id.add_to_playlist);
        Phone.tick(activity, "alpha");
        Phone.click(activity, R.id.btnOK);
        Phone.pick(playlists(), "Road");

        Phone.rowMenu(activity, "delta", "Delete");
        // With deleteConfirmation on, a row's Delete now asks, and Cancel keeps the file.
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(delta.exists());
        Phone.rowMenu(activity, "delta", "Delete");
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(delta.exists());
        assertTrue(alpha.exists());
        assertEquals(List.of("alpha", "beta", "gamma"), Phone.sortedNames(activity));
    }
}
