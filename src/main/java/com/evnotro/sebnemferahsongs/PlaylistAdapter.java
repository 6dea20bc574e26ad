/*
 * Binds each track of the current Playlist to a row showing its title and description, with the
 * title in bold when its position equals the playlist's current index. Taps and long presses on a
 * row go to the two listeners along with the row's adapter position, which is read when the event
 * fires rather than when the holder is made. updatePlaylist swaps in a new playlist and redraws
 * every row, and the list shows no rows while no playlist is set.
 */
package com.evnotro.sebnemferahsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold. A tap selects a track and a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and replaceable, and onBindViewHolder reads it directly, so assigning it without
     * updatePlaylist skips notifyDataSetChanged and rows already bound keep their old content.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also moves the bold title when the new playlist has a different
        // current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list instead of a NullPointerException, so
        // onBindViewHolder is never reached without a playlist.
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here, not in onBindViewHolder, so a recycled
        // holder does not collect extra listeners.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it stays right after items move; during a
                // layout change it can be RecyclerView.NO_POSITION (-1), and that value is passed
                // on as is.
                trackSelectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        // A null or empty description hides the view with GONE, so the row collapses to the title
        // alone.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
