/*
 * Reads a slideshow's navigation settings, its list of slides and its display options from the
 * enrichment's specific properties. Each element of the Container array becomes a SlideshowChild,
 * parsed by its own fillObjectFromJSON and kept in array order.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProperties implements SpecificProperties {

        public enum ChildType {
            IMAGE, WEB_VIEW, VIDEO
        }
        public enum Orientation {
            HORIZONTAL, VERTICAL
        }
        public enum SlideActionType {
            CONTINUE, SLIDE_BY_SLIDE
        }

        /**
         * One slide: its content kind, resource string, scaling and legend text.
         */
        public static class SlideshowChild {

            public ChildType childType;
            public String resource;
            public ScaleType scaleType;
            public String legend;

            public void fillObjectFromJSON(JSONObject json) {
                try {
                    if(json.has("Type")) childType = getChildTypeFromJson(json.getString("Type"));
                    resource = json.optString("Resource");
                    // Unlike MaskProperties, scaleType is always set here, and a missing or
                    // unmatched ScaleType gives ASPECT_FILL.
                    scaleType = TextUtils.equals(json.optString("ScaleType"), "AspectFit") ? ScaleType.ASPECT_FIT : ScaleType.ASPECT_FILL;
                    legend = json.optString("Legend");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Video and WebView are matched; any other value gives IMAGE.
             */
            private ChildType getChildTypeFromJson(String value) {
                if(TextUtils.equals(value, "Video")) return ChildType.VIDEO;
                if(TextUtils.equals(value, "WebView")) return ChildType.WEB_VIEW;
                else return ChildType.IMAGE;
            }
        }

        public SlideActionType slideType;
        public int durationBeforeAutomaticSlide = Enrichment.DEFAULT_TIME_INTERVAL;
        public Orientation orientation;
        public boolean loop;
        /**
         * Stays null unless Container is present and not JSON null. Each parse that has a
         * container replaces it with a new list.
         */
        public List<SlideshowChild> slideshowChildrenList;
        public String imageFrameName;
        public boolean slideMarksShown;
        public String idOfSynchronisedSlideShow;

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        try{
            slideMarksShown = json.optInt("ShowSlideMarks") == 1;

            // When this key is absent the navigation fields keep their defaults: slideType and
            // orientation stay null, loop stays false and the delay stays -1.
            if(json.has("Navigation")) {
                JSONObject nav = json.getJSONObject("Navigation");

                // Anything but Continue, including a missing Type, selects SLIDE_BY_SLIDE.
                slideType = TextUtils.equals(nav.optString("Type"), "Continue") ? SlideActionType.CONTINUE : SlideActionType.SLIDE_BY_SLIDE;

                if(nav.has("AutomaticSlideTime")) {
                    // optInt returns 0 for a non-numeric value, so a time that is present but
                    // unreadable becomes 0 rather than staying -1.
                    durationBeforeAutomaticSlide = nav.optInt("AutomaticSlideTime");
                }

                // Only the horizontal orientation is used, whatever the JSON says
                orientation = Orientation.HORIZONTAL;

                loop = nav.optInt("Loop") == 1;
            }

            if(json.has("Container")) {
                if(!json.isNull("Container")) {
                    // Each element must be a JSON object. A non-object throws and stops parsing,
                    // which leaves the list holding only the children added so far and the later
                    // keys unread.
                    JSONArray containerArray = json.getJSONArray("Container");
                    slideshowChildrenList = new ArrayList<>();
                    for (int i = 0; i < containerArray.length(); i++) {
                        JSONObject obj = containerArray.getJSONObject(i);
                        SlideshowChild currentSlideshowChild = new SlideshowChild();
                        currentSlideshowChild.fillObjectFromJSON(obj);
                        slideshowChildrenList.add(currentSlideshowChild);
                    }
                }
            }

            imageFrameName = json.optString("ImageFrame");

            idOfSynchronisedSlideShow = json.optString("SynchronisedWith");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
