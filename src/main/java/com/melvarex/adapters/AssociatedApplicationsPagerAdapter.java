/*
 * Binds a list of associated applications to pages that show each application's name and icon. A
 * tap builds an OPEN_APPLICATION action that carries the tapped application's store URL and hands
 * it to UIActionManager. The list is held by reference, so later changes to it must be followed by
 * the RecyclerView notify calls.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * Pages of an AssociatedApplicationsView, one application per page. A tap opens its store page.
 */
public class AssociatedApplicationsPagerAdapter extends RecyclerView.Adapter<AssociatedApplicationsPagerAdapter.ApplicationViewHolder> {

    private final List<AssociatedApplicationsEntry.AssociatedApplication> applications;

    public AssociatedApplicationsPagerAdapter(List<AssociatedApplicationsEntry.AssociatedApplication> applications) {
        this.applications = applications;
    }

    @NonNull
    @Override
    public ApplicationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_associated_application_item_layout, parent, false);
        ApplicationViewHolder applicationViewHolder = new ApplicationViewHolder(itemView);
        // The listener is set once per holder, not on every bind. The position is therefore read
        // at click time, so it follows whatever row the holder is currently bound to.
        itemView.setOnClickListener(view -> {
            int position = applicationViewHolder.getBindingAdapterPosition();
            // NO_POSITION means the holder is being removed or its data changed before the next
            // layout; the tap is then ignored.
            if (position != RecyclerView.NO_POSITION) {
                UIAction openApplicationAction = new UIAction(UIAction.UIActionType.OPEN_APPLICATION);
                // The store URL travels under the "action_store_url" key, which the receiver of
                // OPEN_APPLICATION reads.
                openApplicationAction.addParameter("action_store_url", applications.get(position).storeUrl);
                UIActionManager.performUIAction(view.getContext(), openApplicationAction);
            }
        });
        return applicationViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ApplicationViewHolder holder, int position) {
        AssociatedApplicationsEntry.AssociatedApplication application = applications.get(position);
        holder.nameTextView.setText(application.name);
        // Clearing the view for an empty URL stops a recycled page from showing the icon of the
        // application it displayed before.
        if (Utils.isEmptyString(application.iconUrl)) {
            Glide.with(holder.iconImageView).clear(holder.iconImageView);
        } else {
            Glide.with(holder.iconImageView).load(application.iconUrl).into(holder.iconImageView);
        }
    }

    @Override
    public int getItemCount() {
        return applications.size();
    }

    /**
     * Looks up the icon and name views once per inflated item, so binds don't search the view tree
     * again.
     */
    public static class ApplicationViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconImageView;
        final TextView nameTextView;

        ApplicationViewHolder(@NonNull View itemView) {
            super(itemView);
            iconImageView = itemView.findViewById(R.id.app_icon_image_view);
            nameTextView = itemView.findViewById(R.id.app_name_text_view);
        }
    }
}
