/*
 * Binds each track of a playlist to a row inflated from the given layout, showing its title and
 * description, with the current track's title in bold. A tap passes the row's position to the
 * click listener. A long press first lets the context-menu listener add its items, then appends
 * play, pause and stop, and download actions, each with the row position as its item id.
 * setPlaylist swaps the playlist, and a null playlist shows no rows.
 */
package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the count is 0 and no rows are bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the bold title moves to the new current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null for a null playlist or an out-of-range position.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is not checked here: with a null playlist the count is 0, so no row reaches
        // this point.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both cases are set, because rows are recycled and a bold title from an earlier binding
        // would otherwise remain.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while a row is being removed, and it is
            // passed on as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        // the screen adds its items (groups 1-6), then the playback and cache items of the track (groups 11-19)
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's listener runs before the position check, so it also sees invalid
            // positions.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            if (playlist == null || !playlist.isValidIndex(position)) {
                return;
            }
            // The group tells the action and the item id carries the row position. A current,
            // downloadable track gets eight items: play, pause, stop and the five cache actions,
            // in the order they are added.
            menu.add(14, position, 0, R.string.track_menu_play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.track_menu_pause);
                menu.add(17, position, 0, R.string.track_menu_stop);
            }
            // The download, cancel, clear and delete actions appear only for tracks that can be
            // downloaded.
            if (playlist.getItem(position).isDownloadable()) {
                menu.add(11, position, 0, R.string.track_menu_download_and_play);
                menu.add(12, position, 0, R.string.track_menu_download);
                menu.add(13, position, 0, R.string.track_menu_cancel_download);
                menu.add(18, position, 0, R.string.track_menu_clear);
                menu.add(19, position, 0, R.string.track_menu_delete);
            }
        }
    }
}
