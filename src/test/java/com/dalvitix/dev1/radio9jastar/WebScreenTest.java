/*
 * Checks the two web screens, Facebook25571 and Html22291, through their shadow WebViews: the page
 * each loads, how its WebViewClient sends links to other apps by type or loads them in place, the
 * title, refresh and back. It also checks the launcher's e-mail row and the action bar background
 * and title shared by all four screens. open() builds each screen from an explicit intent, so the
 * extra key here must match the one the screens read.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

// The two web screens, the e-mail action, and the helpers all screens share.
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
	@Before
	public void setUp() {
		Host.setUp();
	}

	static <T extends Activity> T open(Class<T> type, String page) {
		Intent intent = new Intent(Host.app(), type);
		// A null page leaves the extra out, and the screen loads its default page.
		if (page != null)
			intent.putExtra("com.dalvitix.dev1.radio9jastar.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static WebView web(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	@Test
	public void eachScreenOpensItsPage() throws Exception {
		assertEquals("http://page.facebook25571.example:8765/", shadowOf(web(open(Facebook25571.class, null))).getLastLoadedUrl());
		assertEquals("file:///android_asset/Html22291/index.html", shadowOf(web(open(Html22291.class, null))).getLastLoadedUrl());
		assertEquals("file:///android_asset/Html22291/shows.html", shadowOf(web(open(Html22291.class, "/shows.html"))).getLastLoadedUrl());
		// A page that climbs out of the asset folder with .. falls back to index.html.
		assertEquals("file:///android_asset/Html22291/index.html", shadowOf(web(open(Html22291.class, "/../secret.html"))).getLastLoadedUrl());
		try (InputStream page = Host.app().getAssets().open("Html22291/index.html")) {
			// The \A delimiter makes the whole stream one token, so the entire page is searched.
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<title>Archive (Radio 9ja Star)</title>"));
		}
	}

	@Test
	public void titleRefreshAndBack() throws Exception {
		Html22291 activity = open(Html22291.class, null);
		WebView webView = web(activity);
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Shows (12)");
		// The received title "Shows (12)" is shown as "Shows", without the bracketed count.
		assertEquals("Shows", activity.getSupportActionBar().getTitle());
		Host.select(activity, Host.optionsMenu(activity), R.id.refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		shadowOf(webView).setCanGoBack(true);
		// Once the WebView has history, back steps through that history and the activity stays
		// open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void linksGoToOtherAppsOrLoadInPlace() {
		Facebook25571 activity = open(Facebook25571.class, null);
		WebView webView = web(activity);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://x.example/show.mp3"));
		Intent audio = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/*", audio.getType());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://x.example/notes.pdf");
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:radio@example.com");
		assertEquals(Uri.parse("mailto:radio@example.com"), shadowOf(activity).getNextStartedActivity().getData());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://x.example/news");
		// A plain page link loads in the same view instead of leaving the app.
		assertEquals("http://x.example/news", shadowOf(webView).getLastLoadedUrl());
		// Downloads go to another app, with the mime type the listener was given.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://x.example/f.zip", "", "", "application/zip", 10);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("http://x.example/f.zip"), download.getData());
		assertEquals("application/zip", download.getType());
		for (Activity screen : new Activity[] { activity, open(Html22291.class, null) }) {
			WebView view = web(screen);
			// On both screens, a path with no known extension stays in the view, while a .ppt goes
			// out with its mime type.
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://x.example/library/shows");
			assertEquals("http://x.example/library/shows", shadowOf(view).getLastLoadedUrl());
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://x.example/deck.ppt");
			assertEquals("application/vnd.ms-powerpoint", shadowOf(screen).getNextStartedActivity().getType());
		}
	}

	@Test
	public void emailFromTheLauncherComposesTheMessage() throws Exception {
		Activity launcher = StartAppTest.launch();
		// The fifth row (index 4) is the e-mail action.
		shadowOf((android.widget.ListView) launcher.findViewById(android.R.id.list)).performItemClick(4);
		Intent email = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals(Uri.parse("mailto:radio@example.com"), email.getData());
		assertArrayEquals(new String[] { "radio@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello from a listener", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I am listening to your station.", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void everyScreenGetsTheListImageAndTheTheme() {
		for (Activity activity : new Activity[] { open(Facebook25571.class, null), open(Html22291.class, null),
				Robolectric.buildActivity(Radio22709.class).setup().get(), Robolectric.buildActivity(Radio33301.class).setup().get() }) {
			View container = activity.getWindow().getDecorView()
					.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
			// The action bar container's background is read by reflection.
			BitmapDrawable background = ReflectionHelpers.getField(container, "mBackground");
			// The top-left pixel must equal this ARGB value, so the themed bitmap is in place on
			// every screen.
			assertEquals(0xFF37474F, background.getBitmap().getPixel(0, 0));
			// The action bar's title must equal the activity's own title.
			assertEquals(activity.getTitle(), activity.getActionBar().getTitle());
		}
	}
}
