/*
 * Hosts an AudioPlaylistFragment for one content id and color, and gives it a floating button that
 * acts as back. The two values come from the launching intent on first creation and from the saved
 * state after recreation. On recent Android versions the button is moved clear of the status bar
 * and the side gesture areas. The activity also records whether a restore followed an orientation
 * change, clearing that flag on resume.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tordarex.grimper.R;

public class AudioPlaylistActivity extends AppCompatActivity {
	private String selectedContentId;
	private String color;
	private boolean rotated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_playlist_activity);

		// A null state means a fresh launch, so the intent extras are used; after recreation the
		// values saved in onSaveInstanceState are used instead.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			selectedContentId = intent.getStringExtra("contentId");
			color = intent.getStringExtra("color");
		} else {
			selectedContentId = savedInstanceState.getString("contentId");
			color = savedInstanceState.getString("color");
		}

		final FloatingActionButton fabButton = findViewById(R.id.fab);
		fabButton.setOnClickListener(view -> {
			// Going through the dispatcher lets any registered back callbacks run, the same as the
			// system back action.
			getOnBackPressedDispatcher().onBackPressed();
		});

		// Adjusting button position for Edge-to-Edge devices (Android +15)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// Posted so it runs once the button is attached and insets are available; if they are
			// still null, the layout's own margins stay.
			fabButton.post(() -> {
				WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(fabButton);
				if (rootWindowInsets != null) {
					Insets statusBar = rootWindowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
					Insets systemGestures = rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemGestures());

					// Each margin is the inset plus 16dp, e.g. at density 2.75 a 66 px status bar
					// gives a top margin of 66 + 44 = 110 px.
					int safeTop = statusBar.top;
					int safeLeft = systemGestures.left;
					int safeRight = systemGestures.right;

					int padding = dpToPx(16);

					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fabButton.getLayoutParams();
					mlp.topMargin = safeTop + padding;
					mlp.setMarginStart(safeLeft + padding);
					mlp.setMarginEnd(safeRight + padding);
					fabButton.setLayoutParams(mlp);
				}
			});
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace leaves a single fragment in the container, so after recreation a new one built
		// from the restored values takes the place of the restored one.
		ft.replace(R.id.main_fragment_container, AudioPlaylistFragment.newInstance(selectedContentId, color));
		ft.commitAllowingStateLoss();
	}

	private int dpToPx(int dp) {
		// Rounds to the nearest pixel, e.g. 16dp at density 2.75 gives 44 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("contentId", selectedContentId);
		bundle.putString("color", color);
		bundle.putInt("ORIENTATION", getResources().getConfiguration().orientation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Set only when the saved orientation differs from the current one; onResume clears it
		// again.
		rotated = bundle.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		rotated = false;
	}
}
