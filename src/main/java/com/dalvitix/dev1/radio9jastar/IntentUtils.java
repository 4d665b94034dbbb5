/*
 * Builds VIEW and SENDTO intents and starts them from any context, all through start, which adds
 * the new-task flag when the context is not an activity, as the platform requires outside an
 * activity.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Hands addresses and e-mails to other apps.
public final class IntentUtils {
	private IntentUtils() {
	}

	public static void openUri(Context context, Uri uri) {
		start(context, new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void openUriWithType(Context context, Uri uri, String type) {
		// setDataAndType is needed because setType alone clears the data and setData alone clears
		// the type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		start(context, intent);
	}

	public static void sendEmail(Context context, String address, String subject, String body) {
		// The mailto address names the recipient for apps reading the data, and EXTRA_EMAIL
		// repeats it for apps reading extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(context, intent);
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// When no app handles the intent, startActivity's ActivityNotFoundException reaches the
		// caller.
		context.startActivity(intent);
	}
}
