/*
 * Runs a full-screen video player: it gets a license token, builds the engine's media player on
 * the base class's surface, and handles engine events that arrive as Message objects through
 * java.util.Observer. A cold start calls startPlayer twice. The first call requests the token. The
 * token callback then calls it again to create the player, set its endpoint and data source, and
 * start asynchronous preparation in checkSource. When the engine reports it is prepared, the audio
 * and subtitle track lists are built, the saved or configured languages are applied, and then the
 * resume seek, autoplay and heartbeat reporting follow. Position events go through a small
 * Observable to SubtitleUpdater, and the track menus are RecyclerViews that read the shared track
 * lists and highlight the language held in audioLang or subtitleLang.
 */
package com.zenritec.rave.ife.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.zalvomex.android.playerpack.reference.player.IMediaPlayer;
import com.zalvomex.android.playerpack.reference.player.MediaPlayer;
import com.zalvomex.android.playerpack.reference.player.common.CommonErrors;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.base.BaseVideoActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.model.Language;
import com.zenritec.rave.ife.model.ResumePlaybackModel;
import com.zenritec.rave.ife.model.TokenModel;
import com.zenritec.rave.ife.model.TtdModel;
import com.zenritec.rave.ife.model.VideoLangModel;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.LicenseUtils;
import com.zenritec.rave.ife.util.LocaleHelper;
import com.zenritec.rave.ife.util.PlayerStatusReporter;
import com.zenritec.rave.ife.view.RaveTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import timber.log.Timber;

/**
 * Registers itself as the observer of the media player in checkSource, so every engine event
 * reaches update. It overrides the BaseVideoActivity lifecycle hooks (startPlayer, stopPlayerView,
 * saveState, seekPlayer and others) so they all go through the single mediaPlayer field. Whether
 * that field is null is what the activity treats as "player active".
 */
public class DivXPlayerActivity extends BaseVideoActivity implements Observer
{

  /**
   * The route bar (departure, progress, arrival) is shown on tablets; phones hide it and show this
   * plane icon instead, as set in setupPlayerView.
   */
  private ImageView planeIcon;
  private SeekBar progressBar;

  private View languageControl;
  private RaveTextView arrivalText;
  private RaveTextView departureText;
  /**
   * Shows the remaining flight time, formatted by TimeFormatter and prefixed with a minus sign, on
   * both tablets and phones.
   */
  private RaveTextView minimizedInfoText;
  /**
   * Receives cue text from SubtitleUpdater; its text size and margins are derived from the surface
   * size in layoutSubtitleView.
   */
  private RaveTextView subtitleView;

  /**
   * The audio and subtitle panels sit inside languageControl and start hidden; updateTrackControls
   * makes each one visible only when its list has more than one entry.
   */
  private View audioControl;
  private View subtitleControl;

  /**
   * The untinted colour of the selection button, set to white in setupPlayerView.
   * TrackAdapter.bindTrack declares a local variable with the same name that resolves a branded
   * colour instead.
   */
  private int defaultIconColor;

  private RecyclerView audioRecycler;
  private RecyclerView subtitleRecycler;

  /**
   * Both adapters hold references to audioTracks and subtitleTracks rather than copies, so
   * rebuilding those lists changes what the adapters bind; resetTrackMenus and the track handlers
   * call notifyDataSetChanged to refresh them.
   */
  private TrackAdapter audioAdapter;
  private TrackAdapter subtitleAdapter;

  /**
   * Heartbeat runnable
   */
  private Runnable heartbeatRunnable;

  /**
   * GUI language codes taken from the configuration. Tracks whose language is in this list are
   * sorted into their own group ahead of the other subtitle tracks.
   */
  private ArrayList<String> systemLanguages;
  /**
   * The GUI code of the configuration's current language, set in onCreate. buildAudioTracks reads
   * it once and then sets it back to null, so it only affects the first prepared player of this
   * activity.
   */
  private String defaultLanguage;

  private final String noLanguage = "None";

  /**
   * audioTracks holds one entry per engine audio track, in engine order, so list position i
   * carries engine track i. subtitleTracks begins with a "no subtitles" entry whose index is -1,
   * and is emptied when no real subtitle track exists.
   */
  private final ArrayList<VideoLangModel> audioTracks = new ArrayList<>();
  private final ArrayList<VideoLangModel> subtitleTracks = new ArrayList<>();
  /**
   * Reset to -1 for each rebuild of the audio list, then set to the last list position whose
   * language equals defaultLanguage.
   */
  private int selectedAudioIndex = -1;

  /**
   * onCreate subscribes subtitleUpdater to positionNotifier; the position event handler feeds it
   * times in milliseconds.
   */
  private PositionNotifier positionNotifier = new PositionNotifier();
  private SubtitleUpdater subtitleUpdater = new SubtitleUpdater();

  // audio / subtitle language selected from last session or default system language
  private String audioLang;

  // selected subtitle language on player
  private String subtitleLang;

  // resume playback model to fetch previously stored language of audio and
  // subtitle, for this, check against current media id to ensure its the same.
  private ResumePlaybackModel resumeModel;

  /**
   * Click handler for one track row. It captures the row's list position at bind time; bindTrack
   * installs a fresh listener on every bind, so after a notifyDataSetChanged the captured position
   * matches the current list.
   */
  private class TrackClickListener implements View.OnClickListener
  {

    private boolean isAudio;
    private VideoLangModel track;
    private int index;

    TrackClickListener(final boolean isAudio, final VideoLangModel track, final int index)
    {
      this.isAudio = isAudio;
      this.track = track;
      this.index = index;

    }

    @Override
    public void onClick(final View v)
    {

      // Audio rows and subtitle rows share this listener type; the isAudio flag from the owning
      // adapter picks which selection path runs.
      if (isAudio)
      {
        selectAudio(track, index);
      } else
      {
        selectSubtitle(track, index);
      }

    }
  }

  /**
   * Selects and updates the subtitle on display
   */

  private void selectSubtitle(final VideoLangModel track, final int index)
  {
    // Stores the language in PlaybackManager and in subtitleLang before notifying the adapter, so
    // the rebind highlights the new row. changeSubtitleTrack then maps the list position to the
    // engine track through track.index.
    Timber.d("Selected subtitleLang language = %s", track.title);
    PlaybackManager.getInstance().setSubtitleLanguage(getApplicationContext(), track.language);
    subtitleLang = track.language;
    subtitleAdapter.notifyDataSetChanged();
    // A row with an empty language is the "no subtitles" entry at position 0, whose index of -1
    // switches subtitles off in changeSubtitleTrack.
    changeSubtitleTrack(index);
  }

  /**
   * Selects and updates the audioLang being played
   *
   * @param track selected track
   * @param index selected index
   */
  private void selectAudio(final VideoLangModel track, final int index)
  {
    Timber.d("#### Selected audioLang language = %s", track.title);
    PlaybackManager.getInstance().setAudioLanguage(getApplicationContext(), track.language);
    // bindTrack highlights rows by comparing against this string, so it must be set before the
    // adapter refresh below.
    audioLang = track.language;

    audioAdapter.notifyDataSetChanged();
    // Passes the list position where changeAudioTrack expects an engine track number. This works
    // because buildAudioTracks adds engine track i at list position i, without sorting.
    changeAudioTrack(index);
  }

  /**
   * Backs both the audio and the subtitle menu. Rows are matched to the current selection by
   * language string, so every row whose language equals audioLang (or subtitleLang) is shown as
   * selected.
   */
  private class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder>
  {

    private ArrayList<VideoLangModel> tracks;
    private boolean isAudio;
    /**
     * Captured in createTrackViewHolder. RecyclerView creates a holder before it binds one, so
     * context is set by the time bindTrack uses it.
     */
    private Context context;

    TrackAdapter(boolean isAudio)
    {
      this.isAudio = isAudio;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return createTrackViewHolder(parent, viewType);
    }

    public void bindTrack(TrackViewHolder trackViewHolder, int position)
    {
      // tracks is not null here, because getItemCount returns 0 while no list is set and
      // RecyclerView binds nothing in that case.
      VideoLangModel videoTrack = tracks.get(position);

      if (videoTrack != null)
      {
        // The colours are resolved again on each bind, so a change in branding shows up on the
        // next refresh without rebuilding the adapter.
        final int iconHighlight = BrandingHelper.resolveColor(context, ColorToken.ACTIVE_ICON);
        final int textHighlight = BrandingHelper.resolveColor(context, ColorToken.ACTIVE_TEXT);
        final int defaultIconColor = BrandingHelper.resolveColor(context, ColorToken.PRIMARY_ICON);
        final int defaultTextColor = BrandingHelper.resolveColor(context, ColorToken.PRIMARY_TEXT);

        boolean isCurrentTrack;
        if (isAudio)
        {
          // For subtitles, the "no subtitles" entry has the language "", so it is highlighted when
          // subtitleLang is "".
          isCurrentTrack = videoTrack.language.equals(audioLang);
        } else
        {
          isCurrentTrack = videoTrack.language.equals(subtitleLang);
        }

        trackViewHolder.itemView.setOnClickListener(new TrackClickListener(isAudio, videoTrack, position));

        if (trackViewHolder.text != null)
        {
          int textColor = isCurrentTrack ? textHighlight : defaultTextColor;
          trackViewHolder.text.setTextColor(textColor);

          // getTrackLabel returns null for languages that LocaleHelper cannot resolve; such rows
          // hide their text instead of showing "null".
          if (TextUtils.isEmpty(videoTrack.title))
          {
            trackViewHolder.text.setVisibility(View.GONE);
            trackViewHolder.text.setText("");
          } else
          {
            trackViewHolder.text.setVisibility(View.VISIBLE);
            trackViewHolder.text.setText(videoTrack.title);
          }
        }

        if (trackViewHolder.icon != null)
        {
          int iconColor = isCurrentTrack ? iconHighlight : defaultIconColor;
          trackViewHolder.icon.setColorFilter(iconColor);
          // INVISIBLE rather than GONE keeps the icon's space, so the text of selected and
          // unselected rows lines up.
          trackViewHolder.icon.setVisibility(isCurrentTrack ? View.VISIBLE : View.INVISIBLE);
        }

        // Hides the divider under the last row only. For example, with three tracks the row at
        // position 2 equals 3 - 1 and gets GONE.
        trackViewHolder.splitter.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
      }
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
      bindTrack(holder, position);
    }

    @Override
    public int getItemCount()
    {
      // A null list counts as empty, which is the state before updateTrackControls hands the
      // adapter a list with more than one entry.
      return tracks == null ? 0 : tracks.size();
    }

    void setTracks(final ArrayList<VideoLangModel> tracks)
    {
      // Stores the reference without triggering a refresh; later changes to the shared list become
      // visible on the next bind or notifyDataSetChanged.
      this.tracks = tracks;
    }

    public TrackViewHolder createTrackViewHolder(ViewGroup parent, int viewType)
    {
      // Inflates without attaching to the parent, because RecyclerView attaches the item view
      // itself.
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ra_item_view_track_language, parent, false);
      this.context = parent.getContext();
      return new TrackViewHolder(v);
    }

  }

  /**
   * Looks up the icon, the text and the divider once per row view, so bindTrack can recolour them
   * without calling findViewById again.
   */
  private class TrackViewHolder extends RecyclerView.ViewHolder
  {

    private final RaveTextView text;
    private final ImageView icon;
    private final View splitter;

    TrackViewHolder(final View itemView)
    {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.ra_menu_item_icon);
      text = (RaveTextView) itemView.findViewById(R.id.ra_menu_item_main_text);
      splitter = itemView.findViewById(R.id.ra_menu_item_splitter);
      // Divider colour is applied once per holder, because it does not depend on which track is
      // bound.
      splitter.setBackgroundColor(
          BrandingHelper.resolveColor(getApplicationContext(), ColorToken.DIVIDER_COLOR));
    }

  }

  /*
   * Observer receiving the playback position
   */
  private abstract class PositionObserver implements Observer
  {
    /**
     * Receives the playback position in milliseconds, as passed by
     * PositionNotifier.notifyPosition.
     */
    public abstract void onPosition(final int position);

    @Override
    public void update(Observable o, Object arg)
    {
      // The argument is the int boxed by notifyPosition; it is unboxed again for onPosition.
      Integer position = (Integer) arg;
      onPosition(position);
    }
  }

  /**
   * Keeps a two-slot cue buffer: the current cue with its start and end times in milliseconds, and
   * one queued next cue. The text view is updated on each position tick.
   */
  private class SubtitleUpdater extends PositionObserver
  {

    String currentText;
    int currentStart;
    int currentEnd;

    String nextText;
    int nextStart;
    int nextEnd;

    /**
     * Zeroes both windows, so the next setSubtitle call is promoted to current at once through the
     * zero start and end check.
     */
    void clearSubtitle()
    {
      currentText = nextText = "";
      currentStart = nextStart = 0;
      currentEnd = nextEnd = 0;
      subtitleView.setText("");
    }

    @Override
    public void onPosition(final int position)
    {
      // The window includes both ends. For example, a cue at 10000 ms lasting 2000 ms is shown for
      // positions 10000 to 12000.
      if (position >= currentStart && position <= currentEnd)
      {
        if (TextUtils.isEmpty(currentText))
        {
          subtitleView.setText("");
        } else
        {
          subtitleView.setText(CompatUtils.fromHtmlText(currentText));
        }
      } else
      {
        // Outside the window, the queued cue becomes current and the view is blanked. With the
        // current cue at 10000 to 12000 and the next at 13000 to 15000, position 12500 promotes
        // and blanks, and position 13100 then shows the new text.
        currentText = nextText;
        currentStart = nextStart;
        currentEnd = nextEnd;
        subtitleView.setText("");
      }
    }

    /**
     * Only one cue is queued: a second call before promotion replaces the first. The end time is
     * start plus duration, for example 10000 + 2000 = 12000.
     */
    void setSubtitle(final String text, final int position, final int duration)
    {
      nextText = text;
      nextStart = position;
      nextEnd = nextStart + duration;
      // Start and end both zero means nothing is current (fresh object or after clearSubtitle), so
      // the first cue is shown without waiting for a promotion.
      if (currentStart == 0 && currentEnd == 0)
      {
        currentText = nextText;
        currentStart = nextStart;
        currentEnd = nextEnd;
      }
    }
  }

  private class PositionNotifier extends Observable
  {
    /**
     * java.util.Observable only notifies observers after setChanged, so each position must set the
     * flag again before notifying.
     */
    void notifyPosition(final int positionMs)
    {
      // now this object has changed - a new position
      setChanged();
      // notify all observers
      notifyObservers(positionMs);
    }
  }

  // duration, retrieved from playing engine
  private int duration = 0;
  // position, retrieved from playing engine
  private int position = 0;
  // Determine if this is the first playback start.
  private boolean firstStart = true;

  // player instance
  private IMediaPlayer mediaPlayer;

  // set at end of stream, handled when playback stops
  private boolean endOfStream = false;

  /**
   * Set in onPause when a player that is not yet prepared is torn down. It stops the base
   * stopPlayer from running and makes onResume call startPlayer. surfaceDestroyed clears it.
   */
  private boolean reinitPending = false;

  /**
   * Opens and closes the language menu; it is greyed and made non-clickable when there is nothing
   * to choose.
   */
  private ImageButton selectionButton;

  /**
   * When true, checkSource skips prepareAsync, and the prepared handler skips autoplay and leaves
   * the player paused with the controls shown.
   */
  private boolean isResuming;

  /**
   * Read by the play event handler to decide whether visible controls are hidden again after one
   * second.
   */
  private boolean autoHideControls = true;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Timber.d("---- onCreate()");
    super.onCreate(savedInstanceState);

    // Collects every configured GUI language. A missing configuration or an empty language array
    // leaves the list empty and defaultLanguage null.
    systemLanguages = new ArrayList<>();
    if (App.getAppState().getConfiguration() != null &&
        App.getAppState().getConfiguration().availableLanguages != null
        && App.getAppState().getConfiguration().availableLanguages.length > 0)
    {
      for (int i = 0; i < App.getAppState().getConfiguration().availableLanguages.length; i++)
      {
        Language language = App.getAppState().getConfiguration().availableLanguages[i];
        Timber.d("Adding to system languages: " + language.apiLanguage + " with code " + language.guiLanguage);
        systemLanguages.add(language.guiLanguage);
        // Picks the entry whose API code equals the configuration's current language; if several
        // match, the last one wins.
        if (language.apiLanguage.equals(App.getAppState().getConfiguration().currentLanguage))
        {
          defaultLanguage = language.guiLanguage;
        }
      }
    }

    // Subscribes the subtitle buffer before any player exists, so the first position event already
    // reaches it.
    if (positionNotifier != null)
    {
      positionNotifier.addObserver(subtitleUpdater);
    }
  }

  @Override
  protected void onPause()
  {
    Timber.d("onPause");

    super.onPause();

    // isPlayerActive() is true exactly when mediaPlayer is set. A player that exists but is not yet
    // prepared is stopped now and rebuilt by startPlayer in onResume. reinitPending is set after
    // stopPlayer, so that call still reaches the base stop.
    if (isPlayerActive() && !getPlaybackState().isPrepared())
    {
      Timber.d("onPause player will be stopped and restarted on resume.");
      stopPlayer(false);
      reinitPending = true;
    }

    // Detaches the listeners that onResume and attachSeekListeners add again, so no click, touch
    // or scroll reaches the activity while it is paused.
    selectionButton.setOnClickListener(null);
    subtitleView.setOnTouchListener(null);
    progressBar.setOnTouchListener(null);
    audioRecycler.clearOnScrollListeners();
    subtitleRecycler.clearOnScrollListeners();

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Timber.d("onResume");

    // Routes subtitle taps to this activity's touch handling, so touching over the subtitle area
    // is handled there.
    subtitleView.setOnTouchListener(this);
    // Returning true consumes every touch, so the SeekBar's own drag handling never runs and the
    // flight progress cannot be moved by the user.
    progressBar.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, final MotionEvent event)
      {
        return true;
      }
    });

    // Restarts only a player that onPause tore down before it was prepared; a prepared player is
    // left to the base class's resume handling.
    if (reinitPending)
    {
      Timber.d("onResume with player re-initialization");
      reinitPending = false;
      startPlayer();
    }
  }

  /**
   * Always reports the stop to PlaybackManager, but skips the base stop while reinitPending is
   * set. In onPause the flag is set after this call, so that call still reaches the base class.
   */
  @Override
  protected void stopPlayer(boolean completed)
  {
    Timber.d("stopPlayer(" + completed + ")");
    PlaybackManager.getInstance().stopMovie(this);
    if (!reinitPending)
    {
      super.stopPlayer(completed);
    }
  }

  /**
   * The heartbeat reports PLAYING with the position in seconds and then re-posts itself. For
   * example, a playerHeartbeatDuration of 30 gives 30 * 1000 = 30000 ms between reports.
   * resumePlaybackNow starts it, and pausing, a stop event and stopPlayerView remove it.
   */
  @Override
  protected void initRunnables()
  {
    super.initRunnables();
    heartbeatRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        PlayerStatusReporter.reportPlayerEvent(
            PlayerState.PLAYING, playbackMedia, getPositionSeconds());
        handler.postDelayed(heartbeatRunnable,
            App.getAppState().getConfiguration().playerHeartbeatDuration * 1000);
      }
    };
  }

  @Override
  protected void attachSeekListeners()
  {
    super.attachSeekListeners();

    // Android's setOnClickListener makes a view clickable, so the earlier state is saved and
    // restored; this keeps a button that updateTrackControls disabled from becoming active again.
    final boolean selectionButtonWasActive = selectionButton.isClickable();
    selectionButton.setOnClickListener(this);
    if (!selectionButtonWasActive)
    {
      selectionButton.setClickable(false);
    }

    // Each scroll in a track list calls scheduleHide, so the controls do not hide on their own
    // while the user is browsing the list.
    audioRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
      {
        super.onScrolled(recyclerView, dx, dy);
        scheduleHide();
      }
    });

    subtitleRecycler.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
      {
        super.onScrolled(recyclerView, dx, dy);
        scheduleHide();
      }
    });

  }

  @Override
  protected void setupPlayerView()
  {

    languageControl = findViewById(R.id.ra_video_player_language_control);
    audioControl = findViewById(R.id.ra_video_player_audio_control);
    subtitleControl = findViewById(R.id.ra_video_player_subtitles_control);

    // Drawable alpha runs from 0 to 255, so 200 leaves the panel backgrounds slightly see-through
    // over the video.
    audioControl.getBackground().setAlpha(200);
    subtitleControl.getBackground().setAlpha(200);

    selectionButton = (ImageButton) findViewById(R.id.ra_selection);
    selectionButton.setVisibility(View.VISIBLE);

    defaultIconColor = Color.WHITE;

    audioRecycler = (RecyclerView) findViewById(R.id.ra_video_player_audio_recycler);
    // Both menus are vertical lists without reversed order, one row per track.
    audioRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    audioAdapter = new TrackAdapter(true);
    audioRecycler.setAdapter(audioAdapter);

    subtitleRecycler = (RecyclerView) findViewById(R.id.ra_video_player_subtitle_recycler);
    subtitleRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    subtitleAdapter = new TrackAdapter(false);
    subtitleRecycler.setAdapter(subtitleAdapter);

    subtitleView = (RaveTextView) findViewById(R.id.ra_subtitle_view);

    departureText = (RaveTextView) findViewById(R.id.ra_flight_info_departure);
    progressBar = (SeekBar) findViewById(R.id.ra_flight_info_progress_minimized);
    minimizedInfoText = (RaveTextView) findViewById(R.id.ra_flight_info_text_minimized);
    arrivalText = (RaveTextView) findViewById(R.id.ra_flight_info_arrival_minimized);
    planeIcon = (ImageView) findViewById(R.id.ra_flight_info_plane_icon);

    // Uses the branded progress drawable; the plane drawable below becomes the thumb, with no
    // offset, so it sits exactly at the current progress.
    progressBar.setProgressDrawable(BrandingHelper.createProgressDrawable(getApplicationContext()));

    Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_progress_plane, null);

    if (thumb != null)
    {
      progressBar.setThumb(thumb);
      progressBar.setThumbOffset(0);
    }

    // On phones the route bar and airport codes are hidden and only the plane icon and remaining
    // time are shown.
    if (!DeviceUtils.isTablet(getApplicationContext()))
    {
      arrivalText.setVisibility(View.GONE);
      departureText.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      planeIcon.setVisibility(View.VISIBLE);
    }

    updateFlightInfo();
  }

  /**
   * Computes the route progress as distance already flown. For example, with cityPairDistance 8000
   * and distanceToDestination 3000, the progress is 5000 out of a maximum of 8000. The maximum is
   * only set again when it has changed.
   */
  private void updateFlightInfo()
  {
    TtdModel ttd = App.getAppState().getTtdModel();

    // The remaining time is computed on every device type; the route bar values below are filled
    // only on tablets.
    String time = TimeFormatter.formatCappedMinutes(ttd.getTimeToDestination());

    minimizedInfoText.setText(String.format(Locale.getDefault(), "-%s", time));
    boolean isTablet = DeviceUtils.isTablet(getApplicationContext());
    if (isTablet)
    {
      int currentDistance = ttd.cityPairDistance - ttd.distanceToDestination;
      departureText.setText(ttd.departureAirportCode);
      arrivalText.setText(ttd.destinationAirportCode);
      if (progressBar.getMax() != ttd.cityPairDistance)
      {
        progressBar.setMax(ttd.cityPairDistance);
      }
      progressBar.setProgress(currentDistance);
    }
  }

  @Override
  public void onFlightInfoChanged()
  {
    updateFlightInfo();
  }

  /**
   * Clears reinitPending once the surface is gone, so a later onResume does not restart the player
   * on this flag.
   */
  @Override
  public void surfaceDestroyed(final SurfaceHolder holder)
  {
    Timber.d("surfaceDestroyed");
    super.surfaceDestroyed(holder);
    reinitPending = false;
  }

  /**
   * Stops the heartbeat first, then reports STOPPED while the player can still return a position,
   * and finally releases the player.
   */
  @Override
  protected void stopPlayerView()
  {
    if (heartbeatRunnable != null)
    {
      handler.removeCallbacks(heartbeatRunnable);
    }

    if (isPlayerActive())
    {

      // Clearing the token makes the next startPlayer request a fresh token.
      token = null;
      // The server URL and ticket are cleared along with the token; loadMovieToken refills all
      // three before the next player is created.
      serverUrl = null;
      ticket = null;

      PlayerStatusReporter.reportPlayerEvent(
          PlayerState.STOPPED, playbackMedia, getPositionSeconds());

      Timber.w("Releasing player by calling removeListener, release methods");

      // remove the listener onto the player
      ((MediaPlayer) mediaPlayer).deleteObserver(this);

      Timber.w("After deleteObserver");

      mediaPlayer.release();
      Timber.w("After release");
      // Setting the field to null makes isPlayerActive false, which turns the other player hooks
      // into no-ops until startPlayer builds a new player.
      mediaPlayer = null;
    }
  }

  /**
   * Closes the language menu and updates the selection button. For example, one audio track and an
   * empty subtitle list grey the button out and disable it; otherwise it gets the default tint
   * back.
   */
  @Override
  protected void onHideControls()
  {
    selectionButton.setSelected(false);
    languageControl.setVisibility(View.GONE);
    if (audioTracks.size() < 2 && subtitleTracks.isEmpty())
    {
      selectionButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.ra_primary, null));
      selectionButton.setClickable(false);
    } else
    {
      selectionButton.setColorFilter(defaultIconColor);
    }
  }

  @Override
  protected boolean isPlayerActive()
  {
    return mediaPlayer != null;
  }

  @Override
  protected boolean isPlayerPlaying()
  {
    // Requires both preparation and the engine's playing flag. The extra null check repeats
    // isPlayerActive for clarity only.
    return getPlaybackState().isPrepared() && isPlayerActive() &&
        mediaPlayer != null && mediaPlayer.isPlaying();
  }

  /**
   * Handles engine events, which arrive as Message objects carrying the event code in what and
   * extra data in arg1, arg2, obj or the data Bundle. The UI work is moved onto the UI thread with
   * runOnUiThread, whatever thread the engine called from.
   */
  @Override
  public void update(Observable observable, Object data)
  {

    if (data instanceof Message)
    {

      Message message = (Message) data;

      // The code is copied into a final variable for the runnable; the message's arguments are
      // read later, inside the runnable.
      final int event = message.what;

      // position events are not logged
      if (2007 != event)
      {
        Timber.w("event: %s", event);
      }

      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          switch (event)
          {
            // On play, the loading indicator is removed, the screen is kept on, the status bar is
            // hidden, progress updates start, and visible controls are set to hide after one
            // second when auto-hide is on.
            case 2002:
              Timber.v("!!! EVENT_PLAYBACK_PLAY callback from " +
                  "engine");
              showLoading(false);
              surfaceView.setKeepScreenOn(true);
              getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
              handler.post(progressRunnable);
              handler.removeCallbacks(hideRunnable);

              if (isControlsVisible() && autoHideControls)
              {
                handler.postDelayed(hideRunnable, 1000);
              }

              if (mediaPlayer != null)
              {
                // Gives PlaybackManager the current duration, the position in milliseconds and the
                // chosen languages for the movie that is now playing.
                PlaybackManager.getInstance().startMovie(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition(), audioLang, subtitleLang);
              }

              // The stored resume state is cleared only when the controls are hidden at the moment
              // playback starts.
              if (!isControlsVisible())
              {
                PlaybackManager.getInstance().
                    clearResumeState(PreferenceUtils.getEditor(App.getAppContext()));
              }

              break;
            case 2001:
              Timber.v("!!! EVENT_PLAYBACK_PAUSE callback from " +
                  "engine");
              // On pause, the screen may turn off again and the progress and hide timers stop, so
              // the visible controls stay on screen.
              surfaceView.setKeepScreenOn(false);
              updatePlayPauseIcon();
              handler.removeCallbacks(progressRunnable);
              handler.removeCallbacks(hideRunnable);
              break;
            // A stop that follows the end-of-stream event finishes the activity with RESULT_OK.
            // Any other stop only reports STOPPED and stays on screen.
            case 2003:
              Timber.v("---- !!! EVENT_PLAYBACK_STOP callback from " +
                  "engine");

              if (heartbeatRunnable != null)
              {
                handler.removeCallbacks(heartbeatRunnable);
              }

              handler.removeCallbacks(progressRunnable);
              handler.removeCallbacks(hideRunnable);

              if (endOfStream)
              {
                endOfStream = false;

                showLoading(false);
                recordSkipState();
                setResult(RESULT_OK, new Intent());
                // Completed playback runs the full stop path before finishing; endOfStream was
                // reset above, so a repeated stop event does not finish twice.
                stopPlayer(true);
                finish();
              } else
              {
                PlayerStatusReporter.reportPlayerEvent(
                    PlayerState.STOPPED, playbackMedia, getPositionSeconds());
              }
              break;
            // End of stream only reports COMPLETE and sets the flag; finishing waits for the stop
            // event that the handler above processes.
            case 2004:
              Timber.v("!!! EVENT_PLAYBACK_EOS callback from engine");
              PlayerStatusReporter.reportPlayerEvent(
                  PlayerState.COMPLETE, playbackMedia, getPositionSeconds());
              endOfStream = true;
              break;
            case 2005:
              int currentAudioIndex = message.arg1;
              Timber.d("!!! EVENT_PLAYBACK_AUDIO_CHANGED with index["
                  + currentAudioIndex + "] " +
                  isPlayerPlaying
                      ());
              // The track lists are not rebuilt here; the audio adapter is only rebound so the
              // highlight follows the new audio track.
              if (audioAdapter != null)
              {
                audioAdapter.notifyDataSetChanged();
              }
              showLoading(false);
              break;
            case 2006:
              int currentSubtitleIndex = message.arg1;
              Timber.d("EVENT_PLAYBACK_SUBTITLE_CHANGED with index["
                  + currentSubtitleIndex + "] " +
                  isPlayerPlaying
                      ());
              if (subtitleAdapter != null)
              {
                subtitleAdapter.notifyDataSetChanged();
              }
              showLoading(false);
              // A selected subtitle track of -1 means subtitles are off, so the buffered cue is
              // dropped and the view is blanked.
              if (subtitleUpdater != null && getPlaybackState().selectedSubtitleTrack == -1)
              {
                subtitleUpdater.clearSubtitle();
              }

              break;
            case 2007:
              // playback position update
              final int newPositionMs = message.arg1;
              if (isPlayerPlaying())
              {
                updateProgress(newPositionMs, true);
              }

              if (positionNotifier != null && getPlaybackState().selectedSubtitleTrack > -1)
              {
                positionNotifier.notifyPosition(newPositionMs);
                if (PlaybackManager.getInstance().getPlayModel() != null) {
                  PlaybackManager.getInstance().getPlayModel().position = newPositionMs;
                }
              }

              break;
            // The readable error is the mapped string, followed by ", " and the text from obj when
            // obj is present. The activity then stops the player and finishes.
            case 2008:
              final int mediaErrorCode = message.arg1;
              String mediaErrorStringId =
                  CommonErrors.getDPSErrorStringForId(
                      getResources(), mediaErrorCode
                  );

              // the error parameter
              if (message.obj != null)
              {
                mediaErrorStringId += ", ";
                mediaErrorStringId += (String) message.obj;
              }

              Timber.d("!!! onError!!! %s", mediaErrorStringId);

              showLoading(false);

              stopPlayer(false);
              finish();

              break;
            // Critical errors are mapped through a separate string table; like media errors, they
            // stop the player and finish the activity.
            case 2009:
              final int criticalErrorCode = message.arg1;
              final String criticalErrorStringId =
                  CommonErrors.getDPCErrorStringForId(
                      getResources(), criticalErrorCode
                  );

              Timber.d("!!! onError!!! %s", criticalErrorStringId);

              showLoading(false);

              stopPlayer(false);
              finish();

              break;
            case 2010:
              Timber.d("!!! EVENT_PLAYBACK_WARNING = %s",
                  message.arg1
              );
              break;
            // Reads the new video size from the Bundle and fits it to the display with
            // getAspectRect. The surface is laid out again only when the fitted width or height
            // actually differs, which avoids needless layout passes.
            case 2011:
              Bundle bundle = message.getData();
              int w = bundle.getInt("EVENT_VIDEO_SIZE_CHANGED_W");
              int h = bundle.getInt("EVENT_VIDEO_SIZE_CHANGED_H");
              Timber.d("!!! EVENT_VIDEO_SIZE_CHANGED: " + w + "x" + h);
              Display display = getWindowManager().getDefaultDisplay();
              Point size = new Point(0, 0);
              display.getSize(size);
              Rect fit = getAspectRect(size.x, size.y, w, h);
              ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
              if (params.width != fit.width() || params.height != fit.height())
              {
                params.width = fit.width();
                params.height = fit.height();
                surfaceView.setLayoutParams(params);
              }

              break;
            // Buffering start shows the loading indicator; the buffering progress and buffering
            // finished events update it and remove it.
            case 2012:
              Timber.d("!!! EVENT_STARTED_BUFFERING!!!");
              showLoading(true);
              break;
            case 2013:
              Timber.d("!!! EVENT_PLAYBACK_PREPARED ");

              // The audio and subtitle lists must exist before applyDefaultTracks, which reads
              // subtitleTracks and calls updateTrackControls with both lists.
              buildAudioTracks();
              buildSubtitleTracks();
              applyDefaultTracks();

              // The state is marked prepared before the resume seek, because seekPlayer ignores
              // requests until isPrepared is true.
              getPlaybackState().currentState = PlayerState.PREPARED;

              // Resumes only when the resume model belongs to the same media id and a position
              // above zero was saved; otherwise playback starts from where createPlayer was told
              // to start.
              if (resumeModel != null && resumeModel.mediaId == PlaybackManager.getInstance().getMediaToPlay().mediaId &&
                  getPlaybackState().position > 0)
              {
                // should resume
                seekPlayer(getPlaybackState().position);
              }

              // Autoplay needs: not resuming, autoplay enabled in the app state, and neither
              // session flag checked here active. Otherwise the player stays paused with the
              // controls shown.
              if (!isResuming && App.getAppState().isAutoplayEnabled() && !SessionState
                  .getInstance().isPaActive() && !SessionState.getInstance().isDecompressionActive())
              {
                if (getPlaybackState().lastState != PlayerState.PAUSED)
                {
                  getPlaybackState().currentState = PlayerState.PLAYING;
                  // The STARTED report is delayed 300 ms, so it reads the position after the
                  // resumePlayer call below has taken effect.
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                      PlayerStatusReporter.reportPlayerEvent(
                          PlayerState.STARTED,
                          playbackMedia,
                          getPositionSeconds()
                      );
                    }
                  }, 300);
                  resumePlayer();
                } else
                {
                  // previously paused, so keep the player paused
                  getPlaybackState().currentState = PlayerState.PAUSED;
                  updatePlayPauseIcon();
                }
              } else
              {
                getPlaybackState().currentState = PlayerState.PAUSED;
                updatePlayPauseIcon();
                showControls();
              }

              onPlayerPrepared();
              showLoading(false);

              break;
            case 2014:
              Bundle data = message.getData();
              final int progress = data.getInt("EVENT_PROGRESSED_BUFFERING_PERCENTS");
              Timber.d("!!! EVENT_PROGRESSED_BUFFERING!!! progress = %s", progress);
              // This code already runs on the UI thread, where Activity.runOnUiThread runs the
              // runnable at once, so the progress is shown right away.
              runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  showLoadingProgress(progress);
                }
              });

              break;
            case 2015:
              Timber.d("!!! EVENT_FINISHED_BUFFERING!!! " + "progress = 100%");
              PlayerStatusReporter.reportPlayerEvent(
                  PlayerState.BUFFERING,
                  playbackMedia,
                  getPositionSeconds()
              );
              showLoading(false);
              break;
            case 2016:
              // rate and width come in arg1 and arg2, and the height comes in obj as a boxed
              // Integer that the cast unboxes; the values are only logged.
              final int rate = message.arg1;

              final int videoWidth = message.arg2;

              final int videoHeight = (int) message.obj;

              Timber.d("!!! EVENT_VIDEO_LEVEL_INFO to rate["
                  + rate + "] width[" + videoWidth + "] height["
                  + videoHeight + "]");

              break;

            // arg1 is the cue start and arg2 its duration, in milliseconds. Newlines become HTML
            // line breaks because the text is shown through fromHtmlText, where a raw newline
            // would be collapsed.
            case 2017:
              // subtitle text with its start position and duration

              final String subtitle = ((String) message.obj).replace("\n", "<br />");

              if (subtitleUpdater != null)
              {
                subtitleUpdater.setSubtitle(subtitle, message.arg1, message.arg2);
              }

              break;

            default:
              break;
          }
        }
      });
    }
  }

  /*--------------------------------------------
   ------- Player management: Functions -----------------
   ---------------------------------------------*/

  @Override
  protected void startPlayer()
  {

    // Does nothing while a player exists. Without a token it only requests one; the token callback
    // calls this method again to go on to the creation branch.
    if (mediaPlayer == null)
    {

      // we do first the token request
      if (token == null)
      {

        loadMovieToken();

      } else
      {

        try
        {

          // The player is created with the saved position and track selections from the playback
          // state, so a rebuilt player continues from there.
          mediaPlayer = createPlayer();

          Timber.d("DPS Media Player version %s", mediaPlayer.getVersion());

        } catch (Exception e)
        {
          // The exception message is used as a lookup key for a readable string, which is shown to
          // the user before returning without a player surface.
          String message = e.getMessage();

          message = CommonErrors.getExceptionStringForId(getResources(), message);

          showLoading(false);
          showMessage(message);

          Timber.i(e, message);
          return;
        }

        // Instruct the player to use our surface
        mediaPlayer.setSurface(surfaceHolder.getSurface());

        // Sizes the subtitle text and margins from the surface's current dimensions before
        // preparation starts.
        layoutSubtitleView();

        getPlaybackState().currentState = PlayerState.PREPARING;

        surfaceView.setKeepScreenOn(true);
        showLoading(true);
        showLoadingProgress(-1);

        // checkSource sets up the endpoint and data source, registers the observer and starts
        // preparation. When it fails, the loading state is removed and an error message is shown.
        if (!checkSource())
        {
          showLoading(false);
          surfaceView.setKeepScreenOn(false);
          Timber.e("Couldn't recognize source from " +
              "movie.list file: %s", token);
          showMessage("data format error:: " + token);

        }
      }
    }
  }

  /**
   * Passes the position and the engine track numbers saved in the playback state; saveState keeps
   * them up to date.
   */
  private IMediaPlayer createPlayer()
  {
    return new MediaPlayer(getPlaybackState().position, getPlaybackState().selectedAudioTrack, getPlaybackState().selectedSubtitleTrack);
  }

  /**
   * loads the license token for the movie and initializes the player afterwards
   */
  private void loadMovieToken()
  {

    // Requests a license for the current movie asset. Success stores the credentials and calls
    // startPlayer again; failure stops and finishes the activity.
    LicenseUtils.requestLicenseToken(
        PlaybackManager.getInstance().getMovieAsset(),
        null,
        new LicenseUtils.OnTokenReceivedListener()
        {
          @Override
          public void onTokenReceived(TokenModel tokenModel)
          {

            // Once token is set, the next startPlayer call skips the token request and creates the
            // player.
            DivXPlayerActivity.this.token = tokenModel.token;
            DivXPlayerActivity.this.ticket = tokenModel.ticket;
            DivXPlayerActivity.this.serverUrl = tokenModel.getServerUrl();

            // now we can immediately call player initialization
            DivXPlayerActivity.this.startPlayer();

          }
        },
        new LicenseUtils.OnLicenseFailureListener()
        {
          @Override
          public void onFailure()
          {

            // notify about failure

            showLoading(false);

            // Without a license the player cannot be built, so the activity stops and finishes.
            stopPlayer(false);
            finish();
          }
        });
  }

  /**
   * Expects mediaPlayer to have just been created by startPlayer. The observer is added before
   * prepareAsync, so the prepared event reaches update.
   */
  @Override
  protected boolean checkSource()
  {
    boolean ret = true;

    // An empty or null token makes startPlayer show a data format error.
    if (TextUtils.isEmpty(token))
    {
      ret = false;
    } else
    {

      // The path is appended to the stored field itself, so after this call serverUrl holds the
      // value with the suffix. For example, a base of X becomes X/dcf, and that value is used for
      // both endpoint arguments.
      serverUrl = serverUrl + "/dcf";
      mediaPlayer.setEndpointConfig(serverUrl, serverUrl);

      // The data source is the ticket, a VOD content type, the token with a fixed suffix, and a
      // fixed language and country.
      mediaPlayer.setDataSource(ticket,
          "application/vod",
          (token) + "16_38_0000",
          "en", "US"
      );

      ((MediaPlayer) mediaPlayer).addObserver(this);
      // A resuming player is not prepared here; an exception from prepareAsync makes checkSource
      // return false.
      if (!isResuming)
      {
        getPlaybackState().currentState = PlayerState.PREPARING;
        try
        {
          Timber.d("Starting player preparing: mMediaPlayer.prepareAsync()");
          mediaPlayer.prepareAsync();
        } catch (Exception e)
        {
          Timber.w("Some troubles in Async preparation!");
          ret = false;
        }
      }
    }

    return ret;
  }

  /**
   * Only the first start posts the heartbeat at once; that heartbeat reports PLAYING and schedules
   * the next one. Later starts report RESUMED and wait one full interval before the next
   * heartbeat.
   */
  @Override
  protected void resumePlaybackNow()
  {

    if (isPlayerActive())
    {

      Timber.w("\u25ba Starting playback by calling mMediaPlayer.start()");
      mediaPlayer.start();
      scheduleHide();

      if (firstStart)
      {
        firstStart = false;
        if (heartbeatRunnable != null)
        {
          handler.post(heartbeatRunnable);
        }
      } else
      {
        PlayerStatusReporter.reportPlayerEvent(PlayerState.RESUMED, playbackMedia, getPositionSeconds());
        if (heartbeatRunnable != null)
        {
          handler.postDelayed(heartbeatRunnable, App.getAppState().getConfiguration().playerHeartbeatDuration * 1000);
        }
      }
    }

  }

  /**
   * Reports PAUSED only for pauses made by the user, and always stops the heartbeat. Nothing
   * happens when the player is not playing.
   */
  @Override
  protected void pausePlayer()
  {
    if (isPlayerActive() && isPlayerPlaying())
    {
      Timber.w("|| Pausing playback by calling mMediaPlayer.pause()");
      mediaPlayer.pause();
      if (getPlaybackState().pausedByUser)
      {
        PlayerStatusReporter.reportPlayerEvent(
            PlayerState.PAUSED, playbackMedia, getPositionSeconds()
        );
      }
      if (heartbeatRunnable != null)
      {
        handler.removeCallbacks(heartbeatRunnable);
      }
    }

  }

  @Override
  protected void seekPlayer(final int seekPositionMs)
  {
    Timber.d("player seek to: %s", seekPositionMs);
    // Seeks requested before preparation are ignored, which is why the prepared handler marks the
    // state first.
    if (isPlayerActive() && getPlaybackState().isPrepared())
    {
      mediaPlayer.seekTo(seekPositionMs);
    }
  }

  @Override
  protected int getPosition()
  {

    // Returns the last cached value when there is no prepared player, so after release it still
    // returns the final position instead of zero.
    if (isPlayerActive() && getPlaybackState().isPrepared())
    {
      position = mediaPlayer.getCurrentPosition();
    }
    return position;
  }

  private int getPositionSeconds()
  {
    // Integer division truncates, so 12999 ms is reported as 12 seconds.
    return getPosition() / 1000;
  }

  @Override
  protected int getDuration()
  {
    // Like getPosition, this keeps the last value the engine reported once the player is gone.
    if (isPlayerActive() && getPlaybackState().isPrepared())
    {
      duration = mediaPlayer.getDuration();
    }
    return duration;
  }

  /**
   * Saves the engine track numbers and converts them into list positions. For example, an audio
   * list with indices 0, 1, 2 and a current track of 2 gives position 2. A subtitle track of -1
   * matches the "no subtitles" entry at position 0. With no subtitle list, the saved subtitle
   * position is left unchanged.
   */
  @Override
  protected void saveState()
  {
    super.saveState();
    if (isPlayerActive() && getPlaybackState().isPrepared())
    {
      Timber.d("updating state with current audio track[" + mediaPlayer.getCurrentAudioTrack()
          + "] and current subtitle track[" + mediaPlayer.getCurrentSubtitleTrack() + "]");
      getPlaybackState().selectedAudioTrack = mediaPlayer.getCurrentAudioTrack();
      getPlaybackState().selectedAudioTrackIndex = 0;
      if (audioTracks.size() > 0)
      {
        for (int i = 0; i < audioTracks.size(); i++)
        {
          if (audioTracks.get(i).index == getPlaybackState().selectedAudioTrack)
          {
            getPlaybackState().selectedAudioTrackIndex = i;
            break;
          }
        }
      }
      getPlaybackState().selectedSubtitleTrack = mediaPlayer.getCurrentSubtitleTrack();
      if (subtitleTracks.size() > 0)
      {
        getPlaybackState().selectedSubtitleTrackIndex = 0;
        for (int i = 0; i < subtitleTracks.size(); i++)
        {
          if (subtitleTracks.get(i).index == getPlaybackState().selectedSubtitleTrack)
          {
            getPlaybackState().selectedSubtitleTrackIndex = i;
            break;
          }
        }
      }
    }
  }

  /*
   * Languages and Tracks
   */

  protected String getTrackLabel(final String language)
  {

    String label = null;


    // The code "dvs" gets a fixed label; other codes are resolved through LocaleHelper, and an
    // unknown locale gives null.
    if (language.equals("dvs"))
    {
      label = "English AD";
    } else
    {
      Locale trackLocale = LocaleHelper.getInstance().getLocale(language);
      if (trackLocale != null)
      {

        label = LocaleHelper.getCapitalizedLanguage(trackLocale);

      }
    }

    return label;
  }

  /**
   * builds subtitle tracks
   */
  private void buildSubtitleTracks()
  {
    // Rebuilds the subtitle list in this order: the "no subtitles" entry, then subtitles in system
    // languages sorted with SPECIAL_TITLE_COMPARATOR, then the rest sorted with TITLE_COMPARATOR.
    // Each entry keeps its engine track number.
    if (isPlayerActive())
    {
      resetTrackMenus();

      if (!subtitleTracks.isEmpty())
      {
        subtitleTracks.clear();
      }
      subtitleTracks.add(new VideoLangModel(getString(R.string.videoplayer_menu_no_subtitles), "", -1));

      ArrayList<VideoLangModel> subtitles = new ArrayList<>();
      ArrayList<VideoLangModel> systemSubtitles = new ArrayList<>();

      Timber.d("Generating subtitle track list, current = " + App.getAppState().getConfiguration().currentLanguage);
      for (int i = 0; i < mediaPlayer.getSubtitleTrackCount(); i++)
      {
        String language = mediaPlayer.getSubtitleTrackLanguage(i);
        String trackTitle = getTrackLabel(language);
        if (systemLanguages.contains(language))
        {
          systemSubtitles.add(new VideoLangModel(trackTitle, language, i));
        } else
        {
          subtitles.add(new VideoLangModel(trackTitle, language, i));
        }
      }
      Collections.sort(systemSubtitles, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
      Collections.sort(subtitles, VideoLangModel.TITLE_COMPARATOR);
      subtitleTracks.addAll(systemSubtitles);
      subtitleTracks.addAll(subtitles);

      // Only the "no subtitles" entry left means the movie has no subtitles, so the list is
      // emptied. For example, zero engine tracks gives an empty list, and one engine track gives a
      // list of two.
      if (subtitleTracks.size() < 2)
      {
        subtitleTracks.clear();
      }

      Timber.d("subtitle tracks count: " + subtitleTracks.size() + " == " + mediaPlayer.getSubtitleTrackCount());

      for (VideoLangModel track : subtitleTracks) Timber.d("subtitle track: " + track.title);
    }
  }

  /**
   * builds audioLang tracks
   */
  private void buildAudioTracks()
  {
    if (isPlayerActive())
    {
      // Rebuilds audioTracks in engine order, so list position i always holds engine track i,
      // which is what selectAudio relies on.
      resetTrackMenus();

      if (!audioTracks.isEmpty())
      {
        audioTracks.clear();
      }
      selectedAudioIndex = -1;
      ArrayList<VideoLangModel> audios = new ArrayList<>();
      ArrayList<VideoLangModel> systemAudios = new ArrayList<>();
      for (int i = 0; i < mediaPlayer.getAudioTrackCount(); i++)
      {
        String language = mediaPlayer.getAudioTrackLanguage(i);
        String trackTitle = getTrackLabel(language);
        audioTracks.add(new VideoLangModel(trackTitle, language, i));
        if (systemLanguages.contains(language))
        {
          systemAudios.add(new VideoLangModel(trackTitle, language, i));
        } else
        {
          audios.add(new VideoLangModel(trackTitle, language, i));
        }
      }

      Collections.sort(systemAudios, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
      Collections.sort(audios, VideoLangModel.TITLE_COMPARATOR);

      // With several tracks in the default language, the last match decides selectedAudioIndex;
      // defaultLanguage is then cleared, so later rebuilds ignore it.
      if (defaultLanguage != null)
      {
        for (int i = 0; i < audioTracks.size(); i++)
        {
          if (defaultLanguage.equals(mediaPlayer.getAudioTrackLanguage(audioTracks.get(i).index)))
          {
            selectedAudioIndex = i;
          }
        }
        defaultLanguage = null;
      }
    }
  }

  /**
   * Before calling this method, we should check if player is available and initialized
   */
  private void applyDefaultTracks()
  {

    int i = 0;
    boolean defaultLangFound = false;
    // Requires a player that reports its track languages. The audio language comes from the resume
    // model when it belongs to the same media id and is not empty; otherwise it comes from the
    // app's current GUI language.
    resumeModel = PlaybackManager.getInstance().getResumeModel();

    if (resumeModel != null && !resumeModel.audioLang.equals("") && resumeModel.mediaId == PlaybackManager.getInstance().getMediaToPlay().mediaId)
    {
      audioLang = resumeModel.audioLang;
    } else
    {
      audioLang = App.getAppState().getLanguage().guiLanguage;
    }

    PlaybackManager.getInstance().setAudioLanguage(this, audioLang);

    // Every engine track whose language matches is applied in turn, so when several match, the
    // last one ends up selected.
    for (i = 0; i < mediaPlayer.getAudioTrackCount(); i++)
    {
      if (mediaPlayer.getAudioTrackLanguage(i).equals(audioLang))
      {
        defaultLangFound = true;
        changeAudioTrack(i);
      }
    }
    // When no track matches, the engine's current track is kept and its language becomes
    // audioLang, so the menu still highlights a row.
    if (!defaultLangFound)
    {
      //If no default found, let track from player be as default
      audioLang = mediaPlayer.getAudioTrackLanguage(mediaPlayer.getCurrentAudioTrack());
      changeAudioTrack(mediaPlayer.getCurrentAudioTrack());
    }

    if (subtitleTracks.size() > 0)
    {
      // The saved list position picks the subtitle entry, which is position 0 ("no subtitles")
      // unless saveState recorded another; it must be smaller than the list size.
      subtitleLang = subtitleTracks.get(getPlaybackState().selectedSubtitleTrackIndex).language;
      changeSubtitleTrack(getPlaybackState().selectedSubtitleTrackIndex);
      subtitleAdapter.notifyDataSetChanged();
    }

    updateTrackControls();
  }


  /**
   * Updates UI elements based on available tracks
   */
  protected void updateTrackControls()
  {
    // The button is enabled first and disabled only when there is a single audio track and no
    // subtitle list. For example, two audio tracks keep it clickable with no subtitles.
    selectionButton.setClickable(true);
    if (audioTracks.size() < 2 && subtitleTracks.isEmpty())
    {
      selectionButton.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.ra_primary, null));
      selectionButton.setClickable(false);
    }

    // A menu gets its list and becomes visible only when it offers a real choice of more than one
    // entry.
    if (audioTracks.size() > 1)
    {
      audioAdapter.setTracks(audioTracks);
      audioControl.setVisibility(View.VISIBLE);
    }

    if (subtitleTracks.size() > 1)
    {
      subtitleAdapter.setTracks(subtitleTracks);
      subtitleControl.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Switches the player to the subtitle track at the given list position.
   *
   * @param position position in the subtitle track list
   */
  private void changeSubtitleTrack(final int position)
  {

    // Compares engine track numbers, so picking the entry that is already active does nothing.
    Timber.d("Changing subtitle track to position = " + position);
    VideoLangModel track = subtitleTracks.get(position);
    int index = track.index;
    if (mediaPlayer.getCurrentSubtitleTrack() != index)
    {
      // Pause playback while the subtitle track is changed
      boolean needResume = mediaPlayer.isPlaying();
      if (needResume)
      {
        mediaPlayer.pause();
      }

      // The progress indicator is shown only when switching to a real subtitle track, not when
      // choosing "no subtitles" at position 0.
      if (position > 0)
      {
        setProgressVisible(true, false);
      }

      // -1 is reported as "off"; any other number is reported with the engine's language for that
      // track.
      String subtitleLanguage = index == -1 ? "off" : mediaPlayer.getSubtitleTrackLanguage(index);

      PlayerStatusReporter.reportPlayerEvent(PlayerState.SUBTITLE_CHANGE,
          playbackMedia, getPositionSeconds(), subtitleLanguage);

      mediaPlayer.setCurrentSubtitleTrack(index);
      // Stored in the playback state so that createPlayer and the subtitle-off check in the event
      // handler see the new choice.
      getPlaybackState().selectedSubtitleTrack = index;

      if (needResume)
      {
        mediaPlayer.start();
        scheduleHide();
      }
    }
  }


  private void changeAudioTrack(final int selectedAudioTrack)
  {
    // selectedAudioTrack is a player track number. Resume depends on isPlayerPlaying, which
    // requires a prepared, playing player.
    if (mediaPlayer.getCurrentAudioTrack() != selectedAudioTrack)
    {
      // Pause playback while the audio track is changed
      boolean needResume = isPlayerPlaying();
      if (needResume)
      {
        mediaPlayer.pause();
      }

      // The progress indicator is shown for every audio switch, and the audio-changed event
      // handler calls showLoading(false).
      setProgressVisible(true, false);

      PlayerStatusReporter.reportPlayerEvent(
          PlayerState.AUDIO_CHANGE,
          playbackMedia,
          getPositionSeconds(),
          mediaPlayer.getAudioTrackLanguage(selectedAudioTrack)
      );

      Timber.d("Setting audiotrack to: " + mediaPlayer.getAudioTrackLanguage(selectedAudioTrack));

      mediaPlayer.setCurrentAudioTrack(selectedAudioTrack);
      // Recorded in the playback state so that a rebuilt player starts on the same audio track.
      getPlaybackState().selectedAudioTrack = selectedAudioTrack;
      if (needResume)
      {
        mediaPlayer.start();
        scheduleHide();
      }
      audioAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected boolean onControlClick(final View v)
  {
    // While a player exists but is not yet prepared, clicks are left unhandled, because the track
    // lists do not exist yet.
    if (isPlayerActive() && !getPlaybackState().isPrepared())
    {
      return false;
    }
    if (v.getId() == R.id.ra_selection)
    {
      toggleLanguageMenu();
    } else
    {
      return false;
    }

    return true;
  }

  /**
   * Hides the track menus before their lists are rebuilt.
   */
  private void resetTrackMenus()
  {
    // Hides both panels and refreshes the adapters. Each build method calls this, so the prepared
    // handler runs it twice, and updateTrackControls shows the panels again.
    audioControl.setVisibility(View.GONE);
    subtitleControl.setVisibility(View.GONE);
    audioAdapter.notifyDataSetChanged();
    subtitleAdapter.notifyDataSetChanged();
  }

  private void toggleLanguageMenu()
  {
    // Shows the menu if it is hidden and hides it if it is shown, tinting the selection button
    // with the active colour while the menu is open.
    boolean show = languageControl.getVisibility() == View.GONE;

    languageControl.setVisibility(show ? View.VISIBLE : View.GONE);
    int iconHighlight = BrandingHelper.resolveColor(getApplicationContext(), ColorToken.ACTIVE_ICON);
    selectionButton.setColorFilter(show ? iconHighlight : defaultIconColor);

  }

  private void layoutSubtitleView()
  {
    // Reads the surface's current size; a surface that has not been laid out yet gives zero for
    // the text size and all margins.
    int parentWidth = surfaceView.getWidth();
    int parentHeight = surfaceView.getHeight();

    // Text size is a third of this band, which is 15 percent of the height on tablets and 20
    // percent on phones. For example, a 1920x1080 tablet surface gives a band of 162, text of 54
    // px, side margins of 96 and a bottom margin of 54.
    int screenSize = (int) (DeviceUtils.isTablet(getApplicationContext())
        ? (parentHeight * 0.15)
        : (parentHeight * 0.2));

    // Translate to percentage of the available screen size
    int sidePadding = (int) (parentWidth * 0.05);
    int bottomPadding = (int) (parentHeight * 0.05);

    if (subtitleView != null)
    {
      subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize / 3);

      // The cast requires the subtitle view to sit directly inside a LinearLayout in the player
      // layout.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();

      params.setMargins(
          sidePadding,
          0,
          sidePadding,
          bottomPadding);
      subtitleView.setLayoutParams(params);

    }
  }

}
