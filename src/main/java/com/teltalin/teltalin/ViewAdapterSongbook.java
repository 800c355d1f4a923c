/*
 * Binds a list of SongItem objects to song rows in a RecyclerView, for songbook and store entries
 * alike. onCreateViewHolder inflates each row once, caches its child views in MyViewHolder and
 * attaches the shared click listener. onBindViewHolder then copies the song's fields into view
 * tags, so click handlers can read the song from the row, and sets texts, badge, background,
 * buttons and cover image. Tablet and phone layouts take separate branches, chosen on each bind
 * through TeltaLin_App.isTablet. The adapter works on the very list it is given, so removeAllItems
 * empties the caller's list too.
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

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ViewAdapterSongbook extends RecyclerView.Adapter  {

    public static final String debugTag = "debug";

    /**
     * Used for the inflater, the tablet check, Picasso and, on phones, the cast to MainActivity in
     * the default ripple listener.
     */
    final Activity activity;

    /**
     * Held by reference, not copied: getItemCount, binding and removeAllItems all act on the
     * caller's list.
     */
    final List<SongItem> items;

    final LayoutInflater inflater;

    /**
     * Set on every row view in onCreateViewHolder; since rows carry their song data in keyed tags,
     * the listener can read the tapped song from the clicked view.
     */
    View.OnClickListener clicklistener;
    /**
     * May be null; on phones onBindViewHolder then fills it once with a listener that passes the
     * ripple view to MainActivity.addFreeButton, and that instance is kept for later binds.
     */
    RippleView.OnRippleCompleteListener mRippleComplete;

    /**
     * When true, each newly created row shows its play-preview image; binding does not change that
     * image's visibility.
     */
    boolean mShowPreview = false;

    public ViewAdapterSongbook(Activity _activity, List<SongItem> _items, boolean showPreview,
                               View.OnClickListener _clicklistener,
                               RippleView.OnRippleCompleteListener rippleComplete){
        this.clicklistener = _clicklistener;
        mRippleComplete = rippleComplete;
        this.items = _items;
        inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = _activity;
        mShowPreview = showPreview;
    }

    /**
     * Same as the full constructor with no ripple listener, so phone rows get the default
     * MainActivity listener on their first bind.
     */
    public ViewAdapterSongbook(Activity _activity, List<SongItem> _items, boolean showPreview,
                               View.OnClickListener _clicklistener){
        this(_activity, _items,showPreview,_clicklistener,null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * No change notification is sent here, so the RecyclerView keeps its old rows until it is told
     * the data changed.
     */
    public void removeAllItems()
    {
        items.clear();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getItemCount()-1.
     */
    public SongItem getSongItem(int position)
    {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without a parent, so the root element's layout_ attributes are not applied.
        View v = inflater.inflate(R.layout.item_list_song, null);

        if (mShowPreview)
            v.findViewById(R.id.imgItemListPlayPreview).setVisibility(View.VISIBLE);

        MyViewHolder vh = new MyViewHolder(v);
        // The holder is also stored as the view's plain tag, next to the keyed tags set during
        // binding.
        v.setTag(vh);

        // Attached once per created view; recycled rows keep it across binds.
        v.setOnClickListener(clicklistener);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MyViewHolder vh = (MyViewHolder) holder;

        View v = holder.itemView;

        SongItem si = items.get(position);

        // store the song data in the view tags
        v.setTag(R.id.ID, String.valueOf(si.id_int));
        // Numeric and boolean fields are stored as text, e.g. a price of 1.5 becomes "1.5" and
        // isStore true becomes "1", so readers must parse them back.
        v.setTag(R.id.SONG_COMPLEXITY_JS_ARR, si.complexity_jsarr.toString());
        v.setTag(R.id.SONG_COMPLEXITY_DEFAULT, si.complexityDefault_string);
        // Display name joined as artist, space-hyphen-space, song name, e.g. artist "A" and song
        // "B" give "A - B".
        v.setTag(R.id.SONG_NAME, si.artist_string + " - " + si.name_string);
        v.setTag(R.id.SONG_URL, si.songUrl);
        v.setTag(R.id.SONG_SONG_NAME, si.name_string);
        v.setTag(R.id.SONG_ARTIST_NAME, si.artist_string);
        v.setTag(R.id.SONG_IMAGE, si.pictureUrl_string);
        v.setTag(R.id.SONG_NOTIF, si.songNotif_string);
        v.setTag(R.id.SONG_REWARD, si.songReward);
        v.setTag(R.id.SONG_PRICE, String.valueOf(si.songPrice_double));
        v.setTag(R.id.IS_STORE, si.isStore ? "1" : "0");
        v.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(si.purchaseStatus_int));
        v.setTag(R.id.SONG_KEY, si.key_string);
        v.setTag(R.id.SONG_LENGTH, si.songLength_string);

        // A missing progress array is stored as "[]", so this tag always holds JSON array text.
        if ( si.userProgress_jsarr !=null)
            v.setTag(R.id.SONG_USER_PROGRESS,si.userProgress_jsarr.toString());
        else
            v.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());

        WeakReference<ImageView> ImageWeakRef
                = new WeakReference<ImageView>((ImageView) v.findViewById(R.id.imgItemListSongArtistFrame));

        ImageView imgArtistFrame = ImageWeakRef.get();

        // Cleared before the new cover loads, so a recycled row does not show the previous song's
        // picture in the meantime.
        imgArtistFrame.setImageBitmap(null);

        // Tablet rows show the song length, a complexity button and a genre icon; phone rows
        // instead get a ripple listener on the store button.
        if (TeltaLin_App.isTablet(activity)) {

            ((TextView)v.findViewById(R.id.tvItemListSongSongTime)).setText(si.songLength_string);

            // A complexity array with exactly one entry hides the complexity button; any other
            // length shows it.
            if (si.complexity_jsarr.length() == 1)
                v.findViewById(R.id.imgItemListSongSongBeg).setVisibility(View.GONE);
            else
            v.findViewById(R.id.imgItemListSongSongBeg).setVisibility(View.VISIBLE);
            ((ImageView)v.findViewById(R.id.imgItemListSongSongBeg)).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            // The button's direct parent must be a LinearLayout or this cast
                            // throws; the parent is tagged PASS_COMPLEXITY "1" before the click
                            // fires, and returning false leaves the touch to normal handling.
                            LinearLayout llSong = (LinearLayout)view.getParent();

                            llSong.setTag(R.id.PASS_COMPLEXITY,"1");

                            view.performClick();

                            return false;
                        }
                    }
            );

            // handle song genre picture
            try {
                // Only the first category picks the icon; an empty array throws JSONException,
                // which is printed and leaves the icon unchanged, and a name not in the switch
                // also leaves it unchanged.
                String genre = si.songCategories_jsarr.getString(0);
                switch (genre)
                {
                    case "Hits":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.pop));
                        break;
                    case "Kids":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.traditional));
                        break;
                    case "Entertainment":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.tv));
                        break;
                    case "Oldies":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.rock));
                        break;
                    case "Holidays":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.christmas));
                        break;
                    case "Games":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.games));
                        break;
                    case "R_B_HipHop":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.rap));
                        break;
                    case "abc":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.all_songs));
                        break;
                    case "Jazz & Blues":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.jazz));
                        break;
                    case "Classical & New Age":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.classic));
                        break;
                    case "New Age":
                        ((ImageView)v.findViewById(R.id.imgItemListSongGenre)).setImageDrawable( v.getResources().getDrawable(R.drawable.new_age));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Built lazily on the first phone bind and kept in the field, so later binds reuse the
            // same listener; the activity must be a MainActivity.
            if (mRippleComplete==null) {
                mRippleComplete = new RippleView.OnRippleCompleteListener() {
                    @Override
                    public void onComplete(RippleView rv) {
                        ((MainActivity) activity).addFreeButton(rv);
                    }
                };
            }
            ((RippleView)v.findViewById(R.id.rplBtnSongbookAllSongsStore)).setOnRippleCompleteListener(mRippleComplete);
        }

        vh.tvItemListSongArtistName.setText(si.artist_string);
        vh.tvItemListSongSongName.setText(si.name_string);

        // Normal lined background, set on every bind; the preview and store branches below may
        // replace it.
        if (!TeltaLin_App.isTablet(activity))
            ((FrameLayout)v.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundResource(R.drawable.notebook_row_lines);
        else
            v.findViewById(R.id.llItemList).setBackgroundResource(R.drawable.notebook_row_lines);

        // Badge state is reset on every bind because rows are recycled; the steps below may show
        // it again.
        vh.imgItemListSongBadge.setVisibility(View.INVISIBLE);
        vh.tvItemListSongBadge.setText("");

        if (!si.isStore)
        {
            // A notification text wins over the Mastered badge; Mastered appears only for
            // non-store rows with no notification and purchase status other than 1, when any
            // progress entry equals 5, e.g. progress [2,5,3] shows it.
            if (!si.songNotif_string.equals(""))
            {
                vh.imgItemListSongBadge.setVisibility(View.VISIBLE);
                vh.tvItemListSongBadge.setText(si.songNotif_string);
            }
            else
                if (si.purchaseStatus_int != 1)
                { try
                {
                    // A null progress array throws here; the catch prints it and the badge stays
                    // hidden.
                    for (int i = 0; i < si.userProgress_jsarr.length(); i++)
                    {
                        if (si.userProgress_jsarr.optInt(i) == 5)
                        {
                            vh.imgItemListSongBadge.setVisibility(View.VISIBLE);
                            vh.tvItemListSongBadge.setText(R.string.Mastered);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                e.printStackTrace();
                }
            }
        }

        if (!si.isStore) {
            // Rows whose notification is "preview" in any letter case, or whose purchase status is
            // 1, get the grey lined background instead.
            if (   si.songNotif_string.equalsIgnoreCase("preview")
                 ||si.purchaseStatus_int==1) {
                if (!TeltaLin_App.isTablet(activity))
                    ((FrameLayout) v.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundResource(R.drawable.notebook_row_lines_grey_bg);
                else
                    v.findViewById(R.id.llItemList).setBackgroundResource(R.drawable.notebook_row_lines_grey_bg);
            }

            // Songbook rows hide the buy icon; edit mode shows the remove X.
            if (TeltaLin_App.isSongbookEditMode()) {
                vh.imgItemListSongBuy.setVisibility(View.INVISIBLE);
                vh.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
                if (TeltaLin_App.isTablet(activity))
                    vh.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
            } else {
                vh.imgItemListSongBuy.setVisibility(View.INVISIBLE);
                if (TeltaLin_App.isTablet(activity)) {
                    vh.imgItemListSongEditModeX.setVisibility(View.GONE);
                } else {
                    vh.imgItemListSongEditModeX.setVisibility(View.GONE);
                }
            }
        }
        else {

            // Store rows drop the lined background and show the buy icon.
            if (!TeltaLin_App.isTablet(activity))
                ((FrameLayout) v.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundColor(Color.TRANSPARENT);
            else
                v.findViewById(R.id.llItemList).setBackgroundResource(0);

            vh.imgItemListSongBuy.setVisibility(View.VISIBLE);
        }

        // Loads the cover from pictureUrl_string into the frame cleared earlier in this bind.
        Picasso.with(activity).load(si.pictureUrl_string)

                .into(imgArtistFrame);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches six child views found once at creation, so binding does not look them up again.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvItemListSongArtistName;
        TextView tvItemListSongSongName;
        ImageView imgItemListSongBuy;
        View imgItemListSongEditModeX;
        TextView tvItemListSongBadge;
        ImageView imgItemListSongBadge;

        public MyViewHolder(View v) {
            super(v);

            tvItemListSongArtistName = (TextView) v.findViewById(R.id.tvItemListSongArtistName);
            tvItemListSongSongName = (TextView) v.findViewById(R.id.tvItemListSongSongName);
            imgItemListSongBuy = (ImageView) v.findViewById(R.id.imgItemListSongBuy);
            // Held as a plain View, so any view type with this id fits.
            imgItemListSongEditModeX = (View) v.findViewById(R.id.imgItemListSongEditModeX);
            tvItemListSongBadge = (TextView) v.findViewById(R.id.tvItemListSongBadge);
            imgItemListSongBadge = (ImageView) v.findViewById(R.id.imgItemListSongBadge);
        }
    }
}
