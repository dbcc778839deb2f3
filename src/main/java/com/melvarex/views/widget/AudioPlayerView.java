/*
 * A mini player bar that inflates its children in every constructor, starts hidden, and turns
 * button clicks and slider drags into calls on an AudioPlayerViewCallback. The owner drives what
 * it shows. setDurationTimestamp sets the slider range, setProgress and setTime move the position
 * and the time text, setPlaying and setPaused swap the play icon, and the pace setters change the
 * pace button label. A seek is reported once, when the touch ends, as a whole number of
 * milliseconds. resetPlayerView returns the bar to zero time, paused, with no spinner.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Podcast mini-player shown above the bottom navigation. It inflates its own children and stays
 * hidden until showViewAnimated is called. Only slider moves made by the user reach the callback.
 */
public class AudioPlayerView extends LinearLayout {
    private Slider slider;
    private TextView timeTextView;
    private TextView durationTextView;
    private ProgressBar progressBar;
    private ImageButton playButton;
    private Button paceButton;

    /**
     * Starts as an empty reference, so every handler does nothing until a callback is set. Because
     * the reference is weak, the owner must keep its own strong reference or the calls stop.
     */
    private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference = new WeakReference<>(null);

    public AudioPlayerView(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.audio_player_background));
        // attachToRoot true puts the layout's children directly in this LinearLayout, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.audio_player_view, this, true);

        slider = findViewById(R.id.audio_player_slider);
        timeTextView = findViewById(R.id.audio_player_time_text_view);
        durationTextView = findViewById(R.id.audio_player_duration_text_view);
        progressBar = findViewById(R.id.audio_player_progress_bar);
        playButton = findViewById(R.id.audio_player_play_button);
        paceButton = findViewById(R.id.audio_player_pace_button);

        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // Fires once per drag, after the finger lifts, not for each intermediate value;
                // the float value is truncated to int.
                if (audioPlayerViewCallbackWeakReference.get() != null) {
                    audioPlayerViewCallbackWeakReference.get().onSliderValueChanged((int) slider.getValue());
                }
            }
        });

        playButton.setOnClickListener(onClickListener);
        paceButton.setOnClickListener(onClickListener);
        findViewById(R.id.audio_player_rewind_button).setOnClickListener(onClickListener);
        findViewById(R.id.audio_player_forward_button).setOnClickListener(onClickListener);
        findViewById(R.id.audio_player_close_button).setOnClickListener(onClickListener);

        // These calls come after the views are assigned because they touch the pace button,
        // slider, time text, play button and progress bar.
        setPaceNormal();
        resetPlayerView();
        setVisibility(GONE);
    }

    /**
     * One listener serves all five buttons and dispatches by view id. Field initializers run right
     * after super(), before init, so the listener already exists when init attaches it. The
     * callback is resolved once per click, and the click is dropped if the callback was never set
     * or has been collected.
     */
    private final OnClickListener onClickListener = view -> {
        AudioPlayerViewCallback callback = audioPlayerViewCallbackWeakReference.get();
        if (callback == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.audio_player_play_button) {
            callback.onPlayButtonClicked();
        } else if (id == R.id.audio_player_pace_button) {
            callback.onPaceButtonClicked();
        } else if (id == R.id.audio_player_rewind_button) {
            callback.onRewindButtonClicked();
        } else if (id == R.id.audio_player_forward_button) {
            callback.onForwardButtonClicked();
        } else if (id == R.id.audio_player_close_button) {
            callback.onCloseButtonClicked();
        }
    };

    /**
     * The callback is held weakly, like the other views of the app.
     */
    public void setAudioPlayerViewCallback(AudioPlayerViewCallback callback) {
        audioPlayerViewCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setSliderLabelFormatter(LabelFormatter labelFormatter) {
        slider.setLabelFormatter(labelFormatter);
    }

    /**
     * A slider needs valueTo above valueFrom, so an unknown duration (0 or less) keeps a 1 ms
     * range. The current value is clamped to the new range.
     */
    public void setDurationTimestamp(long durationMs) {
        // For example, a duration of 0 or -1 gives a range up to 1, and 90000 gives 90000. The
        // value is lowered before valueTo shrinks, so it never sits above the new upper bound.
        float valueTo = Math.max(durationMs, 1);
        if (slider.getValue() > valueTo) {
            slider.setValue(valueTo);
        }
        slider.setValueTo(valueTo);
    }

    public void setDurationText(String duration) {
        durationTextView.setText(duration);
    }

    /**
     * Clamped to the slider range. Setting the value programmatically does not reach the callback.
     */
    public void setProgress(int positionMs) {
        // With a range of 0 to 60000, a position of 75000 becomes 60000 and -5 becomes 0.
        float value = Math.max(slider.getValueFrom(), Math.min(positionMs, slider.getValueTo()));
        slider.setValue(value);
    }

    public void setPaceNormal() {
        paceButton.setText(R.string.audio_pace_normal);
    }

    public void setPaceMedium() {
        paceButton.setText(R.string.audio_pace_medium);
    }

    public void setPaceFast() {
        paceButton.setText(R.string.audio_pace_fast);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSliderEnabled(boolean enabled) {
        slider.setEnabled(enabled);
    }

    public void setPlaying() {
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        playButton.setContentDescription(getContext().getString(R.string.pause));
    }

    public void setPaused() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setContentDescription(getContext().getString(R.string.play));
    }

    public void setTime(String time) {
        timeTextView.setText(time);
    }

    /**
     * The final visibility is set at once; only the fade is animated.
     */
    public void showViewAnimated() {
        // Returns at once when already visible, so a repeated call does not restart the fade.
        if (getVisibility() == VISIBLE) {
            return;
        }
        // Alpha is set to 0 before the view becomes visible, so the first frame is not fully
        // opaque. The fade then runs for the platform's short animation time.
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    public void hideViewAnimated() {
        // Cancels a running fade-in so it cannot keep changing alpha after the bar is hidden.
        // Alpha goes back to 1 so the next show starts from a known state.
        animate().cancel();
        setAlpha(1f);
        setVisibility(GONE);
    }

    public void resetPlayerView() {
        timeTextView.setText(R.string.audio_player_zero_time);
        // Moves the slider to the start of its range without touching valueTo, so a duration set
        // earlier is kept.
        slider.setValue(slider.getValueFrom());
        setPaused();
        setProgressVisible(false);
    }

    public interface AudioPlayerViewCallback {
        void onSliderValueChanged(int currentPositionMs);

        void onPaceButtonClicked();

        void onRewindButtonClicked();

        void onPlayButtonClicked();

        void onForwardButtonClicked();

        void onCloseButtonClicked();
    }
}
