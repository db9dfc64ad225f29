/*
 * Binds each playlist position to a two-line row of title and description, and marks the row at
 * the playlist's current index as activated. Taps and context-menu requests go to the two
 * callbacks with the row's adapter position. The playlist is read at bind time, and only
 * setPlaylist triggers a redraw here. A caller that changes the current index of the same playlist
 * therefore has to notify the adapter itself.
 */
package com.alromex.songandlrics.wahyudev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one activated. A tap selects a track, a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuBuilder {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuBuilder menuBuilder, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never asked to bind one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        view.setBackgroundResource(R.drawable.track_background);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // getCurrentIndex gives -1 for an out-of-range index, and then no row is activated.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title, description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
            // being updated, and that value is passed on unchanged; onCreateContextMenu below does
            // the same.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuBuilder.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
