/*
 * Reads an email's recipient, subject and body from string resources through the application
 * context and passes them to IntentUtils.sendEmail. It then logs the send as an analytics event
 * with the recipient and subject, and records a feature use.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;
import android.content.res.Resources;

public class Email7139 {
	public Email7139() {
	}
    public void runIntent (Context context) {
        final Context appContext = context.getApplicationContext();
        final Resources resources = appContext.getResources();

        final String toAddress =resources.getString(R.string.Email7139_address);
        final String mailSubject = resources.getString(R.string.Email7139_subject);
        final String mailBody =resources.getString( R.string.Email7139_text);
        
        IntentUtils.sendEmail(context, toAddress, mailSubject, mailBody);
        
        Analytics.logEvent("Email", toAddress, mailSubject);
		Analytics.logFeature("Email");
    }
}
