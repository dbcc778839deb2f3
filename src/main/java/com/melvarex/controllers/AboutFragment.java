/*
 * Shows the about screen, filling AboutView from AppParameters, and reports an "A_PROPOS" screen
 * view to analytics on resume, except when that resume follows an orientation change. The
 * orientation is saved with the instance state and compared on restore to set the rotated flag,
 * which onResume reads and then clears.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;
import com.tordarex.grimper.R;

public class AboutFragment extends Fragment {
	/**
	 * True only between a restore whose saved orientation differs from the current one and the
	 * next onResume.
	 */
	private boolean rotated = false;
	private AboutView aboutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_layout, container, false);
		aboutView = view.findViewById(R.id.about_view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);
		// The description is applied only when non-empty; otherwise the view keeps the text it
		// already has.
		if (!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION)) aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);

		if(AppParameters.IS_SIGNATURE_VISIBLE){
			aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
		} else {
			// With the signature hidden, no signature icon URL is given to the view.
			aboutView.hideDevelopedByTextView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!rotated) {
			AnalyticsManager.getAnalyticsManagerInstance().addScreen("A_PROPOS", null, null);
		}

		rotated = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("ORIENTATION", getResources().getConfiguration().orientation);
	}

	@Override
	public void onViewStateRestored(Bundle bundle) {
		super.onViewStateRestored(bundle);
		// A null bundle means a first creation, which never counts as rotated.
		rotated = bundle != null && bundle.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
	}
}
