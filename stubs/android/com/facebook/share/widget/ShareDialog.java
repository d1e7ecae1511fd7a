// Stand-in for com.facebook.share.widget.ShareDialog of the Facebook SDK: the local identity (LocalFacebook)
// shares the link (kept in LocalFacebook.posts); the post id comes back through the activity's
// onActivityResult to the callback registered on the app's CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalFacebook;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	/** The SDK's share request code (CallbackManagerImpl.RequestCodeOffset.Share). */
	private static final int REQUEST_CODE = 0xface + 1;

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				// Always onSuccess, whatever the result code; the SDK calls onCancel when the user
				// backs out of the share.
				callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
				return true;
			}
		});
	}

	public void show(ShareLinkContent content) {
		LocalFacebook.posts.add(content);
		LocalFacebook.finishDialog(activity, REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("postId", LocalFacebook.id + "_" + LocalFacebook.posts.size()));
	}
}
