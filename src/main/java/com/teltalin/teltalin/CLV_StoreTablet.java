/*
 * Turns a list of song records into store rows for a list view, inflating item_list_song_store
 * only when no recycled row is offered and caching the row's child views in a holder. getView
 * fills the duration, artist, name and genre texts, a five-star rating, a button label chosen from
 * the user's remaining downloads and a picture loaded with Picasso, and attaches the song's fields
 * to the row as keyed tags. The adapter reads and clears the very list object the caller passed
 * in, so the list and the adapter must be changed together and followed by notifyDataSetChanged.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CLV_StoreTablet  extends BaseAdapter {

    /**
     * Holds the caller's list by reference rather than a copy, so edits made by either side are
     * seen by both.
     */
    final List<SongItem> items;
	final LayoutInflater inflater;
	final Activity activity;
    

    /*-------------------------------------------------------------------------------- Adapter Methods --------------------------------------------------------------------------------*/

	
	public CLV_StoreTablet(Activity act, List<SongItem> songList) {
		items = songList;
		// Fetched once from the activity and reused for every row that has to be inflated.
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept as the context for Picasso image loads in getView.
		activity = act;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Empties the shared list, which the caller also holds, then tells the list view to redraw
	 * with zero rows.
	 */
	public void removeAllItems(){
		items.clear();
		notifyDataSetChanged();
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        
        // The position is always below the size that getCount reported from the same list.
        SongItem item = items.get(position);

        MyViewHolder holder;
		// A null convertView means nothing can be recycled, so the layout is inflated and its
		// child views are looked up once; a recycled row reuses the holder stored on it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_song_store, null);
			holder = new MyViewHolder(convertView);
			// The holder sits in the view's plain tag, while the song fields below use id-keyed
			// tag slots, so writing them never replaces the holder.
			convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}

        // store the item data as view tags
        convertView.setTag(R.id.ID, String.valueOf(item.id_int));
		// Every keyed tag is stored as a String except SONG_REWARD, which is an Integer, so code
		// reading the tags back has to cast each one to the matching type.
		convertView.setTag(R.id.SONG_COMPLEXITY_JS_ARR, item.complexity_jsarr.toString());
		convertView.setTag(R.id.SONG_COMPLEXITY_DEFAULT, item.complexityDefault_string);
		convertView.setTag(R.id.SONG_NAME, item.artist_string + " - " + item.name_string);
		convertView.setTag(R.id.SONG_URL, item.songUrl);
		convertView.setTag(R.id.SONG_SONG_NAME, item.name_string);
		convertView.setTag(R.id.SONG_ARTIST_NAME, item.artist_string);
		convertView.setTag(R.id.SONG_IMAGE, item.pictureUrl_string);
		convertView.setTag(R.id.SONG_NOTIF, item.songNotif_string);
		convertView.setTag(R.id.SONG_PRICE, String.valueOf(item.songPrice_double));
		convertView.setTag(R.id.SONG_REWARD, Integer.valueOf(item.songReward));
		convertView.setTag(R.id.IS_STORE, item.isStore ? "1" : "0");
		convertView.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(item.purchaseStatus_int));
		convertView.setTag(R.id.SONG_KEY, item.key_string);
		convertView.setTag(R.id.SONG_LENGTH, item.songLength_string);
		// If the progress array is null, toString throws and the tag falls back to an empty JSON
		// array string.
		try {
			convertView.setTag(R.id.SONG_USER_PROGRESS, item.userProgress_jsarr.toString());
		}catch(Exception e) {
			e.printStackTrace();
			convertView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
		}
        
        // get views
        ImageView imgItemSongTabletStoreImage = (ImageView) new WeakReference<>(convertView.findViewById(R.id.imgItemSongTabletStoreMinistoreArtist)).get();

        // Clears the recycled row's old picture so it does not show until Picasso delivers the new
        // one.
        imgItemSongTabletStoreImage.setImageBitmap(null);
        
        // set the text for the item
		holder.tvItemSongTabletStoreSongDuration.setText(item.songLength_string);
		holder.tvItemSongTabletStoreArtist.setText(item.artist_string);
		holder.tvItemSongTabletStoreSongName.setText(item.name_string);
		// The button reads Credit while the user still has free downloads left and ADD once the
		// count reaches zero or below.
		if (TeltaLin_App.getUserDownloadsLeft() > 0){
			holder.btnItemSongTabletStoreAddFree.setText(R.string.Credit);
		}else{
			holder.btnItemSongTabletStoreAddFree.setText(R.string.ADD);
		}
		// Only the first category is shown; an empty categories array makes getString(0) throw
		// JSONException and leaves the genre blank.
		try {
			holder.tvItemSongTabletStoreSongGenre.setText(item.songCategories_jsarr.getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
			holder.tvItemSongTabletStoreSongGenre.setText("");
		}

		// Rounds half up by adding 0.5 before truncating: 3.5 becomes 4, so stars 1 to 4 turn gold
		// and star 5 stays white, while 3.4 becomes 3.
		int rating = (int)(item.rating_double + 0.5);
		if (rating >= 5){
			holder.imgItemSongTabletStoreStar5.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_star_gold));
		}else{
			holder.imgItemSongTabletStoreStar5.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_sta_white));
		}
		if (rating >= 4){
			holder.imgItemSongTabletStoreStar4.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_star_gold));
		}else{
			holder.imgItemSongTabletStoreStar4.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_sta_white));
		}
		if (rating >= 3){
			holder.imgItemSongTabletStoreStar3.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_star_gold));
		}else{
			holder.imgItemSongTabletStoreStar3.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_sta_white));
		}
		if (rating >= 2){
			holder.imgItemSongTabletStoreStar2.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_star_gold));
		}else{
			holder.imgItemSongTabletStoreStar2.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_sta_white));
		}
		if (rating >= 1){
			holder.imgItemSongTabletStoreStar1.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_star_gold));
		}else{
			holder.imgItemSongTabletStoreStar1.setImageDrawable(convertView.getResources().getDrawable(R.drawable.item_rating_sta_white));
		}
        
        // set the image for the item
		Picasso.with(activity)
			.load(item.pictureUrl_string)
			.into(imgItemSongTabletStoreImage);
        
        return convertView;
    }

	/**
	 * Caches the row's child views so a recycled row skips repeated findViewById lookups.
	 */
	private class MyViewHolder {

		TextView tvItemSongTabletStoreArtist;
		TextView tvItemSongTabletStoreSongName;
		TextView tvItemSongTabletStoreSongGenre;
		ImageView imgItemSongTabletStoreStar1;
		ImageView imgItemSongTabletStoreStar2;
		ImageView imgItemSongTabletStoreStar3;
		ImageView imgItemSongTabletStoreStar4;
		ImageView imgItemSongTabletStoreStar5;
		TextView tvItemSongTabletStoreSongDuration;
		Button btnItemSongTabletStoreAddFree;

		/**
		 * Assumes the inflated item layout contains every one of these ids; any id that is absent
		 * leaves its field null.
		 */
		public MyViewHolder(View convertView) {
			tvItemSongTabletStoreArtist = (TextView) convertView.findViewById(R.id.tvItemSongTabletStoreArtist);
			tvItemSongTabletStoreSongName = (TextView) convertView.findViewById(R.id.tvItemSongTabletStoreSongName);
			tvItemSongTabletStoreSongGenre = (TextView) convertView.findViewById(R.id.tvItemSongTabletStoreSongGenre);
			imgItemSongTabletStoreStar1 = (ImageView) convertView.findViewById(R.id.imgItemSongTabletStoreStar1);
			imgItemSongTabletStoreStar2 = (ImageView) convertView.findViewById(R.id.imgItemSongTabletStoreStar2);
			imgItemSongTabletStoreStar3 = (ImageView) convertView.findViewById(R.id.imgItemSongTabletStoreStar3);
			imgItemSongTabletStoreStar4 = (ImageView) convertView.findViewById(R.id.imgItemSongTabletStoreStar4);
			imgItemSongTabletStoreStar5 = (ImageView) convertView.findViewById(R.id.imgItemSongTabletStoreStar5);
			tvItemSongTabletStoreSongDuration = (TextView) convertView.findViewById(R.id.tvItemSongTabletStoreSongDuration);
			btnItemSongTabletStoreAddFree = (Button) convertView.findViewById(R.id.btnItemSongTabletStoreAddFree);
		}
	}
}
