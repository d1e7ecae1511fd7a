// Stand-in for the Facebook service behind the Facebook SDK stand-ins of this folder: the one local test
// identity that signs in (a test may set its fields), its friends, its shared links, and the way back of the
// login/share/request "dialogs", which, like Facebook's own screens, hand their result to the activity's
// onActivityResult (on the main looper, with no UI), from where the app forwards it to its CallbackManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.share.model.ShareLinkContent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LocalFacebook {

	public static String id = "100000000000001";
	public static String name = "Local Tester";
	public static String email = "local.tester@example.com";
	public static String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
	/** The identity's friends, id to name. */
	public static final Map<String, String> friends = new LinkedHashMap<String, String>();
	/** The links the identity has shared, oldest first. */
	public static final List<ShareLinkContent> posts = new ArrayList<ShareLinkContent>();

	private LocalFacebook() {
	}

	public static void finishDialog(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(activity, requestCode, resultCode, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
