// Stand-in for com.facebook.GraphResponse of the Facebook SDK: the body of a Graph answer.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject body;

	GraphResponse(JSONObject body) {
		this.body = body;
	}

	public JSONObject getJSONObject() {
		return body.has("error") ? null : body;
	}

	public String getRawResponse() {
		return body.toString();
	}
}
