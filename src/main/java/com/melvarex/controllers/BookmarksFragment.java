/*
 * Lists the saved bookmarks from the shared BookmarksManager in a RecyclerView and shows an empty
 * text when there are none. The adapter is built on the list the manager returns, and both the
 * refresh and the delete paths rely on the adapter reading that same list. The list is shown at
 * once with whatever the manager already holds, then refreshed when loading from storage
 * completes. A tap opens the bookmarked page in the reader when the issue is on storage, otherwise
 * the issue screen; the delete button removes the row and saves the list.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * List of the saved bookmarks. A tap opens the reader at the bookmarked page, or the issue screen
 * when the issue is not downloaded.
 */
public class BookmarksFragment extends Fragment {

    /**
     * Null while no view exists; refreshBookmarks treats a null value as "view gone" and does
     * nothing.
     */
    private RecyclerView recyclerView;
    private TextView emptyTextView;

    /**
     * Taken once when the fragment is constructed and used for reading, removing and saving
     * bookmarks.
     */
    private final BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
    private BookmarksAdapter bookmarksAdapter;

    public BookmarksFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment_layout, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter keeps the list reference returned here, so later changes are shown only
        // after a notify call.
        bookmarksAdapter = new BookmarksAdapter(bookmarksManager.getBookmarksList());
        recyclerView.setAdapter(bookmarksAdapter);
        // First pass shows the bookmarks already in memory before the storage load finishes.
        refreshBookmarks();

        // The callback may come from a worker thread, the list is refreshed on the main thread
        bookmarksManager.loadBookmarksFromStorage(requireContext(), () -> view.post(this::refreshBookmarks));
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a refresh posted by the storage callback after the view is destroyed
        // hits the null guard instead of stale views.
        recyclerView = null;
        emptyTextView = null;
        super.onDestroyView();
    }

    private void refreshBookmarks() {
        // The posted callback can run after onDestroyView, so this guard stops it from touching
        // released views.
        if (recyclerView == null) {
            return;
        }
        // The whole data set is invalidated because a load may change any number of rows at once.
        bookmarksAdapter.notifyDataSetChanged();
        emptyTextView.setVisibility(bookmarksManager.getBookmarksList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openBookmark(Bookmark bookmark) {
        // The issue is looked up by the bookmark's content identifier; onBindViewHolder shows that
        // the lookup result can be a nil issue.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(bookmark.contentId);
        // Chooses between opening the reader at the saved page and opening the issue screen to get
        // the issue.
        if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
            Bundle params = new Bundle();
            // The stored page number is passed as is, while the row displays it plus one, so page
            // 4 here is shown as page 5.
            params.putInt(GenericConst.START_PAGE, bookmark.pageNumber);
            new ReadIssueAction(requireActivity()).execute(issue, params);
        } else {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            action.addParameter("contentId", bookmark.contentId);
            UIActionManager.performUIAction(requireActivity(), action);
        }
    }

    private void deleteBookmarkAtPosition(int position) {
        // Rejects RecyclerView.NO_POSITION (-1), which the delete button passes unchecked when the
        // row is already being removed, and any stale index past the end.
        if (position < 0 || position >= bookmarksManager.getBookmarksList().size()) {
            return;
        }
        // The bookmark is removed in memory first, so the save that follows writes the list
        // without it.
        bookmarksManager.removeBookmarkAtPosition(position);
        bookmarksManager.saveBookmarksData(requireContext());
        // Only the removed row is animated out; the rows after it shift up, which is safe because
        // click handlers read the position at click time.
        bookmarksAdapter.notifyItemRemoved(position);
        // Removing the last bookmark must show the empty text, so visibility is rechecked after
        // each delete.
        emptyTextView.setVisibility(bookmarksManager.getBookmarksList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows of the bookmarks list, the list is the live list of the manager
     */
    private class BookmarksAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {
        private final List<Bookmark> bookmarksList;

        BookmarksAdapter(List<Bookmark> bookmarksList) {
            this.bookmarksList = bookmarksList;
        }

        @NonNull
        @Override
        public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_item_layout, parent, false);
            BookmarkViewHolder bookmarkViewHolder = new BookmarkViewHolder(itemView);
            // The listener is set once per holder and reads the position when clicked, so it stays
            // right after the holder is rebound or rows shift.
            itemView.setOnClickListener(view -> {
                int position = bookmarkViewHolder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openBookmark(bookmarksList.get(position));
                }
            });
            // The position is passed without a check; deleteBookmarkAtPosition does the range
            // test.
            bookmarkViewHolder.deleteButton.setOnClickListener(view -> deleteBookmarkAtPosition(bookmarkViewHolder.getBindingAdapterPosition()));
            return bookmarkViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
            Bookmark bookmark = bookmarksList.get(position);
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(bookmark.contentId);

            // When no issue matches the content identifier, the identifier itself is used as the
            // title.
            holder.titleTextView.setText(issue.isNil() ? bookmark.contentId : issue.issueName);
            holder.labelTextView.setText(bookmark.label);
            // Shown one-based: a stored page number of 0 is displayed as page 1.
            holder.pageTextView.setText(getString(R.string.bookmark_page, bookmark.pageNumber + 1));

            if (Utils.isEmptyString(issue.coverURL)) {
                // Clearing the image matters because holders are recycled and would otherwise keep
                // the previous row's cover.
                Glide.with(holder.coverImageView).clear(holder.coverImageView);
            } else {
                Glide.with(holder.coverImageView).load(issue.coverURL).into(holder.coverImageView);
            }
        }

        @Override
        public int getItemCount() {
            return bookmarksList.size();
        }
    }

    /**
     * Static so it holds no reference to the fragment; the child views are looked up once per
     * inflated row.
     */
    private static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        final ImageView coverImageView;
        final TextView titleTextView;
        final TextView labelTextView;
        final TextView pageTextView;
        final View deleteButton;

        BookmarkViewHolder(@NonNull View itemView) {
            super(itemView);
            coverImageView = itemView.findViewById(R.id.cover_image_view);
            titleTextView = itemView.findViewById(R.id.title_text_view);
            labelTextView = itemView.findViewById(R.id.label_text_view);
            pageTextView = itemView.findViewById(R.id.page_text_view);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }
}
