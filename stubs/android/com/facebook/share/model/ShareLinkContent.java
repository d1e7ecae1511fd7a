// Stand-in for com.facebook.share.model.ShareLinkContent of the Facebook SDK: a link with its quote.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK's class, this one does not extend ShareContent.
 */
public final class ShareLinkContent {

	private final String quote;
	private final Uri contentUrl;

	private ShareLinkContent(Builder builder) {
		quote = builder.quote;
		contentUrl = builder.contentUrl;
	}

	public String getQuote() {
		return quote;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public static final class Builder {
		private String quote;
		private Uri contentUrl;

		public Builder setQuote(String quote) {
			this.quote = quote;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
