/*
 * Feeds a RecyclerView from a Playlist. onCreateViewHolder inflates a row and wires its tap and
 * long press to the two listeners. onBindViewHolder fills the row's title and state from the
 * playlist. getItemCount reports zero while playlist is null, so no row is bound until one is set.
 * setPlaylist swaps the data and redraws every row.
 */
package com.renvafen.ilbas2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the player's state on the current
 * track. A tap plays the track; a long press opens its context menu.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

    /**
     * Receives the row's adapter position at the moment of the tap, which can be
     * RecyclerView.NO_POSITION (-1) if the row is being removed.
     */
    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            state = (TextView) view.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it; assigning it directly skips the
     * notifyDataSetChanged redraw.
     */
    Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind. They read getAdapterPosition
        // when the event fires, so a recycled holder reports the row it shows now.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.buildTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Each branch below sets a value on every bind, because recycled holders still carry the
        // bold or visible state of a row shown earlier.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row with a non-null playerState shows that state's name(), for example
        // "PLAYING"; every other row gets "".
        holder.state.setText(current && playlist.playerState != null ? playlist.playerState.name() : "");
        // An empty state view is GONE rather than blank, so the row takes no space for it.
        holder.state.setVisibility(holder.state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
