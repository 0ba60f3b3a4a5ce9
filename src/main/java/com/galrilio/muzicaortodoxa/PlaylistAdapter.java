package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Shows a playlist's tracks in a station's row layout: the title in text1, the description in
 * text2 (saying whether the track is in the audio cache), and the current track on a highlighted
 * row.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final Context context;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, including the current-row highlight.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the ID, so IDs follow the playlist order and change when the playlist is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		// Whether a track is cached is decided by whether the file resolvePath names exists on
		// disk, not by a cache entry's state.
		if (item != null) {
			title.setText(item.getTitle());
			// A track kept in the audio cache says so after its description.
			if (item.isCacheable() && new File(AudioCacheMap.EMPTY.resolvePath(item.getUri())).exists())
				description.setText(context.getString(R.string.cached_description, item.getDescription()));
			else
				description.setText(item.getDescription());
		}
		// Set on every row, reused ones included, so a highlight does not stay on a row that is no
		// longer current.
		row.setBackgroundColor(playlist.isCurrent(position)
				? context.getResources().getColor(R.color.row_current) : Color.TRANSPARENT);
		return row;
	}
}
