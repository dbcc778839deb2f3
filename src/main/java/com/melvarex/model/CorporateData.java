/*
 * Keeps the stored corporate accounts together with the last signed-in login and two flags, and
 * converts all of it to and from JSON. Signing in goes through signInCorporateAccount, which
 * clears the flag on every account before it marks one, so after that call exactly one stored
 * account is signed in. Accounts are matched by login and password through
 * CorporateAccount.equals.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {

	/**
	 * The list is final and getCorporateAccountsList returns it directly, so callers hold the live
	 * list; loading clears and refills it instead of replacing it.
	 */
	private final List<CorporateAccount> corporateAccountList = new ArrayList<>();
    private String lastSignedInCorporateLogin;
    private boolean autoConnectEnabled;
    private boolean sessionProtectionEnabled;

	@Override
	public void fillObjectFromJSON(JSONObject sourceJSONObject) throws JSONException {
		if(sourceJSONObject.has("corporateAccountList") && !sourceJSONObject.isNull("corporateAccountList")) {
			JSONArray accountListJSONArray = sourceJSONObject.getJSONArray("corporateAccountList");
			if(!this.corporateAccountList.isEmpty()) {
				this.corporateAccountList.clear();
			}
			for(int i=0; i<accountListJSONArray.length(); i++) {
				CorporateAccount corporateAccount = new CorporateAccount();
				corporateAccount.fillObjectFromJSON(accountListJSONArray.getJSONObject(i));
				this.corporateAccountList.add(corporateAccount);
			}
		}
        this.lastSignedInCorporateLogin = sourceJSONObject.optString("lastSignedInCorporateLogin");
        this.autoConnectEnabled = sourceJSONObject.optBoolean("autoConnectEnabled", true);
        this.sessionProtectionEnabled = sourceJSONObject.optBoolean("sessionProtectionEnabled");
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject dataJSONObject = new JSONObject();
		try {
			if(!this.corporateAccountList.isEmpty()) {
				JSONArray corporateAccountsJSONArray = new JSONArray();
				for(CorporateAccount corporateAccount : this.corporateAccountList) {
					corporateAccountsJSONArray.put(corporateAccount.parseToJSON());
				}
				dataJSONObject.put("corporateAccountList", corporateAccountsJSONArray);
			}
            dataJSONObject.put("lastSignedInCorporateLogin", this.lastSignedInCorporateLogin);
            dataJSONObject.put("autoConnectEnabled", this.autoConnectEnabled);
            dataJSONObject.put("sessionProtectionEnabled", this.sessionProtectionEnabled);
			return dataJSONObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<CorporateAccount> getCorporateAccountsList() {
		return this.corporateAccountList;
	}

	/**
	 * Returns the first account flagged as signed in; if there is none, it returns a new blank
	 * account instead of null and does not add that account to the list.
	 */
	public CorporateAccount getSignedInCorporateAccount() {
		for(CorporateAccount corporateAccount : this.corporateAccountList) {
			if(corporateAccount.isSignedIn) {
				return corporateAccount;
			}
		}
		return new CorporateAccount();
	}

	/**
	 * Example: the list holds an account with login "a" and password "p". Passing a different
	 * object with the same login and password marks the stored instance and leaves the argument
	 * untouched, while an argument with no equal entry is appended and marked itself.
	 */
	public void signInCorporateAccount(CorporateAccount corporateAccountToEdit) {
		Iterator<CorporateAccount> iterator = this.corporateAccountList.iterator();
		while(iterator.hasNext()) {
			iterator.next().isSignedIn = false;
		}
		CorporateAccount corporateAccount;
		if(this.corporateAccountList.contains(corporateAccountToEdit)) {
			corporateAccount = this.corporateAccountList.get(this.corporateAccountList.indexOf(corporateAccountToEdit));
		} else {
			corporateAccount = corporateAccountToEdit;
			this.corporateAccountList.add(corporateAccount);
		}
		corporateAccount.isSignedIn = true;
		this.lastSignedInCorporateLogin = corporateAccount.corporateLogin;
	}

    public String getLastSignedInCorporateLogin() {
        return this.lastSignedInCorporateLogin;
    }

	/**
	 * Returns true when at least one flag was cleared; lastSignedInCorporateLogin is left
	 * unchanged, so it still names the last account after sign-out.
	 */
	public boolean signOutAllCorporateAccounts() {
		boolean hasSignedOutAccount = false;
		for(CorporateAccount account : this.corporateAccountList) {
			if(account.isSignedIn) {
				account.isSignedIn = false;
				hasSignedOutAccount = true;
			}
		}
		return hasSignedOutAccount;
	}

    public boolean isAutoConnectEnabled() {
        return this.autoConnectEnabled;
    }

    public void setAutoConnectEnabled(boolean isAutoConnectEnabled) {
        this.autoConnectEnabled = isAutoConnectEnabled;
    }

    public boolean isSessionProtectionEnabled() {
        return this.sessionProtectionEnabled;
    }

    public void setSessionProtectionEnabled(boolean isSessionProtectionEnabled) {
        this.sessionProtectionEnabled = isSessionProtectionEnabled;
    }

	/**
	 * Login, password and token start as "" and the profile starts as null; after
	 * fillObjectFromJSON, optString turns every missing key into "", the profile included.
	 */
	public static class CorporateAccount implements JSONParcelable, NullObject {

        private String corporateLogin = "";
        private String corporatePassword = "";
        private String corporateToken = "";
		private String corporateProfile;
        private boolean isSignedIn;

		@Override
		public void fillObjectFromJSON(JSONObject sourceJSONObject) {
            this.corporateLogin = sourceJSONObject.optString("corporateLogin");
            this.corporatePassword = sourceJSONObject.optString("corporatePassword");
            this.corporateProfile = sourceJSONObject.optString("corporateProfile");
            this.corporateToken = sourceJSONObject.optString("corporateToken");
            this.isSignedIn = sourceJSONObject.optBoolean("isSignedIn");
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject accountJSONObject = new JSONObject();
			try {
                accountJSONObject.put("corporateLogin", this.corporateLogin);
                accountJSONObject.put("corporatePassword", this.corporatePassword);
                accountJSONObject.put("corporateProfile", this.corporateProfile);
                accountJSONObject.put("corporateToken", this.corporateToken);
                accountJSONObject.put("isSignedIn", this.isSignedIn);
				return accountJSONObject;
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
			CorporateAccount corporateAccount = (CorporateAccount) o;
			return TextUtils.equals(corporateAccount.corporateLogin ,this.corporateLogin)
					&& TextUtils.equals(corporateAccount.corporatePassword , this.corporatePassword);
		}

		public String getCorporateLogin() {
			return Utils.isEmptyString(this.corporateLogin) ? "" : this.corporateLogin;
		}

		public String getCorporatePassword() {
			return Utils.isEmptyString(this.corporatePassword) ? "" : this.corporatePassword;
		}

		/**
		 * An empty argument leaves the stored value in place, so a call with only a new password
		 * keeps the old login. The account is marked signed in either way, but other accounts are
		 * not signed out here.
		 */
		public void setCorporateCredentials(String login, String password) {
            if (!Utils.isEmptyString(login)) {
                this.corporateLogin = login;
            }
            if (!Utils.isEmptyString(password)) {
                this.corporatePassword = password;
            }
			this.isSignedIn = true;
		}

		/**
		 * An empty profile keeps the old one, and the account is still marked signed in.
		 */
		public void setCorporateProfile(String profile) {
            if (!Utils.isEmptyString(profile)) {
                this.corporateProfile = profile;
            }
            this.isSignedIn = true;
		}

		public String getCorporateToken() {
			return this.corporateToken;
		}

		public void setCorporateToken(String corporateToken) {
			this.corporateToken = corporateToken;
		}

		public boolean isAccountSignedIn() {
			return this.isSignedIn;
		}

		@Override
		public boolean isNil() {
			return  Utils.isEmptyString(this.corporateLogin) && Utils.isEmptyString(this.corporateProfile);
		}
	}
	
}
