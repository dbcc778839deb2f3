/*
 * A RecyclerView adapter that shows one ReaderSearchListItemView per entry of the list passed to
 * its constructor. The list is stored as given, not copied, so the item count and binding always
 * read its current contents. Each row is inflated from a layout and then filled from its entry.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarex.grimper.R;

import java.util.List;

public class ReaderSearchListAdapter extends RecyclerView.Adapter<ReaderSearchListItemView.ReaderSearchListItemViewHolder>
{
	private final List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

	public ReaderSearchListAdapter(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList)
	{
		this.readerSearchListItemViewAdaptersList = readerSearchListItemViewAdaptersList;
	}

	@Override
	public int getItemCount()
	{
		return readerSearchListItemViewAdaptersList.size();
	}

	@NonNull
	@Override
	public ReaderSearchListItemView.ReaderSearchListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// The layout's root must be a ReaderSearchListItemView, or this cast throws. The minimum
		// width is set to the parent's measured width so rows span the list; it is 0 if the parent
		// has not been measured yet.
		ReaderSearchListItemView view = (ReaderSearchListItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_search_item_layout, parent, false);
		view.setMinimumWidth(parent.getMeasuredWidth());
		return new ReaderSearchListItemView.ReaderSearchListItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ReaderSearchListItemView.ReaderSearchListItemViewHolder holder, int position)
	{
		// Binding hands the entry at this position to the row view, which fills in its own
		// content.
		holder.getReaderSearchListItemView().fillViewWithData(readerSearchListItemViewAdaptersList.get(position));
	}
}
