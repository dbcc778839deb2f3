/*
 * Keeps an insertion-ordered map from rubric or category id to display title, with titles looked
 * up in the shared data holder.
 */
package com.melvarex.model;

import com.tordarex.grimper.GenericMagDataHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public class RubricShortcutEntry extends OverviewEntry {
    private final Map<String, String> shortcutsMap = new LinkedHashMap<>();

    public void addShortcut(String id) {
        final IssueRubric issueRubric = GenericMagDataHolder.getSharedInstance().getRubricById(id);
        String title = "";
        if (!issueRubric.isNil())
            title = issueRubric.getRubricName();
        else {
            final IssueCategory category = GenericMagDataHolder.getSharedInstance().getCategoryById(id);
            if (!category.isNil())
                title = category.getCategoryName();
        }

        // The rubric name wins over the category name. If neither is found the title is "".
        // Re-adding an id replaces its title but keeps its first position in the map.
        shortcutsMap.put(id, title);
    }

    public Map<String, String> getAllShortcuts() {
        return shortcutsMap;
    }
}
