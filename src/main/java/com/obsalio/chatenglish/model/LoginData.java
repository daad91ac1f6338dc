/*
 * Holds the login token and user profile; toJsonString serializes both with Gson, and updateUser
 * replaces only the profile.
 */
package com.obsalio.chatenglish.model;

import com.google.gson.Gson;

public class LoginData {
	public String token;
	public PublicUser user;

	public String getToken() {
		return token;
	}

	public PublicUser getUser() {
		return user;
	}

	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public void updateUser(PublicUser user) {
		this.user = user;
	}
}
