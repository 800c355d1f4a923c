/*
 * Feeds a RecyclerView with song cells built from a list of SongItem, where a null entry, or any
 * position past the end of the list, is shown as a load-more footer row instead of a song. The
 * constructor attaches a scroll listener to a grid layout manager. That listener calls the
 * last-item callback when the final row is visible, and calls the load-more callback once the last
 * visible position comes within five rows of the end. The loading flag blocks repeat load-more
 * calls until DoneLoading clears it. BindSongItem copies each song's fields into view tags on the
 * cell, so the preview and add-song click handlers receive the whole cell and read the song from
 * it.
 */
package com.teltalin.teltalin;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class TabletStoreAdapter extends RecyclerView.Adapter<TabletStoreAdapter.ViewHolder> {

    /**
     * The same callback shape serves both the load-more trigger and the last-item-visible trigger.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;
        View PinkCorner;

        ImageView ivBanner;
        TextView tvItemSongTabletStoreArtist;
        TextView tvItemSongTabletStoreSongName;

        ImageView btnPreview;
        ImageView btnAddSong;
        TextView tvSongTagLabel;


        /**
         * A TextView root is treated as the footer row: no child lookups or click listeners are
         * set up for it.
         */
        public ViewHolder(View v) {
            super(v);
            mainView = v;
            if (v instanceof TextView)
                return;
            this.ivBanner = (ImageView) mainView.findViewById(R.id.img_song_banner);

            this.btnPreview = (ImageView) mainView.findViewById(R.id.img_btn_preview);
            this.btnAddSong = (ImageView) mainView.findViewById(R.id.img_btn_add_song);
            this.tvItemSongTabletStoreArtist = (TextView) mainView.findViewById(R.id.text_song_artist);
            this.tvItemSongTabletStoreSongName = (TextView) mainView.findViewById(R.id.text_song_title);
            this.tvSongTagLabel = (TextView) mainView.findViewById(R.id.txt_song_tag);
            this.PinkCorner = mainView.findViewById(R.id.pink_corner);

            // The handlers pass the cell (mainView), not the tapped button, so the receiver can
            // read the song's tags. They read the adapter's listener fields at click time, so
            // setters called after the holders are created still take effect.
            btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPreviewSongListener != null)
                        onPreviewSongListener.onClick(mainView);
                }
            });

            btnAddSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddSongListener != null)
                        onAddSongListener.onClick(mainView);
                }
            });

            // Tapping the banner image does the same as tapping the preview button.
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPreviewSongListener != null)
                        onPreviewSongListener.onClick(mainView);
                }
            });

        }

        /**
         * A null item is only valid for a holder built on a TextView, since the footer text is
         * written by casting mainView.
         */
        public void BindSongItem(SongItem item) {
            if (item == null) {
                ((TextView) mainView).setText(R.string.string_tablet_load_more);
                return;
            }

            // All tags except SONG_REWARD are stored as strings. For example, id_int 42 becomes
            // "42" and isStore true becomes "1". complexity_jsarr must be non-null because
            // toString is called on it directly.
            this.mainView.setTag(R.id.ID, String.valueOf(item.id_int));
            this.mainView.setTag(R.id.SONG_COMPLEXITY_JS_ARR, item.complexity_jsarr.toString());
            this.mainView.setTag(R.id.SONG_COMPLEXITY_DEFAULT, item.complexityDefault_string);
            this.mainView.setTag(R.id.SONG_NAME, item.artist_string + " - " + item.name_string);
            this.mainView.setTag(R.id.SONG_URL, item.songUrl);
            this.mainView.setTag(R.id.SONG_SONG_NAME, item.name_string);
            this.mainView.setTag(R.id.SONG_ARTIST_NAME, item.artist_string);
            this.mainView.setTag(R.id.SONG_IMAGE, item.pictureUrl_string);
            this.mainView.setTag(R.id.SONG_NOTIF, item.songNotif_string);
            this.mainView.setTag(R.id.SONG_PRICE, String.valueOf(item.songPrice_double));
            this.mainView.setTag(R.id.SONG_REWARD, item.songReward);
            this.mainView.setTag(R.id.IS_STORE, item.isStore ? "1" : "0");
            this.mainView.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(item.purchaseStatus_int));
            this.mainView.setTag(R.id.SONG_KEY, item.key_string);
            this.mainView.setTag(R.id.SONG_LENGTH, item.songLength_string);

            // User progress falls back to an empty JSON array string when it is null or when
            // converting it throws.
            try {
                if (item.userProgress_jsarr != null)
                    this.mainView.setTag(R.id.SONG_USER_PROGRESS, item.userProgress_jsarr.toString());
                else
                    this.mainView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                this.mainView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }

            // Holders are reused, so the pink corner is hidden and the old bitmap is cleared;
            // otherwise the previous song's picture stays visible until Picasso finishes loading
            // the new one.
            PinkCorner.setVisibility(View.INVISIBLE);
            this.ivBanner.setImageBitmap(null);
            this.tvItemSongTabletStoreArtist.setText(item.artist_string);
            this.tvItemSongTabletStoreSongName.setText(item.name_string);

            // The stored picture URL is converted to its big-image form before loading; the
            // SONG_IMAGE tag keeps the unconverted URL.
            String imageUrl = TeltaLin_App.ImageUrlToBigImageUrl(item.pictureUrl_string);
            Picasso.with(this.mainView.getContext()).load(imageUrl).into(this.ivBanner);
        }

        public void Recycled() {
        }
    }

    /**
     * Load-more fires when the item count is at most the last visible position plus this value.
     * With 20 items and last visible position 15, 20 <= 20 fires.
     */
    private int visibleThreshold = 5;
    /**
     * Set true right after load-more is requested and cleared only by DoneLoading, so at most one
     * request is outstanding.
     */
    private boolean loading;


    /**
     * Returned by getItemViewType and used by onCreateViewHolder to choose the footer or the song
     * layout.
     */
    public static final int ADAPTER_LOADMORE = 0,ADAPTER_ITEM = 1;

    /**
     * When true, song cells wrap their width and fill the parent's height, for a
     * sideways-scrolling list.
     */
    private boolean mHorizontal;

    private OnLoadMoreListener onLoadMoreListener;
    private OnLoadMoreListener onLastItemVisible;
    private View.OnClickListener onPreviewSongListener;
    private View.OnClickListener onAddSongListener;
    ArrayList<SongItem> mDataset;

    /**
     * The list's elements are copied into the adapter's own ArrayList. The scroll listener is
     * attached only for a GridLayoutManager, and clearOnScrollListeners first removes every other
     * scroll listener already on that RecyclerView.
     */
    public TabletStoreAdapter(List<SongItem> list, RecyclerView view, boolean horizontal) {
        mDataset = new ArrayList<>();
        this.mHorizontal = horizontal;
        mDataset.clear();
        mDataset.addAll(list);
        final GridLayoutManager layoutManager;
        if (view.getLayoutManager() instanceof GridLayoutManager) {
            layoutManager = ((GridLayoutManager) view.getLayoutManager());
            view.clearOnScrollListeners();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);


                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager
                            .findLastVisibleItemPosition();
                    // This check is not guarded by the loading flag, so onLastItemVisible is
                    // called on every scroll event while the last row is on screen.
                    if (totalItemCount <= (lastVisibleItem + 1)) {
                        if (onLastItemVisible != null)
                            onLastItemVisible.onLoadMore();
                    }
                    if (!loading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Near the end of the list

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });

        }


    }

    /**
     * Written only by the scroll listener on each scroll event.
     */
    private int lastVisibleItem, totalItemCount;

    public void setOnAddSongListener(View.OnClickListener onAddSongListener) {
        this.onAddSongListener = onAddSongListener;
    }

    public void setOnPreviewSongListener(View.OnClickListener onPreviewSongListener) {
        this.onPreviewSongListener = onPreviewSongListener;
    }

    /**
     * Reports only whether a load-more callback is registered, not whether loading is in progress.
     */
    public boolean HasLoadMore() {
        return onLoadMoreListener != null;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        Log.i("loadMoreListneer", String.valueOf(onLoadMoreListener != null));
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setOnLastItemVisible(OnLoadMoreListener onLastItemVisible) {
        this.onLastItemVisible = onLastItemVisible;
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the list or a null entry yields the footer type; every other position is
        // a song item.
        return mDataset.size() <= position ? ADAPTER_LOADMORE : mDataset.get(position) != null ? ADAPTER_ITEM : ADAPTER_LOADMORE;
    }

    public void DoneLoading() {
        loading = false;
    }


    /**
     * Removes the last entry only when it is a null footer; an empty list or a trailing song
     * leaves the list unchanged.
     */
    public void TryRemoveFooter() {
        if (mDataset.size() <= 0) return;
        int pos = mDataset.size() - 1;
        SongItem item = mDataset.get(pos);
        if (item != null) return;
        mDataset.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Removes the first song whose id matches. If none matches, the loop ends with pos equal to
     * the size, and the guard below skips the removal.
     */
    public void RemoveItem(int id) {
        int pos = 0;
        for (pos = 0; pos < mDataset.size(); pos++) {
            SongItem item = mDataset.get(pos);
            if (item != null && item.id_int == id) {
                break;
            }
        }

        // Remove item
        if (pos < mDataset.size()) {
            mDataset.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Appends without removing an existing null footer, then rebinds every row.
     */
    public void addItems(List<SongItem> items) {
        mDataset.addAll(items);
        notifyDataSetChanged();
    }


    // Create new views (invoked by the layout manager)
    @Override
    public TabletStoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        // The footer layout is inflated for ADAPTER_LOADMORE; its holder skips all song-view
        // lookups when the root is a TextView.
        if (viewType == ADAPTER_LOADMORE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tablet_adapter_progress_footer, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
        // The song_cell root is cast to ConstraintLayout. In horizontal mode its inflated layout
        // params are overridden to wrap width and match height.
        v = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.song_cell, parent, false);
        if (this.mHorizontal) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(params);
        }


        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Positions stay within the list because getItemCount returns its size; null entries bind
        // as the footer text.
        holder.BindSongItem(mDataset.get(position));
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Recycled is an empty hook, so recycling currently does nothing beyond the base class.
        holder.Recycled();
    }
}
