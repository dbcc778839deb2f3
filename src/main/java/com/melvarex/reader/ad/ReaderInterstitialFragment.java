/*
 * Dialog fragment that hosts an InterstitialView full screen and turns its dismiss and click
 * events into closing the dialog, resetting the manager and opening links. The data travels as a
 * parcelable argument, so the system can rebuild the fragment. On recreation the manager still
 * holds the previous view and its saved state: onSaveInstanceState snapshots the live view, and
 * onCreateView builds a fresh view that restores the snapshot.
 */
package com.melvarex.reader.ad;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.reader.ReaderEventsManager;
import com.tordarex.grimper.R;

public class ReaderInterstitialFragment extends AppCompatDialogFragment {
    private static final String ARG_INTERSTITIAL_DATA = "interstitial_data";

    public static ReaderInterstitialFragment newInstance(InterstitialData data) {
        ReaderInterstitialFragment fragment = new ReaderInterstitialFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_INTERSTITIAL_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // Back presses and outside taps do not close it; only the close button, a full progress
        // bar or a link tap end the interstitial.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        InterstitialView currentInterstitialView = InterstitialManager.getInstance().getCurrentInterstitialView();
        if (currentInterstitialView != null) {
            currentInterstitialView.saveState();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        InterstitialView currentInterstitialView = InterstitialManager.getInstance().getCurrentInterstitialView();
        if (currentInterstitialView != null) {
            currentInterstitialView.restoreState();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        InterstitialData data = args.getParcelable(ARG_INTERSTITIAL_DATA);
        // A view still held by the manager means the fragment is being recreated, so the display
        // event is sent only on the first creation.
        InterstitialView view = InterstitialManager.getInstance().getCurrentInterstitialView();

        if(view == null){
            String name = data != null ? data.getName() : "";
            ReaderEventsManager.getReaderEventsManager().interstitialDisplayed(name);
        }

        view = new InterstitialView(requireContext(), data);
        // Takes effect only if a state was saved since the manager's last reset.
        view.restoreState();

        InterstitialManager.getInstance().setCurrentInterstitialView(view);

        view.setDismissListener(() -> {
            // Reset cancels pending delayed interstitials and clears the displayed flag, so a
            // later page can show one.
            InterstitialManager.getInstance().resetCurrentInterstitialView();
            // isAdded keeps dismiss from running on a fragment that is no longer attached.
            if(isAdded()){
                dismiss();
            }
        });

        view.setInterstitialClickListener((name, url) -> {
            if (url != null && !url.isEmpty()) {
                // Resets and dismisses before launching the link, the same way as a normal close.
                InterstitialManager.getInstance().resetCurrentInterstitialView();

                if(isAdded()) {
                    dismiss();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A link that no app on the device opens is ignored.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Tracking
                ReaderEventsManager.getReaderEventsManager().interstitialClicked(name);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Reuses an existing dialog instead of building a second one.
        if (getDialog() != null) {
            return getDialog();
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background lets the view's own dark backdrop fill the screen, and
        // the fullscreen flag hides the status bar.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

}
