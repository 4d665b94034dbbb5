/*
 * Shows a web page in a themed activity with ads and analytics. The page is a bundled asset named
 * by an intent extra, the restored WebView history, or a URL from a string resource.
 * ProgressChromeClient turns load progress into a spinner on the refresh menu item and copies the
 * page title to the action bar. LinkWebViewClient decides whether a clicked link opens in another
 * app or stays in the WebView. Lifecycle callbacks forward to the ad and analytics helpers, pause
 * and resume the WebView, and stop and start cookie syncing.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook25571 extends SherlockActivity
{
	/**
	 * Static, so every instance of this activity shares one resolver.
	 */
	private static ThemeImageResolver resourceResolver = new ThemeImageResolver();
	WebView webView;
	int themeIndex = -1;
	private MenuItem refreshItem;
	private int pendingPage = -1;
	/**
	 * Set when the first load's progress reaches 100 after the spinner was shown. It is never set
	 * back to false in this class, so later loads and reloads show no spinner.
	 */
	boolean pageLoaded = false;
	/**
	 * True while a load is under 100 percent. onCreateOptionsMenu reads it so that a menu built in
	 * the middle of a load still shows the spinner.
	 */
	boolean progressVisible = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the automatic permission grant in
	 * ProgressChromeClient.
	 */
	boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;


	/**
	 * Calls a public no-argument WebView method by name through reflection. If the method can't be
	 * found or accessed, or it throws, the call is skipped without notice. onPause and onResume
	 * use it so the WebView follows the activity lifecycle.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			Method m = WebView.class.getMethod(name);
			m.invoke(webView);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalAccessException ignored) {
		} catch (InvocationTargetException ignored) {
		}
	}


	/**
	 * Returns false when any path part equals ".." after trimming, so an asset path can't climb
	 * out of its folder. Each segment is also split on backslashes: for "/a\..\b.html", the
	 * segment "a\..\b.html" yields "a", "..", "b.html" and fails, while "/sub/page.html" passes.
	 */
	private static boolean staysInPageFolder(String uri) {
		for (String segment : Uri.parse(uri).getPathSegments()) {
			for (String part : segment.split("[/\\\\]")) {
				if (part.trim().equals("..")) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * The null check covers progress callbacks that arrive before onCreateOptionsMenu has set
	 * refreshItem. progressVisible keeps the state so the menu can apply it later.
	 */
	protected final void showProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}


	protected final void hideProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
	}


	@Override
	public void onBackPressed() {
		// The ad hook runs before the default back handling, which may finish the activity.
		AdManager.onActivityBackPressed(this);
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook25571);

		Analytics.init(this);

		// themeIndex stays -1 until the first onCreate fills it from ThemeHelper.
		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeIndex(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setBackgroundImage(actionBar, false, resourceResolver.getImageResId(this, "list"));
	        ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}
		// Must run before onPause and onResume call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ProgressChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept in the app's own databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The plugin state is only set on Froyo or newer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads started by the page go to WebDownloadListener instead of the WebView.
		webView.setDownloadListener(new WebDownloadListener(this));

		String navTo = "";
		Intent intent = getIntent();
		if (intent != null) {
			navTo = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.NAVIGATION_PAGE");
		}
		if ((navTo != null) && (!navTo.equals("")) && staysInPageFolder("file:///android_asset/" + "Facebook25571" + navTo)) {
			String targetUri = "file:///android_asset/" + "Facebook25571" + navTo;
			webView.loadUrl(targetUri);
		} else {
			// Also reached when the extra contains a ".." part and is rejected.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Facebook25571_webview_content));
			}
		}

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);
		ActivityHooks.onCreate(this);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog id 0 is the shared CommonDialog, and onPrepareDialog refreshes it each time it is
		// shown.
		switch (id) {
			case 0:
				dialog = CommonDialog.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		ThemeHelper.inflateCommonMenu(menuInflater, menu);

		// Kept so that the progress callbacks can swap the refresh icon for a spinner.
		refreshItem = menu.findItem(R.id.refresh);
		if (progressVisible) {
			showProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
        AdManager.onActivityDestroy(this);
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal;

		// Back first walks the WebView history. Only when there is no history does the key reach
		// the activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			retVal = true;
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// Refresh reloads the current page. Other items go to ThemeHelper first and fall back to
		// the superclass only if ThemeHelper returns false.
		switch(item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			break;
		default:
			retVal = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected (item);
		}

		return retVal;
	}


	@Override
	protected void onPause() {
        // Ads pause before super.onPause, and the WebView and cookie syncing pause after it.
        // onResume runs the same steps in reverse order.
        AdManager.onActivityPause(this);
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 0:
				CommonDialog.prepare(dialog);
				break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        AdManager.onActivityResume(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView history is saved with the activity's own state. onCreate restores it when no
		// navigation extra is given.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}


	@Override
	protected void onStart() {
		super.onStart();

		AdManager.onActivityStart(this);

		// Reapplies the theme index chosen in onCreate each time the activity becomes visible.
		ThemeHelper.updateTheme(getSupportActionBar(), themeIndex);
		Analytics.activityStart(this, "Website");
	}


	@Override
	protected void onStop() {
		super.onStop();
        AdManager.onActivityStop(this);
		Analytics.activityStop(this);
	}


	// Shows a progress indicator while the page loads and uses the page title as the action bar title
	private class ProgressChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// First-load example: 10 flips progressVisible from false to true and shows the
			// spinner; 60 changes nothing; 100 flips it back, hides the spinner and sets
			// pageLoaded, after which every call returns at once. If the first call already
			// reports 100, nothing flips and pageLoaded stays false.
			boolean showProgress;
			if (pageLoaded) {
				return;
			}
			showProgress = progressVisible;
			progressVisible = (newProgress < 100);
			if (progressVisible != showProgress) {
				if (progressVisible) {
					Facebook25571.this.showProgress();
				} else {
					Facebook25571.this.hideProgress();
					pageLoaded = true;
				}
			}
		}
		
		@Override
		public void onReceivedTitle (WebView view, String title) {
			if (title != null) { 
				// Drops text from the first '(' onward, so "Radio Home (Live)" becomes "Radio
				// Home". A title that starts with '(' becomes empty.
				int parenPos = title.indexOf('(');
			    ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					if (parenPos != -1) {
						actionBar.setTitle(title.substring(0,parenPos).trim());
					} else {
						actionBar.setTitle(title);
					}
				}
			}
		}
		
		/**
		 * When geolocation is enabled, grants the origin's request without remembering it (retain
		 * is false). Otherwise the callback is never invoked.
		 */
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				callback.invoke(origin, true, false);
			}
		}
	}


	// Hands media and document links to other apps and loads other web links in place
	private class LinkWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}


		/**
		 * Always returns true, so the WebView never follows a link on its own. Web and file links
		 * either open in another app by type or are loaded here with loadUrl, and any other scheme
		 * goes to IntentUtils.openUri. Any exception is swallowed, leaving the page unchanged.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if ( 
						( url.startsWith("http:") ) ||
						( url.startsWith("https:") ) ||
						( url.startsWith("file:") )
						)
				{
					if (( url.indexOf(".mp3") > -1) || ( url.indexOf(".wav") > -1) || ( url.indexOf(".wma") > -1) ||
							( url.indexOf(".m3u") > -1) || ( url.indexOf(".pls") > -1) ||
							( url.indexOf(".aac") > -1) || ( url.indexOf(".ogg") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "audio/*");
					} else if (( url.indexOf(".mp4") > -1) || ( url.indexOf(".3gp") > -1) || ( url.indexOf(".avi") > -1) ||
							( url.indexOf(".flv") > -1) || ( url.indexOf(".mkv") > -1)
							|| ( url.indexOf(".wmv") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "video/*");
					} else if (( url.indexOf(".doc") > -1) || ( url.indexOf(".docx") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/msword");
					} else if (( url.indexOf(".pdf") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/pdf");
					} else if (( url.indexOf(".ppt") > -1) || ( url.indexOf(".pptx") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/vnd.ms-powerpoint");
					} else if (( url.indexOf(".xls") > -1) || ( url.indexOf(".xlsx") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/vnd.ms-excel");
					} else if (( url.indexOf(".zip") > -1) || ( url.indexOf(".rar") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/zip");
					} else if (( url.indexOf(".rtf") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "application/rtf");
					} else if (( url.indexOf(".gif") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "image/gif");
					} else if (( url.indexOf(".jpg") > -1) || ( url.indexOf(".jpeg") > -1) || ( url.indexOf(".jpe") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "image/jpeg");
					} else if (( url.indexOf(".png") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "image/png");
					} else if (( url.indexOf(".txt") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "text/plain");
					} else if (( url.indexOf(".mpg") > -1)|| ( url.indexOf(".mpeg") > -1) || ( url.indexOf(".mpe") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "video/mpeg");
					} else if (( url.indexOf(".qt") > -1) || ( url.indexOf(".mov") > -1)) {
						IntentUtils.openUriWithType(Facebook25571.this, Uri.parse(url), "video/quicktime");
					} else {
						// No listed extension was found, so the link stays inside this WebView.
						view.loadUrl(url);
					}
				} else IntentUtils.openUri(Facebook25571.this, Uri.parse(url));
			} catch(Exception e) {
			}
			return true;
		}
	}
    
}
