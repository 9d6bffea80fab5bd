/*
 * Starts MainActivity once on a real folder named by the music system property, defaulting to a
 * "music" folder under the working directory. It prints the location label, each laid-out row's
 * number and name, and the loaded track's title, index and total time.
 */
package com.calvarex.magplayer;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: MainActivity on the audio files of the folder named by -Dmusic, placed as the
 * phone's external storage. Prints what the screen then shows; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class MagPlayerStart {

    @Test
    public void start() {
        File music = new File(System.getProperty("music", "music")).getAbsoluteFile();
        MainActivity activity = Phone.start(music, new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("Location: " + Phone.text(activity, R.id.tvLocation));
        ListView list = Phone.list(activity);
        // Only rows that populateItems laid out are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + Phone.text(list.getChildAt(i), R.id.fileNumber) + "  "
                    + Phone.text(list.getChildAt(i), R.id.textViewName));
        }
        System.out.println("Loaded: " + Phone.text(activity, R.id.tvTitle) + "  "
                + Phone.text(activity, R.id.tvTitleIndex) + "  "
                + Phone.text(activity, R.id.tvTotalTime));
    }
}
