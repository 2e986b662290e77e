package com.cyleVan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description. The current track
 * is marked (bold title, activated row). A tap selects a track; a long press opens the track's
 * context menu, which the context menu listener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    /**
     * @param rowLayoutId Row layout holding the TextViews R.id.title and R.id.description.
     */
    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist (or the newer copy of the same one).
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(rowLayoutId, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        boolean isCurrent = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(isCurrent);
        if (holder.titleView != null)
        {
            holder.titleView.setText(item != null ? item.title : "");
            holder.titleView.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionView != null)
        {
            String description = item != null ? item.description : null;
            if (description != null && description.length() > 0)
            {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.descriptionView.setText("");
                holder.descriptionView.setVisibility(View.GONE);
            }
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // This also makes the row long-clickable; a long press opens the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // NO_POSITION (-1) while the row is being removed; the listener ignores it.
            if (selectedListener != null)
                selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
