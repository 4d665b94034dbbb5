/*
 * Background service that loads a saved cache map. It reads the private file named by the FILENAME
 * extra, parses it with AudioCacheMap.fromJson and broadcasts the map. A read or JSON failure
 * switches the action to ERROR.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Reads the cache map saved in FILENAME and broadcasts it as LOADED (extra AUDIO_CACHE), or ERROR.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME");
		Intent broadcast = new Intent("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.LOADED");
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			Streams.copy(openFileInput(filename), data);
			broadcast.putExtra("com.dalvitix.dev1.radio9jastar.extra.AUDIO_CACHE", AudioCacheMap.fromJson(data.toString("UTF-8")));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			broadcast.setAction("com.dalvitix.dev1.radio9jastar.AudioCacheLoader.broadcast.ERROR");
		}
		// Both outcomes carry the default category and the file name, so a receiver can tell which
		// file the answer is about.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev1.radio9jastar.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
