/*
 * Binds a Playlist to a RecyclerView: each row shows the track title, an optional description, and
 * a play or pause icon on the current track while the player is not stopped. Rows are inflated
 * from the layout id given at construction, so one adapter can serve different screens. Clicks and
 * context-menu requests pass only the adapter position to the listeners, which can map it back to
 * a track through getItem.
 */
package net.obnetec.music.rap.Instrumental;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a player screen: one row per AudioItem of the playlist. Taps and long-press
 * context menus go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Each holder registers itself for clicks and long-press menus on its row view, so listeners
     * are wired once per inflated row, not on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;
        final ImageView nowPlayingIndicator;
        private final PlaylistItemListener itemListener;
        private final ContextMenuListener menuListener;

        public ViewHolder(View itemView, PlaylistItemListener itemListener, ContextMenuListener menuListener) {
            super(itemView);
            this.itemListener = itemListener;
            this.menuListener = menuListener;
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            nowPlayingIndicator = (ImageView) itemView.findViewById(R.id.now_playing_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed or
            // the data was just replaced; getItem checks any index against the playlist before
            // use.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null, which shows an empty list; setPlaylist swaps it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any track or the current index may have changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // onBindViewHolder is only called for positions below this count, so it uses playlist
        // without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new ViewHolder(row, itemListener, menuListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        String title = item.title;
        if (TextUtils.isEmpty(title)) {
            // Untitled tracks show the URI's last segment, for example track1.mp3 for a URI ending
            // in /beats/track1.mp3.
            title = Uri.parse(item.uri).getLastPathSegment();
        }
        holder.titleText.setText(title);

        holder.descriptionText.setText(item.description);
        // An empty description is hidden so the row shrinks to the title alone.
        holder.descriptionText.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        AudioService.PlaybackState state = playlist.playerState;
        // Only the current row shows the icon, and only while the player is not stopped: Paused
        // shows the pause icon, any other state the play icon. Every other row hides it, which
        // also clears an icon left on a recycled row.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.nowPlayingIndicator.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.nowPlayingIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlayingIndicator.setVisibility(View.GONE);
        }
    }
}
