/*
 * Resolves the launcher intent through the package manager as the system would, builds the
 * activity it names under Robolectric, and prints and counts the rows its list shows; other tests
 * reuse launch() to start from this screen.
 */
package com.dalvitix.dev1.radio9jastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: the activity that the launcher intent resolves to, and prints
 * what its screen shows. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	static Activity launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
		ResolveInfo info = Host.app().getPackageManager().resolveActivity(launcher, 0);
		assertNotNull("no launcher activity", info);
		// Making the intent explicit with the resolved component hands the activity the same
		// intent a launcher tap would.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass throws if the resolved class is not an Activity, so a wrong manifest entry
		// fails here.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume, so its list is filled before
		// it is returned.
		return Robolectric.buildActivity(type, launcher).setup().get();
	}

	@Test
	public void launcherShowsTheFiveFeatures() throws Exception {
		Activity activity = launch();
		ListView list = activity.findViewById(android.R.id.list);
		System.out.println("Screen: " + activity.getTitle());
		// The rows are printed before the count is checked, so the output still shows them when
		// the assertion fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("  " + list.getAdapter().getItem(i));
		assertEquals(5, list.getAdapter().getCount());
	}
}
