/*
 * Robolectric tests of audio playback, driven from the album screen through AudioPlayerService.
 * setUp registers three 10-second tracks with ShadowMediaPlayer under the base address returned by
 * StandIn.configure, and resets the shared AudioSession state. Robolectric does not run started
 * services on its own, so deliver replays the app's stop and start requests into a single
 * ServiceController. waitFor calls deliver on every poll, so conditions that depend on the service
 * can come true. Album 300's rows 0..2 hold the assets a301..a303, and tearDown sends
 * StandIn.operator commands so the next test starts with pa and decompression off and status
 * READY.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.details.MiniAudioPlayerFragment;
import com.zenritec.rave.ife.details.NormalAudioPlayerFragment;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.service.WebSocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Every registered track lasts 10000 ms, and the time labels checked in
     * fullPlayerControlsTheService follow from this 10-second length.
     */
    private static final int TRACK_MS = 10000;

    private MainActivity main;
    private String base;
    private ServiceController<AudioPlayerService> service;

    @Before
    public void setUp() throws Exception {
        base = StandIn.configure(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) {
            // MediaInfo takes a duration of TRACK_MS and a preparation delay of 0, so each of
            // track1..track3.wav prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/files/track" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        }
        // the session outlives the test's application here: start as a fresh process does
        state().reset();
        // Repeat and shuffle are set explicitly as well, so each test starts with both off.
        state().repeatTrack = state().repeatList = false;
        state().setShuffle(false);
    }

    @After
    public void tearDown() throws Exception {
        // service is null when no start request was ever delivered or when the last stop already
        // destroyed it.
        if (service != null) {
            service.destroy();
        }
        StandIn.operator("pa off\ndecompression off\nstatus READY");
    }

    /** Hands the service the start and stop requests the app made, as the system does. */
    private void deliver() {
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent intent;
        // the app stops the service before it starts it again for another track
        while ((intent = application.getNextStoppedService()) != null) {
            // Only stops aimed at AudioPlayerService destroy the controller. Clearing the field
            // makes the next start build a new service instance.
            if (service != null && AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                service.destroy();
                service = null;
            }
        }
        while ((intent = application.getNextStartedService()) != null) {
            // Start requests for other services, such as WebSocketService, are drained from the
            // queue and ignored.
            if (!AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // A start while the service is alive reuses the same instance and only delivers
            // another onStartCommand, with flags 0 and start id 1.
            if (service == null) {
                service = Robolectric.buildService(AudioPlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Each poll first delivers any pending service requests and only then checks the condition.
     * Without deliver, a tap on play would never reach the service.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) {
        StandIn.waitFor(() -> {
            deliver();
            return condition.getAsBoolean();
        });
    }

    private static AudioPlaybackState state() {
        return AudioSession.getInstance().getPlaybackState();
    }

    /**
     * Gives the asset id only while the session is playing and null when paused or stopped, so
     * waiting on playing() also proves that playback runs.
     */
    private static String playing() {
        MediaAsset track = state().getCurrentTrack();
        return state().isPlaying() && track != null ? track.assetId : null;
    }

    /**
     * Launches MainActivity, opens media 300 as "AUDIO" and returns the album view; main is kept
     * for later lookups.
     */
    private View openAlbum() throws Exception {
        main = StandIn.launch(a -> {});
        return StandIn.open(main, 300, "AUDIO").getView();
    }

    /**
     * Builds a new row view from the adapter instead of finding one on screen, so a row can be
     * reached before the list lays it out. Each call returns a new view.
     */
    private View row(View album, int position) {
        ListView list = album.findViewById(R.id.ra_details_track_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down event and then an up event 10 ms later at the same point, which makes a full
     * tap through dispatchTouchEvent. The player's play/pause, next and previous buttons are
     * driven this way instead of with performClick.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Returns null when MainActivity has no audio fragment, or when that fragment has no view yet.
     */
    private View player() {
        Fragment fragment = main.getAudioFragment();
        return fragment == null ? null : fragment.getView();
    }

    @Test
    public void albumListsTracksInOrderAndItsButtonsPlayAndPause() throws Exception {
        View album = openAlbum();
        assertEquals("Quiet Skies", text(album, R.id.ra_details_title));
        assertEquals("The Cabin Trio", text(album, R.id.ra_details_artists));
        assertEquals("Take-off", text(row(album, 0), R.id.ra_track_item_title));
        assertEquals("Cruising", text(row(album, 1), R.id.ra_track_item_title));
        assertEquals("Landing", text(row(album, 2), R.id.ra_track_item_title));

        album.findViewById(R.id.ra_details_play_button).performClick();
        // The album's own play button starts some track of media 300; the test does not assume
        // which one.
        waitFor(() -> playing() != null && state().media.mediaId == 300);

        // Picks the row after the current track and wraps around: if the current track is 2, the
        // result is row 0 with id "a301", since ids are "a30" plus row + 1.
        int other = (state().currentTrack + 1) % 3;
        String otherId = "a30" + (other + 1);
        row(album, other).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> otherId.equals(playing()));
        // A second tap on the playing row's button pauses it, and a third tap resumes the same
        // track.
        row(album, other).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> state().isPaused());
        row(album, other).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> otherId.equals(playing()));
    }

    /** Opens the album and taps the play button of one of its rows, and waits until it plays. */
    private View play(int row) throws Exception {
        View album = openAlbum();
        row(album, row).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> ("a30" + (row + 1)).equals(playing()));
        return album;
    }

    /**
     * Advances the main looper's clock and runs whatever is scheduled within that time, so
     * positions move on and tracks end without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void serviceShowsItsNotificationMovesOnAtTheEndAndPostsEvents() throws Exception {
        play(1);
        // Starting row 1 (a302) must put the service in the foreground with a notification whose
        // content intent opens MainActivity.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // When a302's 10 seconds are up the service moves on to a303 by itself. a303 is the last
        // track and repeat is off, so after it the service stops and the session's media is
        // cleared.
        waitFor(() -> "a303".equals(playing()));
        waitFor(() -> service == null && state().media == null);

        View album = main.getMainFragment().getView();
        row(album, 2).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> "a303".equals(playing()));
        // repeatTrack is set while a303 plays, so idling past its end must land on a303 again.
        state().repeatTrack = true;
        idle(TRACK_MS + 500);
        waitFor(() -> "a303".equals(playing()));
        state().repeatTrack = false;
        // With repeatList instead of repeatTrack, the end of a303 wraps round to a301.
        state().repeatList = true;
        waitFor(() -> "a301".equals(playing()));

        // Reads back, through StandIn.get, the events posted to the configuration's player-state
        // address, and checks that certain state codes were recorded for a302.
        String events = StandIn.get(App.getAppState().getConfiguration().getPlayerStateUrl());
        assertTrue(events, events.contains("\"asset_id\":\"a302\",\"state\":1"));
        assertTrue(events, events.contains("\"asset_id\":\"a302\",\"state\":7"));
        assertTrue(events, events.contains("\"state\":2"));
    }

    @Test
    public void fullPlayerControlsTheService() throws Exception {
        play(0);
        View player = player();
        assertEquals("Take-off", text(player, R.id.ra_aplayer_title));
        // Row 0 is the first track, so the previous button is disabled.
        assertFalse(player.findViewById(R.id.ra_aplayer_previous).isEnabled());
        touch(player.findViewById(R.id.ra_aplayer_play_pause));
        waitFor(() -> state().isPaused());
        touch(player.findViewById(R.id.ra_aplayer_play_pause));
        waitFor(() -> "a301".equals(playing()));

        // After two idle seconds the position is a small whole number of seconds. For example, a
        // position of 2 gives "0:02" as the current time and "-0:08" as the time left, since 10 -
        // 2 = 8.
        idle(2000);
        long position = state().getPosition();
        assertTrue(position > 0);
        assertEquals("0:0" + position, text(player, R.id.ra_aplayer_time_current));
        assertEquals(String.format("-0:%02d", 10 - position), text(player, R.id.ra_aplayer_time_left));
        SeekBar seekBar = player.findViewById(R.id.ra_aplayer_seek_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // Acts as a user drag to 80 % of the bar's maximum. On a 10-second track the current-time
        // label reads 0:08 while the drag is still going on; the seek itself is only awaited after
        // onStopTrackingTouch.
        seekBar.setProgress(seekBar.getMax() * 8 / 10);
        seek.onProgressChanged(seekBar, seekBar.getProgress(), true);
        assertEquals("0:08", text(player, R.id.ra_aplayer_time_current));
        seek.onStopTrackingTouch(seekBar);
        waitFor(() -> state().getPosition() >= 8);

        touch(player.findViewById(R.id.ra_aplayer_next));
        waitFor(() -> "a302".equals(playing()));
        touch(player.findViewById(R.id.ra_aplayer_next));
        waitFor(() -> "a303".equals(playing()));
        // a303 is the last track and repeat is off, so next is disabled. One tap on previous then
        // returns to a302.
        assertFalse(player().findViewById(R.id.ra_aplayer_next).isEnabled());
        touch(player().findViewById(R.id.ra_aplayer_previous));
        waitFor(() -> "a302".equals(playing()));

        // Each click of the repeat button moves through track, list and off: the first sets
        // repeatTrack, the second leaves only repeatList, and the third clears both.
        View repeat = player().findViewById(R.id.ra_aplayer_repeat_button);
        repeat.performClick();
        assertTrue(state().repeatTrack);
        repeat.performClick();
        assertTrue(state().repeatList && !state().repeatTrack);
        repeat.performClick();
        assertFalse(state().repeatList || state().repeatTrack);
        player().findViewById(R.id.ra_aplayer_shuffle_button).performClick();
        assertTrue(state().getShuffle());
        // The second click turns shuffle back off, so it cannot change the track order in the
        // following steps.
        player().findViewById(R.id.ra_aplayer_shuffle_button).performClick();

        // Minimising swaps in the mini player, which must still show a302's title.
        player().findViewById(R.id.ra_aplayer_normal_minimize_button).performClick();
        StandIn.settle(500);
        assertEquals("Cruising", text(player(), R.id.ra_aplayer_title));

        // The stop button ends playback and the service goes away.
        player().findViewById(R.id.ra_aplayer_play_stop).performClick();
        waitFor(() -> service == null && !state().isPlaying());
    }

    @Test
    public void interruptionsHoldResumeAndStopPlayback() throws Exception {
        View album = play(0);
        String playerState = App.getAppState().getConfiguration().getPlayerStateUrl();
        // Turning pa on pauses playback. A resume request sent during pa is ignored: after
        // settling and delivering it, the session is still paused.
        StandIn.operator("pa on");
        waitFor(() -> state().isPaused());
        AudioPlayerService.resume(main);
        StandIn.settle(500);
        deliver();
        assertTrue(state().isPaused());
        // Turning pa off resumes a301 without any user action, and decompression pauses and
        // resumes in the same way.
        StandIn.operator("pa off");
        waitFor(() -> "a301".equals(playing()));
        StandIn.operator("decompression on");
        waitFor(() -> state().isPaused());
        StandIn.operator("decompression off");
        waitFor(() -> "a301".equals(playing()));

        // Takes the listener from the app's last audio focus request. A transient loss must pause
        // at once, which is checked without waiting, and regaining focus resumes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(state().isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> "a301".equals(playing()));

        // The becoming-noisy broadcast pauses playback too. Unlike a pa pause, a later pa on/off
        // cycle does not resume it.
        main.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> state().isPaused());
        StandIn.operator("pa on");
        StandIn.operator("pa off");
        StandIn.settle(1000);
        assertTrue(state().isPaused());

        // The active network is saved, then removed, then restored. With no active network, the
        // connectivity broadcast must stop the service.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> service == null);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        row(album, 0).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> "a301".equals(playing()));
        // Any status other than READY also stops the service.
        StandIn.operator("status NOT_READY");
        waitFor(() -> service == null);

        // The recorded events must include state codes 3 and 4 for a301.
        String events = StandIn.get(playerState);
        assertTrue(events, events.contains("\"asset_id\":\"a301\",\"state\":3"));
        assertTrue(events, events.contains("\"asset_id\":\"a301\",\"state\":4"));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheAudioError() throws Exception {
        // Replaces the earlier track3 registration with media that reports MEDIA_ERROR_UNKNOWN and
        // MEDIA_ERROR_IO 500 ms into playback. The error dialog must then become visible.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/files/track3.wav"), broken);
        View album = openAlbum();
        row(album, 2).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> main.findViewById(R.id.ra_dialog).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTrackWhoseSourceCannotBeSetShowsTheAudioError() throws Exception {
        // Setting the data source for track3 now throws IOException. Row 1 is started first, so
        // the failure happens while switching away from a track that is playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/files/track3.wav"), new IOException("unreachable"));
        View album = play(1);
        row(album, 2).findViewById(R.id.ra_track_item_play_button).performClick();
        waitFor(() -> main.findViewById(R.id.ra_dialog).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playWithNoTrackStopsTheService() {
        StandIn.bind(WebSocketService.class);
        // setUp reset the session, so play has no track to start; the service must stop and
        // AudioPlayerService.running must become false.
        AudioPlayerService.play(RuntimeEnvironment.getApplication());
        waitFor(() -> service == null && !AudioPlayerService.running);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onTabletsTheMiniPlayerShowsTheTrackAndMaximises() throws Exception {
        play(1);
        StandIn.settle(500);
        assertTrue(main.getAudioFragment() instanceof MiniAudioPlayerFragment);
        assertEquals("Cruising", text(player(), R.id.ra_aplayer_title));
        // Maximise swaps in NormalAudioPlayerFragment. Back restores the mini player while a302
        // keeps playing, and the mini player's next and previous buttons change tracks as well.
        player().findViewById(R.id.ra_aplayer_maximize).performClick();
        StandIn.settle(500);
        assertTrue(main.getAudioFragment() instanceof NormalAudioPlayerFragment);
        main.onBackPressed();
        StandIn.settle(500);
        assertTrue(main.getAudioFragment() instanceof MiniAudioPlayerFragment);
        assertEquals("a302", playing());
        touch(player().findViewById(R.id.ra_aplayer_next));
        waitFor(() -> "a303".equals(playing()));
        touch(player().findViewById(R.id.ra_aplayer_previous));
        waitFor(() -> "a302".equals(playing()));
    }

    @Test
    public void nextTrackFollowsRepeatAndShuffle() {
        // Tests AudioPlaybackState on its own, with three assets a0..a2 and no service or UI.
        Media album = new Media();
        album.assets = new MediaAsset[3];
        for (int i = 0; i < 3; i++) {
            album.assets[i] = new MediaAsset();
            album.assets[i].assetId = "a" + i;
        }
        AudioPlaybackState state = state();
        // Starting at index 1, next goes to 2. Index 2 is the last track, so without repeat
        // hasNextTrack is false and setNextTrack refuses; with repeatList, next wraps to 0 and
        // previous from 0 wraps to 2.
        state.setNewMedia(album, 1);
        assertTrue(state.setNextTrack());
        assertEquals(2, state.currentTrack);
        assertFalse(state.hasNextTrack());
        assertFalse(state.setNextTrack());
        state.repeatList = true;
        assertTrue(state.setNextTrack());
        assertEquals(0, state.currentTrack);
        assertTrue(state.setPrevTrack());
        assertEquals(2, state.currentTrack);

        state.repeatList = false;
        state.setNewMedia(album, 0);
        assertFalse(state.hasPrevTrack());
        // With shuffle on, calling setNextTrack from track 0 until it refuses must visit all three
        // indices, and isLastTrack then holds. Turning on repeatList lets it continue past that
        // point.
        state.setShuffle(true);
        java.util.Set<Integer> played = new java.util.HashSet<>();
        played.add(state.currentTrack);
        while (state.setNextTrack()) {
            played.add(state.currentTrack);
        }
        assertEquals(3, played.size());
        assertTrue(state.isLastTrack());
        state.repeatList = true;
        assertTrue(state.setNextTrack());
    }
}
