/*
 * List adapter over a Playlist that inflates rows from the given layout, which must contain text1
 * and text2 views. Swapping the playlist later redraws the list.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title in text1 (bold for the current track) and
 * the description in text2.
 */
public class AudioListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// With no playlist the count is 0, so getView is never asked for a row.
		return playlist != null ? playlist.size() : 0;
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old contents, so every field is set again below, including the
		// typeface.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = playlist.getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		// An item without a title shows its address instead.
		title.setText(item.getTitle() != null ? item.getTitle() : item.getUri());
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
