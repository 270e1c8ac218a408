package com.velnotix.systems.main;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the live and player screens: the subtitle and audio-track buttons, and the track
 * lists and current track indices that the screens fill from their player.
 */
public class BaseActivity extends AppCompatActivity {

    // null where a layout has no such button
    protected View btnCloseCaption;
    protected View btnAudioTrack;

    // language codes; subTitleTrackList starts with the localized "Disable" entry
    protected List<String> audioTrackList = new ArrayList<>();
    protected List<String> subTitleTrackList = new ArrayList<>();

    // the selected ijkplayer track, -1 for none
    protected int currentSubTitleIndex = -1;
    protected int currentAudioTrackIndex = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every screen built on this one runs in the context LocaleHelper.onAttach returns, so its
        // resources follow that helper's language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // called by the screens after setContentView
    protected void initControl() {
        // Subclasses that override this call super before they look up their own views.
        btnCloseCaption = findViewById(R.id.ID_BTN_CLOSED_CAPTION);
        btnAudioTrack = findViewById(R.id.ID_BTN_AUDIO_TRACK);
    }
}
