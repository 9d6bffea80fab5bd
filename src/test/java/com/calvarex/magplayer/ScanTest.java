/*
 * Robolectric tests of the startup scan. Each test places files in a fresh temporary folder,
 * starts MainActivity on that folder through the Phone helpers, and then reads the resulting
 * views. One test checks that audio in nested folders is listed and the first track is loaded but
 * paused; the other checks that storage without audio disables playing.
 */
package com.calvarex.magplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The scan lists every audio file and loads the first, paused. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void listsAudioOfNestedFoldersAndLoadsTheFirstPaused() throws Exception {
        File root = storage.getRoot();
        // Files sit one to three folders deep, and the last argument matches the durations
        // asserted below (90 gives "01:30"); notes.txt is not audio and is left out, so the total
        // is 3.
        Phone.audio(new File(root, "Music/Rock"), "Alpha.mp3", 90);
        Phone.audio(new File(root, "Music"), "Beta.m4a", 30);
        Phone.audio(new File(root, "Podcasts/2024/May"), "Gamma.wma", 60);
        Phone.audio(root, "notes.txt", 1);

        MainActivity activity = Phone.start(root, new Intent()).get();

        assertEquals("All Audio", Phone.text(activity, R.id.tvLocation));
        ListView list = Phone.list(activity);
        // Only rows the ListView has laid out are children, so this checks that each of those
        // shows its position over the total of three.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals((i + 1) + " / 3", Phone.text(list.getChildAt(i), R.id.fileNumber));
        }
        // The test does not fix the list order, so the names are compared sorted, while the title
        // and total time follow whichever name comes first.
        List<String> names = Phone.names(activity);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), Phone.sortedNames(activity));
        assertEquals(names.get(0), Phone.text(activity, R.id.tvTitle));
        assertEquals("# 1", Phone.text(activity, R.id.tvTitleIndex));
        String total = Map.of("Alpha", "01:30", "Beta", "00:30", "Gamma", "01:00").get(names.get(0));
        assertEquals(total, Phone.text(activity, R.id.tvTotalTime));
        // A play icon, not pause, shows that the first track is loaded but not playing.
        assertEquals(R.mipmap.ic_play, Phone.image(activity, R.id.btnPlay));
    }

    @Test
    public void storageWithoutAudioDisablesThePlayer() throws Exception {
        Phone.audio(storage.getRoot(), "readme.txt", 1);

        MainActivity activity = Phone.start(storage.getRoot(), new Intent()).get();

        // With nothing to play, the user gets a toast, the play button is disabled and the toolbar
        // menu keeps only the rescan item.
        assertEquals("There are no audio files on your device, please add audio files.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnPlay).isEnabled());
        Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(R.id.action_rescan, menu.getItem(0).getItemId());
    }
}
