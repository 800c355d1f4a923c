package com.teltalin.teltalin;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a paged free-text search, keeping every loaded song in mLoadedItems. Only one request is
 * kept live at a time, and each page asks for mLoadCount songs.
 */
public class SearchResultsLoader {

	public static abstract class SongsLoadedListener {
		public abstract void FirstSongsLoaded(List<SongItem> firstLoadedSongs);
		public abstract void MoreSongsLoaded(List<SongItem> moreLoadedSongs);
	}
	List<SongItem> mLoadedItems = new ArrayList<SongItem>();

	static final int mLoadCount = 20;
	
	String mCurrentText = null;
	
	boolean mHasMore = false;

	// songs the server has sent for this search, songbook songs included: the next page starts there
	int mServerCount = 0;
	
	SongsLoadedListener mLoadedListener = null;
	
	public boolean GetHasMore () {  return mHasMore; }
	
	
	DBHandler mSearchRequest;
	
	Activity mActivity;
	public SearchResultsLoader(Activity activity) {
		
		mActivity = activity;
	}
	
	public void SetSongsLoadedListener (SongsLoadedListener listener) {
		
		mLoadedListener = listener;
	}
	
	public void StartSearch(String text) {
		DisposeOfOldRequest();
		
		mHasMore = true;
		
		mLoadedItems.clear();
		mServerCount = 0;
		mCurrentText = text;
		
		MakeRequest();
	}

	public void EndSearch () {
		DisposeOfOldRequest();
		mCurrentText = null;
		mLoadedItems.clear();	
	}
	
	
	public String getSearchText () { return mCurrentText; }
	
	void DisposeOfOldRequest () {

		// we cancel the previous search
		if (mSearchRequest != null) {
			// The flag makes the pending onEnd callback return early, so a late reply to an old
			// search never appends to the list of a newer one.
			mSearchRequest.Discard = true;
			mSearchRequest = null;
		}
	}
	
	void HandleResultError() {
		Log.d("search", "song request failed");
		AppendSongItems(new ArrayList<SongItem>(), 0);
		
	}
	
	public int getResultCount () { return mLoadedItems.size(); }
	SongItem JsonToSongItem (final JSONObject jsObjCurrentSong) throws JSONException
	{
		return new SongItem ()	{{

			id_int = jsObjCurrentSong.getInt("id");
			complexity_jsarr = new JSONArray( jsObjCurrentSong.optString("complexity", new JSONArray().toString()));
			name_string = jsObjCurrentSong.getString("Name");
			songUrl = jsObjCurrentSong.optString("url", "");

			artist_string = jsObjCurrentSong.getString("Artist");
			songLength_string = jsObjCurrentSong.getString("songLength");
			pictureUrl_string = jsObjCurrentSong.getString("Picture URL");
			purchaseStatus_int = jsObjCurrentSong.getInt("purchaseStatus");


			songCategories_jsarr = new JSONArray(jsObjCurrentSong.optString("songCategories", new JSONArray().toString()));

			songPrice_double = jsObjCurrentSong.getDouble("songPrice");


			songNotif_string = jsObjCurrentSong.getString("songNotif");
			songReward = jsObjCurrentSong.optInt("rewarded", 0 );
			key_string = jsObjCurrentSong.getString("key");
			// The default complexity is the first element of the complexity array. An empty or
			// missing array throws here, and the caller then skips that one song.
			complexityDefault_string = String.valueOf(complexity_jsarr.getInt(0));
			isStore =true;
		}};
	}
	public List<SongItem> getAllSongs() {
		return mLoadedItems;
	}
	
	public void AppendSongItems(List<SongItem> songList, int serverCount) {
		// A page shorter than mLoadCount means the server has run out. For example, 20 asked for
		// and 7 returned sets mHasMore false, and LoadMore stops. serverCount is the page's size
		// before songbook songs were left out. The error path appends an empty list of 0, so it
		// also ends paging.
		if (serverCount < mLoadCount) {
			// no more to bring
			mHasMore = false;
		}
		
		int oldSize = mLoadedItems.size();
		mLoadedItems.addAll(songList);
		
		if (mLoadedListener != null) {
			// Only an empty list before this append counts as the first page, and an empty first
			// page still goes to FirstSongsLoaded.
			if (oldSize == 0) mLoadedListener.FirstSongsLoaded(songList);
			else mLoadedListener.MoreSongsLoaded(songList);
		}
	}
	
	public void HandleRequestResult() {
		if (mSearchRequest != null && mSearchRequest.requestResult != null) {
			if (mSearchRequest.requestResult.result == DBHandler.DONE) {
				// success
				
				List<SongItem> acc = new ArrayList<SongItem>();
				try {
					// Get Songbook Songs
					final HashSet<Integer> songbook_songs_IDs_hash_set = ((MainActivity) mActivity).songbookFragment.GetSongs();

					JSONArray jsarr = mSearchRequest.requestResult.resultJsonObject.optJSONArray("songs");

					if (jsarr != null) {
						Log.d("Store Search Songs", jsarr.toString());
						mServerCount += jsarr.length();
						for (int song= 0; song < jsarr.length(); song++) {
							try {
								SongItem songItem = JsonToSongItem(jsarr.getJSONObject(song));
								// we want to get only songs that are not in songbook
								if(!songbook_songs_IDs_hash_set.contains(songItem.id_int)) {
									acc.add(songItem);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								// just dismiss this one song
							}
						}
					}
					else
					{
						Log.d("search", "store result : null");
					}
					// This also runs when "songs" is absent, which appends an empty list.
					AppendSongItems(acc, jsarr == null ? 0 : jsarr.length());
				} catch (Exception ex ){
					ex.printStackTrace();
					HandleResultError();
				}
			}
			else {
				HandleResultError();
			}
		} else {
			HandleResultError();
		}
	}
	
	public void MakeRequest() {
	// cancel previous if exists
	    DisposeOfOldRequest();
	    
	    // can only do one search at a time
	    
	    mSearchRequest = new DBHandler(mActivity);
		

		mSearchRequest.reqType = DBHandler.SEARCH_SONGS_STORE;
		mSearchRequest.onEnd = new Runnable () {

			// Captures the request this callback belongs to, because mSearchRequest may be
			// replaced or cleared before the callback runs.
			final DBHandler myRequest = mSearchRequest;
			@Override
			public void run() {


				// The result is handled on the UI thread, so list changes and listener calls
				// happen there.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (myRequest.Discard) {
							Log.d("search", "discarded");
							return;
						} 
						if (mSearchRequest != myRequest ) {
							Log.e("search", "mSearchRequest != myRequest");
						}
						HandleRequestResult();
						// This is cleared only after HandleRequestResult, because that method
						// reads the result through mSearchRequest.
						mSearchRequest=  null;
					}});

			}};
		
		// parameters are: page category, search type, count to load, current text, "0", start index

		mSearchRequest.execute("recently", "free-text", String.valueOf(mLoadCount), mCurrentText, "0", String.valueOf(mServerCount));
		
		
	}
	
	public void LoadMore () {
		// Does nothing after EndSearch or once a short page has arrived.
		if (mCurrentText == null) return;
		if (!mHasMore) return;
		
		MakeRequest();
	}
}
