// Stand-in for com.facebook.share.widget.GameRequestDialog of the Facebook SDK: the request goes to the
// content's recipients (each entry may hold several ids joined by commas, as the SDK's "to" list does; an
// empty id between or after the commas is passed on as it is);
// the recipients come back through the activity's onActivityResult to the callback registered on the
// app's CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalFacebook;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameRequestDialog {

	/** The SDK's game request code (CallbackManagerImpl.RequestCodeOffset.GameRequest). */
	private static final int REQUEST_CODE = 0xface + 4;

	public static class Result {
		private final List<String> requestRecipients;

		Result(List<String> requestRecipients) {
			this.requestRecipients = requestRecipients;
		}

		public List<String> getRequestRecipients() {
			return requestRecipients;
		}
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				// Always onSuccess, whatever the result code, and the Result carries no request
				// id; the SDK also calls onCancel and onError and offers getRequestId.
				callback.onSuccess(new Result(data.getStringArrayListExtra("to")));
				return true;
			}
		});
	}

	public void show(GameRequestContent content) {
		ArrayList<String> to = new ArrayList<String>();
		if (content.getRecipients() != null) {
			for (String recipients : content.getRecipients()) {
				to.addAll(Arrays.asList(recipients.split(",", -1)));
			}
		}
		LocalFacebook.finishDialog(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", to));
	}
}
