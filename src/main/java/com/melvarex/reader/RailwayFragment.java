/*
 * Shows a full-screen dialog over the reader with a horizontal strip of page thumbnails, a page
 * slider and a cover thumbnail. onCreate takes the shared ReaderDataHolder. onViewCreated then
 * finds the reader controller fragment, hooks the callback into the inflated RailwayView and
 * builds one item adapter per page. Tapping a page or the cover calls goToPage on the controller
 * and dismisses the dialog. When the dialog shows, the strip scrolls to the current page.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.tordarex.grimper.R;

public class RailwayFragment extends AppCompatDialogFragment {
    public static RailwayFragment newInstance() {
        return new RailwayFragment();
    }

    /**
     * Kept in a final field so it stays reachable while the fragment lives, since RailwayView
     * holds it only weakly.
     */
    private final RailwayView.RailwayViewCallback railwayViewCallback = new RailwayView.RailwayViewCallback() {
        @Override
        public void onPageClickedAtIndex(int pageIndex) {
            // pageIndex is the tapped cell's position in the strip, passed on unchanged.
            readerViewController.goToPage(pageIndex);
            dismissAllowingStateLoss();
        }

        @Override
        public void onCoverThumbClicked() {
            int pageIndex = 0;
            // In right-to-left reading the cover is at the strip's far end. For 20 pages this goes
            // to 19, the slot that shows thumbnail 0.
            if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                pageIndex = readerDataHolder.getDocumentPagesCount() - 1;

            readerViewController.goToPage(pageIndex);
            dismissAllowingStateLoss();
        }
    };

    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private RailwayView railwayView;

    public RailwayFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fix dialog full screen
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_railway_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment registered under the reader layout id in the parent manager must be a
        // ReaderViewController, because the callbacks and the fill below use it.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // The inflated layout's root must be a RailwayView for this cast to hold.
        railwayView = (RailwayView) view;
        railwayView.setRailwayViewCallback(railwayViewCallback);

        fillViewAdaptersFromModel();
    }

    private void fillViewAdaptersFromModel() {
        RailwayView.RailwayViewAdapter railwayViewAdapter = new RailwayView.RailwayViewAdapter();

        // Slider value 4.6 rounds to 5 and is labelled as page number 6.
        railwayViewAdapter.labelFormatter = value -> getString(R.string.page_number, Math.round(value) + 1);
        railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(0);
        railwayViewAdapter.isSliderInverted =
                (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT);

        // Define at the beginning, to avoid to call it in loop
        boolean isPortraitOnly = (readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY)
                || (((ReaderActivity) requireActivity()).getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY);

        // The cast above requires the host to be a ReaderActivity. In right-to-left reading the
        // strip runs backwards: with 10 pages, slot 0 shows thumbnail 9, labelled page 10.
        for(int index = 0; index < readerDataHolder.getDocumentPagesCount(); index++) {
            RailwayItemView.RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemView.RailwayItemViewAdapter();

            // Selection is tested with the strip index, not the mirrored positionIndex.
            railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(index);

            int positionIndex = index;
            if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                positionIndex = readerDataHolder.getDocumentPagesCount() - 1 - index;

            railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(positionIndex);
            railwayItemViewAdapter.pageNumber = positionIndex + 1;
            railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(positionIndex, isPortraitOnly);

            railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
        }

        railwayView.fillViewWithData(railwayViewAdapter);
    }

    /**
     * Aligns thumbnails so that the two pages of a spread meet in the middle. With 6 pages read
     * left to right, the result is: 0 centre, 1 right, 2 left, 3 right, 4 left, 5 centre, because
     * an even count leaves the last page alone. With 7 pages, page 6 goes left to pair with 5.
     * Right-to-left reading swaps the sides, and portrait-only centres every page.
     */
    private RailwayItemView.ThumbnailAlignment getThumbnailAlignment(int index, boolean isPortraitOnly) {
        boolean isLastPage = ((index == (readerDataHolder.getDocumentPagesCount() - 1))
                && (readerDataHolder.getDocumentPagesCount() % 2) == 0);

        if(isPortraitOnly || index == 0 || isLastPage)
            return RailwayItemView.ThumbnailAlignment.CENTER;

        if((index % 2) == 1) {
            if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                return RailwayItemView.ThumbnailAlignment.TO_LEFT;
            else
                return RailwayItemView.ThumbnailAlignment.TO_RIGHT;
        }

        if(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
            return RailwayItemView.ThumbnailAlignment.TO_RIGHT;
        else
            return RailwayItemView.ThumbnailAlignment.TO_LEFT;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        // Runs once the dialog is shown, so the strip width used for the offset is known. The
        // half-width offset is used only for right-to-left reading in landscape.
        dialog.setOnShowListener(dialogInterface -> {
            boolean isBookTurningFromRightToLeft = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), isBookTurningFromRightToLeft && isLandscape);
        });

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disable the window animation while paused
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no view, requireView below would throw.
        if(getView() == null)
            return;

        // Restore the window animation after a short delay
        requireView().postDelayed(() -> {
            // The dialog may be gone by the time the 500 ms delay ends, so it is checked before
            // use.
            if(getDialog() != null)
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
        }, 500);
    }
}
