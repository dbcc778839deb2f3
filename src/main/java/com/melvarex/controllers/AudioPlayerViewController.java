/*
 * Keeps an AudioPlayerView in step with a PodcastManager. View callbacks turn button presses and
 * slider moves into manager calls, while handlePodcastEvent maps each podcast state to view
 * updates. setUpAudioPlayerView rebuilds the view from the manager's current state rather than
 * from events, so it can restore the player after the view is recreated. All times are millisecond
 * values formatted by Utils.milliSecondsToHourString.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;

import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.tordarex.grimper.R;

/**
 * Handles Podcast playing
 */
public class AudioPlayerViewController extends ContextWrapper {

	private final PodcastManager podcastManager;

	private final AudioPlayerView audioPlayerView;

	public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView audioPlayerView) {
		super(audioPlayerView.getContext());
		this.audioPlayerView = audioPlayerView;
		this.podcastManager = podcastManager;

		audioPlayerView.setAudioPlayerViewCallback(audioPlayerViewCallback);
		// The slider reports a float value; the cast to long drops any fraction of a millisecond
		// before formatting it as a time label.
		audioPlayerView.setSliderLabelFormatter(value -> Utils.milliSecondsToHourString((long) value));
	}

	public void setUpAudioPlayerView() {
		// Does nothing unless audio is loading, playing or paused past its start.
		if (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying() || podcastManager.getPositionInAudio() > 0) {
			setAudioPlayerViewVisible(true);
			audioPlayerView.setDurationTimestamp(podcastManager.getAudioDuration());
			// A duration of zero or less is treated as not yet known and shows the empty-time text
			// instead of a formatted zero.
			String durationText = podcastManager.getAudioDuration() > 0 ?
					Utils.milliSecondsToHourString(podcastManager.getAudioDuration()) :
					getString(R.string.empty_time);
			audioPlayerView.setDurationText(durationText);
			audioPlayerView.setProgress(podcastManager.getPositionInAudio());
			// Any speed other than NORMAL or MEDIUM is shown as the fast pace.
			if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL) {
				audioPlayerView.setPaceNormal();
			} else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
				audioPlayerView.setPaceMedium();
			} else {
				audioPlayerView.setPaceFast();
			}

			// While loading, the spinner shows and the slider is locked. Once loaded, a paused
			// player is not given a paused state here, so the view keeps its current play/pause
			// look.
			if (podcastManager.isAudioLoading()) {
				audioPlayerView.setProgressVisible(true);
				audioPlayerView.setSliderEnabled(false);
			} else {
				audioPlayerView.setProgressVisible(false);
				audioPlayerView.setSliderEnabled(true);
				if (podcastManager.isAudioPlaying()) audioPlayerView.setPlaying();
				audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
			}
		}
	}

	private void setAudioPlayerViewVisible(boolean shouldBeVisible) {
		if (shouldBeVisible) {
			audioPlayerView.showViewAnimated();
		} else {
			audioPlayerView.hideViewAnimated();
		}
	}

	public void handlePodcastEvent(PodcastEvent event) {

		switch (event.getPodcastState()) {
			case LOADING:
				// The previous display is cleared only if the manager still reports loading. In
				// every case the view is then shown with the spinner on and the slider locked
				// until STARTED or RESUMED.
				if (podcastManager.isAudioLoading()) {
					audioPlayerView.resetPlayerView();
				}

				setAudioPlayerViewVisible(true);
				audioPlayerView.setProgressVisible(true);
				audioPlayerView.setSliderEnabled(false);
				break;
			case STARTED:
				// A new start always shows position zero and takes the duration the manager knows
				// at that moment.
				audioPlayerView.setTime(Utils.milliSecondsToHourString(0));
				audioPlayerView.setDurationTimestamp(podcastManager.getAudioDuration());
				audioPlayerView.setDurationText(Utils.milliSecondsToHourString(podcastManager.getAudioDuration()));
				audioPlayerView.setProgressVisible(false);
				audioPlayerView.setSliderEnabled(true);
				audioPlayerView.setPlaying();
				break;
			case RUNNING:
				audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
				audioPlayerView.setProgress(podcastManager.getPositionInAudio());
				break;
			case PAUSED:
				audioPlayerView.setPaused();
				break;
			case RESUMED:
				audioPlayerView.setProgressVisible(false);
				audioPlayerView.setSliderEnabled(true);
				audioPlayerView.setPlaying();
				break;
			case STOPPED:
				audioPlayerView.resetPlayerView();
				setAudioPlayerViewVisible(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Field initializers run before the constructor body, so this callback is already non-null
	 * when the constructor hands it to the view.
	 */
	private final AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback = new AudioPlayerView.AudioPlayerViewCallback() {
		@Override
		public void onSliderValueChanged(int currentPosition) {
			// The new position goes to the manager and the time label changes at once, without
			// waiting for the next RUNNING event.
			podcastManager.setFetchedPosition(currentPosition);
			audioPlayerView.setTime(Utils.milliSecondsToHourString(currentPosition));
		}

		@Override
		public void onPaceButtonClicked() {
			PodcastParams.AudioSpeed audioSpeed = podcastManager.getAudioSpeed();
			// Cycles the speed with next() and then shows what the manager reports, so the button
			// matches the manager even if it adjusts the value.
			podcastManager.setAudioSpeed(audioSpeed.next());
			if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST) {
				audioPlayerView.setPaceFast();
			} else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
				audioPlayerView.setPaceMedium();
			} else {
				audioPlayerView.setPaceNormal();
			}
		}

		@Override
		public void onRewindButtonClicked() {
			podcastManager.rewind();
		}

		@Override
		public void onPlayButtonClicked() {
			// The view is not changed here; the play/pause look follows the PAUSED and RESUMED
			// events.
			if (podcastManager.isAudioPlaying()) {
				podcastManager.pauseAudio();
			} else {
				podcastManager.playAudio();
			}
		}

		@Override
		public void onForwardButtonClicked() {
			podcastManager.forward();
		}

		@Override
		public void onCloseButtonClicked() {
			// The view is left as is here; resetting and hiding happen in the STOPPED branch of
			// handlePodcastEvent.
			podcastManager.stopAudio();
		}
	};
}
