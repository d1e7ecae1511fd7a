// Stand-in for IabResult of Google's in-app billing sample helper (com.billing.util): a billing response code.
package com.billing.util;

public class IabResult {

	private final int response;

	/**
	 * Takes only the response code, unlike the sample's constructor, which also takes a message.
	 */
	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
