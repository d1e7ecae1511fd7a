// Stand-in for com.facebook.HttpMethod of the Facebook SDK (the app makes GET requests only).
package com.facebook;

public enum HttpMethod {
	/**
	 * Only GET is defined here, while the SDK's HttpMethod also has POST and DELETE.
	 */
	GET
}
