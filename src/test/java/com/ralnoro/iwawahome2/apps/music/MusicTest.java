/*
 * Exercises the kid music app under Robolectric: the folder list, the player screen, MusicService,
 * the media-button receiver and the parent screen that allows extra folders. songs() writes three
 * audio files, records them in files, and hooks ShadowMediaPlayer so each player the service
 * creates lands in players; playing() maps the newest player's data source back to a file name. A
 * test usually runs folders(), then open(), which is tapFolder() plus building the service from
 * the intent the player started. The service moves playback on its own thread, so checks poll with
 * MediaFiles.waitFor instead of asserting straight away, and tap() waits out the screen's click
 * throttle.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.ui.ParentMediaActivity;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends AppTestCase {

    /** The players the service makes; it plays on the last one. */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Filled in the order audio() is called (b, a, c first), and scanned by playing() to name the
     * current song.
     */
    private final List<File> files = new ArrayList<File>();
    /**
     * root and ann come from songs(); player is replaced on every tapFolder() and service on every
     * open().
     */
    private File root, music;
    private Kid ann;
    private ActivityController<MusicPlayerActivity> player;
    private ServiceController<MusicService> service;

    /** The active kid Ann's music: files b (oldest), a and c, whose titles are their names. */
    private void songs() throws Exception {
        grantStartPermissions();
        root = MediaFiles.install();
        ann = MediaFiles.kid(db(), "Ann");
        music = StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirMusic);
        audio(music, "b.mp3", 100);
        audio(music, "a.mp3", 200);
        audio(music, "c.mp3", 300);
        // Without this listener players stays empty, and open() and playing() would fail on it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
    }

    /**
     * Records the file so playing() can later recognise it as the current song.
     */
    private void audio(File dir, String name, long seconds) throws Exception {
        files.add(MediaFiles.audio(dir, name, seconds));
    }

    /** The music folders, opened as the kid home opens them, once they are loaded. */
    private FolderSelectActivity folders() throws Exception {
        Intent home = new Intent().setClassName(app(), FolderSelectActivity.class.getName())
                .putExtra("app_name", "cfg_app_music");
        FolderSelectActivity folders =
                Robolectric.buildActivity(FolderSelectActivity.class, home).setup().get();
        final AbsListView grid = (AbsListView) folders.findViewById(R.id.grdv_folders);
        // The folder grid fills in the background, so this returns only once at least one cell
        // exists.
        MediaFiles.waitFor(() -> grid.getCount() > 0);
        return folders;
    }

    /** Taps the folder; the player opens. */
    private void tapFolder(FolderSelectActivity folders, int position) {
        shadowOf((AbsListView) folders.findViewById(R.id.grdv_folders)).performItemClick(position);
        // setup() carries the player through create, start and resume before the test reads its
        // views.
        player = Robolectric.buildActivity(MusicPlayerActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup();
    }

    /** Taps the folder: the player opens and starts the service, which plays the first song. */
    private void open(FolderSelectActivity folders, int position) throws Exception {
        tapFolder(folders, position);
        // Robolectric does not run started services, so the service is built from the intent the
        // player started and given start id 1.
        service = Robolectric.buildService(MusicService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the service has created a player and that player is playing.
        MediaFiles.waitFor(() -> !players.isEmpty() && playing() != null);
    }

    /** The song the service's player plays, or null. */
    private String playing() {
        // Needs at least one created player; an empty list throws here.
        MediaPlayer last = players.get(players.size() - 1);
        if (!last.isPlaying()) {
            return null;
        }
        for (File file : files) {
            // The path goes through DataSource.toDataSource so it matches the form the shadow
            // stores; a playing source not in files yields "?".
            if (DataSource.toDataSource(file.getPath()).equals(shadowOf(last).getDataSource())) {
                return file.getName();
            }
        }
        return "?";
    }

    private void waitPlaying(String song) throws Exception {
        MediaFiles.waitFor(() -> song.equals(playing()));
    }

    /** A player button; the screen takes one tap in 600 ms (BaseActivity.clickEnable). */
    private void tap(int id) throws Exception {
        // 610 ms is just over the 600 ms window, so each tap is taken and none is dropped.
        Thread.sleep(610);
        player.get().findViewById(id).performClick();
    }

    private int icon(int id) {
        // Gives the resource id the shown drawable was made from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) player.get().findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    /** The song rows shown, the highlighted one in brackets. */
    private List<String> rows() {
        ListView list = (ListView) player.get().findViewById(R.id.lst_songs);
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txt_song_name)).getText().toString();
            // A row with a background is the highlighted one, e.g. [a], b, c while a plays.
            rows.add(row.getBackground() != null ? "[" + name + "]" : name);
        }
        return rows;
    }

    /** A media key as the system hands it to the registered receiver, and the start it makes. */
    private void key(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(app(), MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The ordered broadcast is delivered to the receiver once the main looper idles; the
        // service start it makes is then fed to the same service with start id 2.
        app().sendOrderedBroadcast(button, null);
        ShadowLooper.idleMainLooper();
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
    }

    /** Back returns to the folders below instead of stacking new ones. */
    private static void assertBackToFolders(Activity screen) {
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(FolderSelectActivity.class.getName(), back.getComponent().getClassName());
        // Back must carry FLAG_ACTIVITY_CLEAR_TOP so the existing folder screen is reused.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theKidsMusicComesFirstThenTheAllowedFoldersAndATapPlaysIt() throws Exception {
        songs();
        // d sits in a Pop subfolder of the kid's music, and e in a Holiday folder under the
        // storage root.
        MediaFiles.audio(new File(music, "Pop"), "d.mp3", 400);
        MediaFiles.audio(new File(root, "Holiday"), "e.mp3", 500);
        // The parent allows Holiday for Ann.
        Intent parent = ActivityRouter.getIntent(app(), "parent_media").putExtra("kid", ann);
        ActivityController<ParentMediaActivity> media =
                Robolectric.buildActivity(ParentMediaActivity.class, parent).setup();
        final ListView list = (ListView) media.get().findViewById(R.id.lst_media);
        MediaFiles.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Ticking the Holiday checkbox is what later lets Holiday show among the kid's folders.
        MediaFiles.cell(list, "Holiday").findViewById(R.id.chk_auth).performClick();
        // The parent screen is taken down before the kid's folders are opened.
        media.pause().stop().destroy();

        FolderSelectActivity folders = folders();
        // My Music counts only its three direct songs; Pop and the allowed Holiday follow it with
        // one song each.
        assertEquals(Arrays.asList("My Music (3)", "Holiday (1)", "Pop (1)"),
                MediaFiles.cells((AbsListView) folders.findViewById(R.id.grdv_folders)));
        open(folders, 0);
        // Rows read a, b, c even though b was written first, so position 0, and the first song
        // played, is a.
        assertEquals("a.mp3", playing());
    }

    @Test
    public void anEmptyFolderOpensTheEmptyScreen() throws Exception {
        grantStartPermissions();
        MediaFiles.install();
        MediaFiles.kid(db(), "Ann");
        FolderSelectActivity folders = folders();
        AbsListView grid = (AbsListView) folders.findViewById(R.id.grdv_folders);
        assertEquals(Arrays.asList("My Music (0)"), MediaFiles.cells(grid));
        shadowOf(grid).performItemClick(0);
        Intent open = shadowOf(folders).getNextStartedActivity();
        assertEquals(MusicEmptyActivity.class.getName(), open.getComponent().getClassName());

        MusicEmptyActivity empty =
                Robolectric.buildActivity(MusicEmptyActivity.class, open).setup().get();
        // The title bar's first child holds the back control, with the folder name as its second
        // child.
        ViewGroup bar = (ViewGroup) ((ViewGroup) empty.findViewById(R.id.title_bar)).getChildAt(0);
        assertEquals("My Music", ((TextView) bar.getChildAt(1)).getText());
        bar.performClick();
        assertBackToFolders(empty);
    }

    @Test
    public void thePlayerMovesThroughTheFolderAndFollowsTheService() throws Exception {
        songs();
        open(folders(), 0);
        // The pause icon shows while a song is playing.
        assertEquals(Arrays.asList("[a]", "b", "c"), rows());
        assertEquals(R.drawable.btn_music_pause, icon(R.id.iv_play_pause));

        tap(R.id.iv_next_track);
        waitPlaying("b.mp3");
        assertEquals(Arrays.asList("a", "[b]", "c"), rows());
        tap(R.id.iv_previous_track);
        tap(R.id.iv_previous_track);
        // Two steps back from b pass a and wrap round to c.
        waitPlaying("c.mp3");
        assertEquals(Arrays.asList("a", "b", "[c]"), rows());

        tap(R.id.iv_play_pause);
        MediaFiles.waitFor(() -> playing() == null);
        assertEquals(R.drawable.btn_music_play, icon(R.id.iv_play_pause));
        // Changes made elsewhere (headset keys) show on the screen.
        service.get().processTogglePlaybackRequest();
        MediaFiles.waitFor(() -> icon(R.id.iv_play_pause) == R.drawable.btn_music_pause);
        service.get().processSkipRequest();
        // Skip from c wraps round to a.
        MediaFiles.waitFor(() -> rows().equals(Arrays.asList("[a]", "b", "c")));
        waitPlaying("a.mp3");

        tap(R.id.iv_finish_action);
        assertEquals(R.drawable.ic_xunhuanbofang, icon(R.id.iv_finish_action));
        // One tap of the finish-action button moves the service's finish action to 1.
        assertEquals(1, MusicService.finishAction(service.get().getState()));

        SeekBar seek = (SeekBar) player.get().findViewById(R.id.seek_progress);
        // A seek-bar progress of 500 must land the service's player at 30000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        // The player lives on the service's thread, which ends the seek.
        MediaFiles.waitFor(() -> service.get().getPosition() == 30000);

        ListView list = (ListView) player.get().findViewById(R.id.lst_songs);
        // Tapping the second row plays b directly.
        shadowOf(list).performItemClick(1);
        waitPlaying("b.mp3");
        assertEquals(Arrays.asList("a", "[b]", "c"), rows());

        player.get().onBackPressed();
        assertBackToFolders(player.get());
    }

    @Test
    public void theServiceTakesMediaKeysKeepsItsNotificationAndPausesWhenNoisy() throws Exception {
        songs();
        open(folders(), 0);
        // With the screen paused and stopped, the notification and keys below are handled by the
        // service alone.
        player.pause().stop();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification text is the title of the current song, a.
        assertEquals("a", notification.extras.getString(Notification.EXTRA_TEXT));
        // Android 8+ refuses (and ends the app for) a foreground notification with no channel.
        assertNotNull(app().getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
        // Foreground is checked here first so the change after the next key shows.
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // The headset button toggles playback, pausing the song that plays.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        // The service's thread pauses the player, then leaves the foreground.
        MediaFiles.waitFor(() -> playing() == null && shadowOf(service.get()).isForegroundStopped());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitPlaying("a.mp3");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying("b.mp3");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitPlaying("a.mp3");
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        MediaFiles.waitFor(() -> playing() == null);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitPlaying("a.mp3");

        // Unplugging headphones raises this broadcast, which must pause playback.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        MediaFiles.waitFor(() -> playing() == null);

        key(KeyEvent.KEYCODE_MEDIA_STOP);
        // The stop key makes the service stop itself, with nothing left playing.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(playing());
    }

    @Test
    public void aSongsEndMovesOnOrRepeatsAndSkipWrapsAtTheEnd() throws Exception {
        songs();
        open(folders(), 0);
        final MusicService music = service.get();
        // Ending the current song moves on to the next, b.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        waitPlaying("b.mp3");
        music.processSkipRequest();
        waitPlaying("c.mp3");
        music.processSkipRequest();
        // Skipping past the last song, c, wraps to a.
        waitPlaying("a.mp3");

        // Repeat one, kept through a toggle: at its end the song starts again from the start.
        assertEquals(0x12, music.cycleFinishAction());
        assertEquals(0x10, music.processTogglePlaybackRequest());
        assertEquals(0x12, music.processTogglePlaybackRequest());
        music.seekToProgress(500);
        // The seek runs on the service's thread, so this polls until the position reaches 30000
        // ms.
        MediaFiles.waitFor(() -> music.getPosition() >= 30000);
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        // Repeat one restarts a, so its position falls back below the seek point.
        MediaFiles.waitFor(() -> "a.mp3".equals(playing()) && music.getPosition() < 30000);
        assertEquals(0x02, music.cycleFinishAction());
    }

    @Test
    public void reopeningThePlayingFolderKeepsItsSongAndAnotherFolderReplacesIt() throws Exception {
        songs();
        // e is written before d in the Pop subfolder, yet d is listed first.
        audio(new File(music, "Pop"), "e.mp3", 400);
        audio(new File(music, "Pop"), "d.mp3", 500);
        FolderSelectActivity folders = folders();
        open(folders, 0);
        tap(R.id.iv_next_track);
        waitPlaying("b.mp3");
        player.pause().stop().destroy();

        tapFolder(folders, 0);
        // Reopening the folder that is already playing starts no service and keeps b highlighted
        // and playing.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(Arrays.asList("a", "[b]", "c"), rows());
        assertEquals("b.mp3", playing());
        player.pause().stop().destroy();

        tapFolder(folders, 1);
        // No service command is issued here, yet the running service still switches to d, the
        // first song of Pop.
        waitPlaying("d.mp3");
        MediaFiles.waitFor(() -> rows().equals(Arrays.asList("[d]", "e")));
    }

    @Test
    public void aFolderEmptiedSinceTheListStopsTheServiceAndClosesThePlayer() throws Exception {
        songs();
        FolderSelectActivity folders = folders();
        // The files are deleted after the folder list was loaded, so the list still counts them.
        for (File file : files) {
            file.delete();
        }
        tapFolder(folders, 0);
        service = Robolectric.buildService(MusicService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // Finding no songs, the service stops itself and the player screen finishes.
        MediaFiles.waitFor(() -> player.get().isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aFolderOfUnreadableSongsEndsInAPlaybackErrorOnceEachWasTried() throws Exception {
        songs();
        for (File file : files) {
            // Each song is given a read error so that every attempt to play it fails.
            ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()),
                    new IOException("unreadable"));
        }
        tapFolder(folders(), 0);
        service = Robolectric.buildService(MusicService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // Polls until bit 8 of the service state is set, once every song has been tried.
        MediaFiles.waitFor(() -> (service.get().getState() & 8) != 0);
    }
}
