/*
 * The search screen. As the user types, it searches the store through SearchResultsLoader and,
 * once the store results arrive, searches the user's songbook. FillSearch hides old results, shows
 * the searching layout and starts the store search. The loader's first-page callback builds the
 * store list and calls EndShowSearch, which fills the songbook list and chooses between the
 * results view and the no-results view. Scrolling to the end asks the loader for more, and each
 * new page is appended to the same list the store adapter shows. Because of that shared list,
 * OnSongAdded and OnMoreSongsLoaded can change it in place and just notify the adapter.
 */
package com.teltalin.teltalin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends ApplicationBaseFragment implements IInitFragment
{
    /**
     * The same list object the store adapter displays. It is null from the start of a new search
     * until that search's first results arrive.
     */
    List<SongItem> mCurrentSongItems;
    /**
     * Built in OnFirstSongsLoaded and kept so that later changes to the list can be pushed to the
     * view.
     */
    private CLV_UserSongbook mStoreAdapter;
    private ListView lvSongBookSearch = null;
    private ListView lvStoreSearch = null;
    private EditText etSearch = null;
    private View noResultsLayout;
    private View searchingLayout;
    private View rootView;
    private ScrollEndScrollView resultsView;
    private TextView tvSongbookResult;
    private TextView tvStoreResult;
    private View mButtonDiscoverMore;
    private TeltaLin_App mainApp;
    private SearchResultsLoader mSearchLoader;

    private boolean mFromStore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_search, container,false);
        mSearchLoader = new SearchResultsLoader(getActivity());

        mainApp = (TeltaLin_App)getActivity().getApplication();
        SetRootView(rootView);

        lvSongBookSearch = (ListView) rootView.findViewById(R.id.lvSearchSongBook);
        lvStoreSearch = (ListView) rootView.findViewById(R.id.lvSearchStore);
        noResultsLayout = rootView.findViewById(R.id.layout_no_results);
        searchingLayout = rootView.findViewById(R.id.layout_searching);
        resultsView = rootView.findViewById(R.id.scroll_results);
        tvSongbookResult = rootView.findViewById(R.id.tvSongbookResults);
        tvStoreResult = rootView.findViewById(R.id.tvStoreResults);
        rootView.findViewById(R.id.tvDiscoverMoreSongs).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DiscoverMoreSongs();
            }
        });

        mButtonDiscoverMore = rootView.findViewById(R.id.tvDiscoverMoreSongsScroll);
        mButtonDiscoverMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DiscoverMoreSongs();
            }
        });


        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        // Reaching the bottom of the results asks the loader for the next page, throttled by the
        // scroll view.
        resultsView.setLoadMoreListener(new Runnable() {
            @Override
            public void run() {
                mSearchLoader.LoadMore();
            }
        });

        // The loader reports the first page and later pages separately, so the first rebuilds the
        // store list and later ones append to it.
        mSearchLoader.SetSongsLoadedListener(new SearchResultsLoader.SongsLoadedListener() {
            @Override
            public void FirstSongsLoaded(List<SongItem> songItemList)
            {
                OnFirstSongsLoaded(songItemList);
            }

            @Override
            public void MoreSongsLoaded(List<SongItem> songItemList)
            {
                OnMoreSongsLoaded(songItemList);
            }
        });

        SetRootView(rootView);

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart can run many times. Adding the watcher only once per view prevents each edit from
        // starting several searches; a new view gets its own.
        if (etSearch != rootView.findViewById(R.id.etSearchCaption))
        {
            etSearch = (EditText) rootView.findViewById(R.id.etSearchCaption);

            etSearch.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Edits made while the fragment has no activity are ignored.
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reads the box's current text and not the Editable argument, so
                                // the search uses the latest content.
                                Editable ed = etSearch.getText();
                                if (ed == null)
                                    return;
                                FillSearch(ed.toString());
                            }
                        });
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
        }
    }

    /**
     * Leaves the search screen, then opens the store unless this search was opened with
     * SetFromStore(true).
     */
    void DiscoverMoreSongs()
    {
        GoBack();
        if (!mFromStore)
            mainApp.castMainActivity().ShowStore();
    }

    /**
     * The discover-more button is shown only once the loader reports that no more pages remain.
     */
    void CheckHasMore()
    {
        if (mSearchLoader.GetHasMore())
            mButtonDiscoverMore.setVisibility(View.GONE);
        else
            mButtonDiscoverMore.setVisibility(View.VISIBLE);
    }

    void OnFirstSongsLoaded(List<SongItem> songItemList)
    {
        // A copy, so that later appends and removals change this list and not the list the loader
        // passed in.
        List<SongItem> list = new ArrayList<>(songItemList);
        CLV_UserSongbook adapter = new CLV_UserSongbook(getActivity(), list, true, new RippleView.OnRippleCompleteListener()
        {
            @Override
            public void onComplete(RippleView rv)
            {
                ((MainActivity)getActivity()).AddSongFromSearch(rv);
            }
        });
        mCurrentSongItems = list;
        mStoreAdapter = adapter;
        lvStoreSearch.setDivider(null);
        lvStoreSearch.setAdapter(adapter);
        lvStoreSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ((MainActivity) mainApp.getMainActivity()).songbookFragment.songItemClicked(view);
            }
        });
        // The count is taken from the first page only, so the label reflects that page.
        EndShowSearch(mSearchLoader.getSearchText(), songItemList.size());
        CheckHasMore();
    }

    void OnMoreSongsLoaded(List<SongItem> songItemList)
    {
        // Relies on OnFirstSongsLoaded having set mCurrentSongItems and mStoreAdapter; because
        // this is the adapter's own list, notifying is enough to show the new rows.
        mCurrentSongItems.addAll(songItemList);
        mStoreAdapter.notifyDataSetChanged();
        CheckHasMore();
    }

    void FillSearch(String term)
    {
        noResultsLayout.setVisibility(View.INVISIBLE);
        resultsView.setVisibility(View.INVISIBLE);
        // An empty box just hides both views and starts no search.
        if (term.length() <= 0)
            return;
        searchingLayout.setVisibility(View.VISIBLE);
        // Cleared so that OnSongAdded does nothing until the new search's first results arrive.
        mCurrentSongItems = null;
        mSearchLoader.StartSearch(term);
    }

    void EndShowSearch(String term, int songsCount)
    {
        boolean anyFound = songsCount > 0;
        searchingLayout.setVisibility(View.INVISIBLE);
        // Twenty or more is shown as "20+ Results": 25 gives "20+ Results", 7 gives "7 Results".
        if (songsCount >= 20)
            tvStoreResult.setText("20+ Results");
        else
            tvStoreResult.setText(songsCount + " Results");
        // FillSongBook is the left operand of ||, so it runs on every call; with anyFound first, a
        // store hit would skip the songbook search. Results are shown if either search found
        // something.
        ShowResults(FillSongBook(term) || anyFound);
    }

    void SetFromStore(boolean fromStore)
    {
        mFromStore = fromStore;
    }

    /**
     * Removes the first store row whose id_int matches songId, for example id 42 at index 3. The
     * adapter is notified even when nothing matched.
     */
    public void OnSongAdded(int songId)
    {
        Log.d("search", "song added with : id " + songId);
        if (mCurrentSongItems == null || mStoreAdapter == null)
            return;
        int indexFound = -1;

        for (int i = 0; i < mCurrentSongItems.size(); ++i)
        {
            if (mCurrentSongItems.get(i).id_int == songId)
            {
                Log.d("search", "song added : found");
                indexFound = i;
                break;
            }
        }

        if (indexFound >= 0)
        {
            Log.d("search", "song added : removed");
            mCurrentSongItems.remove(indexFound);
        }

        mStoreAdapter.notifyDataSetChanged();
    }

    void ShowResults(boolean show)
    {
        // An empty search box hides both the results and the no-results view, whatever show says.
        if (etSearch.getText().length() == 0)
        {
            noResultsLayout.setVisibility(View.INVISIBLE);
            resultsView.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (show)
            {
                noResultsLayout.setVisibility(View.INVISIBLE);
                resultsView.setVisibility(View.VISIBLE);
            }
            else
            {
                noResultsLayout.setVisibility(View.VISIBLE);
                resultsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Searches the user's songbook through the main activity, replaces the songbook list's
     * adapter, and returns whether anything matched.
     */
    boolean FillSongBook(String term)
    {
        TeltaLin_App.sendTrackerEvent("Songbook", "SongbookSearch");
        Log.d("search", "songbook term:" + term);
        List<SongItem> list = mainApp.castMainActivity().SearchSongbook(term);
        Log.d("search", "songbook results " + list.size());
        tvSongbookResult.setText(list.size() + " Results");

        CLV_UserSongbook adapter = new CLV_UserSongbook(getActivity(), list, false);
        lvSongBookSearch.setAdapter(adapter);
        lvSongBookSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPlay");
                // Rows tagged "1" or "0" also send the preview event before the click is handled.
                if (view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("1") || view.getTag(R.id.SONG_PURCHASE_STATUS).toString().equals("0"))
                    TeltaLin_App.sendTrackerEvent("Songbook", "SongbookPreview");
                ((MainActivity) mainApp.getMainActivity()).songbookFragment.songItemClicked(view);
            }
        });
        return list.size() > 0;
    }

    protected void initFragment()
    {    }

    /**
     * Resets the screen to an empty search and opens the keyboard. Setting the text to "" fires
     * the watcher, which calls FillSearch(""), and that returns without searching. etSearch is set
     * in onStart, so this must run after onStart.
     */
    @Override
    public void FillView()
    {
        etSearch.setText("");
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

        noResultsLayout.setVisibility(View.INVISIBLE);
        resultsView.setVisibility(View.INVISIBLE);
        searchingLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public Integer VerifyFields()
    {
        // Returns null; the fragment has no fields to check.
        return null;
    }
}
