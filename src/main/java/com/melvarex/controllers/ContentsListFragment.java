/*
 * Displays the issues of one rubric or category in a ContentsGridView and keeps the grid in step
 * with loading, unlocking and download progress. ContentsListLoader owns the issue list: it
 * rebuilds it in content id order up to the first issue not yet in GenericMagDataHolder, and asks
 * WorkerFragment to fetch further pages. The fragment listens on EventBus from onCreate to
 * onDestroy. A DataLoadedEvent rebuilds the list and appends adapters, an unlock event rebuilds
 * and refreshes all adapters, and a download event updates one cover.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.views.ContentsGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueCoverView.IssueCoverViewAdapter;
import com.tordarex.grimper.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentsListFragment extends Fragment {
    private String containerId;
    private String color;
    private ContentsListLoader contentsListLoader;
    private ContentsGridView contentsGridView;
    private List<IssueCoverViewAdapter> issueCoverViewAdaptersList;

    @NonNull
    public static ContentsListFragment newInstance(String containerId, String color) {
        ContentsListFragment fragment = new ContentsListFragment();

        Bundle args = new Bundle();
        args.putString("containerId", containerId);
        args.putString("color", color);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        containerId = requireArguments().getString("containerId");
        color = requireArguments().getString("color");

        issueCoverViewAdaptersList = new ArrayList<>();

        // Created once per fragment, before any view exists; it holds the resolved content ids and
        // the loaded issue list that every callback below reads.
        contentsListLoader = new ContentsListLoader(requireContext(), containerId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentsGridView = new ContentsGridView(requireContext());
        contentsGridView.setContentsListViewCallback(contentsListViewCallback);
        return contentsGridView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilds the list from issues already in the data holder, so issues fetched earlier show
        // at once without a new request.
        contentsListLoader.updateIssueList();
        fillAdaptersWithData();
    }

    private final ContentsGridView.ContentsListViewCallback contentsListViewCallback = new ContentsGridView.ContentsListViewCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            // Positions past the loaded issues are ignored, so a click never reads beyond the
            // list's current size.
            if (index >= contentsListLoader.getIssueList().size()) {
                return;
            }

            Issue issue = contentsListLoader.getIssueList().get(index);
            OnIssueAction onIssueAction = new OnIssueAction(requireActivity());
            onIssueAction.actionPerformedOnCover(issue, containerId, color);
        }

        @Override
        public void onScrollBottomReached() {
            // Progress is shown only when a fetch was actually sent, that is while fewer issues
            // are loaded than the container has ids; onDataLoaded hides it again.
            if (contentsListLoader.loadMoreContentIfAvailable())
                contentsGridView.setProgressShown(true);
        }
    };

    /**
     * Example: with 3 columns a portrait page holds 18 issues. If only 10 are loaded, the loader
     * requests ids 10 to 17, which completes the page. In landscape a page holds 12 issues.
     */
    @Override
    public void onResume() {
        super.onResume();

        // request enough content to fill the first page,
        // since the contents view is not scrollable (scrolling triggers new data request)
        if (contentsListLoader.completeFirstPageIfNeeded())
            contentsGridView.setProgressShown(true);
    }

    /**
     * MAIN_ORDERED queues the handler on the main thread even when the event is posted from it, so
     * the rebuild never runs inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataLoaded(@SuppressWarnings("unused") DataLoadedEvent dataLoadedEvent) {
        contentsGridView.setProgressShown(false);

        contentsListLoader.updateIssueList();
        fillAdaptersWithData();
    }

    private void fillAdaptersWithData() {
        generateAdapters();
        contentsGridView.appendAdaptersWithData(issueCoverViewAdaptersList);
    }

    private void generateAdapters() {
        // The adapter list is rebuilt from scratch each time, one adapter per loaded issue in list
        // order, so its positions match the issue list indexes.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        for (Issue issue : contentsListLoader.getIssueList()) {
            issueCoverViewAdaptersList.add(generateIssueCoverViewAdapter(issue));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(@SuppressWarnings("unused") UnlockContentEvent unlockContentEvent) {
        refreshAdaptersWithData();
    }

    private void refreshAdaptersWithData() {
        // Use generated adaptersList to refresh covers
        generateAdapters();
        contentsGridView.refreshAllAdaptersWithData(this.issueCoverViewAdaptersList);
    }

    /**
     * Runs on the main thread, where the issue list is rebuilt, so the index found here is still
     * the issue's when the grid is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        int index = -1;
        final GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        IssueRubric rubric = dataHolder.getRubricById(containerId);

        if (!rubric.isNil()) {
            // A negative index means the downloaded issue is not in this list, as when the id
            // matches neither a rubric nor a category.
            index = rubric.getIssueIndexByContentId(contentsListLoader.getIssueList(), downloadEvent.getIssueContentId());
        } else {
            final IssueCategory category = dataHolder.getCategoryById(containerId);
            if (!category.isNil())
                index = category.getIssueIndexByContentId(contentsListLoader.getIssueList(), downloadEvent.getIssueContentId());
        }

        if (index < 0) {
            return;
        }

        // The replacement adapter is built from the issue now at this index. When the grid has no
        // cover view there, the cell is refreshed; otherwise the visitor applies the download
        // event to the existing cover.
        contentsGridView.updateViewAdapterAtIndex(generateIssueCoverViewAdapter(contentsListLoader.getIssueList().get(index)), index);
        IssueCoverView cover = contentsGridView.getCoverViewAtIndex(index);
        if (cover == null) {
            contentsGridView.refreshCoverAtIndex(index);
        } else {
            DownloadEventVisitor visitor = new DownloadEventVisitor(downloadEvent);
            visitor.visit(cover);
        }
    }

    private IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue) {
        final IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);
        IssueCoverViewAdapter adapter = binderVisitor.getFullAdapterForCoverThumb();

        final IssueRubric rubric = GenericMagDataHolder.getSharedInstance().getRubricById(containerId);

        // The color argument, parsed as a decimal integer, overrides both model colors. If neither
        // the rubric nor the category resolves, the adapter keeps the triangle color that
        // IssueBinderVisitor set.
        if (color != null && !color.isEmpty()) {
            adapter.triangleViewAdapter.triangleColor = Integer.valueOf(color);
        } else {
            if (rubric != null && !rubric.isNil()) {
                adapter.triangleViewAdapter.triangleColor = rubric.getColor();
            } else {
                final IssueCategory category = GenericMagDataHolder.getSharedInstance().getCategoryById(containerId);
                if (category != null && !category.isNil()) {
                    adapter.triangleViewAdapter.triangleColor = category.getColor();
                }
            }
        }
        return adapter;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so no event reaches this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
