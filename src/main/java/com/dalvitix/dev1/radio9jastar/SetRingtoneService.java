/*
 * Handles each request on IntentService's worker thread: it opens the track as an asset or a file,
 * picks the target folder from the sound type, fills the MediaStore columns, copies the bytes,
 * registers the copy and makes it the default. From API level Q the MediaStore row is inserted
 * first and the bytes go through its output stream; earlier levels write a file in the public
 * folder and insert the row afterwards with that path. Any IOException or runtime error turns the
 * reply into ERROR carrying the exception's message, and exactly one broadcast leaves either way.
 */
package com.dalvitix.dev1.radio9jastar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (AUDIO_ITEM, an asset of AUDIO_FOLDER or a file) as the default sound of
 * RINGTONE_TYPE: it copies the track into MediaStore, in the shared ringtones, notifications or
 * alarms folder, sets the copy as that default and broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.dalvitix.dev1.radio9jastar.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type, the ringtone is set.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The reply starts as RINGTONE_SET; the catch only swaps its action.
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Without AUDIO_ITEM, item is null and the NullPointerException here becomes an ERROR
			// reply.
			String uri = item.getUri();
			InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri)
					: new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
			String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The last path segment becomes the copy's name, so the copy keeps the track's file
			// name and extension, which also yields its MIME type, with audio/mpeg when none is
			// known.
			String name = new File(uri).getName();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Exactly one of the three flags is true, matching the chosen type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri ringtone = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage takes the file through MediaStore, in the folder of the sound's type.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				ringtone = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(ringtone);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
				// Creates the public folder when it is missing.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			Streams.copy(in, out);
			// Before Q the row is added only once the file is written, under the content URI for
			// its path.
			if (ringtone == null)
				ringtone = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
			// Needs the permission to write system settings; without it the SecurityException
			// becomes an ERROR reply.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
		} catch (IOException | RuntimeException e) {
			result.setAction(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
