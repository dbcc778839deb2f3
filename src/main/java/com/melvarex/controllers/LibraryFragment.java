/*
 * Shows the issues stored on the device in a grid, newest download first, and keeps the grid
 * current. refreshIssues rebuilds issueList and the cover adapter list read by
 * IssuesVerticalRecyclerAdapter, so both lists share positions. Click and long-click listeners are
 * set on each cell as it attaches and map the cell back to issueList by adapter position. The
 * fragment listens on EventBus from onCreate to onDestroy: a successful download rebuilds the
 * grid, and other download events update only the matching cover. The saved orientation lets
 * onResume skip the analytics screen after a rotation.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.views.cover.IssueCoverView;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Library tab: grid of the downloaded issues, newest download first. A tap opens the reader, a
 * long press offers to delete the issue.
 */
public class LibraryFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyTextView;

    /**
     * Reads the stored issues, their download times and deletions.
     */
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    /**
     * Parallel to issueCoverViewAdaptersList: index i of both lists describes the same issue, so a
     * cell's adapter position indexes this list.
     */
    private final List<Issue> issueList = new ArrayList<>();
    /**
     * The adapter is built with this list object; refreshIssues clears and refills it in place,
     * then notifies that adapter.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList = new ArrayList<>();
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;

    /**
     * Set in onViewStateRestored when the orientation changed since state was saved, and reset by
     * onResume.
     */
    private boolean rotated = false;

    //Listeners
    private final View.OnClickListener onCoverClickListener = view -> {
        // getChildAdapterPosition gives -1 for a view with no bound position, so the range check
        // also drops taps on such a cell.
        int position = recyclerView.getChildAdapterPosition(view);
        if (position >= 0 && position < issueList.size()) {
            new ReadIssueAction(requireActivity()).execute(issueList.get(position));
        }
    };

    /**
     * Returns true only when the long press was used for the delete dialog.
     */
    private final View.OnLongClickListener onCoverLongClickListener = view -> {
        int position = recyclerView.getChildAdapterPosition(view);
        if (position >= 0 && position < issueList.size()) {
            showDeleteDialog(issueList.get(position));
            return true;
        }
        return false;
    };

    /**
     * Listeners are set when a cell attaches and removed when it detaches; the position is read at
     * tap time, so a recycled cell always opens its current issue.
     */
    private final RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            view.setOnClickListener(onCoverClickListener);
            view.setOnLongClickListener(onCoverLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
    };

    public LibraryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the whole fragment, not its view, so events can arrive with no view;
        // onIssueDownloadEvent checks recyclerView for that case.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment_layout, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.library);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The column count comes from an integer resource, so it can differ between
        // configurations.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), getResources().getInteger(R.integer.number_of_columns_for_issues)));
        recyclerView.addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);
        refreshIssues();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: after a rotation rotated is true, so no analytics screen is recorded; resetting
        // it to false makes the next resume count again.
        if (!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("BIBLIOTHEQUE", null, null);
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation at save time is compared in onViewStateRestored to detect a rotation.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Example: saved ORIENTATION_PORTRAIT (1), current ORIENTATION_LANDSCAPE (2) gives true;
        // with no saved state rotated is false.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    @Override
    public void onDestroyView() {
        // A null recyclerView marks that there is no view, which makes refreshIssues and
        // onIssueDownloadEvent return early.
        recyclerView = null;
        emptyTextView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregistered here to match the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the grid from the issues on storage
     */
    private void refreshIssues() {
        // No view, no grid to rebuild.
        if (recyclerView == null) {
            return;
        }

        issueList.clear();
        issueList.addAll(localStorageManager.getOnStorageIssuesList());
        // The arguments are swapped to sort in descending order: an issue downloaded at 200 comes
        // before one downloaded at 100.
        Collections.sort(issueList, (issue1, issue2) -> Long.compare(
                localStorageManager.getDownloadTimestampForIssue(issue2),
                localStorageManager.getDownloadTimestampForIssue(issue1)));

        issueCoverViewAdaptersList.clear();
        for (Issue issue : issueList) {
            issueCoverViewAdaptersList.add(new IssueBinderVisitor(issue).getFullAdapterForCoverThumb());
        }
        // The whole list is replaced, so the full data set is refreshed rather than single items.
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
        // The empty text shows only when no issue is stored.
        emptyTextView.setVisibility(issueList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showDeleteDialog(Issue issue) {
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.library_delete_issue_message, issue.issueName))
                .setPositiveButton(R.string.library_delete_issue, (dialog, which) -> {
                    // The stored map is refreshed after the deletion and before refreshIssues
                    // reads the stored list again.
                    localStorageManager.deleteIssue(issue);
                    localStorageManager.refreshStoredIssuesMap();
                    refreshIssues();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEvent(IssueDownloadEvent issueDownloadEvent) {
        if (recyclerView == null) {
            return;
        }

        // A finished download adds a new issue to the library
        if (issueDownloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            // A finished download can add an issue and change the order, so the whole grid is
            // rebuilt.
            refreshIssues();
            return;
        }

        // Linear search by contentId; it stops at the first match, and an issue not in the list is
        // ignored.
        for (int index = 0; index < issueList.size(); index++) {
            if (TextUtils.equals(issueList.get(index).contentId, issueDownloadEvent.getIssueContentId())) {
                // findViewHolderForAdapterPosition gives null for a cell that is not laid out, and
                // such a cell gets no update here.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(index);
                if (viewHolder != null && viewHolder.itemView instanceof IssueCoverView) {
                    new DownloadEventVisitor(issueDownloadEvent).visit((IssueCoverView) viewHolder.itemView);
                }
                return;
            }
        }
    }
}
