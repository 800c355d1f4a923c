/*
 * Feeds a RecyclerView of store search results from one mixed list: SongItem entries become song
 * rows, strings starting with "Header" become section headers, and any other string or null
 * becomes a progress footer. getItemViewType picks the kind, onCreateViewHolder inflates the
 * matching layout and ViewHolder constructor, and onBindViewHolder routes to BindSongItem or
 * BindString. Song rows copy the song's fields into tags on the row view, and each click passes
 * that row view to the add or preview listener set on the adapter, so the listener reads the song
 * from the tags. addItems appends results and redraws the whole list.
 */
package com.teltalin.teltalin.Store;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.teltalin.teltalin.R;
import com.teltalin.teltalin.SongItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewStoreSearchAdapter  extends RecyclerView.Adapter<NewStoreSearchAdapter.ViewHolder> {

    /**
     * Read when a click happens, not when the row is built, so setting it after rows exist still
     * takes effect; while null, add clicks do nothing.
     */
    private View.OnClickListener onAddSongListener;

    public void setOnAddSongListener(View.OnClickListener onAddSong) {
        onAddSongListener = onAddSong;
    }

    /**
     * Same rule as the add listener: read on each click, and a null value makes preview clicks do
     * nothing.
     */
    private View.OnClickListener onPreviewSongListener;

    public void setOnPreviewSongListener(View.OnClickListener previewSong) {
        onPreviewSongListener = previewSong;
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder;
     * ADAPTER_String is also the fallback for anything unmatched.
     */
    private final int ADAPTER_ITEM = 1;
    private final int ADAPTER_String   = 0;
    private final int ADAPTER_Header   = 2;

    @Override
    public int getItemViewType(int position) {
        // Any element that is not a SongItem must be a String or null, because it is cast to
        // String below; a null element gets the footer type.
        Object dataItem = mDataset.get(position);

        if (dataItem instanceof SongItem) {
            return ADAPTER_ITEM;
        } else if (dataItem != null && ((String) dataItem).startsWith("Header")) {
            return ADAPTER_Header;
        } else {
            return ADAPTER_String;
        }
    }

    // Converting dp to pixel
    public static int convertDpToPixels(float dp, Context context){
        // Scales dp by the screen density and truncates: 15 dp at density 1.5 gives 22.5 px,
        // returned as 22.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return (int) px;
    }

    /**
     * One holder class serves all three row kinds; which fields are filled depends on the
     * constructor used, and the others stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View mainView;
        Button btnPreview;
        Button btnAddSong;
        ImageView ivBanner;
        TextView mHeaderTitle;
        TextView mHeaderResults;
        TextView tvItemSongTabletStoreArtist;
        TextView tvItemSongTabletStoreSongName;
        TextView tvSongTagLabel;

        /**
         * Chooses BindString's branch: header text split into title and count, or plain footer
         * text.
         */
        boolean mIsHeader = false;

        // We need this constructor to create header.
        // The boolean only distinguishes this overload.
        public ViewHolder(View v, boolean isHeader) {
            super(v);
            // Set to true whatever the argument is.
            mIsHeader = true;
            mHeaderTitle = v.findViewById(R.id.tvTitle);
            mHeaderResults = v.findViewById(R.id.tvResults);
        }

        /**
         * Used for song rows and for the footer; the footer is told apart by its root view being a
         * TextView.
         */
        public ViewHolder(View view) {
            super(view);
            mainView = view;

            // Returning here leaves the button, image and text fields null, so only SongItem
            // positions, which always get a song layout, reach BindSongItem.
            if (view instanceof TextView) {
                // Progress footer
                return;
            }

            ivBanner = view.findViewById(R.id.img_artist);
            btnPreview = mainView.findViewById(R.id.btn_preview);
            btnAddSong = mainView.findViewById(R.id.btn_add);

            tvItemSongTabletStoreArtist = mainView.findViewById(R.id.tvArtist);
            tvItemSongTabletStoreSongName = mainView.findViewById(R.id.tv_title);
            tvSongTagLabel = mainView.findViewById(R.id.txt_song_tag);

            // Every listener below passes mainView rather than the clicked child, so the receiver
            // always gets the view carrying the tags BindSongItem set.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPreviewSongListener != null) {
                        onPreviewSongListener.onClick(mainView);
                    }
                }
            });

            // Artist, song name and play button also trigger the preview.
            tvItemSongTabletStoreArtist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onPreviewSongListener != null) {
                        onPreviewSongListener.onClick(mainView);
                    }
                }
            });

            tvItemSongTabletStoreSongName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onPreviewSongListener != null) {
                        onPreviewSongListener.onClick(mainView);
                    }
                }
            });

            btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onPreviewSongListener != null) {
                        onPreviewSongListener.onClick(mainView);
                    }
                }
            });

            // The add button is the only control routed to the add listener; the row itself and
            // its other views all go to preview.
            btnAddSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onAddSongListener != null) {
                        onAddSongListener.onClick(mainView);
                    }
                }
            });
        }

        /**
         * Example: "Header|Rock|12" splits into ["Header", "Rock", "12"], giving the title "Rock"
         * and the text "12 Results".
         */
        public void BindString(String value) {
            if (mIsHeader) {
                // Values are separated by '|': [1] title, [2] result count.
                String[] items = value.split("\\|");

                // With fewer than three pieces the header keeps whatever text it already had,
                // which may come from a recycled row.
                if (items.length > 2) {
                    mHeaderTitle.setText(items[1]);
                    mHeaderResults.setText(items[2] + " Results");
                }
            } else {
                // A footer whose root is not a TextView shows nothing.
                if (!(mainView instanceof TextView))
                    return;

                ((TextView) mainView).setText(value);
            }
        }

        public void BindSongItem(SongItem song) {

            if (song == null) {
                return;
            }

            // Show the add button only for store songs.
            if (song.isStore) {
                btnAddSong.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space, so the row layout does not shift between
                // store and non-store songs.
                btnAddSong.setVisibility(View.INVISIBLE);
            }

            btnPreview.setText(R.string.Play);

            // Tags are rewritten on every bind, since recycled rows carry the previous song's
            // tags; numbers and the store flag ("1" or "0") are stored as strings.
            mainView.setTag(R.id.ID, String.valueOf(song.id_int));
            mainView.setTag(R.id.SONG_COMPLEXITY_JS_ARR, song.complexity_jsarr.toString());
            mainView.setTag(R.id.SONG_COMPLEXITY_DEFAULT, song.complexityDefault_string);
            mainView.setTag(R.id.SONG_NAME, song.artist_string + " - " + song.name_string);
            mainView.setTag(R.id.SONG_URL, song.songUrl);
            mainView.setTag(R.id.SONG_SONG_NAME, song.name_string);
            mainView.setTag(R.id.SONG_ARTIST_NAME, song.artist_string);
            mainView.setTag(R.id.SONG_IMAGE, song.pictureUrl_string);
            mainView.setTag(R.id.SONG_NOTIF, song.songNotif_string);
            mainView.setTag(R.id.SONG_PRICE, String.valueOf(song.songPrice_double));
            mainView.setTag(R.id.SONG_REWARD, song.songReward);
            mainView.setTag(R.id.IS_STORE, song.isStore ? "1" : "0");
            mainView.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(song.purchaseStatus_int));
            mainView.setTag(R.id.SONG_KEY, song.key_string);
            mainView.setTag(R.id.SONG_LENGTH, song.songLength_string);

            // If reading the progress array fails, for example because it is null, the tag falls
            // back to an empty JSON array, "[]".
            try {
                mainView.setTag(R.id.SONG_USER_PROGRESS, song.userProgress_jsarr.toString());
            } catch (Exception ex) {
                ex.printStackTrace();

                mainView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
            }

            // The free label is hidden on every bind, whatever the song.
            mainView.findViewById(R.id.tv_free).setVisibility(View.INVISIBLE);

            // Clearing the old picture first keeps a recycled row from showing the previous song's
            // image until Picasso's asynchronous load finishes.
            ivBanner.setImageBitmap(null);

            tvItemSongTabletStoreArtist.setText(song.artist_string);
            tvItemSongTabletStoreSongName.setText(song.name_string);

            Picasso.with(mainView.getContext()).load(song.pictureUrl_string).into(ivBanner);
        }
    }

    /**
     * Appends in order after the existing items, footer included; notifyDataSetChanged rebinds
     * every row, and it is still called when the list is empty.
     */
    public void addItems(List<SongItem> itemsArg) {
        for (int i = 0; i < itemsArg.size(); i++) {
            mDataset.add(itemsArg.get(i));
        }

        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        if (viewType == ADAPTER_String) {
            // Inflating against the parent without attaching gives the root the parent's layout
            // params, which the MarginLayoutParams cast relies on; the footer then gets a 15 dp
            // margin on all sides.
            View progressBarView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_adapter_progress_footer, parent, false);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressBarView.getLayoutParams();
            int margin = convertDpToPixels(15, progressBarView.getContext());
            params.setMargins(margin, margin, margin, margin);
            progressBarView.setLayoutParams(params);

            vh = new ViewHolder(progressBarView);
        } else if (viewType == ADAPTER_Header) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_adapter_header, parent, false);

            vh = new ViewHolder(headerView, true);
        } else {
            // The song item layout's root must be a ConstraintLayout, or this cast throws.
            ConstraintLayout refLayout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tablet_store_search_item, parent, false);

            vh = new ViewHolder(refLayout);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Elements that are neither SongItem nor String, such as null, leave the holder as it was
        // created or recycled.
        Object object = mDataset.get(position);

        if (object instanceof SongItem)
            holder.BindSongItem((SongItem) object);
        else if (object instanceof String)
            holder.BindString((String) object);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holds SongItem rows plus header and footer strings, or null; it is only changed by the
     * constructor and addItems.
     */
    ArrayList<Object> mDataset;

    /**
     * Copies the caller's element references into a separate list, so later changes to the
     * caller's list do not reach the adapter; use addItems instead.
     */
    public NewStoreSearchAdapter(List<Object> myDataset) {
        mDataset = new ArrayList<>();
        mDataset.clear();
        mDataset.addAll(myDataset);
    }
}
