/*
 * Shows a list of SongItem rows in a RecyclerView, optionally followed by one footer row.
 * onCreateViewHolder inflates a song row or a footer by view type, and onBindViewHolder fills a
 * song row and stores its data as tags on the row view. It also posts a bus Message whenever the
 * footer is bound. mSongs is the caller's list kept by reference, so RemoveSong, RemoveSongId and
 * addItems change it directly, and hasFooter decides whether the extra last row counts. Clicks go
 * to one static listener shared by every adapter instance.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;

public class StoreAdapter  extends RecyclerView.Adapter<StoreAdapter.ViewHolder>  {


    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    public static final String debugTag = "debug";
    private List<SongItem> mSongs;
    /**
     * Only used as the value posted in the bus Message when the footer row is bound.
     */
    private int pos;
    final Activity activity;
    /**
     * Either 1 or 0, added to the item count; removeFooter is the only place that sets it to 0.
     */
    int hasFooter = 1;

    /**
     * Static, so setting a listener on one adapter replaces it for all; the static ViewHolder can
     * read it only because it is static.
     */
    private static OnItemClickListener listener;

    /**
     * The context must be an Activity or the cast throws; the list is assigned, not copied.
     */
    public StoreAdapter(List<SongItem> mSongs, Context context, int pos) {
        activity = (Activity) context;
        this.mSongs = mSongs;
        this.pos = pos;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        StoreAdapter.listener = listener;
    }


    /**
     * Returns null for an unknown view type, but getItemViewType only produces the two known
     * types.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView;
        if (viewType == TYPE_ITEM) {
            rowView = inflater.inflate(R.layout.item_list_song, parent, false);
            //make the play preview image button visible
            rowView.findViewById(R.id.imgItemListPlayPreview).setVisibility(View.VISIBLE);
            // Return a viewHolder holder
            ViewHolder viewHolder = new ViewHolder(rowView);
            return viewHolder;
        } else if (viewType == TYPE_FOOTER) {
            rowView = inflater.inflate(R.layout.item_list_footer, parent, false);
            FooterViewHolder vh = new FooterViewHolder(rowView);
            return vh;
        }
        return null;
    }

    /**
     * Runs the same ViewHolder lookups on the footer layout, so row views absent there are null;
     * the footer branch of onBindViewHolder touches none of them.
     */
    class FooterViewHolder extends ViewHolder{
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Song fields are stored as tags keyed by resource ids so code handling the row view can read
     * them back. All tags are strings except SONG_REWARD, which is an int.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //handle normal item
        if(!(holder instanceof FooterViewHolder)){
            // Get the data model based on position
            SongItem song = mSongs.get(position);
            // Set item views based on your views and data model
            holder.root.setTag(R.id.ID, String.valueOf(song.id_int));
            // complexity_jsarr must be non-null here and in the tablet length check below.
            holder.root.setTag(R.id.SONG_COMPLEXITY_JS_ARR, song.complexity_jsarr.toString());
            holder.root.setTag(R.id.SONG_COMPLEXITY_DEFAULT, song.complexityDefault_string);
            holder.root.setTag(R.id.SONG_NAME, song.artist_string + " - " + song.name_string);

            holder.root.setTag(R.id.SONG_URL, song.songUrl);

            holder.root.setTag(R.id.SONG_SONG_NAME, song.name_string);
            holder.root.setTag(R.id.SONG_ARTIST_NAME, song.artist_string);
            holder.root.setTag(R.id.SONG_IMAGE, song.pictureUrl_string);
            holder.root.setTag(R.id.SONG_REWARD, song.songReward);
            holder.root.setTag(R.id.SONG_NOTIF, song.songNotif_string);

            holder.root.setTag(R.id.SONG_PRICE, String.valueOf(song.songPrice_double));
            holder.root.setTag(R.id.IS_STORE, song.isStore ? "1":"0" );
            holder.root.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(song.purchaseStatus_int));

            holder.root.setTag(R.id.SONG_KEY, song.key_string);
            holder.root.setTag(R.id.SONG_LENGTH, song.songLength_string);
            // A null progress array is stored as the text of an empty JSON array, so readers of
            // the tag always get array text.
            if (song.userProgress_jsarr != null)
                holder.root.setTag(R.id.SONG_USER_PROGRESS, song.userProgress_jsarr.toString());
            else
                holder.root.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());

            if (TeltaLin_App.isTablet(activity))
            {

                holder.tvItemListSongSongTime.setText(song.songLength_string);
                // The beginner image shows only when the song has more than one complexity level.
                if (song.complexity_jsarr.length() == 1)
                    holder.imgItemListSongSongBeg.setVisibility(View.INVISIBLE);
                else
                    holder.imgItemListSongSongBeg.setVisibility(View.VISIBLE);
                // Marks the parent row, which must be a LinearLayout, with PASS_COMPLEXITY "1"
                // before clicking; returning false lets normal touch handling continue.
                holder.imgItemListSongSongBeg.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ((LinearLayout)v.getParent()).setTag(R.id.PASS_COMPLEXITY, "1");
                        v.performClick();
                        return false;
                    }
                });
            }
            else {
                // On phones the ripple end is forwarded to MainActivity.addFreeButton instead.
                holder.rplBtnSongbookAllSongsStore.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rippleView) {
                        ((MainActivity)activity).addFreeButton(rippleView);
                    }
                });
            }

            ImageView imgItemListSongArtistFrame = holder.imgItemListSongArtistFrame;

            boolean shouldShowBadge = false;
            // Reset first because a recycled holder may still show the previous song's badge.
            holder.imgItemListSongBadge.setVisibility(View.INVISIBLE);
            holder.tvItemListSongBadge.setText("");

            //show badge
            if (!song.isStore)
            {

                    //check for preview or locked state
                    if (!song.songNotif_string.equals(""))
                    {

                        holder.imgItemListSongBadge.setVisibility(View.VISIBLE);
                        holder.tvItemListSongBadge.setText(song.songNotif_string);
                        shouldShowBadge = true;
                    }
                    else {
                        if (song.purchaseStatus_int == 1) {
                            holder.imgItemListSongBadge.setVisibility(View.VISIBLE);
                            holder.tvItemListSongBadge.setText(R.string.Play);
                            shouldShowBadge = true;
                        }
                        else {
                            // If userProgress_jsarr is null the loop throws and the catch leaves
                            // the badge hidden.
                            try {
                                for (int i = 0;i < song.userProgress_jsarr.length(); i++) {
                                    if (song.userProgress_jsarr.optInt(i) == 5) {
                                        shouldShowBadge = true;
                                        holder.imgItemListSongBadge.setVisibility(View.VISIBLE);
                                        holder.tvItemListSongBadge.setText(R.string.Mastered);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }


            //hide the badge of free songs unless the user status is "2"
            if (!shouldShowBadge && song.songPrice_double == 0 && !"2".equalsIgnoreCase(TeltaLin_App.getUserStatus())) {
                holder.imgItemListSongBadge.setVisibility(View.INVISIBLE);
                holder.tvItemListSongBadge.setText("");
            }

            // Store rows always show the buy icon. Local rows show it only for previews, or for
            // purchaseStatus 1 with an internet connection, and never in edit mode. Only edit mode
            // shows the remove X, which a recycled row may still show.
            holder.imgItemListSongEditModeX.setVisibility(View.GONE);
            if (song.isStore) {
                if (!TeltaLin_App.isTablet(activity))
                    holder.imgItemListSongLinesBG.setBackgroundColor(Color.TRANSPARENT);
                holder.imgItemListSongBuy.setVisibility(View.VISIBLE);
            } else { //is local
                // On phones, preview or purchaseStatus 1 rows get the grey lines background and
                // all other local rows a transparent one; both branches are needed because holders
                // are recycled.
                if ((song.songNotif_string.equalsIgnoreCase("preview")) ||
                        (song.purchaseStatus_int == 1)) {
                    if (!TeltaLin_App.isTablet(activity))
                        holder.imgItemListSongLinesBG.setBackgroundResource(R.drawable.notebook_row_lines_grey_bg);
                } else if (!TeltaLin_App.isTablet(activity))
                    holder.imgItemListSongLinesBG.setBackgroundColor(Color.TRANSPARENT);

                // Edit mode hides the buy icon and shows the remove X regardless of purchase
                // state.
                if (TeltaLin_App.isSongbookEditMode()) {
                    holder.imgItemListSongBuy.setVisibility(View.INVISIBLE);
                    holder.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
                    if (TeltaLin_App.isTablet(activity))
                        holder.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
                } else {
                    // The internet check applies only to purchaseStatus 1; previews show the buy
                    // icon even offline.
                    if ((song.songNotif_string.equalsIgnoreCase("preview")) ||
                            (song.purchaseStatus_int == 1  && TeltaLin_App.isHaveInternetConnection()))
                        holder.imgItemListSongBuy.setVisibility(View.VISIBLE);
                    else
                        holder.imgItemListSongBuy.setVisibility(View.INVISIBLE);
                }
            }

            // set text
            holder.tvItemListSongArtistName.setText(song.artist_string);
            holder.tvItemListSongSongName.setText(song.name_string);
            // load pictures
            Picasso.with(activity).load(song.pictureUrl_string).into(imgItemListSongArtistFrame);


        }
        //is footer
        else
        {
            // Posted each time the footer row is bound, for example when it scrolls into view,
            // carrying the pos given to the constructor.
            BusStation.getBus().post(new com.teltalin.teltalin.Message(pos));

        }
    }
    // Return the total count of items
    @Override
    public int getItemCount() {

        // With 10 songs and the footer present this returns 11, and the footer sits at position
        // 10.
        return mSongs.size() + hasFooter;
    }

    @Override
    public int getItemViewType(int position) {
        // The index just past the last song is the footer. After removeFooter the count equals the
        // song count, so this position is no longer requested.
        if (position == mSongs.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }



    //remove song from songbook edit mode
    public void RemoveSong(int id) {
        // Removes the first song with a matching id and notifies only that position; it does
        // nothing if the id is absent.
        int pos = -1;
        for (int i = 0 ; i < mSongs.size() ; i ++ ) {
            if (mSongs.get(i).id_int == id) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            mSongs.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    //remove song from songbook edit mode
    public void RemoveSongId(int songid) {
        // Same search, but notifyDataSetChanged runs even when nothing was removed, rebinding
        // every row.
        int pos = -1;
        for (int i = 0 ; i < mSongs.size() ; i ++ ) {
            if (mSongs.get(i).id_int == songid) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            mSongs.remove(pos);
        }
        notifyDataSetChanged();
    }


    /**
     * Looks up all row views once per holder; both song rows and the footer use it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        public TextView tvItemListSongArtistName;
        public TextView tvItemListSongSongName;
        public FrameLayout imgItemListSongLinesBG;
        public ImageView imgItemListSongArtistFrame;

        public TextView tvItemListSongSongTime;
        public ImageView imgItemListSongSongBeg;

        public RippleView rplBtnSongbookAllSongsStore;

        public ImageView imgItemListSongBadge;
        public TextView tvItemListSongBadge;

        public ImageView imgItemListSongBuy;
        public View imgItemListSongEditModeX;

        public View root;


        public ViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            //initiate row item views
            tvItemListSongArtistName = (TextView) itemView.findViewById(R.id.tvItemListSongArtistName);
            tvItemListSongSongName =  (TextView) itemView.findViewById(R.id.tvItemListSongSongName);
            imgItemListSongLinesBG = (FrameLayout) itemView.findViewById(R.id.imgItemListSongLinesBG);
            imgItemListSongArtistFrame =  (ImageView) itemView.findViewById(R.id.imgItemListSongArtistFrame);

            tvItemListSongSongTime =  (TextView) itemView.findViewById(R.id.tvItemListSongSongTime);
            imgItemListSongSongBeg =  (ImageView) itemView.findViewById(R.id.imgItemListSongSongBeg);

            rplBtnSongbookAllSongsStore =  (RippleView) itemView.findViewById(R.id.rplBtnSongbookAllSongsStore);

            imgItemListSongBadge =  (ImageView) itemView.findViewById(R.id.imgItemListSongBadge);
            tvItemListSongBadge =  (TextView) itemView.findViewById(R.id.tvItemListSongBadge);

            imgItemListSongBuy =  (ImageView) itemView.findViewById(R.id.imgItemListSongBuy);
            imgItemListSongEditModeX =  (View) itemView.findViewById(R.id.imgItemListSongEditModeX);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getLayoutPosition is passed through, so a footer click reports the index
                        // equal to the song count. Clicks before a listener is set are ignored.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }

    }

    public void removeFooter(){
        // Guarded so the footer is removed at most once; hasFooter drops to 0 before the notify so
        // the count already excludes it.
        if(hasFooter == 1) {
            hasFooter = 0;
            // mSongs.size() is the footer's old index.
            notifyItemRemoved(mSongs.size());
        }
    }

    public void addItems(List<SongItem> list){
        // i runs from list.size() down to 1, so list.size()-i goes 0 upward and items are appended
        // in their original order. For 3 items: indexes 0, 1, 2.
        for (int i = list.size(); i > 0; i--) {
            mSongs.add(list.get(list.size()-i));
        }
        // Runs even for an empty list, rebinding every row and so the footer too.
        notifyDataSetChanged();
    }
}
