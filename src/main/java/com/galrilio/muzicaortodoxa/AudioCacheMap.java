/*
 * Keeps one CacheItem per track URI and lets the cache services read and change entries by URI.
 * Setters create a missing entry on demand, while getters give defaults for an unknown URI without
 * adding it. Only setStatus notifies the listener. The JSON and Parcel forms write the same fields
 * in the same order. Neither form carries the listener, so a map rebuilt from either has none
 * until setListener is called.
 */
package com.galrilio.muzicaortodoxa;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track URI. It is handed between AudioCacheService, its loader and
 * its saver as a Parcelable, and saved as JSON. Downloads go to the app's folder in external
 * storage.
 */
public class AudioCacheMap implements PendingLoad, Parcelable {

	/** A map with no entries that AudioCacheService replaces before using. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so toJson and writeToParcel emit entries in the order they were
	 * first added, and the readers rebuild that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * Every setter goes through here, so setting any field of an unknown URI adds an entry with
	 * default values.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	@Override
	public CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI gets an empty path, so getDisplayName then gives an empty name.
		return item != null ? item.filePath : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		entry(uri).filePath = filePath;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		// Progress is set first, so a listener told of the new status already sees the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		// Only status changes reach the listener; changes to file path, progress and the cached
		// flag are silent.
		entry(uri).state = status;
		if (listener != null)
			listener.onCacheChanged(uri, status);
	}

	/** The file name the track is kept under. */
	@Override
	public String getDisplayName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI gets the shared empty entry, which is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ R.class.getPackage().getName() + "/cache/audio").getPath();
	}

	@Override
	public void setCached(String uri, boolean isCached) {
		entry(uri).cached = isCached;
	}

	/** The address's last segment, after its hash so that two tracks never share a file. */
	@Override
	public String resolvePath(String uri) {
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore, so "…/a b.mp3" gives "a_b.mp3". The path depends only on the URI and the
		// storage folder, never on the entries.
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values())
			array.put(new JSONObject().put("uri", item.uri).put("filePath", item.filePath)
					.put("cached", item.cached).put("state", item.state.name())
					.put("progress", item.progress));
		return array;
	}

	static AudioCacheMap fromJson(JSONArray array) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// entry() reuses an existing item, so a URI listed twice keeps the values of its later
			// occurrence.
			CacheItem item = map.entry(object.getString("uri"));
			item.filePath = object.getString("filePath");
			item.cached = object.getBoolean("cached");
			// valueOf throws IllegalArgumentException for an unknown state name.
			item.state = CacheState.valueOf(object.getString("state"));
			item.progress = object.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.filePath);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Fields are read in exactly the order writeToParcel wrote them: URI, path, cached as
			// 0 or 1, state name, progress.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.cached = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
