/*
 * Stores an editor subscription: credentials, profile and user id, a connection flag, an
 * RSS-access flag, dated subscription periods tied to rubrics, and the ids of content the
 * subscription delivered. fillObjectFromJSON and parseToJSON convert it to and from JSON, and
 * addSubscriptionPeriod, addDeliveredContentIds and the setters change it in memory.
 * isDateWithinEditorSubscriptionPeriod and isContentDeliveredByEditorSubscription answer access
 * checks from the two lists. Setting the connection flag to false empties both lists, so after
 * that both checks return false.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {

    private String editorSubscriptionLogin = "";
    private String editorSubscriptionPassword = "";
    private String profile;
    private String userId;
    private String newLogin;
    private final List<SubscriptionPeriod> subscriptionPeriodList = new ArrayList<>();
    private final List<String> deliveredContentIds = new ArrayList<>();
	/**
	 * The flag is boxed and true by default, and clearData resets it to true. Loading JSON without
	 * the rssArticleAccessAllowed key sets it to false, because optInt then yields 0.
	 */
	private Boolean RSSArticleAccessAllowed = true;
	private boolean isConnectedToEditor;

	@Override
	public void fillObjectFromJSON(JSONObject sourceJSONObject) {
		try {
			this.editorSubscriptionLogin = sourceJSONObject.getString("editorSubscriptionLogin");
			this.editorSubscriptionPassword = sourceJSONObject.getString("editorSubscriptionPassword");
            this.isConnectedToEditor = sourceJSONObject.getBoolean("isConnectedToEditor");
            this.profile = sourceJSONObject.optString("profile");
            this.userId = sourceJSONObject.optString("userId");
            this.RSSArticleAccessAllowed = sourceJSONObject.optInt("rssArticleAccessAllowed") == 1;
			// Each list is replaced only when its key is present and non-null; parseToJSON leaves
			// the key out for an empty list, so reloading that output keeps whatever the list
			// already held.
			if(sourceJSONObject.has("periods") && !sourceJSONObject.isNull("periods")) {
				JSONArray periodListJSONArray = sourceJSONObject.getJSONArray("periods");
				if(!this.subscriptionPeriodList.isEmpty()) {
					this.subscriptionPeriodList.clear();
				}
				for(int i = 0; i<periodListJSONArray.length(); i++) {
					SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
					// A period missing startDate or endDate throws here and aborts the loop, which
					// leaves the periods read so far in the list.
					subscriptionPeriod.fillObjectFromJSON(periodListJSONArray.getJSONObject(i));
					this.subscriptionPeriodList.add(subscriptionPeriod);
				}
			}
			if(sourceJSONObject.has("issues") && !sourceJSONObject.isNull("issues")) {
				JSONArray issueListJSONArray = sourceJSONObject.getJSONArray("issues");
				if(!this.deliveredContentIds.isEmpty()) {
					this.deliveredContentIds.clear();
				}
                for(int i = 0; i<issueListJSONArray.length(); i++) {
                    this.deliveredContentIds.add(issueListJSONArray.getString(i));
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject parseToJSON() {
		// newLogin is never written, so it does not survive a save and reload.
		JSONObject subscriptionJSONObject = new JSONObject();
		try {
			subscriptionJSONObject.put("editorSubscriptionLogin", this.editorSubscriptionLogin);
			subscriptionJSONObject.put("editorSubscriptionPassword", this.editorSubscriptionPassword);
            subscriptionJSONObject.put("isConnectedToEditor", this.isConnectedToEditor);
			// Written as 1 or 0 to match the == 1 test used when loading.
			subscriptionJSONObject.put("rssArticleAccessAllowed", this.RSSArticleAccessAllowed ? 1 : 0);
            if (!Utils.isEmptyString(this.profile)) {
                subscriptionJSONObject.put("profile", this.profile);
            }
            if (!Utils.isEmptyString(this.userId)) {
                subscriptionJSONObject.put("userId", this.userId);
            }
			if(!this.subscriptionPeriodList.isEmpty()) {
				JSONArray subscriptionPeriods = new JSONArray();
				JSONObject subscriptionPeriodJSONObject;
				for(SubscriptionPeriod subscriptionPeriod : this.subscriptionPeriodList) {
					subscriptionPeriodJSONObject = subscriptionPeriod.parseToJSON();
					subscriptionPeriods.put(subscriptionPeriodJSONObject);
				}
				subscriptionJSONObject.put("periods", subscriptionPeriods);
			}
			if(!this.deliveredContentIds.isEmpty()) {
				subscriptionJSONObject.put("issues", new JSONArray(deliveredContentIds));
			}
			return subscriptionJSONObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getEditorSubscriptionLogin() {
        return Utils.isEmptyString(this.editorSubscriptionLogin) ? "" : this.editorSubscriptionLogin;
    }

	public String getEditorSubscriptionPassword() {
        return Utils.isEmptyString(this.editorSubscriptionPassword) ? "" : this.editorSubscriptionPassword;
	}

	/**
	 * An empty argument leaves the stored value, so one credential can be updated without touching
	 * the other; unlike CorporateAccount, this does not change the connection flag.
	 */
	public void setEditorSubscriptionCredentials(String login, String password) {
        if (!Utils.isEmptyString(login)) {
            this.editorSubscriptionLogin = login;
        }
        if (!Utils.isEmptyString(password)) {
            this.editorSubscriptionPassword = password;
        }
    }

    public boolean isConnectedToEditor() {
        return this.isConnectedToEditor;
    }

    /**
     * Disconnecting clears the periods, the delivered ids and the credentials and resets the RSS
     * flag to true; profile, user id and newLogin are kept.
     */
    public void setConnectedToEditor(boolean isConnectedToEditor) {
        this.isConnectedToEditor = isConnectedToEditor;
        if(!isConnectedToEditor) {
			this.clearData();
		}
	}

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfile() {
        return this.profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getNewLogin() {
        return this.newLogin;
    }

    public void setNewLogin(String newLogin) {
        this.newLogin = newLogin;
    }

    public Boolean isRSSArticleAccessAllowed() {
        return this.RSSArticleAccessAllowed;
    }

    public void setRSSArticleAccessAllowed(Boolean RSSArticleAccessAllowed) {
        this.RSSArticleAccessAllowed = RSSArticleAccessAllowed;
    }

	/**
	 * Periods are matched by start and end only, so rubrics for the same dates collect in one
	 * period. Example: adding (s, e, "x") creates a period and returns true, and repeating the
	 * call returns false. Adding (s, e, "y") then puts "y" into that same period and returns true.
	 */
	public boolean addSubscriptionPeriod(String periodStartDate, String periodEndDate, String periodRubric) {
        SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
        subscriptionPeriod.startDate = periodStartDate;
        subscriptionPeriod.endDate = periodEndDate;
        if (this.subscriptionPeriodList.contains(subscriptionPeriod)) {
            subscriptionPeriod = this.subscriptionPeriodList.get(this.subscriptionPeriodList.indexOf(subscriptionPeriod));
        } else {
            this.subscriptionPeriodList.add(subscriptionPeriod);

        }
        if (!subscriptionPeriod.relatedRubricsList.contains(periodRubric)) {
            subscriptionPeriod.relatedRubricsList.add(periodRubric);
            return true;
        } else {
            return false;
        }
    }

	public List<SubscriptionPeriod> getAvailablePeriodsList() {
		return this.subscriptionPeriodList;
	}

	public List<String> getAvailableContentIdList() {
		return this.deliveredContentIds;
	}

	/**
	 * Dates are compared as plain strings with inclusive bounds, so a publication string equal to
	 * startDate or endDate counts as inside. The result follows date order only when all dates
	 * sort as text, such as zero-padded year-month-day. The rubric must be listed on the same
	 * matching period.
	 */
	public boolean isDateWithinEditorSubscriptionPeriod(String issueRubric, String issuePublicationDate) {
		for(SubscriptionPeriod subscriptionPeriod : this.subscriptionPeriodList) {
			if(subscriptionPeriod.relatedRubricsList.contains(issueRubric)
					&& issuePublicationDate.compareTo(subscriptionPeriod.startDate) >= 0
					&& issuePublicationDate.compareTo(subscriptionPeriod.endDate) <= 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isContentDeliveredByEditorSubscription(String contentReferenceId) {
        return this.deliveredContentIds.contains(contentReferenceId);
	}

	/**
	 * Replaces the list rather than appending to it, so passing an empty list clears it.
	 */
	public void addDeliveredContentIds(List<String> contentIdList) {
        if (!this.deliveredContentIds.isEmpty()) {
            this.deliveredContentIds.clear();
        }
        this.deliveredContentIds.addAll(contentIdList);
	}

	private void clearData() {
		this.subscriptionPeriodList.clear();
		this.deliveredContentIds.clear();
        this.editorSubscriptionLogin = "";
        this.editorSubscriptionPassword = "";
		this.RSSArticleAccessAllowed = true;
	}

	/**
	 * Equality uses the start and end dates only and ignores the rubric list, which is how
	 * addSubscriptionPeriod finds an existing period by its dates.
	 */
	public static class SubscriptionPeriod implements JSONParcelable {

		private String startDate;
		private String endDate;
		private final List<String> relatedRubricsList = new ArrayList<>();

		public String getStartDate() {
			return this.startDate;
		}

		public String getEndDate() {
			return this.endDate;
		}

		public List<String> getRelatedRubricsList() {
			return this.relatedRubricsList;
		}

		@Override
		public void fillObjectFromJSON(JSONObject sourceJSONObject) throws JSONException {
			this.startDate = sourceJSONObject.getString("startDate");
			this.endDate = sourceJSONObject.getString("endDate");
			if(sourceJSONObject.has("rubrics") && !sourceJSONObject.isNull("rubrics")) {
				JSONArray rubricListJSONArray = sourceJSONObject.getJSONArray("rubrics");
				for(int j=0; j<rubricListJSONArray.length(); j++) {
					this.relatedRubricsList.add(rubricListJSONArray.getString(j));
				}
			}
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject subscriptionPeriodJSONObject = new JSONObject();
			try {
				subscriptionPeriodJSONObject.put("startDate", this.startDate);
				subscriptionPeriodJSONObject.put("endDate", this.endDate);
				if(!this.relatedRubricsList.isEmpty()) {
					JSONArray rubrics = new JSONArray();
					for(String rubricName : this.relatedRubricsList) {
						rubrics.put(rubricName);
					}
					subscriptionPeriodJSONObject.put("rubrics", rubrics);
				}
				return subscriptionPeriodJSONObject;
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
			SubscriptionPeriod subscriptionPeriod = (SubscriptionPeriod) o;
			return TextUtils.equals(subscriptionPeriod.startDate , this.startDate)
					&& TextUtils.equals(subscriptionPeriod.endDate, this.endDate);
		}
	}

}
