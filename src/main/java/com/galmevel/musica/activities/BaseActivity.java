/*
 * Base screen that adds a sliding now-playing panel to each subclass. The panel has a collapsed
 * mini bar with play, favorite, download and more buttons, and an expanded player with seek
 * slider, previous, next, repeat and shuffle. onCreate sets the context and registers for playback
 * events on EventBus. A subclass then calls setUp once its layout is in place, which finds the
 * views, wires listeners, shows the current song and loads ads. From then on, EventBus callbacks
 * and button clicks both pass through MusicPlaybackManager and PlayerState, and updatePlayerState
 * and updateProgress redraw the panel from them. The panelExpanded flag is shared by the slide
 * listener and back handling.
 */
package com.galmevel.musica.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdView;
import com.galmevel.musica.R;
import com.galmevel.musica.database.MusicRepository;
import com.galmevel.musica.helper.ListenTracker;
import com.galmevel.musica.manager.AdManager;
import com.galmevel.musica.manager.DownloadManager2;
import com.galmevel.musica.manager.EventBus;
import com.galmevel.musica.manager.MusicPlaybackManager;
import com.galmevel.musica.manager.PlayerState;
import com.galmevel.musica.manager.PlaylistStore;
import com.galmevel.musica.models.Song;
import com.galmevel.musica.sleeptimer.SleepTimerDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.galmevel.musica.uicomponent.Slider;
import com.galmevel.musica.utility.PlayButtonUtils;
import com.galmevel.musica.utility.ShareHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own click listener for every panel button, its own slider listener for seeking and
 * its own EventBus listener, so one onClick switch and one onEvent method handle all of them.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, Slider.OnValueChangedListener, EventBus.EventListener {

    //Temporary Views
    private ImageView moreButton;
    private ImageView favoriteButton;
    private ImageView downloadButton;
    private TextView smartCodeText;
    private TextView metfoneCodeText;
    private TextView cellcardCodeText;
    //
    private Context context;
    protected SharedPreferences preferences;
    private View focusedView;
    private DisplayImageOptions displayOptions;
    private SlidingUpPanelLayout slidingPanel;
    private RelativeLayout collapsedTopView;
    private RelativeLayout expandedTopView;
    private ImageView albumArtImage;
    private ImageView slideOneImage;
    private ImageView slideTwoImage;
    private TextView songNameText;
    private TextView artistNameText;
    private TextView slideTopSongNameText;
    private TextView slideTopArtistNameText;
    private TextView progressTimeText;
    private TextView totalTimeText;
    private ImageView backwardButton;
    private ImageView forwardButton;
    private ImageView repeatButton;
    private ImageView shuffleButton;
    private ImageView playButton;
    private Slider audioProgressSlider;
    /**
     * True only while onValueChanged is issuing a seek; updateProgress then leaves the slider
     * alone so a progress update cannot fight the user's drag.
     */
    private boolean userSeeking;
    private ImageView bottomPlayButton;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Written by the panel slide listener and read by onBackPressed to decide between collapsing
     * the panel and leaving the screen.
     */
    private boolean panelExpanded = false;
    /**
     * One listener instance is passed to every displayImage call, so every artwork view shares the
     * first-display fade rule.
     */
    private ImageLoadingListener imageListener = new FadeInImageListener();


    public BaseActivity() {
        this.userSeeking = false;
    }

    /**
     * On each load, records the URI and fades the image in over 500 ms the first time that URI is
     * shown.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of shown URIs is shared by all listeners and persists for the life
         * of the process. It is wrapped as a synchronized list so concurrent load callbacks can
         * check and add without corrupting it.
         */
        static final List<String> shownImageUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful load of a URI fades in. A later load of the same URI,
                // for example the small artwork reused in a second view, appears at once.
                boolean firstDisplay = !shownImageUris.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownImageUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Needs the layout already set, because each findViewById lookup would otherwise return null.
     * It also needs context assigned in onCreate, because it reads the stored repeat and shuffle
     * settings through it.
     */
    private void initViews() {
        //Initialize sliding panel
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        albumArtImage = (ImageView) findViewById(R.id.image_songAlbumbg_mid);
        slideOneImage = (ImageView) findViewById(R.id.img_bottom_slideone);
        slideTwoImage = (ImageView) findViewById(R.id.img_bottom_slidetwo);
        progressTimeText = (TextView) findViewById(R.id.slidepanel_time_progress);
        totalTimeText = (TextView) findViewById(R.id.slidepanel_time_total);
        backwardButton = (ImageView) findViewById(R.id.btn_backward);
        forwardButton = (ImageView) findViewById(R.id.btn_forward);
        repeatButton = (ImageView) findViewById(R.id.btn_toggle);
        shuffleButton = (ImageView) findViewById(R.id.btn_suffel);
        playButton = (ImageView) findViewById(R.id.btn_play);
        audioProgressSlider = (Slider) findViewById(R.id.audio_progress_control);
        //Bottom Bar Controller
        bottomPlayButton = (ImageView) findViewById(R.id.bottombar_play);
        favoriteButton = (ImageView) findViewById(R.id.bottombar_img_Favorite);
        moreButton = (ImageView) findViewById(R.id.bottombar_moreicon);
        downloadButton = (ImageView) findViewById(R.id.bottombar_downicon);
        //Bottom Bar Controller
        //Temporary Setup
        smartCodeText = (TextView) findViewById(R.id.txtSmartCode);
        metfoneCodeText = (TextView) findViewById(R.id.txtMetfoneCode);
        cellcardCodeText = (TextView) findViewById(R.id.txtCellcardCode);
        //temporary set up
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        @ColorInt int color = typedValue.data;

        //Slider
        audioProgressSlider.setValue(0);
        audioProgressSlider.setOnValueChangedListener(this);

        //media Controller
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        //Bottom Bar Controller
        favoriteButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        //Bottom Bar Controller
        PlayButtonUtils.setPlaying(bottomPlayButton, false);
        PlayButtonUtils.setPlaying(playButton, false);

        songNameText = (TextView) findViewById(R.id.txt_playesongname);
        artistNameText = (TextView) findViewById(R.id.txt_songartistname);
        slideTopSongNameText = (TextView) findViewById(R.id.txt_playesongname_slidetoptwo);
        slideTopArtistNameText = (TextView) findViewById(R.id.txt_songartistname_slidetoptwo);
        collapsedTopView = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewone);
        expandedTopView = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewtwo);
        // The panel starts collapsed, so only the mini bar header is shown. A tap on either header
        // flips the panel state, and the slide listener then swaps which header is visible.
        collapsedTopView.setVisibility(View.VISIBLE);
        expandedTopView.setVisibility(View.INVISIBLE);

        collapsedTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        expandedTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        bottomPlayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        // Restores the saved repeat mode (1 means on, anything else off) and copies it into the
        // playback manager so the button and the player agree from the start; shuffle is restored
        // the same way below.
        repeatButton.setSelected(PlaylistStore.getRepeatMode(context) == 1);
        MusicPlaybackManager.getInstance().repeatMode = repeatButton.isSelected() ? 1 : 0;
        ListenTracker.tintButton(context, repeatButton, repeatButton.isSelected());
        shuffleButton.setSelected(PlaylistStore.getShuffle(context));
        MusicPlaybackManager.getInstance().shuffle = shuffleButton.isSelected();
        ListenTracker.tintButton(context, shuffleButton, shuffleButton.isSelected());

        //panel slide event
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                //collapsed
                panelExpanded = false;
            }

            @Override
            public void onPanelExpanded(View panel) {
                //expanded
                panelExpanded = true;
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // An offset of exactly 0 means collapsed and shows the mini bar header. Offsets
                // strictly between 0 and 1, such as 0.5, change nothing. Any other value, such as
                // 1.0, is treated as expanded and shows the expanded header.
                if (slideOffset == 0f) {
                    //collapsed
                    panelExpanded = false;
                    collapsedTopView.setVisibility(View.VISIBLE);
                    expandedTopView.setVisibility(View.INVISIBLE);
                } else if (slideOffset > 0 && slideOffset < 1) {
                    //sliding
                } else {
                    //expanded
                    panelExpanded = true;
                    collapsedTopView.setVisibility(View.INVISIBLE);
                    expandedTopView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Draws the song already playing when the screen opens. With no current song, every view keeps
     * the defaults set in initViews.
     */
    private void bindCurrentSong() {
        Song song = MusicPlaybackManager.getInstance().getCurrentSong();
        if (song != null) {
            updateSongInfo(song);
            updatePlayerState(false);
            MusicPlaybackManager.getInstance().updateFavoriteView(context, song, favoriteButton);
            MusicPlaybackManager.getInstance().updateDownloadIcon(context, song, downloadButton);
        }
    }

    /**
     * The manager is initialised before any listener is added. Each registration here has a
     * matching removal in unregisterListeners, so the two methods must list the same events.
     */
    public void registerListeners() {
        MusicPlaybackManager.getInstance().init();
        EventBus.getInstance().addListener(this, EventBus.SONG_RESET);
        EventBus.getInstance().addListener(this, EventBus.PLAY_STATE_CHANGED);
        EventBus.getInstance().addListener(this, EventBus.SONG_STARTED);
        EventBus.getInstance().addListener(this, EventBus.PROGRESS_CHANGED);
        EventBus.getInstance().addListener(this, EventBus.SONG_INFO_CHANGED);
    }

    public Context getContext() {
        return context;
    }

    public SlidingUpPanelLayout getSlidingPanel() {
        return slidingPanel;
    }

    /**
     * Subclasses call this after setting their content view. It looks up a banner view by id and
     * hands it to AdManager, and also asks AdManager to prepare an interstitial, which
     * togglePlayback shows when the user pauses.
     */
    protected void setUp() {
        initViews();
        bindCurrentSong();
        AdView adView = (AdView) findViewById(R.id.adViewBannerAll);
        AdManager.getInstance().loadBannerAd(adView);
        AdManager.getInstance().loadInterstitialAd(context);
    }

    /**
     * Called from onPause so a screen in the background gets no playback events. onResume
     * registers again.
     */
    public void unregisterListeners() {
        EventBus.getInstance().removeListener(this, EventBus.SONG_RESET);
        EventBus.getInstance().removeListener(this, EventBus.PLAY_STATE_CHANGED);
        EventBus.getInstance().removeListener(this, EventBus.SONG_STARTED);
        EventBus.getInstance().removeListener(this, EventBus.PROGRESS_CHANGED);
        EventBus.getInstance().removeListener(this, EventBus.SONG_INFO_CHANGED);
    }

    /**
     * Reads the stored theme index from the "VALUES" preferences, using 0 when none is saved, and
     * keeps the preferences object in the protected field for subclasses.
     */
    public void applyTheme() {
        preferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        ListenTracker.applyTheme(this, preferences.getInt("THEME", 0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission asked for a download (DownloadManager2) comes back here; it is handed on
     * so the pending download goes ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DownloadManager2.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open panel. Only when the panel is already collapsed does it
        // close the screen, with no exit animation.
        if (panelExpanded) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons that act on the current song do nothing while no song is loaded. Shuffle and
        // repeat toggle regardless.
        switch (v.getId()) {
            //Bottom Bar Controller
            case R.id.bottombar_img_Favorite:
                // The new favorite value is the inverse of the button's selected state, so the
                // button itself serves as the record of whether the song is a favorite.
                if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                    MusicPlaybackManager.getInstance().setFavorite(context, MusicPlaybackManager.getInstance().getCurrentSong(), !v.isSelected());
                    v.setSelected(!v.isSelected());
                    // Mirrors the new favorite state onto a second like view in the layout, which
                    // must exist, so both stay in step.
                    findViewById(R.id.ivLike).setSelected(v.isSelected());
                }
                break;
            case R.id.bottombar_downicon:
                if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                    DownloadManager2.getInstance().downloadSong(MusicPlaybackManager.getInstance().getCurrentSong(), context, v);
                    // The button is disabled and greyed at once so the same song cannot be queued
                    // twice. updateSongInfo re-enables it only for songs the repository does not
                    // report as downloaded.
                    downloadButton.setEnabled(false);
                    downloadButton.setColorFilter(getResources().getColor(R.color.cardview_dark_background));
                }
                break;
            case R.id.bottombar_moreicon:
                try {
                    // The whole menu build is wrapped in a try block, so a failure to create or
                    // inflate the popup is only logged and the click is ignored.
                    final PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.list_more_option, popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.setTimerMenu:
                                    SleepTimerDialog.getInstance(BaseActivity.this).show();
                                    break;
                                case R.id.shareMessenger:
                                    new ShareHelper(BaseActivity.this).shareToMessenger(MusicPlaybackManager.getInstance().getCurrentSong());
                                    break;
                                case R.id.copyLink:
                                    new ShareHelper(BaseActivity.this).copyLink(MusicPlaybackManager.getInstance().getCurrentSong());
                                    break;
                                case R.id.setEqualizer:
                                    try {
                                        final MediaPlayer mp = MusicPlaybackManager.getInstance().getMediaPlayer();
                                        // Asks the system for an audio effects panel tied to the
                                        // player's audio session, so the equalizer acts on this
                                        // playback only.
                                        final Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                                        intent.putExtra("android.media.extra.AUDIO_SESSION", mp.getAudioSessionId());
                                        startActivityForResult(intent, 666);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(context, "No Equalizer", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case R.id.likeFavorite:
                                    // Same favorite toggle as the bottom bar button, driven from
                                    // the menu. It flips favoriteButton so both entry points share
                                    // one state.
                                    if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                                        MusicPlaybackManager.getInstance().setFavorite(context, MusicPlaybackManager.getInstance().getCurrentSong(), !favoriteButton.isSelected());
                                        favoriteButton.setSelected(!favoriteButton.isSelected());
                                        findViewById(R.id.ivLike).setSelected(favoriteButton.isSelected());
                                    }
                            }
                            return true;
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            //Bottom Bar Controller
            //Media Controller
            case R.id.btn_backward:
                if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                    MusicPlaybackManager.getInstance().previous();
                }
                break;
            case R.id.btn_forward:
                if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                    MusicPlaybackManager.getInstance().next();
                }
                break;
            case R.id.btn_play:
            case R.id.bottombar_play:
                // The full player button and the mini bar button both go through togglePlayback.
                // Only the tapped button is redrawn there, and the other catches up on the next
                // PLAY_STATE_CHANGED event.
                if (MusicPlaybackManager.getInstance().getCurrentSong() != null) {
                    togglePlayback(v);
                }
                break;
            case R.id.btn_suffel:
                // Shuffle flips the button, updates the manager flag, saves the setting and
                // reorders the stored playlist at once, in that order, so the reshuffle sees the
                // new flag.
                v.setSelected(!v.isSelected());
                MusicPlaybackManager.getInstance().shuffle = v.isSelected();
                PlaylistStore.setShuffle(context, v.isSelected());
                MusicPlaybackManager.getInstance().shufflePlaylist(PlaylistStore.playlist);
                ListenTracker.tintButton(context, (ImageView) v, v.isSelected());
                break;
            case R.id.btn_toggle:
                // Repeat is a two-state toggle stored as 1 or 0, both in the manager and in
                // PlaylistStore, so it survives the next launch.
                v.setSelected(!v.isSelected());
                MusicPlaybackManager.getInstance().repeatMode = v.isSelected() ? 1 : 0;
                PlaylistStore.setRepeatMode(context, v.isSelected() ? 1 : 0);
                ListenTracker.tintButton(context, (ImageView) v, v.isSelected());
                break;
        }
    }

    /**
     * Context must be set before registerListeners and applyTheme run, and before any subclass
     * calls setUp, since later calls read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        focusedView = super.getCurrentFocus();
        // Replaces the default serif typeface for the whole process before subclasses inflate
        // their views, so text drawn in serif uses the bundled font.
        overrideDefaultFont(getApplicationContext(), "SERIF", "fonts/Kh-Battambang.ttf");
        registerListeners();
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so events only reach a screen that is in the
        // foreground.
        unregisterListeners();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers and redraws the play state at once, so the panel catches up on anything
        // that changed while the screen was paused.
        registerListeners();
        updatePlayerState(false);
    }

    public String getResourceString(int resource) {
        return getResources().getString(resource);
    }

    /**
     * Loads the font from assets and writes it into Typeface's static field named by oldFont
     * through reflection. An unknown field name, a missing asset or a blocked write is logged and
     * the default font stays.
     */
    public static void overrideDefaultFont(final Context context, final String oldFont, final String newFont) {

        try {
            final Typeface customFont = Typeface.createFromAsset(context.getAssets(), newFont);
            final Field fontField = Typeface.class.getDeclaredField(oldFont);
            fontField.setAccessible(true);
            fontField.set(null, customFont);

        } catch (Exception e) {
            Log.e("", "Can not set custom font " + newFont + " instead of " + oldFont);
        }
    }

    /**
     * Draws the current playback position from PlayerState; the song argument is used only as a
     * null check. Nothing is drawn until initViews has found the slider.
     */
    private void updateProgress(Song song) {
        if (audioProgressSlider != null && song != null) {
            // The slider gets the playback fraction times 100, so a progress of 0.42 moves it to
            // 42.
            if (!userSeeking) {
                audioProgressSlider.setValue((int) (PlayerState.getInstance().getProgress() * 100));
            }
            // The position is shown as minutes and two-digit seconds, so a position of 125 is
            // shown as 2:05.
            String progressText = String.format("%d:%02d",
                    PlayerState.getInstance().getPosition() / 60,
                    PlayerState.getInstance().getPosition() % 60);
            progressTimeText.setText(progressText);
        }
    }

    public void updateSongInfo(Song song) {
        if (song != null) {
            String smallArtwork = song.getSmallArtwork();
            String largeArtwork = song.getLargeArtwork();
            imageLoader.displayImage(largeArtwork, albumArtImage, displayOptions, imageListener);
            imageLoader.displayImage(smallArtwork, slideOneImage, displayOptions, imageListener);
            imageLoader.displayImage(smallArtwork, slideTwoImage, displayOptions, imageListener);
            songNameText.setText(song.getTitle());
            artistNameText.setText(song.getArtist());
            slideTopSongNameText.setText(song.getTitle());
            slideTopArtistNameText.setText(song.getArtist());
            smartCodeText.setText(song.getSmartCode());
            metfoneCodeText.setText(song.getMetfoneCode());
            cellcardCodeText.setText(song.getCellcardCode());

            if (totalTimeText != null) {
                // A duration of 0 counts as unknown and is shown as -:--; any other value is
                // formatted by ListenTracker.
                long duration = song.getDuration();
                @SuppressLint("DefaultLocale")
                String durationText = duration == 0 ? "-:--" : ListenTracker.formatDuration(duration);
                totalTimeText.setText(durationText);
            }
            updateProgress(song);
            // Download state comes from the local repository on every song change, so the button
            // is greyed and disabled only for songs already stored.
            if (MusicRepository.isDownloaded(song.getId())) {
                downloadButton.setEnabled(false);
                downloadButton.setColorFilter(getResources().getColor(R.color.cardview_dark_background));
            } else {
                downloadButton.setEnabled(true);
                downloadButton.setColorFilter(getResources().getColor(R.color.cardview_light_background));
            }
        }
    }

    @Override
    public void onEvent(int event, Object... args) {
        // Play state and song start events both trigger a full redraw. SONG_INFO_CHANGED is
        // registered but falls through every branch here.
        if (event == EventBus.PLAY_STATE_CHANGED || event == EventBus.SONG_STARTED) {
            updatePlayerState(false);
        } else if (event == EventBus.SONG_RESET) {
            // A SONG_RESET event must carry a Boolean as its second argument; it becomes the
            // skipWhenNoSong flag.
            updatePlayerState((Boolean) args[1]);
        } else if (event == EventBus.PROGRESS_CHANGED) {
            updateProgress(MusicPlaybackManager.getInstance().getCurrentSong());
        }
    }

    @Override
    public void updateSongIcons(Object... args) {
        // Expects the song as the first argument and refreshes the favorite and download icons for
        // it.
        MusicPlaybackManager.getInstance().updateFavoriteView(context, (Song) args[0], favoriteButton);
        MusicPlaybackManager.getInstance().updateDownloadIcon(context, (Song) args[0], downloadButton);
    }

    /**
     * Redraws the whole panel from the manager's current song: progress, both play buttons and
     * song details. With no current song nothing is drawn, whether or not skipWhenNoSong is set.
     */
    @SuppressLint("DefaultLocale")
    protected void updatePlayerState(boolean skipWhenNoSong) {
        Song song = MusicPlaybackManager.getInstance().getCurrentSong();
        if (song == null && skipWhenNoSong) {
            return;
        }
        if (song != null) {
            updateProgress(song);
            if (MusicPlaybackManager.getInstance().isPaused()) {
                PlayButtonUtils.setPlaying(bottomPlayButton, false);
                PlayButtonUtils.setPlaying(playButton, false);
            } else {
                PlayButtonUtils.setPlaying(bottomPlayButton, true);
                PlayButtonUtils.setPlaying(playButton, true);
            }
            // Reads the current song again just before drawing its details, so the newest song
            // from the manager is shown.
            song = MusicPlaybackManager.getInstance().getCurrentSong();
            updateSongInfo(song);
            if (totalTimeText != null) {
                long duration = song.getDuration();
                String durationText = duration == 0 ? "-:--" : ListenTracker.formatDuration(duration);
                totalTimeText.setText(durationText);
            }
        }
    }

    /**
     * The manager's paused flag decides the action. When paused, the current song is played again;
     * otherwise an interstitial is shown and playback pauses. Only the tapped button's icon is
     * changed here.
     */
    private void togglePlayback(View view) {
        if (MusicPlaybackManager.getInstance().isPaused()) {
            MusicPlaybackManager.getInstance().playSong(MusicPlaybackManager.getInstance().getCurrentSong());
            PlayButtonUtils.setPlaying(((ImageView) view), true);
        } else {
            AdManager.getInstance().showInterstitialAd();
            MusicPlaybackManager.getInstance().pause(MusicPlaybackManager.getInstance().getCurrentSong());
            PlayButtonUtils.setPlaying(((ImageView) view), false);
        }
    }

    @Override
    public void onValueChanged(int progress) {
        userSeeking = true;
        // The slider value is turned back into a fraction, for example 30 becomes 0.30. Seeking is
        // flagged before the seek is issued and cleared once it is done.
        MusicPlaybackManager.getInstance().seekTo(MusicPlaybackManager.getInstance().getCurrentSong(), progress / 100.0f);
        userSeeking = false;
    }
}
