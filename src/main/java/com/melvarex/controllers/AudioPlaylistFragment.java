/*
 * Shows an issue's audio articles with play, pause, previous, next and seek controls, all
 * forwarded to the shared AudioPlayerManager. onViewCreated reads the content id and color saved
 * by newInstance, loads the issue into the manager when needed, registers itself as the manager's
 * callback and builds the list and controls. Every manager callback and every user action ends in
 * updateControls, which redraws the controls from the manager's fields.
 */
package com.melvarex.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.model.Article;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio articles of an issue and drives the process-wide AudioPlayerManager. An issue
 * already loaded in the manager is kept, so a playlist in progress survives reopening the screen.
 */
public class AudioPlaylistFragment extends Fragment implements AudioPlayerManager.AudioPlayerCallback {
	private static final String CONTENT_ID = "contentId";
	private static final String COLOR = "color";

	private AudioPlayerManager audioPlayerManager;
	private ArticleAdapter articleAdapter;
	private TextView elapsedTextView;
	private TextView durationTextView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ProgressBar progressBar;
	private boolean isSeekBarTracking;

	/**
	 * The values go into the arguments Bundle, so they survive the fragment being recreated; the
	 * color travels as a string and is parsed by parseColor.
	 */
	public static AudioPlaylistFragment newInstance(String contentId, String color) {
		AudioPlaylistFragment fragment = new AudioPlaylistFragment();
		Bundle args = new Bundle();
		args.putString(CONTENT_ID, contentId);
		args.putString(COLOR, color);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.audio_playlist_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// requireArguments throws if the fragment was created without newInstance.
		String contentId = requireArguments().getString(CONTENT_ID);
		int color = parseColor(requireArguments().getString(COLOR));

		audioPlayerManager = AudioPlayerManager.getInstance(requireContext());
		Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
		// The manager's issue is replaced only when the lookup found an issue whose content id
		// differs from the loaded one; a nil lookup leaves the manager untouched.
		if (!issue.isNil() && (audioPlayerManager.getIssue() == null
				|| !issue.contentId.equals(audioPlayerManager.getIssue().contentId))) {
			audioPlayerManager.setIssue(issue);
		}
		audioPlayerManager.setAudioPlayerCallback(this);

		TextView titleTextView = view.findViewById(R.id.audio_playlist_title_text_view);
		titleTextView.setBackgroundColor(color);
		// A nil issue leaves the title empty, but it still takes the background color.
		titleTextView.setText(issue.isNil() ? "" : issue.issueName);

		// Articles come from the manager's issue, not the looked-up one, so a nil lookup still
		// lists whatever the manager holds; it shows an empty list when the manager holds none.
		List<Article> articles = audioPlayerManager.getIssue() != null ?
				audioPlayerManager.getIssue().getArticles() : new ArrayList<>();
		articleAdapter = new ArticleAdapter(articles, color, position -> audioPlayerManager.playArticle(requireContext(), position));
		RecyclerView recyclerView = view.findViewById(R.id.audio_playlist_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setAdapter(articleAdapter);

		elapsedTextView = view.findViewById(R.id.audio_playlist_elapsed_text_view);
		durationTextView = view.findViewById(R.id.audio_playlist_duration_text_view);
		progressBar = view.findViewById(R.id.audio_playlist_progress_bar);
		playButton = view.findViewById(R.id.audio_playlist_play_button);
		// The toggle reads the manager's isPlaying at tap time; the icon changes only when the
		// manager calls back.
		playButton.setOnClickListener(v -> {
			if (audioPlayerManager.isPlaying) {
				audioPlayerManager.pause();
			} else {
				audioPlayerManager.play(requireContext());
			}
		});
		view.findViewById(R.id.audio_playlist_previous_button).setOnClickListener(v -> audioPlayerManager.previous(requireContext()));
		view.findViewById(R.id.audio_playlist_next_button).setOnClickListener(v -> audioPlayerManager.next(requireContext()));

		seekBar = view.findViewById(R.id.audio_playlist_seek_bar);
		// Progress changes are ignored while dragging; the seek is applied once, when the thumb is
		// released.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While this is set, updateControls stops moving the thumb, so it doesn't jump
				// away from the finger.
				isSeekBarTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isSeekBarTracking = false;
				audioPlayerManager.seekTo(seekBar.getProgress());
			}
		});

		// Draws the initial state before any callback arrives.
		updateControls();
	}

	/**
	 * The color is a decimal int string such as "-16777216"; a missing or bad one falls back to the
	 * default playlist color.
	 */
	private int parseColor(String color) {
		try {
			return Integer.parseInt(color);
		} catch (NumberFormatException e) {
			return ContextCompat.getColor(requireContext(), R.color.audio_playlist_default_color);
		}
	}

	private void updateControls() {
		// Returns when the view is gone, for example after onDestroyView, because the widget
		// fields would belong to a dead layout.
		if (getView() == null) {
			return;
		}
		playButton.setImageResource(audioPlayerManager.isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		playButton.setContentDescription(getString(audioPlayerManager.isPlaying ? R.string.pause : R.string.play));
		progressBar.setVisibility(audioPlayerManager.isLoading ? View.VISIBLE : View.GONE);
		// No current article means an empty duration instead of a formatted zero.
		durationTextView.setText(audioPlayerManager.getCurrentArticle() != null ? audioPlayerManager.getAudioDurationFormatted() : "");
		try {
			elapsedTextView.setText(audioPlayerManager.getAudioElapsedFormatted());
		} catch (IllegalStateException e) {
			// The player is being replaced on the download thread.
			elapsedTextView.setText(R.string.audio_player_zero_time);
		}
		// The thumb follows playback only while the manager is playing and the user isn't
		// dragging.
		if (audioPlayerManager.isPlaying && !isSeekBarTracking) {
			seekBar.setProgress(audioPlayerManager.getPlaybackProgress());
		}
		// Highlights the manager's current article; setSelectedIndex redraws only on a change.
		articleAdapter.setSelectedIndex(audioPlayerManager.getCurrentArticleIndex());
	}

	// AudioPlayerManager callbacks may come from a worker thread, so each one is posted to the view.
	private void postUpdateControls() {
		View view = getView();
		if (view != null) {
			// view.post runs updateControls on the UI thread that owns the view.
			view.post(this::updateControls);
		}
	}

	@Override
	public void didPlay() {
		postUpdateControls();
	}

	@Override
	public void didPause() {
		postUpdateControls();
	}

	@Override
	public void didPlayNext() {
		postUpdateControls();
	}

	@Override
	public void didPlayPrev() {
		postUpdateControls();
	}

	@Override
	public void didStartLoading() {
		postUpdateControls();
	}

	@Override
	public void didStartPlaying() {
		postUpdateControls();
	}

	@Override
	public void onProgressUpdate(int progress) {
		postUpdateControls();
	}

	interface OnArticleClickListener {
		void onArticleClicked(int position);
	}

	/**
	 * Renders title and audio duration per article and highlights the row at selectedIndex, where
	 * -1 means no row is highlighted.
	 */
	static class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {
		private final List<Article> articles;
		private final int selectedColor;
		private final OnArticleClickListener onArticleClickListener;
		private int selectedIndex = -1;

		/**
		 * The list is held by reference. selectedColor becomes the issue color at alpha 0x40,
		 * which is 64 of 255, about a quarter opaque.
		 */
		ArticleAdapter(List<Article> articles, int selectedColor, OnArticleClickListener onArticleClickListener) {
			this.articles = articles;
			// A light tint of the issue color, so the row text stays readable.
			this.selectedColor = ColorUtils.setAlphaComponent(selectedColor, 0x40);
			this.onArticleClickListener = onArticleClickListener;
		}

		void setSelectedIndex(int index) {
			if (index != selectedIndex) {
				selectedIndex = index;
				// A full rebind clears the old highlight and draws the new one in one pass.
				notifyDataSetChanged();
			}
		}

		@NonNull
		@Override
		public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_playlist_item, parent, false);
			return new ArticleViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
			Article article = articles.get(position);
			holder.titleTextView.setText(article.getArticleTitle());
			holder.durationTextView.setText(Utils.milliSecondsToHourString(article.getAudioTime()));
			// Background and selected state are set on every bind, because a recycled row may
			// still carry the highlight of another position.
			holder.itemView.setBackgroundColor(position == selectedIndex ? selectedColor : Color.TRANSPARENT);
			holder.itemView.setSelected(position == selectedIndex);
			// The position is read at click time rather than captured at bind, so it matches the
			// row after moves.
			holder.itemView.setOnClickListener(v -> onArticleClickListener.onArticleClicked(holder.getBindingAdapterPosition()));
		}

		@Override
		public int getItemCount() {
			return articles.size();
		}

		static class ArticleViewHolder extends RecyclerView.ViewHolder {
			final TextView titleTextView;
			final TextView durationTextView;

			ArticleViewHolder(View itemView) {
				super(itemView);
				titleTextView = itemView.findViewById(R.id.audio_playlist_item_title_text_view);
				durationTextView = itemView.findViewById(R.id.audio_playlist_item_duration_text_view);
			}
		}
	}
}
