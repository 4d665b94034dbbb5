/*
 * Background service that saves a cache map. It writes the JSON of the AUDIO_CACHE map as UTF-8 to
 * the private file named by FILENAME, replacing the file's old content, then broadcasts SAVED or
 * ERROR with the file name.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache map it is given (AUDIO_CACHE) to FILENAME in the app's files, then broadcasts SAVED or ERROR.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.dalvitix.dev1.radio9jastar.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			// The finally block closes the stream even when the write fails; a failed close also
			// turns the result into ERROR.
			try {
				out.write(map.toJson().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dalvitix.dev1.radio9jastar.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
