package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a row per episode of a playlist: title, date, duration, and its cache or playback state.
 * The playlist's current episode is shown activated. A tap opens the episode and a long press
 * its context menu, both through the listeners.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.ViewHolder> {

    /**
     * Receives a row tap. The position is RecyclerView.NO_POSITION (-1) if the row is no longer
     * bound to an item.
     */
    public interface DownloadButtonListener {
        void onEpisodeClick(int position);
    }

    public interface CreateEpisodeContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;

    private final DownloadButtonListener clickListener;

    private final CreateEpisodeContextMenuListener contextMenuListener;

    private Playlist playlist;

    private CacheStatusProvider cacheStatusProvider;

    public PodcastListAdapter(Context context, DownloadButtonListener clickListener,
            CreateEpisodeContextMenuListener contextMenuListener, Playlist playlist,
            CacheStatusProvider cacheStatusProvider) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStatusProvider = cacheStatusProvider;
    }

    /**
     * Rebinds every row, because the whole list may have changed. A null playlist shows an empty
     * list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null is allowed. Rows then take their state only from the playlist's playback state.
     */
    public void setCacheStatusProvider(CacheStatusProvider cacheStatusProvider) {
        this.cacheStatusProvider = cacheStatusProvider;
        notifyDataSetChanged();
    }

    /**
     * Returns the episode at the position, or null if there is none.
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
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.podcast_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no playlist, or past its end, the row keeps whatever it was last bound to.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.titleView.setText(item.title);
        holder.dateView.setText(formatDate(item.pubDate));
        // A duration of zero or less leaves the field empty.
        holder.durationView.setText(item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "");

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);

        // The cache knows downloads and playback; without a cache entry, the playlist's own
        // playback state marks the current episode.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheStatusProvider != null) {
            state = cacheStatusProvider.getState(item.uri);
        }
        // Only a cache state of NONE is replaced here. Any playback state other than Playing or
        // Paused leaves it NONE.
        if (state == CacheItem.CacheState.NONE && current) {
            if (playlist.state == AudioService.PlaybackState.Playing) {
                state = CacheItem.CacheState.PLAYING;
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                state = CacheItem.CacheState.PAUSED;
            }
        }
        // As on the episode screen, NONE, STOPPED and READY show no label.
        if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED
                && state != CacheItem.CacheState.READY) {
            holder.statusView.setText(state.getLabel(context));
        } else {
            holder.statusView.setText("");
        }
    }

    /**
     * Formats an RSS date as a short date. A date the parser cannot read is shown as it is.
     */
    private String formatDate(String pubDate) {
        // Null and empty dates give an empty string without reaching the parser.
        if (pubDate == null || pubDate.length() == 0) {
            return "";
        }
        Date date = DateParser.parse(pubDate);
        if (date == null) {
            return pubDate;
        }
        // FORMAT_ABBREV_ALL shortens month and weekday names in the device's locale.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * A row, which forwards its taps and context menu with the position it is bound to.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView durationView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.episode_title);
            dateView = itemView.findViewById(R.id.episode_date);
            durationView = itemView.findViewById(R.id.episode_duration);
            statusView = itemView.findViewById(R.id.episode_status);
            itemView.setOnClickListener(this);
            // This also makes the row long-clickable: a long press opens the context menu, whose
            // choice goes to the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place after inserts or moves. It is
            // NO_POSITION (-1) while the row is being removed.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position rule as onClick, so the menu may get -1 for a row that is
            // leaving.
            contextMenuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
