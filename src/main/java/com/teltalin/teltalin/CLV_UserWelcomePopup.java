/*
 * Binds songs into a selectable welcome popup, using the item_list_song layout on phones and a
 * grid tile layout on tablets. There is no view holder, so subviews are looked up on every bind.
 * Selection comes from the app's list of selected welcome popup song IDs: selected phones rows get
 * a gray background, and selected tablet tiles lose their gray overlay and show a red border. Both
 * states set every view they touch, so recycled rows are restyled after notifyDataSetChanged.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

public class CLV_UserWelcomePopup extends BaseAdapter {

    final List<SongItem> items;
    final LayoutInflater inflater;
    final Activity activity;
    /**
     * Taken from activity.getApplication(), so the application class must be TeltaLin_App.
     */
    final TeltaLin_App mainApp;

    public CLV_UserWelcomePopup(Activity activity, List<SongItem> items) {
    	this.items = items;
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.activity = activity;
    	mainApp = (TeltaLin_App) activity.getApplication();
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers use the row's tags.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void removeAllItems() {
		// Clears the caller's list; notifyDataSetChanged is needed to redraw.
		items.clear();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SongItem song = items.get(position);

			// The layout depends only on the device kind, so a recycled view always has the
			// matching layout.
			if (convertView == null) {	
				if (!TeltaLin_App.isTablet(activity)) {
					convertView = inflater.inflate(R.layout.item_list_song, null);
				} else {
					convertView = inflater.inflate(R.layout.item_grid_song_popup_tablet, null);
				}
				
			}
			// A smaller tag set than the songbook rows: no separate song or artist name, length or
			// user progress.
			convertView.setTag(R.id.ID, String.valueOf(song.id_int));
		    convertView.setTag(R.id.SONG_COMPLEXITY_JS_ARR, song.complexity_jsarr.toString());
		    convertView.setTag(R.id.SONG_COMPLEXITY_DEFAULT, song.complexityDefault_string);
		    convertView.setTag(R.id.SONG_NAME, song.artist_string + " - " + song.name_string);
		    convertView.setTag(R.id.SONG_URL, song.songUrl);
		    convertView.setTag(R.id.SONG_IMAGE, song.pictureUrl_string);
		    convertView.setTag(R.id.SONG_NOTIF, song.songNotif_string);
		    convertView.setTag(R.id.SONG_PRICE, String.valueOf(song.songPrice_double));
		    convertView.setTag(R.id.SONG_REWARD, song.songReward);
		    convertView.setTag(R.id.IS_STORE, song.isStore ? "1" : "0");
		    convertView.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(song.purchaseStatus_int));
		    convertView.setTag(R.id.SONG_KEY, song.key_string);
		    
			// Both layouts must contain these three IDs.
			WeakReference<ImageView> iv = new WeakReference<ImageView>((ImageView) convertView.findViewById(R.id.imgItemListSongArtistFrame));
			TextView tvArtistName = (TextView) convertView.findViewById(R.id.tvItemListSongArtistName);
		    TextView tvSongName = (TextView) convertView.findViewById(R.id.tvItemListSongSongName);

		    // Clears the old artwork so a recycled row does not show it while loading.
		    iv.get().setImageBitmap(null);
		    tvArtistName.setText(song.artist_string);
		    tvSongName.setText(song.name_string);
		    
			// Selection is checked against the app's list by the song's id on each bind.
			if (mainApp.getListWelcomePopupSelectedSongs().contains(song.id_int)) {
				
				// The lines background's parent must be a RelativeLayout; selected rows turn gray.
				if (!TeltaLin_App.isTablet(activity)) {
					((RelativeLayout)convertView.findViewById(R.id.imgItemListSongLinesBG).getParent()).setBackgroundColor(convertView.getResources().getColor(R.color.Gray));
				} else {
					((ImageView)convertView.findViewById(R.id.imgItemGridSongPopupTabletGray)).setImageDrawable(new ColorDrawable(convertView.getResources().getColor(android.R.color.transparent)));
					
					convertView.findViewById(R.id.imgItemGridSongPopupTabletRedBorder).setVisibility(View.VISIBLE);
				}
	
			} else {
				
				// Unselected rows get a transparent background and a gray overlay, and the red
				// border is GONE.
				if (!TeltaLin_App.isTablet(activity)) {
					((RelativeLayout)convertView.findViewById(R.id.imgItemListSongLinesBG).getParent()).setBackgroundColor(convertView.getResources().getColor(android.R.color.transparent));
				} else {
					((ImageView)convertView.findViewById(R.id.imgItemGridSongPopupTabletGray)).setImageDrawable(new ColorDrawable(convertView.getResources().getColor(R.color.transGray)));
					
					convertView.findViewById(R.id.imgItemGridSongPopupTabletRedBorder).setVisibility(View.GONE);
				}
			}

			// Picasso loads the artwork into the image view cleared above.
			Picasso.with(activity).load(song.pictureUrl_string).into(iv.get());

		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
