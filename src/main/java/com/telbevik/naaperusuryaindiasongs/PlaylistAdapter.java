package com.telbevik.naaperusuryaindiasongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a {@link Playlist}: title, description and, on the current item, the play state.<p>
 *
 * A tap on a row calls {@link OnTrackSelectedListener#onTrackSelected(int)}. A long-press opens
 * the row's context menu, which {@link OnTrackContextListener#onCreateTrackContextMenu} fills;
 * its items reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Told when a row is tapped */
	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	/** Fills the context menu of a long-pressed row */
	public interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * One row's views.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final ImageView indicator;
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			indicator = (ImageView)row.findViewById(R.id.row_indicator);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			// No activity registers the rows for a context menu, so each row does it here.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			if(position != RecyclerView.NO_POSITION) {
				selectedListener.onTrackSelected(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if(position != RecyclerView.NO_POSITION) {
				contextListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	/**
	 * @param playlist the rows; may be null (no rows)
	 * @param rowLayoutResId row layout with row_indicator, row_title and row_description
	 */
	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextListener contextListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist (or none).
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The item at position, null when out of range.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// A track without a title shows its uri
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		int icon = 0;
		if(playlist.isCurrentIndex(position)) {
			switch(playlist.playerState) {
			case Preparing:
			case Playing:
				icon = R.drawable.ic_play_arrow_black_24dp;
				break;
			case Paused:
				icon = R.drawable.ic_pause_black_24dp;
				break;
			default:
				break;
			}
		}
		holder.indicator.setImageResource(icon);
	}
}
