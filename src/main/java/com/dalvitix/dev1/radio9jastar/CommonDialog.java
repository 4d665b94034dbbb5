/*
 * create builds the dialog with an OK button whose null listener only dismisses it. prepare then
 * sets the title, using the dialog's own context.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

// Dialog 0 of every screen: the app's name with an OK button.
public final class CommonDialog {
	private CommonDialog() {
	}

	public static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity).setPositiveButton(android.R.string.ok, null).create();
	}

	public static void prepare(Dialog dialog) {
		dialog.setTitle(dialog.getContext().getString(R.string.app_name));
	}
}
