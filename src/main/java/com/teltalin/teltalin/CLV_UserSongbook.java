/*
 * Binds a list of SongItem objects into songbook rows built from item_list_song, reusing recycled
 * rows through a view holder. Each bind copies the song's fields onto the row as string tags keyed
 * by resource IDs, because getItem returns null and the activity and fragment handlers read song
 * data from the tapped view instead. Tablets get a length label, a genre icon taken from the first
 * category and a touch hook on the complexity marker. Phones get a store ripple whose listener
 * defaults to MainActivity.addFreeButton. Every bind then resets the badge, background, buy and
 * edit-mode icons before Picasso loads the artwork.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalin.teltalin.RippleView.OnRippleCompleteListener;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CLV_UserSongbook extends BaseAdapter {

	/**
	 * Finds each row's subviews once, when the row is inflated, and is stored as the row's plain
	 * tag, apart from the keyed song tags.
	 */
	private class MyViewHolder {
		TextView tvItemListSongArtistName;
        TextView tvItemListSongSongName;
        ImageView imgItemListSongBuy;
        View imgItemListSongEditModeX;
        TextView tvItemListSongBadge;
        ImageView imgItemListSongBadge;
        
        public MyViewHolder(View item) {
            tvItemListSongArtistName = (TextView) item.findViewById(R.id.tvItemListSongArtistName);
            tvItemListSongSongName = (TextView) item.findViewById(R.id.tvItemListSongSongName);
            imgItemListSongBuy = (ImageView) item.findViewById(R.id.imgItemListSongBuy);
            imgItemListSongEditModeX = item.findViewById(R.id.imgItemListSongEditModeX);
            tvItemListSongBadge = (TextView) item.findViewById(R.id.tvItemListSongBadge);
            imgItemListSongBadge = (ImageView) item.findViewById(R.id.imgItemListSongBadge);
            // Edit mode: the X removes its row's song (the ID tag is on the row, its parent).
            imgItemListSongEditModeX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).songbookFragment.removeSongButton(v);
                }
            });
        }
	}
	
	public static final String debugTag = "debug";
	
    /**
     * The caller's own list, held by reference, so removeAllItems also clears it for the caller.
     */
    final List<SongItem> items;
    final LayoutInflater inflater;
    final Activity activity;
    
    /**
     * Set only in the constructor; makes new rows show the preview play icon and enables the badge
     * check after the badge logic.
     */
    boolean mShowPreview = false;
    
    /**
     * Listener for the phone store ripple; if it is still null at the first phone bind, a default
     * that calls addFreeButton is created and then reused.
     */
    RippleView.OnRippleCompleteListener mRippleComplete;

	/**
	 * Passes a null listener, so phone rows fall back to the default addFreeButton listener.
	 */
	public CLV_UserSongbook(Activity activity, List<SongItem> items, boolean pShowPreview) {
		this(activity, items, pShowPreview, null);
	}
	
	public CLV_UserSongbook(Activity activity, List<SongItem> items, boolean pShowPreview, OnRippleCompleteListener pRippleComplete) {
		mRippleComplete = pRippleComplete;
		this.items = items;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		mShowPreview = pShowPreview;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers use getSongItem or the row's tags instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Clears the shared list; the list view redraws only after notifyDataSetChanged.
	 */
	public void removeAllItems() {
		items.clear();
	}
	
	public SongItem getSongItem(int pPosition) {
		// Throws IndexOutOfBoundsException outside 0 to getCount() - 1.
		return items.get(pPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		SongItem song = items.get(position);
		
		MyViewHolder holder;
		
		if (convertView == null) {
			// The layout is inflated without a parent, so the root's layout_ params are not
			// applied.
			convertView = inflater.inflate(R.layout.item_list_song, null);
			// mShowPreview never changes after construction, so a recycled row already has the
			// icon and this is only needed at inflate.
			if (mShowPreview) {
				convertView.findViewById(R.id.imgItemListPlayPreview).setVisibility(View.VISIBLE);
			}
			
			holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
		} else {
			holder = (MyViewHolder) convertView.getTag();
		}

		// Tags are rewritten on every bind because a recycled row still holds the previous song's
		// values; numbers are stored as strings, e.g. id 42 becomes "42", price 1.99 becomes
		// "1.99" and isStore becomes "1" or "0".
		convertView.setTag(R.id.ID, String.valueOf(song.id_int));
	    // complexity_jsarr must be non-null, since toString is called on it directly.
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
	    
	    // A null progress array is stored as "[]", so readers always get a parseable JSON array.
	    if (song.userProgress_jsarr != null) {
	    	convertView.setTag(R.id.SONG_USER_PROGRESS, song.userProgress_jsarr.toString());
	    } else {
	    	convertView.setTag(R.id.SONG_USER_PROGRESS, new JSONArray().toString());
	    }
	    
		// Clears the artwork first, so a recycled row does not show the previous song's picture
		// while Picasso loads the new one.
		WeakReference<ImageView> iv = new WeakReference<ImageView>((ImageView) convertView.findViewById(R.id.imgItemListSongArtistFrame));
		iv.get().setImageBitmap(null);
		
		if (TeltaLin_App.isTablet(activity)) {
			((TextView)convertView.findViewById(R.id.tvItemListSongSongTime)).setText(song.songLength_string);
			
			if (song.complexity_jsarr.length() == 1) {
				convertView.findViewById(R.id.imgItemListSongSongBeg).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.imgItemListSongSongBeg).setVisibility(View.GONE);
			}
			
			((ImageView)convertView.findViewById(R.id.imgItemListSongSongBeg)).setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View touchedView, MotionEvent event) {
					((LinearLayout)touchedView.getParent()).setTag(R.id.PASS_COMPLEXITY, "1");
					
					touchedView.performClick();
					return false;
				}
			});
			
			try {
				// The genre icon comes from the first category only; an empty array makes
				// getString(0) throw a JSONException, which is printed, and like an unmatched
				// category it leaves the icon unchanged.
				switch(song.songCategories_jsarr.getString(0)) {
					case "Oldies": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.rock));	
					} break;
					case "Hits": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.pop));	
					} break;
					case "R_B_HipHop": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.rap));	
					} break;
					case "Classical & New Age": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.classic));	
					} break;
					case "Jazz & Blues": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.jazz));	
					} break;
					case "New Age": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.new_age));	
					} break;
					case "Entertainment": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.tv));	
					} break;
					case "Kids": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.traditional));	
					} break;
					case "Holidays": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.christmas));	
					} break;
					case "Games": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.games));	
					} break;
					case "abc": {
						((ImageView)convertView.findViewById(R.id.imgItemListSongGenre)).setImageDrawable(convertView.getResources().getDrawable(R.drawable.all_songs));	
					} break;
					default: {
						
					} break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else {
			// Created lazily on the first phone bind and kept for all later rows.
			if (mRippleComplete == null) {
				mRippleComplete = new OnRippleCompleteListener() {
		
					@Override
					public void onComplete(RippleView rippleView) {
						((MainActivity)activity).addFreeButton(rippleView);
					}
				};
			}
			((RippleView)convertView.findViewById(R.id.rplBtnSongbookAllSongsStore)).setOnRippleCompleteListener(mRippleComplete);
			// Only store rows show the buy icon; elsewhere the ripple must not take the row's taps.
			convertView.findViewById(R.id.rplBtnSongbookAllSongsStore).setClickable(song.isStore);
			
		}
		
		// The holder's text views are set here for every layout, tablet or phone.
		holder.tvItemListSongArtistName.setText(song.artist_string);
		holder.tvItemListSongSongName.setText(song.name_string);

		// Lined background set on every bind; store rows and grey preview or purchased rows
		// replace it further down.
		if (!TeltaLin_App.isTablet(activity)) {
			((FrameLayout)convertView.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundResource(R.drawable.notebook_row_lines);	
		} else {
			convertView.findViewById(R.id.llItemList).setBackgroundResource(R.drawable.notebook_row_lines);
		}
		
		// the badge shows the song's notification, or "Mastered" when a progress entry reached 5
		boolean showBadge = false;
		// Badge reset first because a recycled row may still show the last song's badge.
		holder.imgItemListSongBadge.setVisibility(View.INVISIBLE);
		holder.tvItemListSongBadge.setText("");
		// Store rows never get a badge; a non-empty notification is shown as text; otherwise,
		// unless purchaseStatus is 1, progress is scanned, e.g. [3, 5, 2] matches at index 1.
		// optInt gives 0 for entries that are not numbers, and a null array throws a
		// NullPointerException that the catch prints, so no badge appears.
		if (!song.isStore) {
			if (song.songNotif_string.equals("")) {
				if (song.purchaseStatus_int != 1) {
					try {
						for (int i = 0; i < song.userProgress_jsarr.length(); i++) {
							if (song.userProgress_jsarr.optInt(i) == 5) {
								showBadge = true;
								holder.imgItemListSongBadge.setVisibility(View.VISIBLE);
								holder.tvItemListSongBadge.setText(R.string.Mastered);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				showBadge = true;
				holder.imgItemListSongBadge.setVisibility(View.VISIBLE);
				holder.tvItemListSongBadge.setText(song.songNotif_string);
			}
		}
		
		// Runs only for preview adapters whose row has no badge, clearing it for free songs when
		// the user status is not "2".
		if (mShowPreview && !showBadge) {
			if (song.songPrice_double == 0 && !"2".equalsIgnoreCase(TeltaLin_App.getUserStatus())) {
				holder.imgItemListSongBadge.setVisibility(View.INVISIBLE);
				holder.tvItemListSongBadge.setText("");
			}
		}
		
		// Store rows drop the lined background and show the buy icon.
		if (song.isStore) {
			
			if (!TeltaLin_App.isTablet(activity)) {
				((FrameLayout)convertView.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundColor(Color.TRANSPARENT); 
			} else {
				convertView.findViewById(R.id.llItemList).setBackgroundResource(0); 
			}
			
			holder.imgItemListSongBuy.setVisibility(View.VISIBLE);
			
		} else {
			
			// Matches "preview" in any letter case, e.g. "Preview", or purchase status 1, and
			// gives the row a grey lined background.
			if (song.songNotif_string.equalsIgnoreCase("preview") || song.purchaseStatus_int == 1) {
				if (!TeltaLin_App.isTablet(activity)) {
					((FrameLayout)convertView.findViewById(R.id.imgItemListSongLinesBG)).setBackgroundResource(R.drawable.notebook_row_lines_grey_bg);
				} else {
					convertView.findViewById(R.id.llItemList).setBackgroundResource(R.drawable.notebook_row_lines_grey_bg);
				}
			}

			// Songbook rows hide the buy icon; in edit mode the remove marker shows.
			if (TeltaLin_App.isSongbookEditMode()) {
				holder.imgItemListSongBuy.setVisibility(View.INVISIBLE);
				holder.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
				
				if (TeltaLin_App.isTablet(activity)) {
					holder.imgItemListSongEditModeX.setVisibility(View.VISIBLE);
				}
				
			} else {
				// Outside edit mode the X is GONE, so it takes no space in the row.
				holder.imgItemListSongBuy.setVisibility(View.INVISIBLE);
				if (TeltaLin_App.isTablet(activity)) {
					holder.imgItemListSongEditModeX.setVisibility(View.GONE);
				} else {
					holder.imgItemListSongEditModeX.setVisibility(View.GONE);	
				}
			}
		} 

			// Loads the artwork into the image view that was cleared earlier in this bind.
			Picasso.with(activity).load(song.pictureUrl_string).into(iv.get());
		
		return convertView;
	}

}
