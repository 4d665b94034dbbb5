/*
 * Set on a WebView, it receives each download request and passes the address and MIME type to
 * IntentUtils.openUriWithType, with the activity as context. The user agent, disposition and
 * length are not used.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.net.Uri;
import android.webkit.DownloadListener;

// A download started in a web screen is handed to another app, by its address and type.
public class WebDownloadListener implements DownloadListener {
	private final Activity activity;

	public WebDownloadListener(Activity activity) {
		this.activity = activity;
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		IntentUtils.openUriWithType(activity, Uri.parse(url), mimetype);
	}
}
