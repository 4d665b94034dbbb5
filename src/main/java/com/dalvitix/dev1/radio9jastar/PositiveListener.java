/*
 * Routes the OK button to CancelListener's onCancel, so both ways of closing run the same cleanup.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.DialogInterface;

// OK on the track info dialog does what cancelling it does.
class PositiveListener extends CancelListener implements DialogInterface.OnClickListener {
	PositiveListener(Radio22709 activity) {
		super(activity);
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		onCancel(dialogInterface);
	}
}
