// Stand-in for com.facebook.GraphRequest of the Facebook SDK: answers the Graph GET requests the app makes
// from the local identity (LocalFacebook): "me" (or its id) with the fields asked, its "permissions" from the
// access token, and its "friends"/"invitable_friends" (id, name, picture; "limit" honoured). The answer comes
// on the main looper, as the SDK delivers it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is ignored: every request is answered as a GET from the local identity, whatever
	 * method the app passes.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					callback.onCompleted(new GraphResponse(answer()));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private JSONObject answer() throws JSONException {
		String[] pathAndQuery = graphPath.replaceFirst("^/", "").split("\\?", 2);
		Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
		if (pathAndQuery.length > 1) {
			for (String pair : pathAndQuery[1].split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.putString(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
		}
		List<String> fields = Arrays.asList(params.getString("fields", "id,name").split(","));
		String[] path = pathAndQuery[0].split("/");
		String edge = path.length > 1 ? path[1] : "";
		JSONObject body = new JSONObject();
		if (accessToken == null || !(path[0].equals("me") || path[0].equals(accessToken.userId))) {
			body.put("error", new JSONObject().put("type", "OAuthException")
					.put("message", accessToken == null ? "An active access token must be used." : "Unsupported get request."));
		} else if (edge.isEmpty()) {
			JSONObject me = new JSONObject().put("id", LocalFacebook.id).put("name", LocalFacebook.name)
					.put("email", LocalFacebook.email);
			for (String field : fields) {
				if (me.has(field)) body.put(field, me.get(field));
			}
		} else if (edge.equals("permissions")) {
			JSONArray data = new JSONArray();
			for (String permission : accessToken.permissions) {
				data.put(new JSONObject().put("permission", permission).put("status", "granted"));
			}
			body.put("data", data);
		} else if (edge.equals("friends") || edge.equals("invitable_friends")) {
			int limit = Integer.parseInt(params.getString("limit", "25"));
			JSONArray data = new JSONArray();
			for (Map.Entry<String, String> friend : LocalFacebook.friends.entrySet()) {
				if (data.length() == limit) break;
				JSONObject entry = new JSONObject().put("id", friend.getKey());
				for (String field : fields) {
					if (field.equals("name")) entry.put("name", friend.getValue());
					// The local friends have no picture of their own (no outside address is fetched).
					if (field.startsWith("picture")) entry.put("picture", new JSONObject().put("data",
							new JSONObject().put("url", "")));
				}
				data.put(entry);
			}
			body.put("data", data);
		} else {
			body.put("error", new JSONObject().put("type", "OAuthException").put("message", "Unsupported get request."));
		}
		return body;
	}
}
