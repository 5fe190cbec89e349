/*
 * Robolectric tests that drive the app's video path from a title's details screen to the players.
 * They cover the intents the details screen sends to the native and DRM players, those players'
 * controls, the holds set by operator commands, the queue of ads before a film, and the resume
 * position kept in shared preferences. Most tests launch the main activity, open a title, then
 * either read the next started intent or start a player from an intent built here, and hand it the
 * surface callback a device would send. Playback state is read through App.getAppState() and
 * PlaybackManager.getInstance(), and tests poll with StandIn.waitFor instead of assuming timing.
 * The queue-order tests build Media straight from JSON with Jackson and need no activity.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.zenritec.rave.ife.activity.DivXPlayerActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.model.VideoPlaybackState;
import com.zenritec.rave.ife.activity.NativePlayerActivity;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Runs on the JVM with Android classes replaced by Robolectric shadows, which is what makes the
 * shadowOf calls and the looper control below possible.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Set only by launch(); open, divX and every nextIntent call read it, so each activity test
     * must call launch() first.
     */
    private MainActivity main;
    /**
     * Root of the media server, from which expected play URLs ("/files/sample.mp4") and the DRM
     * server extra ("/api") are built.
     */
    private String base;

    /** Runs the app to its main screen. */
    private void launch() throws Exception {
        main = StandIn.launch(a -> {});
        // The greedy pattern removes everything from the first "/api/" to the end, so
        // "<root>/api/x/y" becomes "<root>"; a URL without "/api/" is left unchanged.
        base = ServerConfig.getMediaUrl(0).replaceFirst("/api/.*", "");
    }

    /** Opens a title as a catalogue tap does, and waits for its details screen. */
    private View open(long mediaId, String type) {
        return StandIn.open(main, mediaId, type).getView();
    }

    private static String text(View root, int id) {
        // Throws a ClassCastException if the id is not a TextView, and a NullPointerException if
        // the id is absent under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The system's call once the player's surface exists. */
    static void surfaceCreated(Activity player) {
        // Robolectric's fake holder never creates a surface by itself, so the callbacks the player
        // registered are invoked by hand; this must come after the activity is started, or no
        // callbacks are registered yet.
        SurfaceView surface = player.findViewById(R.id.ra_surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Plays a started native player to its end, as the platform player would. */
    private Activity playToEnd(Intent player, int durationMs) {
        // Registers a clip of durationMs with no preparation delay for the data source equal to
        // the token extra; without info for that source the shadow media player has nothing to
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getStringExtra("KEY_INTENT_MOVIE_TOKEN")),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Activity activity = StandIn.start(player).get();
        surfaceCreated(activity);
        // The player finishing by itself is the end-of-playback signal; callers then read its
        // result code.
        StandIn.waitFor(activity::isFinishing);
        return activity;
    }


    /** The DRM player's intent as PlaybackFragment makes it, with a token handed in. */
    private Intent divX(boolean advertisement) {
        // Title 102 is opened first so the app has it loaded; the id extra a102 is the key state()
        // reads.
        open(102, "VIDEO");
        Intent intent = new Intent(main, DivXPlayerActivity.class);
        intent.putExtra("KEY_INTENT_MOVIE_ID", "a102");
        intent.putExtra("KEY_INTENT_MOVIE_TOKEN", "token");
        intent.putExtra("KEY_INTENT_MOVIE_TICKET", "ticket");
        // Unlike the native player, whose token is a full file URL, the DRM player gets the server
        // root plus "/api" and a separate token and ticket.
        intent.putExtra("KEY_INTENT_MOVIE_SERVER", base + "/api");
        intent.putExtra("KEY_INTENT_MOVIE_TITLE", "Night Train");
        intent.putExtra("KEY_INTENT_IS_TRAILER", false);
        intent.putExtra("KEY_INTENT_IS_EPISODE", false);
        // The advertisement flag is what makes adCanBeSkippedOnlyAfterItsCountdown see a skip
        // button.
        intent.putExtra("KEY_INTENT_IS_ADVERTISEMENT", advertisement);
        return intent;
    }

    /** Starts the DRM player and waits until it plays. */
    private Activity startDivX(boolean advertisement) {
        Activity player = StandIn.start(divX(advertisement)).get();
        surfaceCreated(player);
        // Playback starts asynchronously after the surface arrives, so the state is polled rather
        // than read at once.
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);
        return player;
    }

    private static VideoPlaybackState state() {
        // Keyed by the asset id the DRM intent carries;
        // titlePlayedPartWayShowsInTheResumeWidgetAndResumesThere removes this entry to start
        // fresh.
        return App.getAppState().getVideoPlaybackState("a102");
    }

    /** A finger down and up on the view. */
    private static void touch(View view) {
        // A down at time 0 and an up 10 ms later at (1, 1); the controls the tests drive by touch
        // get this rather than performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The shown current time, in seconds. */
    private static int shownSeconds(Activity player) {
        int seconds = 0;
        // Parses "m:ss" or "h:mm:ss" left to right, e.g. "1:02:05" gives ((1 × 60) + 2) × 60 + 5 =
        // 3725; a non-numeric part throws NumberFormatException.
        for (String part : ((TextView) player.findViewById(R.id.ra_time_current)).getText().toString().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs every task due in that span; player progress,
        // countdowns and timers move only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void movieDetailsShowLanguagesAndPlayAndTrailerStartTheirAssets() throws Exception {
        launch();
        View details = open(101, "VIDEO");
        assertEquals("Ocean Crossing", text(details, R.id.ra_details_title));
        assertTrue(text(details, R.id.ra_details_year_pg_duration).startsWith("2019"));
        assertEquals("Two sailors cross the Atlantic in a small boat.", text(details, R.id.ra_details_synopsis));
        // Audio and subtitle lines are checked with contains, so labels around the language names
        // do not matter.
        assertTrue(text(details, R.id.ra_details_audio_text).contains("English, Deutsch"));
        assertTrue(text(details, R.id.ra_details_subtitle_text).contains("Deutsch"));

        details.findViewById(R.id.ra_details_play_button).performClick();
        Intent player = StandIn.nextIntent(main);
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("a101", player.getStringExtra("KEY_INTENT_MOVIE_ID"));
        // The native player's token is the asset's play URL itself.
        assertEquals(base + "/files/sample.mp4", player.getStringExtra("KEY_INTENT_MOVIE_TOKEN"));

        // the stand-in's films have no trailer: one is added to the loaded title
        Media media = PlaybackManager.getInstance().getMediaToPlay();
        // The JSON marks the asset as a trailer with its own play URL; keeping assets[0] leaves
        // the film asset in place, so the trailer button has both to choose from.
        MediaAsset trailer = new ObjectMapper().readValue("{\"asset_id\":\"t101\",\"encode\":\"rave\",\"trailer\":true,"
                + "\"play_url\":\"" + base + "/files/sample.mp4\"}", MediaAsset.class);
        media.assets = new MediaAsset[] {media.assets[0], trailer};
        details.findViewById(R.id.ra_details_trailer_button).performClick();
        player = StandIn.nextIntent(main);
        assertEquals("t101", player.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertTrue(player.getBooleanExtra("KEY_INTENT_IS_TRAILER", false));
    }

    @Test
    public void seasonPickerLoadsEpisodesAndTheirPlayButtonsPlayThem() throws Exception {
        launch();
        View details = open(200, "BoxedEpisode");
        assertEquals("Harbour Tales", text(details, R.id.ra_details_title));
        ExpandableListView episodes = details.findViewById(R.id.ra_details_episodes_list);
        // Episodes load after the details screen shows, so the test waits for the first season's
        // two entries.
        StandIn.waitFor(() -> episodes.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("The Fog", ((Media) episodes.getExpandableListAdapter().getGroup(0)).title);

        details.findViewById(R.id.ra_details_season_select_button).performClick();
        android.support.v7.widget.RecyclerView seasons = details.findViewById(R.id.ra_details_season_filter);
        // A RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition returns null.
        seasons.measure(0, 0);
        seasons.layout(0, 0, 1000, 1000);
        // Position 1 is the second season; its first episode replaces "The Fog" once loaded.
        seasons.findViewHolderForAdapterPosition(1).itemView.performClick();
        StandIn.waitFor(() -> "New Boats".equals(((Media) episodes.getExpandableListAdapter().getGroup(0)).title));

        details.findViewById(R.id.ra_details_play_button).performClick();
        // On a series the play button plays the first episode of the season now shown, a221.
        assertEquals("a221", StandIn.nextIntent(main).getStringExtra("KEY_INTENT_MOVIE_ID"));

        // getGroupView builds the row for the second episode outside the list, so its play button
        // can be clicked without scrolling.
        View row = episodes.getExpandableListAdapter().getGroupView(1, false, null, episodes);
        row.findViewById(R.id.ra_episode_item_play_button).performClick();
        Intent player = StandIn.nextIntent(main);
        assertEquals("a222", player.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertTrue(player.getBooleanExtra("KEY_INTENT_IS_EPISODE", false));
    }

    @Test
    public void queuePlaysTheAdThenTheFilmWhenThePlayerEndsWithOk() throws Exception {
        launch();
        View details = open(101, "VIDEO");
        Media media = PlaybackManager.getInstance().getMediaToPlay();
        // Order 1 is ad1 with controls disabled and order 2 is the film; only ad1 needs a sequence
        // asset, since a101 is the title's own asset.
        Media sequences = new ObjectMapper().readValue("{\"play_sequence\":["
                + "{\"playback_order\":\"1\",\"playback_controls\":\"Disable\",\"encodes\":[{\"asset_id\":\"ad1\"}]},"
                + "{\"playback_order\":\"2\",\"encodes\":[{\"asset_id\":\"a101\"}]}],"
                + "\"play_sequence_assets\":[{\"asset_id\":\"ad1\",\"encode\":\"mp4\",\"play_url\":\"" + base + "/files/ad.mp4\"}]}", Media.class);
        media.playSequences = sequences.playSequences;
        media.playSequenceAssets = sequences.playSequenceAssets;

        details.findViewById(R.id.ra_details_play_button).performClick();
        Intent ad = StandIn.nextIntent(main);
        assertEquals("ad1", ad.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertTrue(ad.getBooleanExtra("KEY_INTENT_IS_ADVERTISEMENT", false));
        // The default true means a missing extra fails the check, so the extra must be present and
        // false.
        assertFalse(ad.getBooleanExtra("KEY_INTENT_CONTROLS_ENABLED", true));

        // A one-second ad is played to its end, after which the player has set RESULT_OK.
        Activity player = playToEnd(ad, 1000);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Robolectric does not deliver activity results on its own, so the ad player's result is
        // handed to the main activity here, which then starts the next queue item.
        shadowOf(main).receiveResult(ad, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        Intent film = StandIn.nextIntent(main);
        assertEquals("a101", film.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertEquals("Ocean Crossing", film.getStringExtra("KEY_INTENT_MOVIE_TITLE"));
    }

    @Test
    public void drmTitleWhoseTokenIsRefusedShowsTheVideoError() throws Exception {
        launch();
        View details = open(102, "VIDEO");
        details.findViewById(R.id.ra_details_play_button).performClick();
        // Title 102 is expected to show the error dialog instead of starting a player, while the
        // manager still holds a102 as the chosen asset.
        StandIn.waitFor(() -> main.findViewById(R.id.ra_dialog).getVisibility() == View.VISIBLE);
        assertEquals("a102", PlaybackManager.getInstance().getMovieAsset().assetId);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void drmPlayerControlsPlayPauseRewindSeekTracksAndClose() throws Exception {
        launch();
        Activity player = startDivX(false);
        touch(player.findViewById(R.id.ra_pause));
        assertTrue(state().isPaused());
        // The second touch on the same control resumes; resuming is asynchronous, hence the wait.
        touch(player.findViewById(R.id.ra_pause));
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);

        idle(30);
        int before = shownSeconds(player);
        touch(player.findViewById(R.id.ra_rew));
        idle(1);
        // If rewind steps back 10 s, one further second of play gives before − 9; e.g. 30 before
        // accepts 20 to 22.
        assertTrue(before + " -> " + shownSeconds(player), Math.abs(before - 9 - shownSeconds(player)) <= 1);

        SeekBar seekBar = player.findViewById(R.id.ra_mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Replays a user drag: start tracking, move to half the bar with fromUser true, then stop,
        // which is when the seek is applied.
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() / 2);
        seek.onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        seek.onStopTrackingTouch(seekBar);
        idle(1);
        // The expected 61 means the midpoint maps to 60 s, plus the one second idled after the
        // seek.
        assertTrue("seek to " + shownSeconds(player), Math.abs(shownSeconds(player) - 61) <= 1);

        player.findViewById(R.id.ra_selection).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.ra_video_player_language_control).getVisibility());
        RecyclerView audio = player.findViewById(R.id.ra_video_player_audio_recycler);
        audio.measure(0, 0);
        audio.layout(0, 0, 500, 500);
        // Audio row 1 is stored as selectedAudioTrack 1, so rows and track indexes line up for
        // audio.
        audio.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1);
        assertEquals(1, state().selectedAudioTrack);

        RecyclerView subtitles = player.findViewById(R.id.ra_video_player_subtitle_recycler);
        subtitles.measure(0, 0);
        subtitles.layout(0, 0, 500, 500);
        subtitles.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Six seconds gives the selected subtitle track time to show a cue.
        idle(6);
        TextView cue = player.findViewById(R.id.ra_subtitle_view);
        assertFalse(cue.getText().toString().isEmpty());
        // Subtitle row 0 turns subtitles off: the stored track becomes −1 and the shown cue is
        // cleared.
        subtitles.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1);
        assertEquals(-1, state().selectedSubtitleTrack);
        assertEquals("", cue.getText().toString());

        touch(player.findViewById(R.id.ra_close));
        assertTrue(player.isFinishing());
        // Closing the player must have posted at least one state event naming the asset to the
        // configured player-state URL.
        String events = StandIn.get(App.getAppState().getConfiguration().getPlayerStateUrl());
        assertTrue(events, events.contains("\"asset_id\":\"a102\""));
    }

    @Test
    public void drmPlayerHoldsForAnnouncementsAndDecompressionAndHeadphones() throws Exception {
        launch();
        Activity player = startDivX(false);
        // Each hold is switched on and off in turn, and playback must return to PLAYING after each
        // one ends.
        StandIn.operator("pa on");
        StandIn.waitFor(() -> state().isPaused());
        StandIn.operator("pa off");
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);
        StandIn.operator("decompression on");
        StandIn.waitFor(() -> state().isPaused());
        StandIn.operator("decompression off");
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);

        StandIn.operator("ttd 75");
        TextView flightInfo = player.findViewById(R.id.ra_flight_info_text_minimized);
        // 75 is shown as "-1:15", that is 1 × 60 + 15 with a leading minus.
        StandIn.waitFor(() -> "-1:15".equals(flightInfo.getText().toString()));
        StandIn.operator("ttd 240");

        // The system sends this broadcast when audio output is about to switch to the speaker,
        // such as when headphones are unplugged; the player pauses and stays paused until the
        // pause control is touched.
        main.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        StandIn.waitFor(() -> state().isPaused());
        touch(player.findViewById(R.id.ra_pause));
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);

        StandIn.operator("deactivate 30");
        StandIn.waitFor(() -> state().isPaused());
        // the deactivation ends while an announcement still holds playback
        StandIn.operator("pa on");
        StandIn.waitFor(() -> state().pausedByPa);
        // Thirty-one seconds is one past the 30 of the deactivation, so its end has surely passed.
        idle(31);
        assertTrue(state().isPaused());
        StandIn.operator("pa off");
    }

    @Test
    public void drmPlayerWhoseSurfaceComesWhilePausedStartsOnResume() throws Exception {
        launch();
        // The controller is kept so the lifecycle can be driven step by step instead of reaching
        // resumed at once.
        ActivityController<? extends Activity> player = StandIn.start(divX(false));
        player.pause();
        surfaceCreated(player.get());
        idle(2);
        // A surface arriving while paused must not start playback; the state stays UNDEFINED until
        // resume.
        assertEquals(PlayerState.UNDEFINED, state().currentState);
        player.resume();
        StandIn.waitFor(() -> state().currentState == PlayerState.PLAYING);
    }

    @Test
    public void adCanBeSkippedOnlyAfterItsCountdown() throws Exception {
        launch();
        Activity player = startDivX(true);
        View skip = player.findViewById(R.id.ra_skip_button);
        // The skip control starts disabled and is enabled once 30 s of the ad have played; a touch
        // then ends the ad with RESULT_OK, as a queue needs to move on.
        assertFalse(skip.isEnabled());
        idle(30);
        assertTrue(skip.isEnabled());
        touch(skip);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }


    /** A film with the given play sequences (order, asset) and one ad among the sequence assets. */
    private static Media sequenced(String sequences) throws Exception {
        // The sequences text is spliced into the array, so "" yields an empty play_sequence.
        return new ObjectMapper().readValue("{\"media_id\":101,\"title\":\"Film\","
                + "\"assets\":[{\"asset_id\":\"a101\",\"encode\":\"mp4\"}],"
                + "\"play_sequence\":[" + sequences + "],"
                + "\"play_sequence_assets\":[{\"asset_id\":\"ad1\",\"encode\":\"mp4\"},{\"asset_id\":\"ad2\",\"encode\":\"mkv\"}]}", Media.class);
    }

    private static String order(Media media) {
        // createMediasList must run before sortedMedias is read; each item is printed as its asset
        // id with "(ad)" for ads, e.g. "ad1(ad) ad2(ad) a101".
        media.createMediasList();
        StringBuilder out = new StringBuilder();
        for (Media item : media.sortedMedias) {
            out.append(item.getMovieAsset().assetId).append(item.getMovieAsset().advertisement ? "(ad) " : " ");
        }
        return out.toString().trim();
    }

    @Test
    public void queueFollowsThePlaybackOrderAndDropsEmptySlots() throws Exception {
        // Orders 3, 1, 2 come out sorted as 1, 2, 3.
        assertEquals("ad1(ad) ad2(ad) a101", order(sequenced(
                "{\"playback_order\":\"3\",\"encodes\":[{\"asset_id\":\"a101\"}]},"
                + "{\"playback_order\":\"1\",\"encodes\":[{\"asset_id\":\"ad1\"}]},"
                + "{\"playback_order\":\"2\",\"encodes\":[{\"asset_id\":\"ad2\"}]}")));
        // Orders 1 and 3 with no 2 play back to back; the gap adds nothing.
        assertEquals("a101 ad1(ad)", order(sequenced(
                "{\"playback_order\":\"1\",\"encodes\":[{\"asset_id\":\"a101\"}]},"
                + "{\"playback_order\":\"3\",\"encodes\":[{\"asset_id\":\"ad1\"}]}")));
        // With no play sequences at all the queue is just the film's own asset.
        Media plain = sequenced("");
        plain.playSequences = null;
        assertEquals("a101", order(plain));
    }

    @Test
    public void resumeStateIsKeptPartWayAndClearedAtTheEndOrForAds() throws Exception {
        // Clears what earlier tests left behind so the preference checks start from nothing.
        StandIn.forgetEarlierTests();
        PlaybackManager manager = PlaybackManager.getInstance();
        Media film = sequenced("");
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceUtils.getPreferences(context);

        manager.setMediaToPlay(film);
        manager.setMovieAsset(film.assets[0]);
        // The arguments are duration, start position, audio and subtitle languages; the remaining
        // time is duration minus position, 100000 − 40000 = 60000.
        manager.startMovie(100000, 0, "eng", "");
        manager.getPlayModel().position = 40000;
        manager.stopMovie(context);
        assertEquals(101, preferences.getLong("PREF_RESUME_MEDIA_ID", -1));
        assertEquals(40000, preferences.getLong("PREF_RESUME_POS", -1));
        assertEquals(60000, preferences.getLong("PREF_RESUME_REMAINING_TIME", -1));
        assertEquals(40000, manager.getResumeModel().position);

        MediaAsset ad = new MediaAsset();
        ad.assetId = "ad1";
        ad.advertisement = true;
        manager.setMovieAsset(ad);
        // An ad stopped at 5000 must leave the film's saved 40000 in place.
        manager.startMovie(20000, 0, "eng", "");
        manager.getPlayModel().position = 5000;
        manager.stopMovie(context);
        assertEquals(40000, preferences.getLong("PREF_RESUME_POS", -1));

        manager.setMovieAsset(film.assets[0]);
        manager.startMovie(100000, 40000, "eng", "");
        manager.getPlayModel().position = 100000;
        // Stopping at the full duration removes the saved media id, so the default −1 comes back.
        manager.stopMovie(context);
        assertEquals(-1, preferences.getLong("PREF_RESUME_MEDIA_ID", -1));
    }

    @Test
    public void titlePlayedPartWayShowsInTheResumeWidgetAndResumesThere() throws Exception {
        launch();
        Activity player = startDivX(false);
        idle(40);
        player.findViewById(R.id.ra_selection).performClick();
        RecyclerView audio = player.findViewById(R.id.ra_video_player_audio_recycler);
        audio.measure(0, 0);
        audio.layout(0, 0, 500, 500);
        audio.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1);
        touch(player.findViewById(R.id.ra_close));
        assertTrue(player.isFinishing());
        // a new start of the app keeps only the preferences
        App.getAppState().removeVideoPlaybackState("a102");
        SharedPreferences preferences = PreferenceUtils.getPreferences(main);
        assertEquals(102, preferences.getLong("PREF_RESUME_MEDIA_ID", -1));
        long position = preferences.getLong("PREF_RESUME_POS", -1);
        // About 40 s were played; the window allows for timing, e.g. 35000 to 45000 ms.
        assertTrue("saved at " + position, position > 35000 && position < 45000);

        main.onBackPressed();
        // Waits for the main screen to list the title again after the back press.
        StandIn.waitFor(() -> MainScreenTest.findText(main.getMainFragment().getView(), "Night Train") != null);

        player = startDivX(false);
        assertEquals(1, state().selectedAudioTrack);
        // Resumes with the saved audio track and within 2 s of the saved position, e.g. 40123 ms
        // gives 40 s, so 38 to 42 are accepted.
        assertTrue("resumed at " + shownSeconds(player), Math.abs(shownSeconds(player) - position / 1000) <= 2);
    }
}
