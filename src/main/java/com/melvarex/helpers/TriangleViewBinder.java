package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.views.cover.TriangleView;
import com.tordarex.grimper.GenericMagDataHolder;

/**
 * Builds the triangle of a cover. Its default color is the issue's rubric color; callers may
 * replace it with a category or explicit color.
 */
public class TriangleViewBinder {

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        triangleViewAdapter.triangleColor = GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId).getColor();
        return triangleViewAdapter;
    }
}
