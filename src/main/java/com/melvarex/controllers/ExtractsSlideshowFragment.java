/*
 * Shows a list of issue extracts as a full-screen, frameless dialog with a ViewPager2, one page
 * per extract. newInstance stores each IssueExtract as a JSON string in the arguments. onCreate
 * parses them back into extractList, which onViewCreated gives to ExtractsViewPagerAdapter. Each
 * page is an ExtractFragment that gets its own extract as JSON and loads the thumb and extract
 * URLs into an ExtractPageView. onResume sends an "EXTRAIT" screen event for the issue of the
 * stored contentId unless the view was only recreated after a rotation.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.Issue;
import com.melvarex.model.JSONParcelable;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.ExtractPageView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractsSlideshowFragment extends AppCompatDialogFragment {

    private static final String EXTRACTS_LIST = "extracts_list";

    private static final String CONTENT_ID = "contentId";

    /**
     * Rebuilt from the arguments in onCreate, so the same pages come back after the fragment is
     * recreated.
     */
    private List<IssueExtract> extractList;

    private String contentId;

    private ViewPager2 viewPager;

    /**
     * Same rotation rule as the account screen: set in onViewStateRestored, read and cleared in
     * onResume.
     */
    private boolean rotated;

    /**
     * Extracts are kept as a list of JSON strings in the arguments bundle, which lets
     * parseExtractList restore them on recreation.
     */
    public static ExtractsSlideshowFragment newInstance(String contentId, List<IssueExtract> extractList) {
        ExtractsSlideshowFragment extractsSlideshowFragment = new ExtractsSlideshowFragment();

        Bundle args = new Bundle();
        ArrayList<String> jsonList = new ArrayList<>();
        for (IssueExtract extract : extractList) {
            jsonList.add(extract.parseToJSON().toString());
        }
        args.putStringArrayList(EXTRACTS_LIST, jsonList);
        args.putString(CONTENT_ID, contentId);

        extractsSlideshowFragment.setArguments(args);
        return extractsSlideshowFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        parseExtractList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // No screen event when the view is only recreated after a rotation
        if (!rotated) {
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
            if (issue != null) {
                // The publisher id is preferred when it is non-null and non-empty; otherwise the
                // issue's contentId is sent. No event is sent if no issue matches.
                if (issue.idForPublisher != null && !Utils.isEmptyString(issue.idForPublisher)) {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("EXTRAIT", issue.idForPublisher, null);
                } else {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("EXTRAIT", issue.contentId, null);
                }
            }
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    private void parseExtractList() {
        this.extractList = new ArrayList<>();

        // Missing arguments or a missing list give an empty list, so the pager shows no pages;
        // without arguments contentId also stays null.
        ArrayList<String> jsonList = null;
        if (getArguments() != null) {
            contentId = requireArguments().getString(CONTENT_ID);
            jsonList = requireArguments().getStringArrayList(EXTRACTS_LIST);
        }
        if (jsonList == null) {
            jsonList = new ArrayList<>();
        }

        for (String jsonString : jsonList) {
            IssueExtract extract = new IssueExtract();
            try {
                // A string that fails to parse is logged and still added as an empty extract, so
                // the page count always matches the stored string count.
                extract.fillObjectFromJSON(new JSONObject(jsonString));
            } catch (JSONException e) {
                Log.e("ExtractsSlideshowFragment", "Error: fillObjectFromJSON", e);
            }

            extractList.add(extract);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.extracts_layout, container);

        viewPager = rootView.findViewById(R.id.view_pager);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing this fragment makes the adapter host pages in its child fragment manager and tie
        // them to this fragment's lifecycle.
        ExtractsViewPagerAdapter adapter = new ExtractsViewPagerAdapter(this, extractList);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the dialog be added even after the manager has saved its
        // state. An IllegalStateException is logged instead of propagating.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("ExtractsSlideshowFragment", "Error when show fragment", e);
        }
    }

    /**
     * One pager page. It gets its extract through the arguments as JSON, so the page can rebuild
     * it when recreated.
     */
    public static class ExtractFragment extends Fragment {

        private static final String EXTRACT_DATA = "extractData";

        public static ExtractFragment newInstance(IssueExtract extract) {
            ExtractFragment extractFragment = new ExtractFragment();
            Bundle args = new Bundle();
            args.putString(EXTRACT_DATA, extract.parseToJSON().toString());

            extractFragment.setArguments(args);

            return extractFragment;
        }

        private ExtractPageView extractPageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            extractPageView = (ExtractPageView) inflater.inflate(R.layout.extract_page_layout, container , false);
            return extractPageView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            String extractData = requireArguments().getString(EXTRACT_DATA);

            IssueExtract extract = new IssueExtract();
                try {
                    // On a parse failure the extract keeps its null fields, and loadCover receives
                    // those nulls.
                    extract.fillObjectFromJSON(new JSONObject(extractData));
                } catch (JSONException e) {
                    Log.e("ExtractFragment", "Error: fillObjectFromJSON", e);
                }

            extractPageView.loadCover(extract.thumbUrl, extract.extractUrl);

        }
    }

    /**
     * Positions index the list it was given, which is the fragment's extractList reference.
     */
    private static class ExtractsViewPagerAdapter extends FragmentStateAdapter {

        private final List<IssueExtract> pageExtractList;

        public ExtractsViewPagerAdapter(@NonNull Fragment fragment, List<IssueExtract> pageExtractList) {
            super(fragment);
            this.pageExtractList = pageExtractList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return ExtractFragment.newInstance(pageExtractList.get(position));
        }

        @Override
        public int getItemCount() {
            return pageExtractList.size();
        }
    }

    /**
     * Holds an extract's two URLs and round-trips them through JSON under "extractUrl" and
     * "thumbUrl".
     */
    public static class IssueExtract implements JSONParcelable {

        private String extractUrl;

        private String thumbUrl;

        public IssueExtract(String extractUrl, String thumbUrl) {
            this.extractUrl = extractUrl;
            this.thumbUrl = thumbUrl;
        }

        public IssueExtract() {
        }

        @Override
        public void fillObjectFromJSON(JSONObject json) {
            // optString yields "" for a missing key, so a parsed extract has empty rather than
            // null URLs.
            this.extractUrl = json.optString("extractUrl");
            this.thumbUrl = json.optString("thumbUrl");
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject json = new JSONObject();
            try {
                // putOpt leaves out null values. A null URL is omitted from the JSON and therefore
                // reads back as "" after fillObjectFromJSON.
                json.putOpt("extractUrl", extractUrl);
                json.putOpt("thumbUrl", thumbUrl);
            } catch (JSONException e) {
                Log.e("IssueExtract", "Error: parseToJSON", e);
            }
            return json;
        }
    }
}
