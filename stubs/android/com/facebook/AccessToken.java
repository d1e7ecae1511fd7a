// Stand-in for com.facebook.AccessToken of the Facebook SDK: the token of the signed-in local identity
// (LocalFacebook) with the permissions granted at login; only the members the app calls.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;
	final String userId;
	final Set<String> permissions;

	public AccessToken(String token, String userId, Collection<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.permissions = new HashSet<String>(permissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		// Only a static field here; the SDK also caches the token and broadcasts changes.
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}
}
