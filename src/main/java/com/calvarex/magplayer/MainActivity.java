/*
 * Runs a single-screen audio player. On start it scans external storage for .mp3, .m4a and .wma
 * files, lists them, and plays them through a MediaPlayer held in mp. Besides the full list, it
 * offers per-folder lists and text-file playlists kept in the app's files directory. Every view
 * shares mediaArrayPath, whose indexes match the rows in mediaArrayBundle and mediaIndex, so any
 * code that edits that list rebuilds the rows through initializeMediaArray. Playback goes through
 * playTrack, which loads the track at mediaIndex and, for long tracks, seeks to a position saved
 * per file; the updateTime runnable then polls the player every 100 ms to drive the time label and
 * seek bar. A set of boolean mode flags decides which toolbar menu, list and OK-button action are
 * active, and each must be set before the view change that reads it. On exit, sleep-timer expiry
 * or rescan, the state is written to plain-text files that restoreApplicationState reads back
 * after the next scan.
 */
package com.calvarex.magplayer;

import android.Manifest;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;


/**
 * Implements the search box listener for the search layout that onOptionsItemSelected swaps in. It
 * also implements the drawer item listener, which is attached to the drawer only inside enableUI
 * and onNavigationItemSelected, so drawer items respond once a list has been enabled.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, NavigationView.OnNavigationItemSelectedListener {


    /**
     * Shared formatter for every time label. Its convert method writes scratch values into the
     * formatter's own fields, and every caller in this class runs on the main thread.
     */
    private TimeConverter timeConverter;

    public Intent playbackServiceIntent;

    private static final String TAG = "TAG";

    //Layout Variables
    private Toolbar toolbar;
    private ImageButton btnRewind;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnTimerOff;
    private ImageButton btnCloseTimer;

    private ImageButton btnForward;
    private ImageButton btnPlay;
    private ImageButton btnShuffle;
    private ImageButton btnRepeat;
    private DrawerLayout drawer;
    /**
     * Replaced each time displayPlaylists builds a dialog; it reads playlistBundle, which that
     * method fills from the playlists folder.
     */
    private PlaylistsAdapter playlistAdapter;
    private ProgressBar pbMediaList;
    private TextView tvTitle;
    private SeekBar mediaProgressBar;
    private TextView tvCurrentTimer;
    /**
     * List view of the most recent playlist dialog. PlaylistsAdapter's delete and rename buttons
     * call getPositionForView on it to find the tapped row, so it must belong to the dialog that
     * is showing.
     */
    private ListView playlistListView;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvTitleIndex;
    private TextView tvInstructions;
    private AudioManager audioManager;
    private SeekBar sbVolume;
    private TextView tvLocation;
    /**
     * Frame animation taken from ivCircleAnim's background. The play button and list taps restart
     * it, and updateTime restarts it whenever it sits on its last frame.
     */
    private AnimationDrawable audioAnim;
    private Handler animHandler;
    private ListView lvTimerDialog;
    private SearchView editsearch;
    private ImageButton closeSearch;
    private ImageView ivContextMenu;

    private ImageView ivCircleAnim;
    private ImageButton ibAdInternal;
    private CheckBox cbDelete;

    private AdRequest adRequest;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * Reassigned whenever getCheckOptionView, getDefaultView or the search view replace the
     * content of llMediaList, since each of them inflates a fresh list. Code must read this field
     * after such a call, not a copy taken before it.
     */
    private ListView lvMediaList;


    /**
     * Adds nothing to the saved Bundle. The track, folder or playlist and the position survive
     * instead through the files written by saveAppLocationState and saveAudioPosition.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This activity itself, used as the Context for toasts, dialogs, adapters and the files
     * directory.
     */
    private final Context context = this;


    /**
     * The player used by the screen. It is null until the scan loads a track and again after
     * disableUI. Each track change releases the old instance and creates a new one with
     * MediaPlayer.create, which returns null when the file cannot be prepared.
     */
    private MediaPlayer mp;
    /**
     * Main-thread handler that drives updateTime. Removing updateTime from it is how pause, seek
     * and track changes stop the 100 ms polling.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs only updateTimer, the sleep-timer countdown.
     */
    private Handler mTimerHandler = new Handler();
    private int currentTime = 0; //current position of the audio in miliseconds
    private int totalTime = 0; //total time duration of the audio
    private int forwardTime = 10000; //# seconds to fast forward (in ms)
    private int rewindTime = 10000; //# seconds to fast rewind (in ms)
    /**
     * Labels for the long-press and row-menu dialog. The list is refilled on each open, and a
     * tapped entry is found by comparing its text, so these labels and the handlers' string checks
     * must match.
     */
    private ArrayList<String> contextMenuItems = new ArrayList<String>();
    /**
     * The list currently shown and played: every scanned path, one folder's files or one
     * playlist's lines. Its indexes match the rows in mediaArrayBundle and mediaIndex. getAllAudio
     * replaces this object with a new list, while playlistFileReader and the folder readers refill
     * the same one.
     */
    private ArrayList<String> mediaArrayPath = new ArrayList<>();
    /**
     * Copy of every path found by the scan, kept so getAllAudio can rebuild the full view after a
     * folder or playlist view. Deletions remove entries from it by path.
     */
    private ArrayList<String> allAudioMediaArrayPath = new ArrayList<>();
    /**
     * Paths of folders that hold audio. walkDir adds a folder once per audio file, and
     * onPostExecute collapses repeats through a HashSet, so the order afterwards follows HashSet
     * iteration. A folder row's position is used as an index into this list, so it must stay in
     * step with directoryBundle.
     */
    private ArrayList<String> directoryArray = new ArrayList<>();

    private static final String TEST1 = "TEST1";
    private static final String options = "options";

    /**
     * Index into mediaArrayPath of the loaded track. Next, completion and the power-button skip
     * may push it to mediaArrayPath.size(); playTrack wraps that to 0 when shuffle is off.
     */
    private int mediaIndex; //index of current media file

    private MediaListAdapter adapter;

    /**
     * Leading number of the chosen timer label, for example 30 from a label that starts with 30.
     */
    private int currentTimerValue;

    /**
     * Repeat and shuffle are kept exclusive: turning one on in its button handler turns the other
     * off and swaps both icons.
     */
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    /**
     * Set by the completion listener and by the error paths. It makes playTrack take its
     * start-playing branch even though the old player has stopped, and playTrack clears it in that
     * branch.
     */
    private boolean isCompleted = false;
    private ExtensionFilter extensionFilter = new ExtensionFilter();
    /**
     * Rows for the list, one per entry of mediaArrayPath. The same list object is handed to each
     * MediaListAdapter, and the search filter edits it in place, so during a search it holds only
     * the matching rows.
     */
    private ArrayList<MediaArrayBundle> mediaArrayBundle = new ArrayList<>();
    /**
     * Rows that matched the latest search text. Each new MediaListAdapter clears it, and the list
     * tap handler reads it to map a tapped search row back to a path.
     */
    private ArrayList<MediaArrayBundle> searchViewBundle = new ArrayList<>();
    private ArrayList<PlaylistBundle> playlistBundle = new ArrayList<>();
    private ArrayList<DirectoryArrayBundle> directoryBundle = new ArrayList<>();
    /**
     * Paths picked for the current bulk action: ticked rows in the selection view, or the one row
     * chosen from a row menu. Delete, add-to-playlist and remove-from-playlist all read it and
     * then consume it.
     */
    private ArrayList<String> checkValues = new ArrayList<>();
    /**
     * Folder whose files are listed while directoriesModeToggle is set; getDirectoryAudio lists it
     * again.
     */
    private String currentDirectory;
    /**
     * Name of the open playlist, which is also its file name in the playlists folder under the
     * app's files directory.
     */
    private String currentPlaylist;

    private boolean createPlaylistToggle = false;
    private boolean getPlaylistToggle = false;

    /**
     * Every custom Dialog this class creates is added here so that closeDialogs can dismiss the
     * ones still showing. Entries are not removed.
     */
    private Vector<Dialog> dialogs = new Vector<>();

    /**
     * True while one folder's files are listed. The back button then returns to the folder list,
     * and saveAppLocationState records the folder.
     */
    private boolean directoriesModeToggle;

    private String dialogMessage = null;
    private boolean addFromPlaylistToggle = false;
    /**
     * Whichever of deleteFilesToggle, addToPlaylistToggle, addFromPlaylistToggle and
     * removeFromPlaylistToggle is set decides the selection view's instruction text and what its
     * OK and cancel buttons do. onOptionsItemSelected sets one and clears the others.
     */
    private boolean addToPlaylistToggle;
    /**
     * True while a playlist's lines are the list. It selects the playlist toolbar, the
     * remove-from-playlist row menu, and the Playlist record in saveAppLocationState.
     */
    private boolean playlistModeToggle;
    /**
     * First visible row as last recorded by the scroll listener. Every adapter rebuild calls
     * setSelection with it, so the list keeps its scroll position.
     */
    private int currentListViewPosition = 0;
    private boolean deleteFilesToggle = false;
    /**
     * True while the list shows folder rows, so a row tap opens that folder instead of playing a
     * track.
     */
    private boolean directoryListToggle = false;
    /**
     * Read by MediaListAdapter's constructor: when set, the new adapter ticks every row and adds
     * every path to checkValues.
     */
    private boolean selectAllToggle = false;
    private boolean removeFromPlaylistToggle = false;
    /**
     * Set after a select-all, so the next adapter built with selectAllToggle off unticks every row
     * and empties checkValues once.
     */
    private boolean unselectAllToggle = false;
    /**
     * Tells the search filter to rebuild the rows from mediaArrayPath and take a fresh unfiltered
     * copy before its next match. It is set again whenever search closes.
     */
    private boolean initToggle = true;
    /**
     * True while the search layout is shown. List positions then refer to the filtered rows and
     * are mapped back to mediaArrayPath by matching names.
     */
    private boolean searchToggle = false;
    /**
     * Index into mediaArrayPath of the row that a long-press or row-menu action works on, after
     * any search mapping.
     */
    private int realPosition;
    /**
     * Set in onCreate when the app was opened to view one file. onPostExecute then replaces the
     * scanned list with that file and plays it.
     */
    private boolean intentToggle = false;
    private String intentData = null;
    /**
     * Play order used by shuffle: a permutation of 0..n-1 over mediaArrayPath, read one slot at a
     * time.
     */
    private ArrayList<Integer> mediaArrayPathShuffled = new ArrayList<>();
    /**
     * Next slot of mediaArrayPathShuffled to read. A value equal to the list size makes the next
     * shuffle call reshuffle.
     */
    private int shuffleIncrement = 0;
    private boolean timerToggle = false;
    /**
     * Sleep-timer time left, in milliseconds; updateTimer takes 1000 from it on each run.
     */
    private long convertedTimer = 0;
    /**
     * From settings: when true, a single-row delete asks first through confirmationDialog.
     */
    private boolean deleteConfirmation;
    /**
     * From settings: enables the quick stop-after-start skip in onStop.
     */
    private boolean powerControlsToggle;
    private SharedPreferences sharedPreferences;
    /**
     * Settings text giving, in minutes, how long a track must be before its position is saved and
     * restored.
     */
    private String audioStartPosition;
    /**
     * True while the loaded track is longer than audioPositionConverted. It gates the guarded
     * saveAudioPosition calls; saveAudioPosition clears it, and the next load of a long track sets
     * it again.
     */
    private boolean audioPositionToggle = false;
    /**
     * audioStartPosition in milliseconds: the threshold that playTrack and the list tap compare
     * totalTime against.
     */
    private long audioPositionConverted;
    private boolean deletePlaylistToggle;
    private String positionTracker = null;
    /**
     * True while the selection layout with checkboxes replaces the list. getView inflates the
     * checkbox row layout then, and back leaves that layout.
     */
    private boolean optionViewToggle = false;
    /**
     * Name of the toolbar menu to inflate. Each setter calls invalidateOptionsMenu so that
     * onCreateOptionsMenu reads the new name.
     */
    private String toolbarMenu;
    /**
     * Time of the last onStart in milliseconds, compared in onStop.
     */
    private long timeTracker;
    /**
     * Set by restoreApplicationState so the next playTrack seeks to the session's saved
     * currentTime instead of starting at 0. playTrack clears it after use.
     */
    private boolean restoreAppStateToggle = false;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Without a
     * strong reference the listener could be collected, and settings changes would stop reaching
     * getUserSettings.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Pauses playback on the becoming-noisy broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private AudioStreamReceiver audioStreamReceiver;


    /**
     * Looks up the file path for a content URI through the MediaStore DATA column of the first
     * row. Any failure is logged and returns null: a null cursor, a missing column, or an empty
     * result where moveToFirst fails and getString throws. The cursor is closed in every case.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Setup runs in this order: read a view intent, inflate and bind the views, check storage
     * permission and then start the background scan or request permission, register the headphone
     * receiver, and load settings. The playback controls get their listeners later, in the scan's
     * onPostExecute, once a track is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For a view intent with data, the URI's file path is kept for onPostExecute, which plays
        // it after the scan has built the list.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Intent mIntent = getIntent();
            if (Intent.ACTION_VIEW.equals(mIntent.getAction()) && mIntent.getData() != null) {

                intentToggle = true;
                intentData = getRealPathFromUri(context, mIntent.getData());
            }
        }

        // Resolve the layout to inflate based on the configuration
        int layoutToInflate;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutToInflate = R.layout.activity_main;
        } else {
            layoutToInflate = R.layout.activity_main;
        }

        setContentView(layoutToInflate);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);

        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnPlay = findViewById(R.id.btnPlay);
        btnForward = findViewById(R.id.btnForward);
        btnRewind = findViewById(R.id.btnRewind);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitleIndex = findViewById(R.id.tvTitleIndex);
        mediaProgressBar = findViewById(R.id.mediaProgressBar);
        btnShuffle = findViewById(R.id.btnShuffle);
        btnRepeat = findViewById(R.id.btnRepeat);
        sbVolume = findViewById(R.id.sbVolume);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        pbMediaList = findViewById(R.id.pbMediaList);
        lvMediaList = findViewById(R.id.lvMediaList);
        cbDelete = findViewById(R.id.cbDelete);
        ivContextMenu = findViewById(R.id.ivContextMenu);

        timeConverter = new TimeConverter();

        // Bound to mediaArrayBundle, which is still empty here. This field adapter keeps that list
        // object for its whole life and is the one that onQueryTextChange filters.
        adapter = new MediaListAdapter(this, mediaArrayBundle);

        lvMediaList.setAdapter(adapter);
        lvMediaList.setSelection(currentListViewPosition);
        lvMediaListScrollListener();

        // Makes the hardware volume keys act on the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation icon; enableUI builds the same toggle again
        // later.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setSelected(false);
        navigationView.setItemIconTintList(null);


        PackageManager pm = context.getPackageManager();
        // Checks whether the package holds the write permission at this moment; on API 23 and
        // above it can be absent even though it is declared.
        int hasPerm = pm.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getPackageName());

        tvLocation = findViewById(R.id.tvLocation);
        ivCircleAnim = findViewById(R.id.ivCircleAnim);
        ibAdInternal = findViewById(R.id.ibInternalAd);


        // Without the permission, requestPermission asks for it and the scan starts from
        // onRequestPermissionsResult; with it, the scan starts now.
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            AsyncTaskInitializeData asyncTaskInitializeData = new AsyncTaskInitializeData();
            asyncTaskInitializeData.execute();
        }

        // ACTION_AUDIO_BECOMING_NOISY is broadcast when audio is about to move from headphones to
        // the speaker.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        audioStreamReceiver = new AudioStreamReceiver();
        registerReceiver(audioStreamReceiver, intentFilter);

        ivCircleAnim.setBackgroundResource(R.drawable.audio_anim);
        audioAnim = (AnimationDrawable) ivCircleAnim.getBackground();


        ivCircleAnim = findViewById(R.id.ivCircleAnim);
        ivCircleAnim.setBackgroundResource(R.drawable.audio_anim);
        audioAnim = (AnimationDrawable) ivCircleAnim.getBackground();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any changed setting reloads all of them.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                getUserSettings();

            }
        };

        sharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);

        getUserSettings();

    }

    /**
     * Acquires a partial wake lock, which keeps the CPU running with the screen off. The lock
     * object is held only in a local variable.
     */
    private void wakeLock() {
        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();
    }


    /**
     * Copies the three settings into fields. An empty position setting is written back as 6 and
     * read again, so the parse below gets a number; for example, 6 becomes 360,000 ms in
     * audioPositionConverted.
     */
    private void getUserSettings() {
        deleteConfirmation = sharedPreferences.getBoolean("deleteConfirmation", false);
        powerControlsToggle = sharedPreferences.getBoolean("powerControlsToggle", false);
        audioStartPosition = sharedPreferences.getString("audioPositionPref", "6");
        if (audioStartPosition.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("audioPositionPref", "6");
            editor.commit();
            audioStartPosition = sharedPreferences.getString("audioPositionPref", "6");
        }
        audioPositionConverted = TimeUnit.MINUTES.toMillis(Integer.parseInt(audioStartPosition));
    }

    /**
     * Builds the system context menu for the media list. The header is the file name at the
     * pressed position, and each entry of R.array.menu gets its index as both id and order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (v.getId() == R.id.lvMediaList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            File file = new File(mediaArrayPath.get(info.position));
            menu.setHeaderTitle(file.getName());
            String[] menuItems = getResources().getStringArray(R.array.menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * Replaces the list's scroll listener. The position seen during scrolling is stored in
     * currentListViewPosition only when the scroll state changes, as when scrolling starts or
     * stops, so rebuilt adapters can scroll back to it.
     */
    public void lvMediaListScrollListener() {


        lvMediaList.setOnScrollListener(new AbsListView.OnScrollListener() {

            int mCurrentPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentListViewPosition = mCurrentPosition;
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                mCurrentPosition = firstVisibleItem;
            }

        });

    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens on each text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filters the rows held by the activity's adapter field, then sets that adapter on the
        // current list, which may be a list inflated with the search layout that was showing
        // another adapter.
        adapter.filter(newText);
        lvMediaList.setAdapter(adapter);
        return false;
    }

    private void prepareRawData() {
    }

    private void transferRawData(int id, String path) throws IOException {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * Volume keys are handled here so the volume bar follows the change. Returning true consumes
     * the key. FLAG_REMOVE_SOUND_AND_VIBRATE without FLAG_SHOW_UI changes the level without
     * showing the system volume panel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent pEvent) {

        boolean rVal = false;
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        switch (pEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // The bar is set from the level read before the adjust, plus one; SeekBar clamps
                // the value to 0..max, so at full volume it stays at max. When the value changes,
                // this also fires the bar's listener from volumeControls, which sets the stream to
                // that same level.
                sbVolume.setProgress(currentVolume + 1);
                rVal = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                sbVolume.setProgress(currentVolume - 1);
                rVal = true;
                break;
            // Other keys go to the default handling.
            default: rVal = super.onKeyDown(keyCode,pEvent);
                break;
        }
        return rVal;
    }

    /**
     * Sets a completion listener on the current mp. A newly created player has none, so every path
     * that creates mp calls this again.
     */
    private void mpOnCompletionListener() {


        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {

                // The reset comes before the save below, so a long track that played to its end
                // records position 0 and starts from the top next time.
                currentTime = 0;
                mediaProgressBar.setProgress(currentTime);

                if (audioPositionToggle) {
                    saveAudioPosition();
                }


                if (mediaArrayPath.size() > 0) {


                    isCompleted = true;
                    // Repeat reloads the same index.
                    if (isRepeat) {
                        playTrack(mediaIndex);
                    } else if (isShuffle) {
                        if (isShuffle) {
                            playTrack(mediaIndex);
                        } else {

                            mediaIndex++;
                            playTrack(mediaIndex);
                        }
                    } else {

                        // Advances with wrap-around. With 3 tracks and index 2, the index becomes
                        // 3, which playTrack resets to 0 because shuffle is off.
                        if (mediaIndex <= mediaArrayPath.size() - 1) {
                            mediaIndex = mediaIndex + 1;
                            playTrack(mediaIndex);
                        } else {
                            mediaIndex = 0;
                            playTrack(mediaIndex);
                        }
                    }
                } else playTrack(mediaIndex);
            }
        });
    }

    /**
     * Syncs the volume bar with the music stream: the maximum comes from the stream, and the
     * progress from the current level, which is written back unchanged. Dragging then sets the
     * stream level directly with flags 0, so no system volume panel appears.
     */
    private void volumeControls() {
        sbVolume.setMax(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC));
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(audioManager.STREAM_MUSIC, currentVolume, 0);
        sbVolume.setProgress(currentVolume);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }


    /**
     * Returns the next index from mediaArrayPathShuffled, reading the slots in order through
     * shuffleIncrement. After all n slots are read, the list is reshuffled and slot 0 is returned
     * without being consumed. The next call compares slot 0 with the current track and skips it
     * when they match. Example with n = 3, order [2,0,1] and track 2 playing: slot 0 is skipped
     * and 0 is returned, then 1, then the list is reshuffled. A skip of the last unread slot
     * reshuffles too, so a lone track plays again. The list is filled in btnShuffleListener with
     * the indexes 0..n-1, and here again when the list shown has another size.
     */
    private int shuffle(int pMediaIndex) {

        int mMediaIndex = pMediaIndex;

        // When the list has changed size since the order was built, it is refilled in plain order
        // and shuffleIncrement is set to the size. The same call then falls through to the
        // reshuffle branch below.
        if (mediaArrayPathShuffled.size() != mediaArrayPath.size()) {
            mediaArrayPathShuffled.clear();
            for (int i = 0; i < mediaArrayPath.size(); i++) {
                mediaArrayPathShuffled.add(i);
            }
            shuffleIncrement = mediaArrayPath.size();
        }

        // skip the entry if it is the track that just played
        if (shuffleIncrement < mediaArrayPath.size() && mMediaIndex == mediaArrayPathShuffled.get(shuffleIncrement)) {
            shuffleIncrement++;

        }

        if (shuffleIncrement < mediaArrayPath.size()) {

            mMediaIndex = mediaArrayPathShuffled.get(shuffleIncrement);
            shuffleIncrement++;
        } else {
            shuffleIncrement = 0;
            Collections.shuffle(mediaArrayPathShuffled);
            for (int i = 0; i < mediaArrayPath.size(); i++) {
            }
            mMediaIndex = mediaArrayPathShuffled.get(shuffleIncrement);
        }
        return mMediaIndex;
    }

    private void mediaIndexValidation(int pMediaIndex) {

        if (pMediaIndex >= mediaArrayPath.size()) {
        }
    }


    /**
     * Works on the field mediaIndex, so callers set it before the call. It saves the old track's
     * position, picks the index (shuffle or wrap), then rebuilds mp. If nothing is playing and no
     * track has just completed, the new track is loaded paused; otherwise it starts. A failure
     * while loading shows an error toast and moves on to the next track. An empty list disables
     * the controls.
     */
    private void playTrack(int pMediaIndex) {


        // Runs while mediaIndex still points at the old track, because saveAudioPosition files the
        // position under that track's name.
        if (audioPositionToggle) {

            saveAudioPosition();
        }


        if (mediaArrayPath.size() > 0) {

            try {
                // Shuffle replaces mediaIndex with the next index from the play order. Otherwise
                // an index past the end, as left by next or by completion, wraps to 0.
                if (isShuffle) {

                    mediaIndex = shuffle(mediaIndex);

                } else if (mediaIndex >= mediaArrayPath.size()) mediaIndex = 0;

                // Paused case: the old player is stopped and released, and the new track is loaded
                // without being started, so the screen shows it ready to play.
                if (!mp.isPlaying() && !isCompleted) {

                    ivCircleAnim.clearAnimation();
                    btnPlay.setImageResource(R.mipmap.ic_play);
                    mp.stop();
                    mHandler.removeCallbacks(updateTime);
                    if (mp != null) mp.release();

                    // create returns null for a file that cannot be prepared; the getDuration call
                    // below then throws, and the catch moves on to the next track.
                    mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));

                    File file = new File(mediaArrayPath.get(mediaIndex));
                    String title = extensionFilter.extFilter(file.getName());
                    tvTitle.setText(title);
                    tvTitleIndex.setText("# " + (mediaIndex + 1));
                    totalTime = mp.getDuration();
                    tvTotalTime.setText(timeConverter.convert(totalTime));
                    mpOnCompletionListener();

                    // After restoreApplicationState, currentTime holds the position saved in the
                    // last session. It is applied once and the flag is cleared. The bar takes this
                    // track's maximum first, so the position is not cut to the last track's length.
                    if (restoreAppStateToggle) {
                        int savedTime = currentTime;
                        mediaProgressBar.setMax(totalTime);
                        mp.seekTo(savedTime);
                        mediaProgressBar.setProgress(savedTime);
                        restoreAppStateToggle = false;
                    } else currentTime = mp.getCurrentPosition();

                    mediaProgressBar.setMax(totalTime);

                    mHandler.removeCallbacks(updateTime);

                    // Tracks longer than the setting resume from the position saved for them. With
                    // the default 6 minutes, a 10-minute track seeks to its saved time, while a
                    // 4-minute track clears audioPositionToggle, so the guarded saves on track
                    // changes skip it.
                    if (totalTime > audioPositionConverted) {
                        audioPositionToggle = true;

                        currentTime = (int) restoreAudioPosition(file);

                        mp.seekTo(currentTime);
                        mediaProgressBar.setProgress(currentTime);
                    } else audioPositionToggle = false;
                } else {
                    // Playing or just-completed case: the new track is loaded, started and polled,
                    // and isCompleted is cleared.
                    isCompleted = false;
                    btnPlay.setImageResource(R.mipmap.ic_pause);
                    mp.stop();
                    mHandler.removeCallbacks(updateTime);
                    if (mp != null) mp.release();

                    mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));

                    File file = new File(mediaArrayPath.get(mediaIndex));
                    String title = extensionFilter.extFilter(file.getName());
                    tvTitle.setText(title);
                    tvTitleIndex.setText("# " + (mediaIndex + 1));

                    if (restoreAppStateToggle) {
                        mp.seekTo(currentTime);
                        mediaProgressBar.setProgress(currentTime);
                        restoreAppStateToggle = false;
                    } else {
                        currentTime = mp.getCurrentPosition();
                        mp.seekTo(0);
                    }

                    tvCurrentTime.setText(timeConverter.convert(currentTime));
                    totalTime = mp.getDuration();
                    tvTotalTime.setText(timeConverter.convert(totalTime));
                    mediaProgressBar.setMax(totalTime);

                    // Playback starts first; for a long track the saved-position seek below then
                    // moves it.
                    mp.start();
                    mpOnCompletionListener();

                    if (totalTime > audioPositionConverted) {
                        audioPositionToggle = true;

                        currentTime = (int) restoreAudioPosition(file);

                        mp.seekTo(currentTime);
                        mediaProgressBar.setProgress(currentTime);
                    } else
                        audioPositionToggle = false;

                    // Polling restarts 100 ms later. It was removed above, so only one updateTime
                    // chain is pending.
                    mHandler.postDelayed(updateTime, 100);
                }
            } catch (Exception e) {

                e.printStackTrace();

                final LayoutInflater inflater = getLayoutInflater();
                final View layout = inflater.inflate(R.layout.custom_error_toast, findViewById(R.id.custom_toast_container));
                final TextView text = layout.findViewById(R.id.toastError);
                text.setText("ERROR: attempted to play a corrupted file. Skipping this file");
                final Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                isCompleted = true;

                if (mediaIndex < mediaArrayPath.size() - 1) {
                    mediaIndex++;
                    isCompleted = true;

                    // The recursive playTrack stops and releases this player and creates its own.
                    mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));
                    playTrack(mediaIndex);
                } else if (mediaIndex == 0) {
                    disableUI();
                } else {
                    mediaIndex = 0;
                    isCompleted = true;
                    mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));
                    playTrack(mediaIndex);
                }
            }
        } else disableUI();
    }


    /**
     * Steps back one track, wrapping from the first to the last. With shuffle on it draws the next
     * shuffled index instead, as next does. The old position is saved before the index moves, and
     * the list then scrolls to the new track.
     */
    private void btnPreviousListener() {


        btnPrevious.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {

                if (audioPositionToggle) {
                    saveAudioPosition();
                }

                {
                    currentTime = 0;
                    mediaProgressBar.setProgress(currentTime);

                    if (isShuffle) {
                        playTrack(mediaIndex);

                    } else {
                        if (mediaIndex > 0) {
                            mediaIndex--;
                        } else {
                            mediaIndex = mediaArrayPath.size() - 1;
                        }
                        playTrack(mediaIndex);
                    }
                }

                lvMediaList.setSelection(mediaIndex);
            }
        });

    }


    /**
     * Steps currentTime back by rewindTime, 10,000 ms, to 0 at the least, and seeks there.
     */
    private void btnRewindListener() {


        btnRewind.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {
                    if (currentTime <= totalTime) {
                        currentTime = Math.max(0, currentTime - rewindTime);
                        tvCurrentTime.setText(timeConverter.convert(currentTime));
                        mp.seekTo(currentTime);
                        mediaProgressBar.setProgress(currentTime);
                        mHandler.postDelayed(updateTime, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void checkAnimationStatus(AnimationDrawable anim) {

        final int timeBetweenChecks = 1000;
        animHandler = new Handler();
        animHandler.postDelayed(new Runnable() {
            public void run() {
            }
        }, timeBetweenChecks);
    }

    /**
     * Shows the launching intent's message extra as a toast when one is present.
     */
    private void checkForMessage() {
        Intent intent = getIntent();
        String message = intent.getStringExtra("message");

        if (message != null)

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    /**
     * Toggles play and pause on the current player. Pause stops the polling. Resume restarts the
     * animation from its first frame and restarts polling. A null mp, as after disableUI, makes
     * the button do nothing.
     */
    private void btnPlayListener() {


        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mp != null) {

                    try {
                        if (mp.isPlaying()) {

                            btnPlay.setImageResource(R.mipmap.ic_play);

                            mp.pause();
                            mHandler.removeCallbacks(updateTime);


                        } else {
                            audioAnim.stop();
                            audioAnim.start();


                            btnPlay.setImageResource(R.mipmap.ic_pause);
                            mp.start();
                            mHandler.postDelayed(updateTime, 100);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "Unable to play audio file", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
    }

    /**
     * Uses a touch listener, so each press jumps forwardTime ahead on ACTION_DOWN. Returning true
     * for both down and up consumes the gesture, so no click fires.
     */
    private void btnForwardListener() {


        btnForward.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The jump happens only if it stays within the track. With currentTime at
                        // 55,000 and totalTime at 60,000, the target 65,000 would pass the end, so
                        // nothing happens; at 45,000 the player seeks to 55,000.
                        if (currentTime + forwardTime <= totalTime) {
                            try {
                                currentTime = currentTime + forwardTime;
                                tvCurrentTime.setText(timeConverter.convert(currentTime));
                                mp.seekTo(currentTime);
                                mediaProgressBar.setProgress(currentTime);
                                mHandler.postDelayed(updateTime, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return true;
                    }
                    case MotionEvent.ACTION_UP:


                        return true;
                }
                return false;
            }


        });
    }

    /**
     * Moves to the next track. The index may reach mediaArrayPath.size(), which playTrack wraps to
     * 0 when shuffle is off; with shuffle on, playTrack draws from the play order instead.
     */
    private void btnNextListener() {


        btnNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (audioPositionToggle) {
                    saveAudioPosition();
                }
                {
                    currentTime = 0;
                    mediaProgressBar.setProgress(currentTime);
                    if (isShuffle) {
                        playTrack(mediaIndex);

                    } else {
                        mediaIndex = mediaIndex + 1;
                        playTrack(mediaIndex);
                    }
                }
                lvMediaList.setSelection(mediaIndex);

            }
        });

    }

    /**
     * Turning shuffle on turns repeat off and builds a fresh permutation of 0..n-1 with
     * Collections.shuffle. shuffleIncrement keeps its old value, so reading resumes at that slot
     * of the new order.
     */
    private void btnShuffleListener() {


        btnShuffle.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {


                if (isShuffle) {

                    Toast.makeText(context, "Shuffle Off", Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.mipmap.ic_shuffle_off);
                    isShuffle = false;
                } else if (!isShuffle) {

                    Toast.makeText(context, "Shuffle On", Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.mipmap.ic_shuffle_on);
                    btnRepeat.setImageResource(R.mipmap.ic_repeat_off);
                    isShuffle = true;
                    isRepeat = false;


                    mediaArrayPathShuffled.clear();
                    for (int i = 0; i < mediaArrayPath.size(); i++) {

                        mediaArrayPathShuffled.add(i);
                    }

                    Collections.shuffle(mediaArrayPathShuffled);

                    for (int i = 0; i < mediaArrayPath.size(); i++) {
                    }

                }
            }
        });


    }

    /**
     * Turning repeat on turns shuffle off; completion then replays the same index.
     */
    private void btnRepeatListener() {


        btnRepeat.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {



                if (isRepeat) {

                    btnRepeat.setImageResource(R.mipmap.ic_repeat_off);
                    isRepeat = false;
                    Toast.makeText(context, "Repeat Off", Toast.LENGTH_SHORT).show();
                } else {
                    btnRepeat.setImageResource(R.mipmap.ic_repeat_on);
                    btnShuffle.setImageResource(R.mipmap.ic_shuffle_off);
                    isRepeat = true;
                    isShuffle = false;
                    Toast.makeText(context, "Repeat On", Toast.LENGTH_SHORT).show();

                }
            }
        });

    }


    /**
     * Formats a byte count with 1024-based units. digitGroups is the integer part of the base-1024
     * log. For 1,536 that log is 1.06, so the unit is kB and 1536 / 1024 prints as 1.5 kB. For 500
     * it is 0.9, so the result is 500 B. Zero or negative sizes return 0.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    /**
     * Installs the long-press and tap handlers on the given list. It is called again after each
     * layout swap, because every swap inflates a new ListView with no listeners.
     */
    private void mediaListListener(final AdapterView lvMediaList) {


        lvMediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Row position in the list; when no search is active it equals the index in
                // mediaArrayPath.
                realPosition = lvMediaList.getPositionForView(view);
                // while searching, map the filtered position back to the full list
                if (searchToggle) {

                    // The first path whose name without extension equals the row's name wins, so
                    // files that share a base name all map to the first of them.
                    for (int i = 0; i < mediaArrayPath.size(); i++) {

                        File fileTemp = new File(mediaArrayPath.get(i));
                        String stringTemp = extensionFilter.extFilter(fileTemp.getName());
                        if (stringTemp.equals(mediaArrayBundle.get(position).mFileName)) {
                            realPosition = i;
                            break;
                        }
                    }
                }


                final Dialog dialog = new Dialog(MainActivity.this);

                dialogs.add(dialog);


                dialog.setContentView(R.layout.context_menu_dialog);

                final ImageButton cancel = dialog.findViewById(R.id.btnClose);
                final TextView contextItem = dialog.findViewById(R.id.tvContextItem);

                // Entries depend on the mode: a playlist offers only removal, while other views
                // offer delete and add-to-playlist.
                if (contextMenuItems != null) contextMenuItems.clear();

                if (playlistModeToggle) {
                    contextMenuItems.add("Remove from playlist");

                } else {
                    contextMenuItems.add("Delete");
                    contextMenuItems.add("Add to playlist");
                }

                final File file = new File(mediaArrayPath.get(realPosition));


                contextItem.setText(file.getName());

                final ListView contextMenuList = dialog.findViewById(R.id.lvContextMenu);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, contextMenuItems);
                contextMenuList.setAdapter(adapter);

                contextMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        if (contextMenuItems.get(position).equals("Delete")) {

                            // With confirmation on, the path goes into checkValues, and
                            // confirmationDialog deletes it after Yes.
                            if (deleteConfirmation) {

                                final String tempString = "Delete this file? \n " + file.getName();
                                deleteFilesToggle = true;
                                checkValues.clear();
                                checkValues.add(mediaArrayPath.get(realPosition));
                                dialog.closeOptionsMenu();

                                closeDialogs();

                                confirmationDialog(tempString, file);
                            } else {

                                Toast.makeText(MainActivity.this, "File deleted " + file.getName(), Toast.LENGTH_SHORT).show();
                                // Without confirmation the file is deleted at once. It is then
                                // removed from the shown list, from every playlist by
                                // playlistValidation, and from the full list by path, and the
                                // folder or full view is reloaded.
                                file.delete();
                                mediaArrayPath.remove(realPosition);

                                playlistValidation();

                                ArrayList<String> tempArray = new ArrayList<>(allAudioMediaArrayPath);

                                tempArray.remove(file.getPath());

                                allAudioMediaArrayPath.clear();

                                allAudioMediaArrayPath = new ArrayList<>(tempArray);


                                if (directoriesModeToggle) {
                                    getDirectoryAudio();


                                } else getAllAudio();
                                deleteFilesToggle = false;

                                // A delete made from the search view also closes the search, which
                                // rebuilds the default layout.
                                if (searchToggle) closeSearchDialog();
                                dialog.dismiss();
                            }

                        } else if (contextMenuItems.get(position).equals("Add to playlist")) {


                            // The one path becomes the selection and the playlist chooser opens;
                            // displayPlaylists' row tap writes the path because
                            // addToPlaylistToggle is set.
                            checkValues.clear();


                            addToPlaylistToggle = true;
                            checkValues.add(mediaArrayPath.get(realPosition));
                            displayPlaylists();

                            dialog.dismiss();

                            Toast.makeText(MainActivity.this, "Added to playlist", Toast.LENGTH_SHORT).show();

                        } else if (contextMenuItems.get(position).equals("Remove from playlist")) {

                            // Rereads the playlist file, drops the line at realPosition, and
                            // overwrites the file with one path per line. The loop removes only
                            // the entry at realPosition; an index past the end removes nothing.
                            mediaArrayPath.clear();

                            File file = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylist);
                            playlistFileReader(file);

                            for (int i = 0; i < mediaArrayPath.size(); i++) {
                                try {
                                    if (i == realPosition) mediaArrayPath.remove(i);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }

                            try {
                                FileOutputStream fos = new FileOutputStream(file, false);

                                for (int i = 0; i < mediaArrayPath.size(); i++) {
                                    fos.write(mediaArrayPath.get(i).getBytes());
                                    fos.write(("\n").getBytes());
                                }

                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            playlistFileReader(file);

                            Toast.makeText(context, "Removed from playlist " + currentPlaylist, Toast.LENGTH_SHORT).show();

                            // initializeMediaArray and getCurrentPlaylist rebuild the rows;
                            // getDefaultView then swaps the default layout back in and loads the
                            // playlist once more.
                            initializeMediaArray(mediaArrayPath);

                            getCurrentPlaylist(currentPlaylist);


                            dialog.dismiss();

                            searchToggle = false;
                            initToggle = true;
                            getDefaultView();


                        }
                    }
                });


                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
                return false;
            }


        });

        // A tap either opens a folder, when the list shows folder rows, or plays the tapped track.
        // In search mode the tapped row is first mapped back to its mediaArrayPath index, and the
        // search layout is closed.
        lvMediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                audioAnim.stop();
                audioAnim.start();

                if (searchToggle) {

                    try {

                        // searchViewBundle holds the rows that match the latest text, so position
                        // indexes it. The match is by base name, and the first matching path wins.
                        if (searchViewBundle.size() > 0) {

                            for (int i = 0; i < mediaArrayPath.size(); i++) {

                                File file = new File(mediaArrayPath.get(i));
                                String map = extensionFilter.extFilter(file.getName());
                                if (map.equals(searchViewBundle.get(position).mFileName)) {
                                    position = i;
                                    break;

                                }
                            }
                        }

                        // Leaving search rebuilds the default layout before playback; position now
                        // indexes mediaArrayPath.
                        initToggle = true;
                        searchToggle = false;
                        getDefaultView();
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                // Opening a folder lists only its own files with the suffixes below, in listFiles
                // order; subfolders are not entered. The suffix test covers only all-lower and
                // all-upper forms, so a name ending in .Mp3 is skipped.
                if (directoryListToggle) {
                    currentListViewPosition = 0;
                    directoryListToggle = false;
                    directoriesModeToggle = true;
                    toolbarMenu = "menu_directories_files";
                    invalidateOptionsMenu();

                    // Folder rows are in directoryArray order, so position picks the folder.
                    File directory = new File(directoryArray.get(position));
                    currentDirectory = directoryArray.get(position);


                    tvLocation.setText("Directory: " + currentDirectory);


                    File[] files = directory.listFiles();
                    mediaArrayPath.clear();
                    for (File elem : files) {

                        try {
                            if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                                mediaArrayPath.add(elem.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    initializeMediaArray(mediaArrayPath);

                } else {

                    // Play path: save the old track's position, stop and release its player, then
                    // create, start and poll the tapped track.
                    if (audioPositionToggle) {
                        saveAudioPosition();
                    }
                    if (mp != null) {
                        try {
                            if (mp.isPlaying()) {

                                mp.stop();
                                mHandler.removeCallbacks(updateTime);

                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        mp.release();
                    }
                    try {

                        if (mp != null) mp.release();

                        // The tapped position becomes mediaIndex directly, so the row index must
                        // equal the mediaArrayPath index at this point.
                        mediaIndex = position;

                        mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));

                        File file = new File(mediaArrayPath.get(mediaIndex));
                        String title = extensionFilter.extFilter(file.getName());
                        mp.start();
                        mpOnCompletionListener();


                        tvTitle.setText(title);
                        tvTitleIndex.setText("# " + (mediaIndex + 1));
                        currentTime = mp.getCurrentPosition();
                        tvCurrentTime.setText(timeConverter.convert(currentTime));
                        totalTime = mp.getDuration();
                        tvTotalTime.setText(timeConverter.convert(totalTime));
                        mediaProgressBar.setMax(totalTime);

                        btnPlay.setImageResource(R.mipmap.ic_pause);


                        // Long tracks resume from their saved position, as in playTrack.
                        if (totalTime > audioPositionConverted) {
                            audioPositionToggle = true;

                            currentTime = (int) restoreAudioPosition(file);

                            mp.seekTo(currentTime);
                            mediaProgressBar.setProgress(currentTime);
                        } else
                            audioPositionToggle = false;

                        mHandler.postDelayed(updateTime, 100);


                    } catch (Exception e) {

                        // Same skip-forward handling as playTrack's error path; the recursive
                        // playTrack starts the next track because isCompleted is set.
                        e.printStackTrace();

                        final LayoutInflater inflater = getLayoutInflater();
                        final View layout = inflater.inflate(R.layout.custom_error_toast, findViewById(R.id.custom_toast_container));
                        final TextView text = layout.findViewById(R.id.toastError);
                        text.setText("ERROR: attempted to play a corrupted file. Skipping this file");
                        final Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();

                        if (mediaIndex < mediaArrayPath.size() - 1) {
                            mediaIndex++;

                            isCompleted = true;

                            mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));

                            playTrack(mediaIndex);

                        } else if (mediaIndex == 0) {
                            disableUI();

                        } else {
                            mediaIndex = 0;

                            isCompleted = true;

                            mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));

                            playTrack(mediaIndex);

                        }
                    }
                }
            }
        });
    }


    /**
     * Links the seek bar to the player. Moving the bar only updates currentTime and its label; the
     * player seeks when the finger lifts.
     */
    private void mediaProgressBarChange() {

        mediaProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                try {
                    mHandler.removeCallbacks(updateTime);
                    totalTime = mp.getDuration();
                    currentTime = (mediaProgressBar.getProgress());

                    tvCurrentTime.setText(timeConverter.convert(currentTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // On release, seeks to the dragged position and reads back the actual position.
            // Polling resumes only if the track is playing.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                try {
                    if (mp.isPlaying()) {
                        mp.seekTo(currentTime);
                        currentTime = mp.getCurrentPosition();
                        mHandler.postDelayed(updateTime, 100);
                    } else {
                        mp.seekTo(currentTime);
                        currentTime = mp.getCurrentPosition();
                        mHandler.removeCallbacks(updateTime);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Depth-first scan that fills mediaArrayPath with every audio file below dir, and adds the
     * folder path to directoryArray once per audio file. Folders named exactly android or data are
     * not entered; the test is case-sensitive, so a folder named Android is scanned. A folder that
     * cannot be listed yields null and is skipped.
     */
    private void walkDir(File dir) {

        try {

            File[] listFile = dir.listFiles();

            if (listFile != null) {
                for (File elem : listFile) {

                    if (elem.isDirectory()) {

                        // Skip "android" and "data" folders
                        if (!elem.getName().equals("android") && !elem.getName().equals("data")) {
                            this.walkDir(elem);
                        }

                    } else {
                        if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {
                            directoryArray.add(dir.getPath());

                            try {
                                mediaArrayPath.add(elem.getAbsolutePath());
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Recursive scan that adds each folder holding an audio file to directoryArray. The break
     * after the first match ends the loop over that folder's entries, so each folder is added
     * once. Unlike walkDir, it enters every folder name and leaves mediaArrayPath alone.
     */
    private void collectAudioDirectories(File dir) { //Collects the directories that contain audio files
        try {

            File[] listFile = dir.listFiles();

            if (listFile != null) {
                for (File elem : listFile) {
                    if (elem.isDirectory()) {

                        this.collectAudioDirectories(elem);

                    } else {
                        if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                            directoryArray.add(dir.getPath());

                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {


            e.printStackTrace();
        }
    }

    /**
     * Back unwinds one level at a time: from a folder's files to the folder list, then from the
     * selection view to the default view, then closes the drawer, and last asks whether to quit.
     * Before closing it saves the track position and the view location so the next launch can
     * restore them.
     */
    @Override
    public void onBackPressed() {
        if (directoriesModeToggle) {
            playlistModeToggle = false;
            directoryListToggle = true;
            directoriesModeToggle = false;

            toolbarMenu = "menu_directories";
            invalidateOptionsMenu();

            DirectoryAdapter adapter = new DirectoryAdapter(getApplicationContext(), directoryBundle);
            lvMediaList.setAdapter(adapter);
        } else {
            // Leaving add-from-playlist reloads the playlist the selection was made for.
            if (addFromPlaylistToggle) {

                getCurrentPlaylist(currentPlaylist);
                addFromPlaylistToggle = false;
            }

            if (optionViewToggle) {

                optionViewToggle = false;
                toolbarMenu = "menu_main";
                invalidateOptionsMenu();

                selectAllToggle = false;
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                getDefaultView();

                checkValues.clear();


            } else {

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle("MAG Player")
                            .setMessage("Close application?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) // When the user click yes button then app will close
                                {

                                    saveAudioPosition();

                                    saveAppLocationState();

                                    mHandler.removeCallbacks(updateTime);


                                    finish();
                                }

                            })
                            .setNegativeButton("No", null)        // If the user click no then dialog box canceled.
                            .show();                // Showing the alert dialog box
                }
            }
        }
    }

    /**
     * Yes/No dialog shared by file deletion and playlist deletion; deleteFilesToggle or
     * deletePlaylistToggle picks what the answer does, and the flag that ran is cleared. For file
     * deletion, pFile only names the item in the toast; the files removed are those in
     * checkValues.
     */
    public void confirmationDialog(final String dialogMessage, final File pFile) {

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_warning)
                .setTitle("Delete confirmation")
                .setMessage(dialogMessage)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        if (deleteFilesToggle) {
                            Toast.makeText(context, "File deleted: " + pFile.getName(), Toast.LENGTH_SHORT).show();

                            // Deletes each checked file that is in the shown list, drops the paths
                            // from the full list and from every playlist, then reloads the full
                            // view.
                            mediaArrayCheckedItemsUpdate(checkValues);
                            ArrayList<String> tempArray = new ArrayList<>(allAudioMediaArrayPath);

                            tempArray.removeAll(checkValues);

                            allAudioMediaArrayPath.clear();

                            allAudioMediaArrayPath = new ArrayList<>(tempArray);

                            playlistValidation();

                            getDefaultView();

                            getAllAudio();

                            deleteFilesToggle = false;
                        } else if (deletePlaylistToggle) {

                            // Playlist deletion closes open dialogs, removes the file and opens
                            // the chooser again. It leaves playlist mode when the deleted playlist
                            // was the open one or when none is open.
                            closeDialogs();


                            pFile.delete();

                            playlistBundle.clear();
                            displayPlaylists();

                            Toast.makeText(context, "Playlist deleted", Toast.LENGTH_LONG).show();

                            if (currentPlaylist != null) {
                                if (currentPlaylist.equals(pFile.getName())) {
                                    playlistModeToggle = false;
                                    getAllAudio();
                                }
                            } else {
                                playlistModeToggle = false;
                                getAllAudio();


                            }
                            deletePlaylistToggle = false;


                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // No restores the view; for file deletion it also reloads the full list.
                        if (deleteFilesToggle) {
                            getDefaultView();
                            getAllAudio();
                            deleteFilesToggle = false;
                        } else if (deletePlaylistToggle) {

                            getDefaultView();
                            deletePlaylistToggle = false;
                        }
                    }
                })
                .show();                // Showing the alert dialog box


    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // with power controls enabled, a stop shortly after start skips to the next track
        if (powerControlsToggle) {

            long currentTimeTracker = System.currentTimeMillis();

            // timeTracker is set in onStart, so the skip happens when onStop follows onStart
            // within 1000 ms. A start at t and a stop at t + 600 ms skips; a stop at t + 1500 ms
            // does not. The skip steps forward as the next button does.
            if (currentTimeTracker - timeTracker < 1000) {
                currentTime = 0;
                mediaProgressBar.setProgress(currentTime);
                if (isShuffle) {
                    playTrack(mediaIndex);

                } else {

                    mediaIndex++;
                    playTrack(mediaIndex);
                }
            }
        }
    }

    /**
     * Resyncs the volume bar each time the screen returns, since the level may have changed
     * elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        volumeControls();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start time for the quick-stop check in onStop.
        timeTracker = System.currentTimeMillis();

    }


    /**
     * The headphones receiver is unregistered. The position is saved before the player is
     * released, then the view location is saved. A null mp throws inside the try and is only
     * logged.
     */
    @Override
    public void onDestroy() {


        super.onDestroy();
        unregisterReceiver(audioStreamReceiver);
        if (audioPositionToggle) saveAudioPosition();
        try {
            mTimerHandler.removeCallbacks(updateTimer);
            mHandler.removeCallbacks(updateTime);
            mp.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveAppLocationState();

    }

    /**
     * Service subclass declared inside the activity. onBind returns null, so it offers no binding,
     * and its lifecycle calls only start and stop myMediaPlayer.
     */
    public class MediaPlayerService extends Service {

        MediaPlayer myMediaPlayer;


        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {

        }

        @Override

        public void onStart(Intent intent, int startid) {
            myMediaPlayer.start();

        }

        @Override
        public void onDestroy() {
            myMediaPlayer.stop();

        }

    }

    /**
     * Restores the last session after the scan. It reads the mode file written by
     * saveAppLocationState and reloads the folder or playlist named there. It then finds the saved
     * track path in that list and loads it through playTrack, which seeks to the saved audio
     * position because restoreAppStateToggle is set. A missing file is logged, and the screen
     * stays as the scan left it.
     */
    public void restoreApplicationState() {
        // Set first, so the playTrack calls below seek to the restored currentTime.
        restoreAppStateToggle = true;

        File appDirectory = new File(context.getFilesDir() + "/appLocation");

        if (appDirectory.exists() && appDirectory.isDirectory()) {


            File fileAppLocation = new File(getApplicationContext().getFilesDir() + "/appLocation", "currentAppLocation");
            File fileAppLocationPath = new File(getApplicationContext().getFilesDir() + "/appLocation", "currentAppLocationPath");
            File fileAppLocationPosition = new File(getApplicationContext().getFilesDir() + "/appLocation", "fileAppLocationPosition");
            File fileAppAudioPosition = new File(getApplicationContext().getFilesDir() + "/appLocation", "fileAppAudioPosition");

            String fileAppLocationData = null;
            String tempPathData = null;
            String tempAppPositionData = null;
            String tempAudioPositionData = null;

            try {

                BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocation));

                String readData = null;

                // Each reader keeps the last line of its file, which is the whole value because
                // the writer adds no newline.
                while ((readData = bufferedReader.readLine()) != null) {
                    fileAppLocationData = readData;
                }

                bufferedReader.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

            if (fileAppLocationData != null) {


                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppAudioPosition));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                        tempAudioPositionData = readData;
                    }

                    bufferedReader.close();
                    // The session's playback position, which playTrack applies to whichever track
                    // is restored.
                    currentTime = Integer.parseInt(tempAudioPositionData);

                } catch (Exception e) {

                    e.printStackTrace();
                }


                // Directory mode: lists the saved folder again, then looks for the saved track
                // path among its audio files.
                if (fileAppLocationData.equals("Directory")) {


                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPath));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {
                            tempPathData = readData;
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {
                            tempAppPositionData = readData;
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    try {
                        toolbarMenu = "menu_directories_files";
                        invalidateOptionsMenu();

                        File[] files = new File(tempPathData).listFiles();
                        mediaArrayPath.clear();

                        for (File elem : files) {

                            try {
                                if (elem.getAbsolutePath().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                                    mediaArrayPath.add(elem.getAbsolutePath());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        initializeMediaArray(mediaArrayPath);
                        tvLocation.setText("Directory: " + tempPathData);
                        currentDirectory = tempPathData;
                        directoriesModeToggle = true;

                        if (mediaArrayPath.size() > 0) {
                            for (int i = 0; i < mediaArrayPath.size(); i++) {
                                // The track is found by full path; if the file has moved, no index
                                // matches and no track is restored from the list.
                                if (mediaArrayPath.get(i).equals(tempAppPositionData)) {
                                    try {
                                        mediaIndex = i;

                                        playTrack(mediaIndex);
                                        lvMediaList.setSelection(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (fileAppLocationData.equals("Playlist")) {


                    // Playlist mode: the saved path is a playlist name, read back from the
                    // playlists folder.
                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPath));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {
                            tempPathData = readData;
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {
                            tempAppPositionData = readData;
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    try {
                        File file = new File(getApplicationContext().getFilesDir() + "/playlists", tempPathData);
                        playlistFileReader(file);
                        initializeMediaArray(mediaArrayPath);

                        playlistModeToggle = true;
                        toolbarMenu = "menu_playlist";
                        invalidateOptionsMenu();

                        tvLocation.setText("Playlist: " + tempPathData);
                        currentPlaylist = tempPathData;
                        playlistModeToggle = true;

                        if (mediaArrayPath.size() > 0) {
                            for (int i = 0; i < mediaArrayPath.size(); i++) {
                                if (mediaArrayPath.get(i).equals(tempAppPositionData)) {


                                    try {
                                        mediaIndex = i;

                                        playTrack(mediaIndex);
                                        lvMediaList.setSelection(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {


                    // All-audio mode: the list is already the full scan, so only the saved track
                    // path is read and looked up in it.
                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {
                            fileAppLocationData = readData;
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    if (mediaArrayPath.size() > 0) {
                        for (int i = 0; i < mediaArrayPath.size(); i++) {
                            if (mediaArrayPath.get(i).equals(fileAppLocationData)) {
                                try {
                                    mediaIndex = i;

                                    playTrack(mediaIndex);
                                    lvMediaList.setSelection(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the session state as three small files under appLocation: the mode (Directory,
     * Playlist or allAudio), the folder path or playlist name, and the current track's full path,
     * each overwritten. The playback position then goes into a fourth file. If the list is empty,
     * reading the current track throws and the outer catch only logs it, so the position file is
     * not rewritten.
     */
    private void saveAppLocationState() {
        File appDirectory = new File(context.getFilesDir() + "/appLocation");

        // Creates the folder only when it is missing; a failed mkdir shows up later as a failed
        // open, which the catch logs.
        if (!appDirectory.exists() && !appDirectory.isDirectory()) {

            if (appDirectory.mkdir()) {
            } else {
            }

        }


        File fileAppLocation = new File(getApplicationContext().getFilesDir() + "/appLocation", "currentAppLocation");
        File fileAppLocationPath = new File(getApplicationContext().getFilesDir() + "/appLocation", "currentAppLocationPath");
        File fileAppLocationPosition = new File(getApplicationContext().getFilesDir() + "/appLocation", "fileAppLocationPosition");

        try {
            FileOutputStream fosFileAppLocation = new FileOutputStream(fileAppLocation, false);
            FileOutputStream fosFileAppLocationPath = new FileOutputStream(fileAppLocationPath, false);
            FileOutputStream fosFileAppLocationPosition = new FileOutputStream(fileAppLocationPosition, false);


            if (directoriesModeToggle) {

                String appLocation = "Directory";
                fosFileAppLocation.write(appLocation.getBytes());
                fosFileAppLocationPath.write(currentDirectory.getBytes());
                fosFileAppLocationPosition.write(mediaArrayPath.get(mediaIndex).getBytes());

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocation));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPath));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                    String readData = null;


                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }


            } else if (playlistModeToggle) {

                String appLocation = "Playlist";
                fosFileAppLocation.write(appLocation.getBytes());
                fosFileAppLocationPath.write(currentPlaylist.getBytes());
                fosFileAppLocationPosition.write(mediaArrayPath.get(mediaIndex).getBytes());

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocation));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPath));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }


            } else {
                String appLocation = "allAudio";
                fosFileAppLocation.write(appLocation.getBytes());
                fosFileAppLocationPath.write(appLocation.getBytes());
                fosFileAppLocationPosition.write(mediaArrayPath.get(mediaIndex).getBytes());

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocation));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPath));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppLocationPosition));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {
                    }

                    bufferedReader.close();

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
            fosFileAppLocation.close();
            fosFileAppLocationPath.close();
            fosFileAppLocationPosition.close();


            File fileAppAudioPosition = new File(getApplicationContext().getFilesDir() + "/appLocation", "fileAppAudioPosition");
            FileOutputStream fosFileAppAudioPosition = new FileOutputStream(fileAppAudioPosition, false);

            String tempString = String.valueOf(currentTime);

            fosFileAppAudioPosition.write(tempString.getBytes());
            fosFileAppAudioPosition.close();

            try {

                BufferedReader bufferedReader = new BufferedReader(new FileReader(fileAppAudioPosition));

                String readData = null;

                while ((readData = bufferedReader.readLine()) != null) {
                }

                bufferedReader.close();

            } catch (Exception e) {

                e.printStackTrace();
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Saves currentTime as decimal text in audioPositions under the current track's name without
     * its extension, so any two files with the same base name share one entry. It clears
     * audioPositionToggle first, so the guarded calls skip saving until a long track is loaded
     * again. An empty list writes nothing.
     */
    private void saveAudioPosition() {

        audioPositionToggle = false;

        File appDirectory = new File(context.getFilesDir() + "/audioPositions");

        if (!appDirectory.exists() && !appDirectory.isDirectory()) {
            if (appDirectory.mkdir()) {

            } else {

            }
        }

        if (mediaArrayPath.size() > 0) {
            File filePath = new File(mediaArrayPath.get(mediaIndex));
            String fileName = extensionFilter.extFilter(filePath.getName());

            File file = new File(getApplicationContext().getFilesDir() + "/audioPositions", fileName);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                String tempString = String.valueOf(currentTime);

                fileOutputStream.write(tempString.getBytes());
                fileOutputStream.close();
            } catch (Exception e) {

                e.printStackTrace();
            }

            try {

                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

                String readData = null;

                while ((readData = bufferedReader.readLine()) != null) {
                }

                bufferedReader.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

        }


    }


    /**
     * Reads the saved position for file by its base name, keeping the last line. A missing folder
     * or entry, an empty file or unreadable text gives 0.
     */
    private long restoreAudioPosition(File file) throws FileNotFoundException {

        long mCurrentTime = 0;

        File appDirectory = new File(context.getFilesDir() + "/audioPositions");

        if (appDirectory.exists() && appDirectory.isDirectory()) {
            String fileFiltered = extensionFilter.extFilter(file.getName());

            File filePosition = new File(appDirectory, fileFiltered);


            if (filePosition.exists()) {

                String restoredPosition = null;

                try {

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(filePosition));

                    String readData = null;

                    while ((readData = bufferedReader.readLine()) != null) {

                        restoredPosition = readData;

                    }

                    mCurrentTime = Long.parseLong(restoredPosition);

                    bufferedReader.close();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        // positions within the last 3 seconds restart the track from the beginning
        if (mCurrentTime >= totalTime - 3000) {
            // totalTime must already hold the new track's length. With totalTime at 200,000, a
            // saved 198,500 lies within 3,000 ms of the end, so the track starts at 0.
            mCurrentTime = 0;
        }

        return mCurrentTime;
    }


    /**
     * Handles the answer to the 2909 storage request; grantResults[0] is for the first permission
     * requested, WRITE_EXTERNAL_STORAGE. A grant starts the scan, and a refusal asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2909: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Granted");
                    AsyncTaskInitializeData asyncTaskInitializeData = new AsyncTaskInitializeData();
                    asyncTaskInitializeData.execute();


                } else {
                    Log.e(TAG, "Denied");
                    requestPermission();
                }
                return;
            }
        }
    }

    /**
     * On API 23 and above with an empty list, asks for both storage permissions under request code
     * 2909; otherwise it starts the scan directly. Below API 23 permissions are granted at
     * install.
     */
    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mediaArrayPath.size() == 0) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
            } else {

                AsyncTaskInitializeData asyncTaskInitializeData = new AsyncTaskInitializeData();
                asyncTaskInitializeData.execute();
            }
        } else {
            AsyncTaskInitializeData asyncTaskInitializeData = new AsyncTaskInitializeData();
            asyncTaskInitializeData.execute();
        }
    }

    /**
     * Scans storage off the main thread. Then, on the main thread, it builds the folder rows,
     * loads the first playable track, wires every playback control, and applies a pending view
     * intent and the saved session, in that order.
     */
    private class AsyncTaskInitializeData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden while the spinner shows.
            lvMediaList.setVisibility(View.GONE);
            pbMediaList.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            // Starts from empty lists so that a new scan does not add to old results.
            mediaArrayPath.clear();
            allAudioMediaArrayPath.clear();
            directoryBundle.clear();


            // Scans the primary external storage root first.
            String sdPath = String.valueOf(Environment.getExternalStorageDirectory());
            if (sdPath != null) {

                File rootInternal = new File(sdPath);
                walkDir(rootInternal);
            }

            final String sdRemovable;
            // Then scans /storage/ above KitKat and /Removable/ on older versions, but only while
            // the primary storage state is MEDIA_MOUNTED.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) { //KITKAT
                sdRemovable = "/storage/";
            } else sdRemovable = "/Removable/";

            if (sdRemovable != null) {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    File rootExternal = new File(sdRemovable);
                    walkDir(rootExternal);


                } else {

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (directoryArray != null) {

                // Removes repeated folders, which walkDir adds once per audio file; the order
                // afterwards follows HashSet iteration.
                Set<String> hashSet = new HashSet<String>();
                hashSet.addAll(directoryArray);
                directoryArray.clear();
                directoryArray.addAll(hashSet);
                ArrayList<String> tempDirectoryCount = new ArrayList<>();

                for (int i = 0; i < directoryArray.size(); i++) {

                    File directory = new File(directoryArray.get(i));
                    File[] files = directory.listFiles();

                    String directoryName = directory.getName();
                    String directoryPath = directory.getAbsolutePath();

                    tempDirectoryCount.clear();

                    // Counts only the folder's direct audio files, using the same suffix test as
                    // the scan.
                    for (File elem : files) {

                        if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                            tempDirectoryCount.add(elem.getAbsolutePath());
                        }
                    }

                    int directoryCount = tempDirectoryCount.size();


                    directoryBundle.add(new DirectoryArrayBundle(directoryName, directoryPath, directoryCount));

                }
            }


            // With audio found: build the rows, keep the full copy, install the list handlers,
            // then try tracks from index 0 until MediaPlayer.create yields a usable player. A null
            // player throws on its first call, and the catch moves on to the next index.
            if (mediaArrayPath.size() > 0) {
                initializeMediaArray(mediaArrayPath);
                allAudioMediaArrayPath = new ArrayList<>(mediaArrayPath);
                mediaListListener(lvMediaList);
                mediaIndex = 0;
                boolean walk = true;
                // load the first playable file, skipping any that fail
                while (walk) {

                    try {

                        // Releases the player left by an earlier attempt before the next one is
                        // created.
                        if (mp != null) mp.release();
                        mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));
                        currentTime = mp.getCurrentPosition();
                        tvCurrentTime.setText(timeConverter.convert(currentTime));
                        totalTime = mp.getDuration();
                        tvTotalTime.setText(timeConverter.convert(totalTime));
                        mediaProgressBar.setMax(totalTime);

                        File file = new File(mediaArrayPath.get(mediaIndex));
                        String title = extensionFilter.extFilter(file.getName());
                        tvTitle.setText(title);

                        tvTitleIndex.setText("# " + (mediaIndex + 1));
                        // Control listeners are installed only after a track loads; if every track
                        // fails, the buttons get no listeners.
                        btnForwardListener();
                        btnRewindListener();
                        btnPreviousListener();
                        btnNextListener();
                        btnPlayListener();
                        btnShuffleListener();
                        btnRepeatListener();
                        mediaProgressBarChange();
                        mpOnCompletionListener();
                        volumeControls();

                        btnPlay.setImageResource(R.mipmap.ic_play);
                        walk = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaIndex++;
                        if (mediaIndex >= mediaArrayPath.size()) {
                            walk = false;
                        }
                    }
                }
                // enableUI sets mediaIndex back to 0 and creates no new player, since mp is
                // already set.
                enableUI();
                toolbarMenu = "menu_main";
                invalidateOptionsMenu();

                lvMediaListScrollListener();
            } else {

                // With no audio at all, the controls are disabled and every playlist file is
                // deleted.
                Toast.makeText(context, "There are no audio files on your device, please add audio files.", Toast.LENGTH_LONG).show();
                disableUI();
                File dir = new File(getApplicationContext().getFilesDir() + "/playlists");
                if (dir.exists() && dir.isDirectory() && dir.list().length > 0) {

                    for (String file : dir.list()) {
                        new File(dir.getAbsolutePath(), file).delete();
                    }
                }
            }
            tvLocation.setText("All Audio");
            lvMediaList.setVisibility(View.VISIBLE);
            pbMediaList.setVisibility(View.GONE);
            // A view intent replaces the scanned list with the one opened file, which then plays.
            if (intentToggle) {
                mediaArrayPath.clear();
                mediaArrayPath.add(intentData);
                initializeMediaArray(mediaArrayPath);

                mp.start();
                playTrack(mediaIndex);
                lvMediaList.setSelection(mediaIndex);

                intentToggle = false;
            }
            // Runs last, after the list and the player exist.
            restoreApplicationState();
        }

    }

    /**
     * Same folder-row build as in onPostExecute: it removes repeats, then appends one row per
     * folder with its audio-file count. It does not clear directoryBundle first.
     */
    private void initializeDirectories() {

        Set<String> hashSet = new HashSet<String>();
        hashSet.addAll(directoryArray);
        directoryArray.clear();
        directoryArray.addAll(hashSet);
        ArrayList<String> tempDirectoryCount = new ArrayList<>();

        for (int i = 0; i < directoryArray.size(); i++) {

            File directory = new File(directoryArray.get(i));
            File[] files = directory.listFiles();

            String directoryName = directory.getName();
            String directoryPath = directory.getAbsolutePath();

            tempDirectoryCount.clear();

            for (File elem : files) {


                if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                    tempDirectoryCount.add(elem.getAbsolutePath());
                }
            }

            int directoryCount = tempDirectoryCount.size();

            directoryBundle.add(new DirectoryArrayBundle(directoryName, directoryPath, directoryCount));


        }
    }

    /**
     * For each path in checkValues, removes its first occurrence from mediaArrayPath; for example,
     * the list [a, b, a] with a checked becomes [b, a].
     */
    private void mediaArrayPlaylistUpdate(ArrayList<String> checkedPaths) {

        for (int j = 0; j < checkValues.size(); j++) {
            for (int i = 0; i < mediaArrayPath.size(); i++) {
                if (mediaArrayPath.get(i).equals(checkValues.get(j))) {
                    mediaArrayPath.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Deletes from storage, and from mediaArrayPath, each checked path found in the shown list.
     * Paths are matched with ==, so an entry counts only when it is the same String object as one
     * in mediaArrayPath; checkValues is filled from that list.
     */
    private void mediaArrayCheckedItemsUpdate(ArrayList<String> checkedPaths) {
        for (int j = 0; j < checkValues.size(); j++) {
            for (int i = 0; i < mediaArrayPath.size(); i++) {
                if (checkValues.get(j) == mediaArrayPath.get(i)) {


                    File file = new File(mediaArrayPath.get(i));
                    file.delete();
                    mediaArrayPath.remove(i);

                    break;
                }
            }
        }
    }

    /**
     * Shows the full scan again. mediaArrayPath becomes a new list copied from
     * allAudioMediaArrayPath, so earlier references to the old list object no longer follow the
     * field.
     */
    private void getAllAudio() {

        mediaArrayPath.clear();
        mediaArrayPath = new ArrayList<String>(allAudioMediaArrayPath);
        initializeMediaArray(mediaArrayPath);
        tvLocation.setText("All Audio");
    }

    /**
     * Dismisses every tracked dialog that is still showing.
     */
    public void closeDialogs() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Loads the named playlist's lines into mediaArrayPath and rebuilds the rows; a null name does
     * nothing.
     */
    private void getCurrentPlaylist(String currentPlaylist) {

        if (currentPlaylist != null) {

            try {
                File file = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylist);
                playlistFileReader(file);
                initializeMediaArray(mediaArrayPath);
                tvLocation.setText("Playlist: " + currentPlaylist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the playlist chooser dialog. Rows come from the file names in the playlists folder. A
     * row tap opens the playlist when getPlaylistToggle is set, and appends checkValues to it when
     * addToPlaylistToggle is set. Each opening adds a new Dialog to dialogs.
     */
    private void displayPlaylists() {

        if (playlistBundle != null) playlistBundle.clear();
        File file = new File(context.getFilesDir() + "/playlists");
        final List<String> listItems = new ArrayList<String>();

        final Dialog dialog = new Dialog(MainActivity.this);
        dialogs.add(dialog);

        dialog.setContentView(R.layout.playlist_dialog);

        final ImageButton cancel = dialog.findViewById(R.id.btnClose);
        final ImageButton addPlaylist = dialog.findViewById(R.id.btnAddPlaylist);

        playlistAdapter = new PlaylistsAdapter(context, playlistBundle);

        playlistListView = dialog.findViewById(R.id.lvPlaylist);
        playlistListView.setItemsCanFocus(false);
        playlistListView.setAdapter(playlistAdapter);


        // listItems and playlistBundle are filled in the same order, so a tapped position indexes
        // both.
        if (file.exists() && file.isDirectory() && file.list().length > 0) {

            for (String playlistName : file.list()) {


                listItems.add(playlistName);
                playlistBundle.add(new PlaylistBundle(playlistName));
            }
            final ImageView ivPlaylistDialog = dialog.findViewById(R.id.ivPlaylistDialog);
            ivPlaylistDialog.setVisibility(View.GONE);
            final TextView tvPlaylistDialog = dialog.findViewById(R.id.tvPlaylistDialog);
            tvPlaylistDialog.setVisibility(View.GONE);
        } else {

            final TextView tvPlaylistDialog = dialog.findViewById(R.id.tvPlaylistDialog);
            tvPlaylistDialog.setText("You don't have any playlists, please click on ADD button to add a playlist");

            final ImageView ivPlaylistDialog = dialog.findViewById(R.id.ivPlaylistDialog);
            ivPlaylistDialog.setVisibility(View.VISIBLE);

        }


        playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped name becomes currentPlaylist and the location label in both modes.
                currentPlaylist = listItems.get(position);
                tvLocation.setText("Playlist: " + currentPlaylist);

                if (getPlaylistToggle) {
                    currentListViewPosition = 0;
                    dialog.dismiss();
                    // Opening resets the scroll and the index, then loads the playlist file into
                    // mediaArrayPath. A read error falls back to the full list with an error
                    // toast.
                    mediaArrayPath.clear();

                    try {
                        File file = new File(getApplicationContext().getFilesDir() + "/playlists", listItems.get(position));

                        mediaArrayPath = playlistFileReader(file);

                        mediaIndex = 0;

                        initializeMediaArray(mediaArrayPath);
                    } catch (Exception e) {

                        e.printStackTrace();
                        getAllAudio();
                        final LayoutInflater inflater = getLayoutInflater();
                        final View layout = inflater.inflate(R.layout.custom_error_toast, findViewById(R.id.custom_toast_container));
                        final TextView text = layout.findViewById(R.id.toastError);
                        text.setText("Error: Unable to display playlist");
                        final Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }

                    getPlaylistToggle = false;

                    toolbarMenu = "menu_playlist";
                    invalidateOptionsMenu();

                }
                if (addToPlaylistToggle) {

                    dialog.dismiss();
                    File file = new File(getApplicationContext().getFilesDir() + "/playlists", listItems.get(position));
                    playlistFileWriter(file);
                    Toast.makeText(context, "Added to playlist " + currentPlaylist, Toast.LENGTH_SHORT).show();
                    // After adding, the default view comes back unless a search or a view intent
                    // is active.
                    if (!searchToggle && !intentToggle) getDefaultView();
                    addToPlaylistToggle = false;

                }
                // Every tap closes the chooser, whichever branch ran.
                dialog.dismiss();


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // The selection view stays open and its OK opens the chooser again; a row's pick is dropped.
                if (getPlaylistToggle) playlistModeToggle = false;
                else if (addToPlaylistToggle) addToPlaylistToggle = optionViewToggle;


            }
        });

        addPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlaylist();
            }
        });


        dialog.show();
        if (createPlaylistToggle) {
            createPlaylistToggle = false;
            displayPlaylists();
        }
    }

    /**
     * Lists currentDirectory's audio files into mediaArrayPath again and rebuilds the rows. The
     * first suffix check uses the full path and the rest use the name, with the same result, since
     * a path ends with its name.
     */
    private void getDirectoryAudio() {
        toolbarMenu = "menu_directories_files";
        invalidateOptionsMenu();

        File directory = new File(currentDirectory);


        File[] files = directory.listFiles();
        mediaArrayPath.clear();
        for (File elem : files) {

            try {
                if (elem.getAbsolutePath().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                    mediaArrayPath.add(elem.getAbsolutePath());
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        initializeMediaArray(mediaArrayPath);
    }

    /**
     * Appends the paths in checkValues to a playlist file, one per line. A non-empty file is read
     * first, and paths it already holds are removed from checkValues. For example, a file holding
     * a and b with b and c selected gets only c appended. If nothing is left, a toast says so and
     * the file is untouched.
     */
    private void playlistFileWriter(File file) {

        if (file.length() != 0) {
            ArrayList<String> playlistArray = new ArrayList<>();
            try {

                BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

                String readData = null;

                while ((readData = bufferedReader.readLine()) != null) {
                    playlistArray.add(readData);
                }

                bufferedReader.close();

            } catch (Exception e) {

                e.printStackTrace();
            }


            // drop selected entries that are already in the playlist
            for (int j = 0; j < checkValues.size(); j++) {
                for (int i = 0; i < playlistArray.size(); i++) {

                    if (playlistArray.get(i).equals(checkValues.get(j))) {

                        // j-- keeps j on the slot that the removal shifted the next entry into.
                        checkValues.remove(j--);

                        break;
                    }
                }
            }
        }

        if (checkValues.size() > 0) {

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);

                for (int i = 0; i < checkValues.size(); i++) {
                    fileOutputStream.write(checkValues.get(i).getBytes());
                    fileOutputStream.write(("\n").getBytes());
                }

                fileOutputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            Toast.makeText(context, "File(s) already exist in this playlist", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Clears mediaArrayPath, fills it with the file's lines, and returns that same list object, so
     * callers that assign the result keep the field's object. A read error keeps the lines read so
     * far.
     */
    public ArrayList playlistFileReader(File file) {

        mediaArrayPath.clear();

        try {

            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

            String readData = null;

            while ((readData = bufferedReader.readLine()) != null) {

                mediaArrayPath.add(readData);
            }

            bufferedReader.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return mediaArrayPath;
    }

    /**
     * Prompts for a new playlist name and creates an empty file with that name in the playlists
     * folder. An empty or taken name shows a toast and opens the prompt again. On success the
     * chooser reopens with getPlaylistToggle set, so tapping the new playlist opens it.
     */
    private void createPlaylist() {
        File appDir = new File(context.getFilesDir() + "/playlists");

        if (!appDir.exists() && !appDir.isDirectory()) {
            if (appDir.mkdirs()) {
            }
        }

        LayoutInflater li = LayoutInflater.from(context);
        final View promptsView = li.inflate(R.layout.new_playlist_prompt, null);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);


        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                String newPlaylist = userInput.getText().toString();

                                closeDialogs();


                                File file = new File(getApplicationContext().getFilesDir() + "/playlists", newPlaylist);

                                if (newPlaylist.length() != 0) {

                                    if (file.exists()) {
                                        Toast.makeText(context, "Playlist with this name already exists, please enter another name", Toast.LENGTH_LONG).show();
                                        createPlaylist();

                                    } else {
                                        try {
                                            FileOutputStream fos = new FileOutputStream(file);
                                            fos.write("".getBytes());
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        getPlaylistToggle = true;
                                        displayPlaylists();

                                        Toast.makeText(context, "Playlist " + newPlaylist + " was created", Toast.LENGTH_SHORT).show();
                                    }
                                } else {

                                    Toast.makeText(context, "Playlist name is invalid, please enter a valid name", Toast.LENGTH_LONG).show();
                                    createPlaylist();

                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Prompts with the current name, cursor at its end, and renames the playlist file. An empty or
     * taken name reopens the prompt; on success, open dialogs close and the chooser reopens in
     * open mode. currentPlaylist is not changed here.
     */
    private void renamePlaylist(final String currentPlaylistName) {

        File appDir = new File(context.getFilesDir() + "/playlists");

        if (!appDir.exists() && !appDir.isDirectory()) {
            if (appDir.mkdirs()) {
            }
        }

        LayoutInflater li = LayoutInflater.from(context);
        final View vRenamePlaylist = li.inflate(R.layout.rename_playlist_prompt, null);

        final EditText etNewPlaylistName = vRenamePlaylist.findViewById(R.id.etRenamePlaylist);

        etNewPlaylistName.setText(currentPlaylistName);
        etNewPlaylistName.setSelection(currentPlaylistName.length());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(vRenamePlaylist);

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Rename",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                String newPlaylist = etNewPlaylistName.getText().toString();

                                File file = new File(getApplicationContext().getFilesDir() + "/playlists", newPlaylist);
                                File fileOld = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylistName);

                                if (newPlaylist.length() != 0) {

                                    if (file.exists()) {
                                        Toast.makeText(context, "Playlist with this name already exists, please enter another name", Toast.LENGTH_LONG).show();
                                        renamePlaylist(currentPlaylistName);

                                    } else {

                                        fileOld.renameTo(file); //rename method

                                        closeDialogs();

                                        getPlaylistToggle = true;
                                        displayPlaylists();

                                        Toast.makeText(context, "Playlist " + newPlaylist + " was renamed", Toast.LENGTH_SHORT).show();
                                    }
                                } else {

                                    Toast.makeText(context, "Playlist name is invalid, please enter a valid name", Toast.LENGTH_LONG).show();
                                    renamePlaylist(currentPlaylistName);

                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // Position of the pressed row, used directly as an index into mediaArrayPath.
        int index = info.position;

        if (item.getTitle() == "Delete") {

            File file = new File(mediaArrayPath.get(index));
            file.delete();

            for (int i = 0; i < mediaArrayPath.size(); i++) {

                if (i == index) {
                    mediaArrayPath.remove(i);
                    break;
                }
            }
            initializeMediaArray(mediaArrayPath);

            if (index == mediaIndex) {
                // If the removal left mediaIndex past the end, it steps back to the new last
                // track.
                if (mediaIndex >= mediaArrayPath.size()) mediaIndex--;
                mHandler.removeCallbacks(updateTime);
                playTrack(mediaIndex);
            }
            playlistValidation();

        } else {
            if (item.getTitle() == "Mark as favorite") {
                Toast.makeText(getApplicationContext(), "sending sms code", Toast.LENGTH_LONG)
                        .show();

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds mediaArrayBundle from the field mediaArrayPath: one row per path, with the name
     * without its extension and a position label, so the third of twelve paths shows 3 / 12; size
     * and length stay empty. When rows exist and no search is active, enableUI runs, which also
     * resets mediaIndex to 0. A fresh adapter is then set, and the list scrolls to the saved
     * position.
     */
    private void initializeMediaArray(ArrayList mMediaArrayPath) {

        mediaArrayBundle.clear();
        if (mediaArrayPath.size() > 0) {
            for (int i = 0; i < mediaArrayPath.size(); i++) {

                try {
                    File file = new File(mediaArrayPath.get(i));
                    String fileName = extensionFilter.extFilter(file.getName());
                    String fileSize = "";
                    String fileNumber = (i + 1) + " / " + mediaArrayPath.size();
                    String fileLength = "";
                    boolean checkbox = false;

                    mediaArrayBundle.add(new MediaArrayBundle(fileName, fileSize, fileNumber, fileLength, checkbox));
                } catch (Exception e) {

                    e.printStackTrace();
                    mediaArrayPath.remove(i);
                }
            }

            if (mediaArrayPath.size() > 0 && !searchToggle) {
                enableUI();
            }

            MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
            lvMediaList.setAdapter(adapter);
            lvMediaList.setSelection(currentListViewPosition);
            lvMediaListScrollListener();
        } else {
            MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
            lvMediaList.setAdapter(adapter);
            lvMediaList.setSelection(currentListViewPosition);

            lvMediaListScrollListener();
        }
    }


    /**
     * Puts the screen in its no-track state: stops polling, releases and nulls the player, resets
     * the index and labels, and disables the playback buttons and the seek bar. Outside playlist
     * mode it also shows the rescan menu and locks the drawer closed; in playlist mode the drawer
     * stays usable, so another view can be chosen.
     */
    public void disableUI() {

        if (mp != null) {
            mHandler.removeCallbacks(updateTime);
            mp.release();
            mp = null;
        }
        if (!playlistModeToggle) {
            toolbarMenu = "menu_rescan";
            invalidateOptionsMenu();
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        mediaIndex = 0;
        MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
        lvMediaList.setAdapter(adapter);
        lvMediaList.setSelection(currentListViewPosition);
        lvMediaListScrollListener();
        mediaListListener(lvMediaList);

        tvCurrentTime.setText("--");
        tvTotalTime.setText("--");
        tvTitle.setText("---");
        tvTitleIndex.setText("# ");
        btnPlay.setEnabled(false);
        btnForward.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrevious.setEnabled(false);
        btnRewind.setEnabled(false);
        btnRepeat.setEnabled(false);
        btnShuffle.setEnabled(false);
        mediaProgressBar.setEnabled(false);
        mediaProgressBar.setProgress(0);
        btnPlay.setImageResource(R.mipmap.ic_play);

        ivCircleAnim.clearAnimation();

    }

    /**
     * Undoes disableUI. It picks the toolbar menu by mode, checking playlist, then folder list,
     * then folder files, then falling back to the main menu. It rebuilds the drawer toggle,
     * attaches this activity as the drawer's item listener, reinstalls the list handlers and
     * enables the controls. mediaIndex returns to 0.
     */
    public void enableUI() {

        if (playlistModeToggle) {
            toolbarMenu = "menu_playlist";
            invalidateOptionsMenu();
        } else if (directoryListToggle) {
            toolbarMenu = "menu_directories";
            invalidateOptionsMenu();
        } else if (directoriesModeToggle) {
            toolbarMenu = "menu_directories_files";
            invalidateOptionsMenu();
        } else {
            toolbarMenu = "menu_main";
            invalidateOptionsMenu();
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
        lvMediaList.setAdapter(adapter);
        lvMediaList.setSelection(currentListViewPosition);

        lvMediaListScrollListener();

        mediaIndex = 0;
        mediaListListener(lvMediaList);

        btnPlay.setEnabled(true);
        btnForward.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrevious.setEnabled(true);
        btnRewind.setEnabled(true);
        btnRepeat.setEnabled(true);
        btnShuffle.setEnabled(true);
        mediaProgressBar.setEnabled(true);

        // A player for track 0 is created only when none exists; its completion listener is set,
        // but it is not started.
        if (mediaArrayPath.size() >= 1 && mp == null) {

            mediaIndex = 0;

            try {
                mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));
                File file = new File(mediaArrayPath.get(mediaIndex));
                String title = extensionFilter.extFilter(file.getName());


                mpOnCompletionListener();


                tvTitle.setText(title);
                tvTitleIndex.setText("# " + (mediaIndex + 1));
                currentTime = mp.getCurrentPosition();
                tvCurrentTime.setText(timeConverter.convert(currentTime));
                totalTime = mp.getDuration();
                tvTotalTime.setText(timeConverter.convert(totalTime));
                mediaProgressBar.setMax(totalTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Inflates the menu named by toolbarMenu. The == tests work because toolbarMenu is only ever
     * assigned string literals, and equal literals are one interned object; its initial null falls
     * through to the main menu. The toolbar's menu is cleared before each inflate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (toolbarMenu == "menu_playlist") {
            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_playlist, menu);


        } else if (toolbarMenu == "menu_directories") {

            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_directories, menu);
        } else if (toolbarMenu == "menu_directories_files") {

            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_directories_files, menu);
        } else if (toolbarMenu == "menu_disable") {

            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_disable, menu);
        } else if (toolbarMenu == "menu_rescan") {

            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_rescan, menu);
        } else {

            toolbar.getMenu().clear();
            getMenuInflater().inflate(R.menu.menu_main, menu);

        }

        return true;
    }

    /**
     * Swaps the list area for the selection layout, which has checkboxes and OK and cancel
     * buttons. It locks the drawer, empties checkValues and binds a fresh adapter. The selection
     * flags set by the caller decide the instruction text and what OK does. lvMediaList is looked
     * up again because the new layout brings a new list.
     */
    public void getCheckOptionView() {

        toolbarMenu = "menu_disable";
        invalidateOptionsMenu();

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        checkValues.clear();
        LinearLayout container = findViewById(R.id.llMediaList);
        container.removeAllViews();
        View addView;

        LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView = mInflater.inflate(R.layout.content_check_option_view, null);
        container.addView(addView);

        lvMediaList = findViewById(R.id.lvMediaList);
        final ImageButton btnOK = findViewById(R.id.btnOK);
        final ImageButton btnCancel = findViewById(R.id.btnCancel);

        tvInstructions = findViewById(R.id.tvInstructions);


        if (addToPlaylistToggle) tvInstructions.setText("Select items to add to playlist");
        if (deleteFilesToggle) tvInstructions.setText("Select items to delete from this device");
        if (currentPlaylist != null && removeFromPlaylistToggle)
            tvInstructions.setText("Select items to remove from playlist " + currentPlaylist);
        if (currentPlaylist != null && addFromPlaylistToggle)
            tvInstructions.setText("Select items to add to playlist " + currentPlaylist);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete: with ticks, confirmationDialog deletes them after Yes; with none, the
                // default view and the full list come back.
                if (deleteFilesToggle) {

                    if (checkValues.size() > 0) {
                        dialogMessage = "Permanently delete selected audio file(s) from your device? ";
                        File file = new File(getApplicationContext().getFilesDir() + "/playlists");
                        confirmationDialog(dialogMessage, file);
                    } else {
                        deleteFilesToggle = false;
                        getDefaultView();

                        getAllAudio();
                    }
                } else if (addToPlaylistToggle) {
                    if (checkValues.size() > 0) {
                        displayPlaylists();
                    } else {

                        addToPlaylistToggle = false;
                        getDefaultView();
                        getAllAudio();

                    }
                } else if (addFromPlaylistToggle) {

                    optionViewToggle = false;

                    if (checkValues.isEmpty()) {
                        addFromPlaylistToggle = false;
                        getDefaultView();
                        getCurrentPlaylist(currentPlaylist);
                    } else {

                        File file = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylist);
                        playlistFileWriter(file);
                        getDefaultView();
                        getCurrentPlaylist(currentPlaylist);
                        Toast.makeText(context, "Added to playlist " + currentPlaylist, Toast.LENGTH_SHORT).show();

                        addFromPlaylistToggle = false;
                    }
                } else if (removeFromPlaylistToggle) {

                    if (!checkValues.isEmpty()) {
                        mediaArrayPath.clear();

                        File file = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylist);
                        playlistFileReader(file);

                        mediaArrayPlaylistUpdate(checkValues);

                        try {
                            FileOutputStream fos = new FileOutputStream(file, false);


                            for (int i = 0; i < mediaArrayPath.size(); i++) {

                                fos.write(mediaArrayPath.get(i).getBytes());
                                fos.write(("\n").getBytes());
                            }
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        playlistFileReader(file);

                        Toast.makeText(context, "Removed from playlist " + currentPlaylist, Toast.LENGTH_SHORT).show();

                        getDefaultView();
                        getCurrentPlaylist(currentPlaylist);
                    }


                }

            }
        });

        // Cancel leaves the selection view without acting on the ticks.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteFilesToggle) {
                    deleteFilesToggle = false;

                    getDefaultView();
                } else if (addToPlaylistToggle) {

                    addToPlaylistToggle = false;
                    getDefaultView();
                } else {


                    toolbarMenu = "menu_main";
                    optionViewToggle = false;
                    selectAllToggle = false;
                    invalidateOptionsMenu();

                    getDefaultView();

                }
            }
        });


        final CheckBox cbSelectAll = findViewById(R.id.cbSelectAll);

        // Each change rebuilds the adapter, whose constructor applies or clears select-all
        // according to selectAllToggle.
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                if (buttonView.isChecked()) {

                    selectAllToggle = true;
                    ListView lvMediaList = findViewById(R.id.lvMediaList);
                    MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
                    lvMediaList.setAdapter(adapter);
                    lvMediaList.setSelection(currentListViewPosition);
                    lvMediaListScrollListener();

                } else {

                    selectAllToggle = false;
                    ListView lvMediaList = findViewById(R.id.lvMediaList);
                    MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
                    lvMediaList.setAdapter(adapter);
                    lvMediaList.setSelection(currentListViewPosition);

                    lvMediaListScrollListener();
                }
            }
        });

        MediaListAdapter adapter = new MediaListAdapter(context, mediaArrayBundle);
        lvMediaList.setAdapter(adapter);
        lvMediaList.setSelection(currentListViewPosition);
        lvMediaListScrollListener();
    }


    /**
     * Restores the plain list layout and reloads the current mode's list, with the matching
     * toolbar menu: the folder's files, the open playlist, or the full scan. It also clears
     * select-all and the option-view flag and unlocks the drawer.
     */
    public void getDefaultView() {
        selectAllToggle = false;
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        optionViewToggle = false;
        LinearLayout container = findViewById(R.id.llMediaList);
        container.removeAllViews();
        View addView;

        LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView = mInflater.inflate(R.layout.content_default_view, null);
        container.addView(addView);

        lvMediaList = findViewById(R.id.lvMediaList);
        MediaListAdapter adapter = new MediaListAdapter(context, mediaArrayBundle);
        lvMediaList.setAdapter(adapter);
        mediaListListener(lvMediaList);

        if (directoriesModeToggle) getDirectoryAudio();
        else if (playlistModeToggle) {
            getCurrentPlaylist(currentPlaylist);

            toolbarMenu = "menu_playlist";
            invalidateOptionsMenu();

        } else {

            mediaListListener(lvMediaList);
            getAllAudio();

            toolbarMenu = "menu_main";
            invalidateOptionsMenu();
        }
        lvMediaList.setSelection(currentListViewPosition);
    }

    /**
     * Saves the view location and the audio position, then recreates the activity; the new
     * instance scans again, and restoreApplicationState brings back the saved place.
     */
    public void rescan() {

        saveAppLocationState();
        saveAudioPosition();

        directoriesModeToggle = false;
        recreate();
    }

    /**
     * Each selection action sets its own flag, clears the other three, sets optionViewToggle and
     * calls getCheckOptionView. Add-from-playlist first switches the list to the full scan, so
     * tracks from anywhere can be ticked, and keeps playlistModeToggle set so the view returns to
     * the playlist afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MediaListAdapter adapter = new MediaListAdapter(getApplicationContext(), mediaArrayBundle);
        switch (item.getItemId()) {

            case R.id.add_to_playlist:


                addToPlaylistToggle = true;
                optionViewToggle = true;
                playlistModeToggle = false;
                deleteFilesToggle = false;
                addFromPlaylistToggle = false;
                removeFromPlaylistToggle = false;
                getCheckOptionView();

                break;
            case R.id.action_delete:
                optionViewToggle = true;
                deleteFilesToggle = true;
                addToPlaylistToggle = false;
                addFromPlaylistToggle = false;
                removeFromPlaylistToggle = false;
                playlistModeToggle = false;
                getCheckOptionView();
                break;

            // Search swaps in the search layout and locks the drawer; text changes reach
            // onQueryTextChange through this activity.
            case R.id.action_search:
                searchToggle = true;

                toolbarMenu = "menu_disable";
                invalidateOptionsMenu();
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                LinearLayout container = findViewById(R.id.llMediaList);
                container.removeAllViews();
                View addView;

                LayoutInflater mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                addView = mInflater.inflate(R.layout.content_searchview, null);
                container.addView(addView);

                editsearch = findViewById(R.id.search);
                editsearch.setOnQueryTextListener(this);

                closeSearch = findViewById(R.id.closeSearch);
                closeSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSearchDialog();

                    }
                });

                lvMediaList = findViewById(R.id.lvMediaList);

                adapter = new MediaListAdapter(context, mediaArrayBundle);
                lvMediaList.setAdapter(adapter);
                lvMediaList.setSelection(currentListViewPosition);
                lvMediaListScrollListener();
                mediaListListener(lvMediaList);

                break;
            case R.id.add_from_playlist:
                optionViewToggle = true;
                addFromPlaylistToggle = true;

                playlistModeToggle = true;
                addToPlaylistToggle = false;
                deleteFilesToggle = false;
                removeFromPlaylistToggle = false;

                getAllAudio();

                getCheckOptionView();


                break;
            case R.id.remove_from_playlist:
                optionViewToggle = true;
                removeFromPlaylistToggle = true;
                playlistModeToggle = true;
                addToPlaylistToggle = false;
                deleteFilesToggle = false;
                addFromPlaylistToggle = false;
                getCheckOptionView();
                break;
            case R.id.action_rescan:

                rescan();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Leaves search: the next search takes a fresh unfiltered copy, and the default layout is
     * rebuilt.
     */
    public void closeSearchDialog() {
        searchToggle = false;
        initToggle = true;
        getDefaultView();
    }

    /**
     * Rebuilds directory rows from a collectAudioDirectories scan. directoryBundle is cleared first,
     * so rows are not duplicated.
     */
    private class ReinitializeDirectoriesData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            // Starts from an empty folder list; collectAudioDirectories adds each folder it visits
            // at most once.
            directoryArray.clear();
            String sdPath = String.valueOf(Environment.getExternalStorageDirectory());
            if (sdPath != null) {

                File rootInternal = new File(sdPath);
                collectAudioDirectories(rootInternal);
            }

            final String sdRemovable;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) { //KITKAT
                sdRemovable = "/storage/";
            } else sdRemovable = "/Removable/";

            if (sdRemovable != null) {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    File rootExternal = new File(sdRemovable);

                    collectAudioDirectories(rootExternal);


                } else {

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            if (directoryArray != null) {

                ArrayList<String> tempDirectoryCount = new ArrayList<>();
                directoryBundle.clear();
                for (int i = 0; i < directoryArray.size(); i++) {


                    File directory = new File(directoryArray.get(i));
                    File[] files = directory.listFiles();

                    String directoryName = directory.getName();
                    String directoryPath = directory.getAbsolutePath();

                    tempDirectoryCount.clear();

                    for (File elem : files) {

                        if (elem.getName().endsWith(".mp3") || elem.getName().endsWith(".MP3") || elem.getName().endsWith(".m4a") || elem.getName().endsWith(".M4A") || elem.getName().endsWith(".wma") || elem.getName().endsWith(".WMA")) {

                            tempDirectoryCount.add(elem.getAbsolutePath());
                        }
                    }

                    int directoryCount = tempDirectoryCount.size();


                    directoryBundle.add(new DirectoryArrayBundle(directoryName, directoryPath, directoryCount));

                }
            }

        }
    }

    private class DirectoryDiscover extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }
    }


    /**
     * Handles drawer picks. Settings opens the settings screen, whose changes come back through
     * prefListener. Folders shows folder rows, All audio shows the full scan, Playlists opens the
     * chooser in open mode, Rescan restarts the scan, and Timer opens the sleep-timer dialog. The
     * drawer is closed at the end for every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if (id == R.id.settings) {

            Intent intent = new Intent(context, UserSettingActivity.class);
            startActivity(intent);

        } else if (id == R.id.directories) {

            playlistModeToggle = false;
            directoryListToggle = true;
            directoriesModeToggle = false;

            toolbarMenu = "menu_directories";
            invalidateOptionsMenu();

            DirectoryAdapter directoriesAdapter = new DirectoryAdapter(getApplicationContext(), directoryBundle);
            lvMediaList.setAdapter(directoriesAdapter);


        } else if (id == R.id.allAudio) {
            tvLocation.setText("All Audio");

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Marks the second drawer entry as checked.
            navigationView.getMenu().getItem(1).setChecked(true);

            directoriesModeToggle = false;
            directoryListToggle = false;
            playlistModeToggle = false;

            toolbarMenu = "menu_main";
            invalidateOptionsMenu();

            getAllAudio();

        } else if (id == R.id.getPlaylist) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            navigationView.getMenu().getItem(2).setChecked(true);
            directoriesModeToggle = false;
            directoryListToggle = false;
            getPlaylistToggle = true;
            playlistModeToggle = true;
            displayPlaylists();

        } else if (id == R.id.rescan) {

            rescan();


        } else if (id == R.id.timer) {


            final Dialog timerDialog = new Dialog(MainActivity.this);
            dialogs.add(timerDialog);
            timerDialog.setContentView(R.layout.timer_dialog);
            lvTimerDialog = timerDialog.findViewById(R.id.lvTimerDialog);
            btnTimerOff = timerDialog.findViewById(R.id.btnTimerOff);
            btnCloseTimer = timerDialog.findViewById(R.id.btnCloseTimer);
            tvCurrentTimer = timerDialog.findViewById(R.id.tvCurrentTimer);

            // Timer options come from a string array resource; the parsing below needs each label
            // to start with a number followed by a space.
            final String[] timerOptions = getResources().getStringArray(R.array.timer_options);


            List<String> timerList = Arrays.asList(timerOptions);

            lvTimerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A new choice replaces any running countdown.
                    mTimerHandler.removeCallbacks(updateTimer);

                    Toast.makeText(MainActivity.this, "Timer set: " + timerList.get(position), Toast.LENGTH_SHORT).show();

                    String tempString = timerList.get(position);

                    String[] tokens = tempString.split(" ");//separating the value and options


                    currentTimerValue = Integer.parseInt(tokens[0]);

                    // Labels matching minute or minutes, in any case, count in minutes; any other
                    // label counts in hours. For example, 30 minutes gives 1,800,000 ms.
                    if (tempString.matches("(?i).*minute*") || tempString.matches("(?i).*minutes*"))

                        convertedTimer = TimeUnit.MINUTES.toMillis(currentTimerValue);//converting to millisecond

                    else convertedTimer = TimeUnit.HOURS.toMillis(currentTimerValue);


                    timerToggle = true;
                    // The first tick shows the full time 100 ms later; later ticks come once a
                    // second.
                    mTimerHandler.postDelayed(updateTimer, 100);
                }
            });


            // OFF stops the countdown and leaves playback as it is.
            btnTimerOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timerToggle = false;
                    tvCurrentTimer.setText("OFF");
                    mTimerHandler.removeCallbacks(updateTimer);
                }
            });

            btnCloseTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeDialogs();
                }
            });

            ArrayAdapter<String> timerAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, android.R.id.text1, timerList);

            lvTimerDialog.setAdapter(timerAdapter);
            timerDialog.show();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    public void directoryValidation() {
    }


    /**
     * Opens each playlist file, drops the lines whose file no longer exists, and rewrites the file
     * one path per line. When a playlist is the shown list, it is reloaded afterwards. An empty
     * playlist file is left as is.
     */
    public void playlistValidation() {

        File playlistDir = new File(context.getFilesDir() + "/playlists");
        ArrayList<String> tempMediaArrayPath = new ArrayList<>();
        if (playlistDir.exists() && playlistDir.isDirectory() && playlistDir.list().length > 0) {


            // drop entries whose audio files no longer exist from every playlist
            for (File playlistFile : playlistDir.listFiles()) {

                tempMediaArrayPath.clear();

                if (playlistFile.length() != 0) {

                    try {

                        BufferedReader bufferedReader = new BufferedReader(new FileReader(playlistFile));

                        String readData = null;

                        while ((readData = bufferedReader.readLine()) != null) {

                            tempMediaArrayPath.add(readData);
                        }

                        bufferedReader.close();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    if (tempMediaArrayPath.size() > 0) {


                        for (int i = 0; i < tempMediaArrayPath.size(); i++) {

                            File audioFile = new File(tempMediaArrayPath.get(i));

                            if (!audioFile.exists()) {

                                final String tempMediaTitle = (String) tvTitle.getText();

                                if (tempMediaTitle.equals(tempMediaArrayPath.get(i))) {
                                    mediaIndex = 0;
                                    playTrack(mediaIndex);
                                }

                                // i-- keeps the loop on the slot that the removal shifted the next
                                // line into.
                                tempMediaArrayPath.remove(i--);
                            }
                        }

                        try {
                            FileOutputStream fos = new FileOutputStream(playlistFile, false);


                            for (int i = 0; i < tempMediaArrayPath.size(); i++) {

                                fos.write(tempMediaArrayPath.get(i).getBytes());
                                fos.write(("\n").getBytes());
                            }
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        if (playlistModeToggle) {
            getCurrentPlaylist(currentPlaylist);
        }
    }

    /**
     * Service that plays the track at mediaIndex of the activity's list on its own player. The
     * player is created in onCreate, started by each start command if it is idle, and released in
     * onDestroy. START_STICKY asks the system to recreate the service after killing it, and
     * completion stops the service.
     */
    class BackgroundAudioService extends Service implements MediaPlayer.OnCompletionListener {

        MediaPlayer mediaPlayer;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(mediaArrayPath.get(mediaIndex))));
            mediaPlayer.setOnCompletionListener(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            return START_STICKY;
        }

        @Override
        public void onDestroy() {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
        }

        @Override
        public void onCompletion(MediaPlayer _mediaPlayer) {
            stopSelf();
        }
    }

    /**
     * IntentService whose onHandleIntent, run on its worker thread, posts a toast through the
     * Handler created in the no-argument constructor, so the toast runs on the thread that built
     * the service.
     */
    public class MyService extends IntentService {

        private Context mContext;
        private Handler mHandler;

        public MyService(String name) {
            super(name);
        }

        public MyService() {
            super("MyService");
            mHandler = new Handler();
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            mContext = getApplicationContext();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Toast Message from IntentService", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Restarts the animation whenever it is on its last frame, checking again every 100 ms through
     * animHandler.
     */
    private Runnable animationUpdate = new Runnable() {

        public void run() {

            if (audioAnim.getCurrent() == audioAnim.getFrame(audioAnim.getNumberOfFrames() - 1)) {

                audioAnim.stop();
                audioAnim.start();
                animHandler.postDelayed(this, 100);
            } else {


                animHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Polls the player every 100 ms: copies its position into currentTime, the time label and the
     * seek bar, and keeps the animation looping. Each post of it made while a chain is pending
     * starts a second chain, and removeCallbacks drops all pending posts. mp must be non-null
     * while it runs.
     */
    private Runnable updateTime = new Runnable() {

        public void run() {

            currentTime = mp.getCurrentPosition();
            tvCurrentTime.setText(timeConverter.convert(currentTime));



            mediaProgressBar.setProgress(currentTime);

            // restart the animation once it reaches its last frame
            if (audioAnim.getCurrent() == audioAnim.getFrame(audioAnim.getNumberOfFrames() - 1)) {

                audioAnim.stop();
                audioAnim.start();
            }

            mHandler.postDelayed(this, 100);
        }
    };

    // sleep timer: counts down once per second and closes the app when it runs out
    private Runnable updateTimer = new Runnable() {

        // A 15-minute timer starts at 900,000 ms. Each run shows the value, then subtracts 1,000.
        // The run that shows 00:02 brings it to 1,000, which ends the timer, so the app finishes
        // about 898 seconds after the choice, after saving the position and the view location.
        public void run() {

            tvCurrentTimer.setText(timeConverter.convert(convertedTimer));

            convertedTimer = convertedTimer - 1000;

            if (convertedTimer <= 1000) {

                timerToggle = false;
                tvCurrentTimer.setText("OFF");
                mHandler.removeCallbacks(updateTime);
                mTimerHandler.removeCallbacks(updateTimer);

                saveAudioPosition();

                saveAppLocationState();

                finish();
            }
            mTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up; hours are not padded. For
     * example, 3,725,000 ms is 1 hour, 2 minutes and 5 seconds, printed 1:02:05, and 65,000 ms
     * prints 01:05.
     */
    public class TimeConverter {
        private long hours;
        private long minutes;
        private long seconds;
        private String displayMinutes;
        private String displaySeconds;


        String convert(long milliseconds) {

            hours = (milliseconds / (1000 * 60 * 60)); // #hours
            minutes = ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
            seconds = ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000); // #sec

            if (minutes < 10) {
                displayMinutes = "0" + minutes;
            } else displayMinutes = "" + minutes;

            if (seconds < 10) {
                displaySeconds = "0" + seconds;
            } else displaySeconds = "" + seconds;

            if (hours > 0) {
                return hours + ":" + displayMinutes + ":" + displaySeconds;
            } else return displayMinutes + ":" + displaySeconds;
        }
    }


    /**
     * On the becoming-noisy broadcast, pauses a playing track, stops polling and shows the play
     * icon, so sound does not move to the speaker. A paused or missing player is left alone.
     */
    class AudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {

                try {


                    if (mp != null && mp.isPlaying()) {
                        Toast.makeText(context, "Audio jack unplugged, pausing player", Toast.LENGTH_LONG).show();

                        btnPlay.setImageResource(R.mipmap.ic_play);

                        mp.pause();
                        mHandler.removeCallbacks(updateTime);
                        ivCircleAnim.clearAnimation();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    }


    /**
     * Logs and shows a toast on any broadcast it receives; the intent is not examined.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            Log.v(TAG, "Power button is pressed.");

            Toast.makeText(context, "power button clicked", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Row views for MediaListAdapter, found once per inflated row and kept in the row's tag.
     */
    static class ViewHolder {

        TextView textViewName;
        TextView fileSize;
        TextView fileNumber;
        TextView fileLength;
        CheckBox checkbox;
        ImageView contextMenu;
    }

    /**
     * Splits a name on dots and passes the last piece to getNameFilter, which returns it; for
     * a.b.mp3 that piece is mp3.
     */
    private class NameFilter {

        public NameFilter(String str) {
            String[] extArray = str.split("\\.");
            String ext = extArray[extArray.length - 1];
            getNameFilter(ext);
        }

        private String getNameFilter(String ext) {
            return ext;
        }
    }

    // strips the extension from a file name
    private class ExtensionFilter {

        String extFilter(String str) {
            if (str == null) {
                str = null;
            } else {
                // Cuts at the last dot: song.live.mp3 gives song.live, a name without a dot is
                // returned whole, and null stays null. This base name is the key for saved
                // positions and for search matching.
                int pos = str.lastIndexOf(".");
                if (pos != -1) {
                    String[] extArray = str.split("\\.");
                    String extension = extArray[extArray.length - 1];
                    str = str.substring(0, pos);
                }
            }
            return str;
        }
    }


    /**
     * Row views for PlaylistsAdapter.
     */
    static class PlaylistViewHolder {

        TextView tvPlaylistName;
        ImageButton btnDeletePlaylist;
        ImageButton btnEditPlaylist;
    }

    /**
     * Row views for DirectoryAdapter.
     */
    static class DirectoryViewHolder {

        TextView tvDirectoryName;
        TextView tvDirectoryPath;
        TextView tvDirectoryCount;
    }

    /**
     * Holds the list passed in, which is mediaArrayBundle, not a copy. filter() edits that list in
     * place, so while searching the activity's mediaArrayBundle holds the filtered rows.
     * unfilteredRows keeps them all.
     */
    private class MediaListAdapter extends BaseAdapter {


        Context mContext;
        LayoutInflater mInflater;
        private List<MediaArrayBundle> mMediaArrayPack = null;
        ArrayList<Boolean> checkboxArray = new ArrayList<Boolean>();
        private ArrayList<MediaArrayBundle> unfilteredRows;


        /**
         * Keeps a reference to the given list rather than a copy, and snapshots its rows into
         * unfilteredRows. It clears searchViewBundle, so building any adapter forgets the last
         * search hits. checkboxArray starts from each row's selected flag. The select-all loops
         * index rows by mediaArrayPath positions, so both lists must have the same length and
         * order, as initializeMediaArray leaves them.
         */
        private MediaListAdapter(Context c, ArrayList<MediaArrayBundle> mediaArrayPack) {


            mContext = c;
            searchViewBundle.clear();
            mMediaArrayPack = mediaArrayPack;
            this.unfilteredRows = new ArrayList<MediaArrayBundle>();
            this.unfilteredRows.addAll(mediaArrayPack);
            for (int i = 0; i < mMediaArrayPack.size(); i++) {
            }
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < mediaArrayPack.size(); i++) {
                checkboxArray.add(mMediaArrayPack.get(i).isSelected());


            }

            // Select-all ticks every row, adds every path to checkValues, and sets
            // unselectAllToggle. The next adapter built with select-all off then unticks every row
            // and empties checkValues once.
            if (selectAllToggle) {
                final CheckBox cbSelectAll = findViewById(R.id.cbSelectAll);
                cbSelectAll.setChecked(true);
                for (int i = 0; i < mediaArrayPath.size(); i++) {
                    mMediaArrayPack.get(i).setSelected(true);
                    checkboxArray.set(i, true);

                    checkValues.add(mediaArrayPath.get(i));
                }
                unselectAllToggle = true;
            }
            if (unselectAllToggle && !selectAllToggle) {

                for (int i = 0; i < mediaArrayPath.size(); i++) {
                    mMediaArrayPack.get(i).setSelected(false);
                    checkboxArray.set(i, false);
                }
                checkValues.clear();
                unselectAllToggle = false;
            }
        }

        @Override
        public int getCount() {
            return mMediaArrayPack.size();
        }

        @Override
        public Object getItem(int position) {
            return mMediaArrayPack.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder. A new row uses the checkbox layout when
         * optionViewToggle is set; the plain layout clears every row's selected flag instead. The
         * checkbox tag is reset to the row position on every bind, so its listeners, created once
         * per view, read the row the view now shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            ViewHolder viewHolder;

            if (convertView == null) {

                if (optionViewToggle) convertView = mInflater.inflate(R.layout.media_bundle_view_check, null);

                else {
                    convertView = mInflater.inflate(R.layout.media_bundle_view, null);

                    for (int i = 0; i < mMediaArrayPack.size(); i++) {
                        mMediaArrayPack.get(i).setSelected(false);
                    }
                }


                viewHolder = new ViewHolder();


                viewHolder.textViewName = convertView.findViewById(R.id.textViewName);
                viewHolder.fileSize = convertView.findViewById(R.id.fileSize);
                viewHolder.fileLength = convertView.findViewById(R.id.fileLength);
                viewHolder.fileNumber = convertView.findViewById(R.id.fileNumber);
                viewHolder.checkbox = convertView.findViewById(R.id.cbDelete);
                viewHolder.contextMenu = convertView.findViewById(R.id.ivContextMenu);

                viewHolder.contextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Resolves the tapped row, then shows the same row menu as a long press,
                        // with the same actions.
                        realPosition = lvMediaList.getPositionForView(v);
                        positionTracker = mediaArrayPath.get(realPosition);
                        // while searching, map the filtered position back to the full list
                        if (searchToggle) {
                            try {
                                int tempPosition = realPosition;
                                for (int i = 0; i < mediaArrayPath.size(); i++) {

                                    File fileTemp = new File(mediaArrayPath.get(i));
                                    String stringTemp = extensionFilter.extFilter(fileTemp.getName());
                                    if (stringTemp.equals(mMediaArrayPack.get(tempPosition).mFileName)) {
                                        realPosition = i;
                                        break;


                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        final Dialog dialog = new Dialog(MainActivity.this);

                        dialogs.add(dialog);


                        dialog.setContentView(R.layout.context_menu_dialog);

                        final ImageButton cancel = dialog.findViewById(R.id.btnClose);
                        final TextView contextItem = dialog.findViewById(R.id.tvContextItem);

                        if (contextMenuItems != null) contextMenuItems.clear();

                        if (playlistModeToggle) {
                            contextMenuItems.add("Remove from playlist");

                        } else {
                            contextMenuItems.add("Delete");
                            contextMenuItems.add("Add to playlist");
                        }

                        final File file = new File(mediaArrayPath.get(realPosition));


                        contextItem.setText(file.getName());

                        final ListView contextMenuList = dialog.findViewById(R.id.lvContextMenu);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, contextMenuItems);
                        contextMenuList.setAdapter(adapter);

                        contextMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                                if (searchToggle) {
                                    try {
                                        for (int i = 0; i < mediaArrayPath.size(); i++) {

                                            File fileTemp = new File(mediaArrayPath.get(i));
                                            String stringTemp = extensionFilter.extFilter(fileTemp.getName());
                                            if (stringTemp.equals(mMediaArrayPack.get(realPosition).mFileName)) {
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (contextMenuItems.get(position).equals("Delete")) {

                                    if (deleteConfirmation) {

                                        final String tempString = "Delete this file? \n " + file.getName();
                                        deleteFilesToggle = true;
                                        checkValues.clear();
                                        checkValues.add(mediaArrayPath.get(realPosition));
                                        dialog.closeOptionsMenu();

                                        closeDialogs();

                                        confirmationDialog(tempString, file);
                                    } else {
                                        Toast.makeText(MainActivity.this, "File deleted " + file.getName(), Toast.LENGTH_SHORT).show();
                                        file.delete();
                                        mediaArrayPath.remove(realPosition);

                                        playlistValidation();

                                        ArrayList<String> tempArray = new ArrayList<>(allAudioMediaArrayPath);

                                        tempArray.remove(file.getPath());

                                        allAudioMediaArrayPath.clear();

                                        allAudioMediaArrayPath = new ArrayList<>(tempArray);


                                        if (directoriesModeToggle) {
                                            getDirectoryAudio();


                                        } else getAllAudio();
                                        deleteFilesToggle = false;

                                        if (searchToggle) closeSearchDialog();
                                        dialog.dismiss();
                                    }

                                } else if (contextMenuItems.get(position).equals("Add to playlist")) {


                                    checkValues.clear();


                                    addToPlaylistToggle = true;
                                    checkValues.add(mediaArrayPath.get(realPosition));
                                    displayPlaylists();

                                    dialog.dismiss();

                                    Toast.makeText(MainActivity.this, "Added to playlist", Toast.LENGTH_SHORT).show();

                                } else if (contextMenuItems.get(position).equals("Remove from playlist")) {

                                    mediaArrayPath.clear();

                                    File file = new File(getApplicationContext().getFilesDir() + "/playlists", currentPlaylist);
                                    playlistFileReader(file);

                                    for (int i = 0; i < mediaArrayPath.size(); i++) {
                                        try {
                                            if (i == realPosition) mediaArrayPath.remove(i);

                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }

                                    try {
                                        FileOutputStream fos = new FileOutputStream(file, false);

                                        for (int i = 0; i < mediaArrayPath.size(); i++) {
                                            fos.write(mediaArrayPath.get(i).getBytes());
                                            fos.write(("\n").getBytes());
                                        }

                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    playlistFileReader(file);

                                    Toast.makeText(context, "Removed from playlist " + currentPlaylist, Toast.LENGTH_SHORT).show();

                                    initializeMediaArray(mediaArrayPath);

                                    getCurrentPlaylist(currentPlaylist);


                                    dialog.dismiss();

                                    searchToggle = false;
                                    initToggle = true;
                                    getDefaultView();


                                }
                            }
                        });


                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });

                        dialog.show();


                    }
                });


                viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Keeps the row's selected flag in step with the box, so rebuilt views
                        // show the same ticks.
                        int rowPosition = (Integer) buttonView.getTag();

                        mMediaArrayPack.get(rowPosition).setSelected(buttonView.isChecked());
                    }
                });

                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A click toggles the path in checkValues: an untick removes matching
                        // entries and a tick appends the path. checkboxArray remembers the state
                        // per position.
                        int internalPosition = (Integer) v.getTag();

                        if (checkboxArray.get(internalPosition)) {

                            if (checkValues.size() > 0) {
                                for (int i = 0; i < checkValues.size(); i++) {
                                    if (mediaArrayPath.get(internalPosition) == checkValues.get(i)) {

                                        checkValues.remove(i);
                                    }
                                }
                            }
                            checkboxArray.set(internalPosition, false);

                        } else {


                            checkValues.add(mediaArrayPath.get(internalPosition));

                            checkboxArray.set(internalPosition, true);


                        }


                    }
                });

                convertView.setTag(viewHolder);
                convertView.setTag(R.id.textViewName, viewHolder.textViewName);
                convertView.setTag(R.id.fileSize, viewHolder.fileSize);
                convertView.setTag(R.id.fileLength, viewHolder.fileLength);
                convertView.setTag(R.id.fileNumber, viewHolder.fileNumber);
                convertView.setTag(R.id.cbDelete, viewHolder.checkbox);
                convertView.setTag(R.id.ivContextMenu, viewHolder.contextMenu);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.checkbox.setTag(position);
            viewHolder.textViewName.setText(mMediaArrayPack.get(position).mFileName);
            viewHolder.fileSize.setText(mMediaArrayPack.get(position).mFileSize);
            viewHolder.fileNumber.setText(mMediaArrayPack.get(position).mFileNumber);
            viewHolder.fileLength.setText(mMediaArrayPack.get(position).mFileLength);
            viewHolder.checkbox.setChecked(mMediaArrayPack.get(position).isSelected());

            return convertView;
        }


        // FilterText method to filter the search text
        public void filter(String charText) {
            // Matches the text against row names, ignoring case. For rows Alpha, Beta and
            // alphabet, the text ALP keeps Alpha and alphabet. Empty text restores every row.
            charText = charText.toLowerCase(Locale.getDefault());

            // After search opens, the first call rebuilds the rows from mediaArrayPath and takes
            // the unfiltered snapshot.
            if (initToggle) {
                initializeMediaArray(mediaArrayPath);
                unfilteredRows.clear();
                unfilteredRows.addAll(mMediaArrayPack);
                initToggle = false;
            }


            // The shown list is edited in place; since it is mediaArrayBundle, the activity's rows
            // become the matches.
            mMediaArrayPack.clear();
            searchViewBundle.clear();
            if (charText.length() == 0) {

                mMediaArrayPack.addAll(unfilteredRows);

            } else {

                for (MediaArrayBundle row : unfilteredRows) {


                    if (row.mFileName.toLowerCase(Locale.getDefault()).contains(charText)) {

                        mMediaArrayPack.add(row);
                        searchViewBundle.add(row);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * One list row. initializeMediaArray fills the name and number and leaves size and length
     * empty. The adapter reads and writes selected for ticks, not mCheckbox.
     */
    private class MediaArrayBundle {

        String mFileName;
        String mFileSize;
        String mFileNumber;
        String mFileLength;
        boolean mCheckbox;
        private boolean selected;

        private MediaArrayBundle(String fileName, String fileSize, String fileNumber, String fileLength, boolean checkbox) {
            mFileName = fileName;
            mFileSize = fileSize;
            mFileNumber = fileNumber;
            mFileLength = fileLength;
            mCheckbox = checkbox;
        }

        private boolean isSelected() {
            return selected;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * One playlist row, holding the playlist's file name.
     */
    private class PlaylistBundle {

        private String mPlaylistName;

        private PlaylistBundle(String playlistName) {
            mPlaylistName = playlistName;

        }
    }


    /**
     * Adapter for the playlist chooser; each row shows a name with delete and rename buttons. The
     * buttons find their row through playlistListView.getPositionForView, so they act on the
     * tapped row even after views are recycled.
     */
    private class PlaylistsAdapter extends BaseAdapter {


        Context mContext;
        LayoutInflater mInflater;
        ArrayList<PlaylistBundle> mPlaylistPack;


        private PlaylistsAdapter(Context c, ArrayList<PlaylistBundle> playlistPack) {


            mContext = c;
            mPlaylistPack = playlistPack;

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        }

        @Override
        public int getCount() {
            return mPlaylistPack.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlaylistPack.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            PlaylistViewHolder playlistViewHolder;

            if (convertView == null) {


                convertView = mInflater.inflate(R.layout.playlist_adapter_view, null);


                playlistViewHolder = new PlaylistViewHolder();


                playlistViewHolder.tvPlaylistName = convertView.findViewById(R.id.tvPlaylistName);
                playlistViewHolder.btnDeletePlaylist = convertView.findViewById(R.id.btnDeletePlaylist);
                playlistViewHolder.btnEditPlaylist = convertView.findViewById(R.id.btnEditPlaylist);

                playlistViewHolder.btnDeletePlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int realPosition = playlistListView.getPositionForView(v);
                        File file = new File(getApplicationContext().getFilesDir() + "/playlists", mPlaylistPack.get(realPosition).mPlaylistName);

                        dialogMessage = "Are you sure that you want to delete playlist " + mPlaylistPack.get(realPosition).mPlaylistName + "? ";

                        // Deletion goes through confirmationDialog with deletePlaylistToggle set.
                        deletePlaylistToggle = true;
                        confirmationDialog(dialogMessage, file);

                    }
                });

                playlistViewHolder.btnEditPlaylist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int realPosition = playlistListView.getPositionForView(v);
                        renamePlaylist(mPlaylistPack.get(realPosition).mPlaylistName);
                    }
                });


                convertView.setTag(playlistViewHolder);
                convertView.setTag(R.id.tvPlaylistName, playlistViewHolder.tvPlaylistName);
                convertView.setTag(R.id.btnDeletePlaylist, playlistViewHolder.btnDeletePlaylist);


            } else {
                playlistViewHolder = (PlaylistViewHolder) convertView.getTag();
            }

            playlistViewHolder.tvPlaylistName.setText(mPlaylistPack.get(position).mPlaylistName);

            return convertView;
        }


    }

    /**
     * One folder row: the folder's name, its absolute path and its count of direct audio files.
     */
    private class DirectoryArrayBundle {

        String mDirectoryName;
        String mDirectoryPath;
        int mDirectoryCount;

        private DirectoryArrayBundle(String directoryName, String directoryPath, int directoryCount) {
            mDirectoryName = directoryName;
            mDirectoryPath = directoryPath;
            mDirectoryCount = directoryCount;

        }
    }

    /**
     * Adapter for the folder list. Rows come from directoryBundle in its order, which is also the
     * directoryArray order used when a row is opened.
     */
    private class DirectoryAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        ArrayList<DirectoryArrayBundle> mDirectoryPack;


        private DirectoryAdapter(Context c, ArrayList<DirectoryArrayBundle> directoryPack) {

            mContext = c;
            mDirectoryPack = directoryPack;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDirectoryPack.size();
        }

        @Override
        public Object getItem(int position) {
            return mDirectoryPack.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            DirectoryViewHolder directoryViewHolder;

            if (convertView == null) {


                convertView = mInflater.inflate(R.layout.directories_bundle_view, null);


                directoryViewHolder = new DirectoryViewHolder();

                directoryViewHolder.tvDirectoryName = convertView.findViewById(R.id.tvDirectoryName);
                directoryViewHolder.tvDirectoryPath = convertView.findViewById(R.id.tvDirectoryPath);
                directoryViewHolder.tvDirectoryCount = convertView.findViewById(R.id.tvDirectoryCount);

                convertView.setTag(directoryViewHolder);
                convertView.setTag(R.id.tvDirectoryName, directoryViewHolder.tvDirectoryName);
                convertView.setTag(R.id.tvDirectoryPath, directoryViewHolder.tvDirectoryPath);
                convertView.setTag(R.id.tvDirectoryCount, directoryViewHolder.tvDirectoryCount);


            } else {
                directoryViewHolder = (DirectoryViewHolder) convertView.getTag();
            }

            directoryViewHolder.tvDirectoryName.setText(mDirectoryPack.get(position).mDirectoryName);
            directoryViewHolder.tvDirectoryPath.setText(mDirectoryPack.get(position).mDirectoryPath);

            directoryViewHolder.tvDirectoryCount.setText(String.valueOf(mDirectoryPack.get(position).mDirectoryCount));

            return convertView;
        }


    }
}
