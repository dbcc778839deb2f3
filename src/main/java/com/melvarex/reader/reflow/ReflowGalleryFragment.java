package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of images of the reflow folder, one per page, opened from an article's link.
 * Back closes it over the article, left as it was.
 */
public class ReflowGalleryFragment extends AppCompatDialogFragment {

    private static final String FOLDER_PATH = "folderPath";
    private static final String IMAGE_NAMES = "imageNames";

    private ReflowGalleryView reflowGalleryView;

    /**
     * Held here: the gallery view keeps only a weak reference to it.
     */
    private final ReflowGalleryView.ReflowGalleryViewCallback reflowGalleryViewCallback = new ReflowGalleryView.ReflowGalleryViewCallback() {
        @Override
        public void onGalleryPageChanged(int currentPosition) {
            reflowGalleryView.setPageNumberLabel(getString(R.string.page_number, currentPosition + 1));
        }

        @Override
        public void onBackButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    public static ReflowGalleryFragment newInstance(String folderPath, ArrayList<String> imageNames) {
        ReflowGalleryFragment fragment = new ReflowGalleryFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FOLDER_PATH, folderPath);
        arguments.putStringArrayList(IMAGE_NAMES, imageNames);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        reflowGalleryView = (ReflowGalleryView) inflater.inflate(R.layout.reflow_gallery_layout, container, false);
        reflowGalleryView.setReflowGalleryViewCallback(reflowGalleryViewCallback);
        reflowGalleryView.getViewPager().setAdapter(new ImagesAdapter(requireArguments().getString(FOLDER_PATH), requireArguments().getStringArrayList(IMAGE_NAMES)));
        return reflowGalleryView;
    }

    private static class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String folderPath;
        private final List<String> imageNames;

        ImagesAdapter(String folderPath, List<String> imageNames) {
            this.folderPath = folderPath;
            this.imageNames = imageNames;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Glide.with(holder.itemView).load(new File(folderPath, imageNames.get(position))).into((ImageView) holder.itemView);
        }

        @Override
        public int getItemCount() {
            return imageNames.size();
        }
    }
}
