/*
 * Dialog fragment offering to buy an issue at a given price. newInstance stores the price in the
 * arguments. onViewCreated shows it on the button and places a blurred snapshot of the reader
 * behind the dialog, and onDestroyView removes that snapshot. A click notifies the callback and
 * dismisses the dialog, and every dismissal reports onDialogDismissed. The callback is held
 * weakly, and setBuyIssuePopupCallback must be called before any click or dismissal because the
 * reference field is used without a null check.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.views.widget.FastBlur;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment {
    private static final String PRICE_TEXT = "price";

    private LinearLayoutCompat buyIssuePopupView;
    private AppCompatImageView blurredBackgroundView;
    /**
     * Weak, so the popup does not keep the callback alive. Once get() returns null, notifications
     * are skipped.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

    public static BuyIssuePopup newInstance(String price) {
        final BuyIssuePopup buyIssuePopup = new BuyIssuePopup();

        final Bundle bundle = new Bundle();
        bundle.putString(PRICE_TEXT, price);

        buyIssuePopup.setArguments(bundle);
        return buyIssuePopup;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the root of buy_issue_popup_layout to be a LinearLayoutCompat.
        buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
        return buyIssuePopupView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance. A missing price falls back to "".
        final String price = requireArguments().getString(PRICE_TEXT, "");

        final TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        buyIssueButton.setOnClickListener(onClickListener);
        buyIssueButton.setText(getString(R.string.purchase, price));

        addBlurredBackground();
    }

    private void addBlurredBackground() {
        // The snapshot is taken of R.id.reader_root_view, so the hosting activity must contain
        // that view. The image is added to the activity's content, not the dialog, and
        // onDestroyView removes it with the popup's view.
        final Bitmap blurredBackgroundBitmap = FastBlur.blur(requireActivity().findViewById(R.id.reader_root_view));
        final AppCompatImageView appCompatImageView = new AppCompatImageView(requireContext());
        appCompatImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        appCompatImageView.setImageDrawable(new BitmapDrawable(getResources(), blurredBackgroundBitmap));
        // Kept so onDestroyView can remove the image from the activity again.
        blurredBackgroundView = appCompatImageView;

        requireActivity().addContentView(appCompatImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDestroyView() {
        // The removal uses the image's parent, so addBlurredBackground must have run first.
        super.onDestroyView();
        ((ViewGroup) blurredBackgroundView.getParent()).removeView(blurredBackgroundView);
    }

    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
        buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    /**
     * dismiss() leads to onDismiss, so a click delivers onBuyIssueButtonClicked and then
     * onDialogDismissed.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();

        BuyIssuePopup.this.dismiss();
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // Android requires requestFeature before content is set, which is why this runs here,
        // before the fragment attaches its view.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Without the dim, the blurred image added to the activity is the only backdrop.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setWindowAnimations(R.style.DialogAnimationFade);

        return d;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            final FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(this, tag);
            // commitAllowingStateLoss lets the popup show even after the host has saved its state,
            // at the cost of it not being restored. Any IllegalStateException is only printed.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        dialog.cancel();
        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
    }

    /**
     * Implemented by the host to learn about a purchase request and about the popup closing.
     */
    public interface BuyIssuePopupCallback {
        void onBuyIssueButtonClicked();
        void onDialogDismissed();
    }
}
