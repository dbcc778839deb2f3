/*
 * Represents a bookmark as a content id, a label and a page number, converts it to and from JSON
 * through the JSONParcelable methods, and decides equality by label alone.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements JSONParcelable {

	public String contentId;
	public String label;
	public int pageNumber;

	public Bookmark() {}

	public Bookmark(String contentId, String label, int pageNumber) {
		this.contentId = contentId;
		this.label = label;
		this.pageNumber = pageNumber;
	}

	@Override
	public void fillObjectFromJSON(JSONObject sourceJSONObject) {
		try {
			this.contentId = sourceJSONObject.getString("contentId");
			this.label = sourceJSONObject.getString("label");
			this.pageNumber = sourceJSONObject.getInt("pageNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject bookmarkJSONObject = new JSONObject();
		try {
			bookmarkJSONObject.put("contentId", contentId);
			bookmarkJSONObject.put("label", label);
			bookmarkJSONObject.put("pageNumber", pageNumber);
			return bookmarkJSONObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if(this.getClass() != o.getClass()) {
			return false;
		}
		Bookmark bookmark = (Bookmark) o;
		return TextUtils.equals(bookmark.label, label);
	}
}
