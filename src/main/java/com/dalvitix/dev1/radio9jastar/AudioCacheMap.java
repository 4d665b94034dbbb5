/*
 * Holds the per-address cache entries behind CacheStore and reports status changes to one
 * listener. Setters create an entry on first use. Getters fall back to a fresh empty CacheItem
 * without storing it, so reading never adds entries. The JSON text made by toJson serves both for
 * saving to a file and as the only parcel payload, and fromJson rebuilds the map from it.
 */
package com.dalvitix.dev1.radio9jastar;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries by download address. Files go to the app's folder on external storage, named
 * after the address'"'"'s hash and last path segment. A status change is reported to the listener.
 * The map is parcelled and saved as JSON: {"address": {"path", "size", "status", "cached"}}.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Returns the stored entry, creating a default one (no path, size 0, NONE, not cached) on
	 * first use.
	 */
	private CacheItem entry(String path) {
		CacheItem item = items.get(path);
		if (item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}

	public CacheItem getItem(String path) {
		CacheItem item = items.get(path);
		// For a missing address the new empty item is not stored, so changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvitix.dev1.radio9jastar/cache").getPath();
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public void setSize(String path, int size) {
		entry(path).size = size;
	}

	public void setItem(String path, int size, CacheStatus status) {
		setSize(path, size);
		setStatus(path, status);
	}

	public void setStatus(String path, CacheStatus status) {
		CacheItem item = entry(path);
		// Only real changes are reported. Setting the status an entry already has is silent, and a
		// new entry starts at NONE, so setting NONE on it is silent too.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(path, status);
		}
	}

	public void setPath(String path, String targetPath) {
		entry(path).filePath = targetPath;
	}

	public void setCached(String path, boolean cached) {
		entry(path).cached = cached;
	}

	public boolean contains(String path) {
		return items.containsKey(path);
	}

	public boolean isCached(String path) {
		return getItem(path).cached;
	}

	public CacheStatus getStatus(String path) {
		return getItem(path).status;
	}

	public String getFilePath(String path) {
		String filePath = getItem(path).filePath;
		// With no stored path, the file is looked for at the default target path in the cache
		// folder.
		return filePath != null ? filePath : getTargetPath(path);
	}

	public String getFileName(String downloadUrl) {
		String name = Uri.parse(downloadUrl).getLastPathSegment();
		// The hex hash of the whole address keeps apart names whose addresses end alike. For
		// example, a hash of 255 and the segment show.mp3 give ff_show.mp3. An address with no
		// path segment ends in audio.
		return Integer.toHexString(downloadUrl.hashCode()) + "_" + (name != null ? name : "audio");
	}

	public String getTargetPath(String path) {
		return new File(getCacheDirPath(), getFileName(path)).getPath();
	}

	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("path", item.filePath).put("size", item.size)
					.put("status", item.status.name()).put("cached", item.cached));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = map.entry(key);
			// JSONObject.put with a null value drops the key, so toJson omits the path key when
			// filePath is null. isNull is also true for a missing key, which restores the null.
			item.filePath = value.isNull("path") ? null : value.getString("path");
			item.size = value.getInt("size");
			// A status name that is not a CacheStatus constant throws IllegalArgumentException
			// from valueOf. A missing size, status or cached key throws JSONException.
			item.status = CacheStatus.valueOf(value.getString("status"));
			item.cached = value.getBoolean("cached");
		}
		return map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeString(toJson());
		} catch (JSONException e) {
			// The failure is rethrown unchecked because writeToParcel cannot declare
			// JSONException.
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
