/*
 * Binds a Playlist to a RecyclerView with one row per track, taking the row count from the
 * playlist's size. Each TrackHolder registers itself as its row's click and context-menu listener
 * and forwards the row's adapter position to the two listener interfaces, which decide what
 * selection does and what the menu holds.
 */
package com.jaldavio.babysleeplullabymusic;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description, and the current track is
 * marked. A tap selects a track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater			inflater;
	private final OnTrackClickListener		clickListener;
	private final OnTrackContextListener	contextListener;
	Playlist								playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	/**
	 * Redraws every row. This is also needed after the current index changes, because the bold and
	 * activated marks are set only during binding.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows.
		return this.playlist != null ? this.playlist.getSize() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(this.inflater.inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = this.playlist.getItemAt(position);
		// Only the row equal to currentIndex is marked, so a current index of -1 marks none.
		boolean current = position == this.playlist.getCurrentIndex();

		holder.titleView.setText(item.title);
		// The typeface and the activated state are set in both directions because holders are
		// recycled. Without that, a reused row would keep the marking from its previous track.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item.description);
		holder.itemView.setActivated(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView	titleView;
		final TextView	descriptionView;

		TrackHolder(View view) {
			super(view);
			this.titleView = view.findViewById(R.id.item_title);
			this.descriptionView = view.findViewById(R.id.item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
			// changing, and the listener receives that value as it is.
			PlaylistAdapter.this.clickListener.onTrackSelected(this.getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			PlaylistAdapter.this.contextListener.onCreateTrackContextMenu(menu, this.getAdapterPosition());
		}
	}
}
