/*
 * Binds tablet search results into rows of three kinds: discover-more rows, search title headers
 * and song results. getViewTypeCount and getItemViewType keep discover-more rows, which use their
 * own layout and an empty holder, from being recycled as song rows. Title rows are blue and
 * clickable, with no length and no buttons. Result rows are disabled themselves, carry the same
 * string tags as the songbook rows and show play and add buttons only for store songs. The add
 * button hands the tapped view to the songbook fragment's buySongToSongbook.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

public class CLV_UserSongbookTabletSearch extends BaseAdapter {

	/**
	 * For discover-more rows every field stays null; the separate view types keep those rows from
	 * being rebound as songs.
	 */
	private class MyViewHolder {
		TextView tvItemSongTabletSearchArtist;
		TextView tvItemSongTabletSearchSongName;
		TextView tvItemSongTabletSearchSongLength;
        Button imgItemSongTabletSearchPlay;
        Button imgItemSongTabletSearchAdd;
        
        public MyViewHolder(View item, boolean isDiscoverMoreView) {
        	if (!isDiscoverMoreView) {
        		tvItemSongTabletSearchArtist = (TextView) item.findViewById(R.id.tvItemSongTabletSearchArtist);
                tvItemSongTabletSearchSongName = (TextView) item.findViewById(R.id.tvItemSongTabletSearchSongName);
                tvItemSongTabletSearchSongLength = (TextView) item.findViewById(R.id.tvItemSongTabletSearchSongLength);
                imgItemSongTabletSearchPlay = (Button) item.findViewById(R.id.imgItemSongTabletSearchPlay);
                imgItemSongTabletSearchAdd = (Button) item.findViewById(R.id.imgItemSongTabletSearchAdd);
                // The cast needs the adapter to be built with a MainActivity; the fragment gets
                // the add button itself as the view.
                imgItemSongTabletSearchAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) activity).songbookFragment.buySongToSongbook(v);
                    }
                });
        	}
            
        }
	}
	
	public static final String debugTag = "debug";
	
    final List<SongItem> items;
    final LayoutInflater inflater;
    final Activity activity;
    

	public CLV_UserSongbookTabletSearch(Activity activity, List<SongItem> items) {
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers read song data from the row's tags.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Two layouts: the song layout is type 0 and discover-more is type 1.
	 */
	@Override
	public int getViewTypeCount() {
		
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
	
		// The value must stay within 0 to getViewTypeCount() - 1, so 0 or 1.
		return items.get(position).isDiscoverMoreSongs ? 1 : 0;
	}
	
	public void removeAllItems() {
		// Clears the caller's list; notifyDataSetChanged is needed to redraw.
		items.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		SongItem song = items.get(position);
		
		MyViewHolder holder;
		
		// The layout is picked from the row's kind only at inflate; view types make a recycled
		// view match that kind.
		if (convertView == null) {
			
			if (song.isDiscoverMoreSongs) {
				convertView = inflater.inflate(R.layout.item_list_discover_more, null);
			} else {
				convertView = inflater.inflate(R.layout.item_list_song_tablet_search, null);
			}
			
			holder = new MyViewHolder(convertView, song.isDiscoverMoreSongs);
            convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}
		
		// Set before the early return, so handlers can tell a discover-more row by this tag alone.
		convertView.setTag(R.id.IS_DISCOVER_MORE, song.isDiscoverMoreSongs ? "1" : "0");
		
		// Discover-more rows are disabled and return without song binding, since their holder has
		// no views.
		if (song.isDiscoverMoreSongs) {
			convertView.setClickable(false);
			convertView.setEnabled(false);
			return convertView;
		}
		
		holder.tvItemSongTabletSearchArtist.setText(song.artist_string);
		holder.tvItemSongTabletSearchSongName.setText(song.name_string);
		
		// Lets click handlers tell a title header from a result.
		convertView.setTag(R.id.IS_SEARCH_TITLE, song.isSearchTitle ? "1" : "0");
		holder.tvItemSongTabletSearchArtist.setGravity(Gravity.LEFT);
		
		// Title rows return early, so no song tags are written for them and only the title row
		// itself stays clickable.
		if (song.isSearchTitle) {
			holder.tvItemSongTabletSearchArtist.setTextColor(convertView.getResources().getColor(R.color.Blue));
			holder.tvItemSongTabletSearchSongName.setTextColor(convertView.getResources().getColor(R.color.Blue));
			holder.tvItemSongTabletSearchSongLength.setText("");
			holder.imgItemSongTabletSearchPlay.setVisibility(View.INVISIBLE);
			holder.imgItemSongTabletSearchAdd.setVisibility(View.INVISIBLE);
			
			convertView.setClickable(true);
			convertView.setEnabled(true);
			
			return convertView;
		} else {
			// Result rows are disabled as a whole; taps go through the play and add buttons.
			holder.tvItemSongTabletSearchArtist.setTextColor(convertView.getResources().getColor(R.color.White));
			holder.tvItemSongTabletSearchSongName.setTextColor(convertView.getResources().getColor(R.color.White));
			convertView.setClickable(false);
			convertView.setEnabled(false);
		}
		
		holder.tvItemSongTabletSearchSongLength.setText(song.songLength_string);
		// Same tag set as the songbook rows, with every value stored as a string.
		convertView.setTag(R.id.ID, String.valueOf(song.id_int));
	    convertView.setTag(R.id.SONG_COMPLEXITY_JS_ARR, song.complexity_jsarr.toString());
	    convertView.setTag(R.id.SONG_COMPLEXITY_DEFAULT, song.complexityDefault_string);
	    convertView.setTag(R.id.SONG_NAME, song.artist_string + " - " + song.name_string);
	    convertView.setTag(R.id.SONG_URL, song.songUrl);
	    convertView.setTag(R.id.SONG_SONG_NAME, song.name_string);
	    convertView.setTag(R.id.SONG_ARTIST_NAME, song.artist_string);
	    convertView.setTag(R.id.SONG_IMAGE, song.pictureUrl_string);
	    convertView.setTag(R.id.SONG_NOTIF, song.songNotif_string);
	    convertView.setTag(R.id.SONG_PRICE, String.valueOf(song.songPrice_double));
	    convertView.setTag(R.id.SONG_REWARD, song.songReward);
	    convertView.setTag(R.id.IS_STORE, song.isStore ? "1" : "0");
	    convertView.setTag(R.id.SONG_PURCHASE_STATUS, String.valueOf(song.purchaseStatus_int));
	    convertView.setTag(R.id.SONG_KEY, song.key_string);
	    convertView.setTag(R.id.SONG_LENGTH, song.songLength_string);
	    
	    // A null progress array throws here; the catch stores "[]" instead, so the tag is always a
	    // JSON array.
	    try {
			convertView.setTag(R.id.SONG_USER_PROGRESS, song.userProgress_jsarr.toString());
		} catch (Exception e) {
			e.printStackTrace();
			convertView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
		}

		// Store results show both buttons and enable add.
		if (song.isStore) {
			holder.imgItemSongTabletSearchPlay.setVisibility(View.VISIBLE);
			holder.imgItemSongTabletSearchAdd.setVisibility(View.VISIBLE);
			
			holder.imgItemSongTabletSearchAdd.setEnabled(true);
			holder.imgItemSongTabletSearchAdd.setClickable(true);
			
			TeltaLin_App.getUserDownloadsLeft();
			
		} else {
			// Non-store results hide both buttons and also disable add.
			holder.imgItemSongTabletSearchPlay.setVisibility(View.INVISIBLE);
			holder.imgItemSongTabletSearchAdd.setVisibility(View.INVISIBLE);
			
			holder.imgItemSongTabletSearchAdd.setEnabled(false);
			holder.imgItemSongTabletSearchAdd.setClickable(false);
		} 

		return convertView;
	}

}
