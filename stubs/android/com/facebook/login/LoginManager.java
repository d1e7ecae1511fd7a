// Stand-in for com.facebook.login.LoginManager of the Facebook SDK: the login "dialog" signs in the local
// identity (LocalFacebook), granting the read permissions asked; its result comes back through the
// activity's onActivityResult to the callback registered on the app's CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalFacebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

	/** The SDK's login request code (CallbackManagerImpl.RequestCodeOffset.Login). */
	private static final int REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		LocalFacebook.finishDialog(activity, REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("permissions", new ArrayList<String>(permissions)));
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				// The result code is ignored and onSuccess always follows, with no denied
				// permissions; the SDK calls onCancel or onError when the login does not finish.
				AccessToken accessToken = new AccessToken(LocalFacebook.token, LocalFacebook.id,
						data.getStringArrayListExtra("permissions"));
				AccessToken.setCurrentAccessToken(accessToken);
				callback.onSuccess(new LoginResult(accessToken, new HashSet<String>()));
				return true;
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
