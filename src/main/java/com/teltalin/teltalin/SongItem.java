/*
 * Plain data holder for one song row; StoreAdapter copies most fields into view tags and uses
 * isStore, purchaseStatus_int, songNotif_string, songPrice_double and userProgress_jsarr to pick
 * badges, backgrounds and buy or remove icons.
 */
package com.teltalin.teltalin;

import org.json.JSONArray;

public class SongItem {
    public int id_int;
    public int purchaseStatus_int;
    public int songReward;
    public double songPrice_double;
    public String name_string;
    public String  artist_string;
    public String songUrl = "";
    public String pictureUrl_string;
    public String complexityDefault_string;
    public JSONArray  complexity_jsarr;
    public JSONArray userProgress_jsarr;
    public String songNotif_string;
    public String key_string;
    public String songLength_string;
    public boolean isStore;

    public boolean isSearchTitle = false;
    public boolean isDiscoverMoreSongs = false;



    public JSONArray  songCategories_jsarr;
    public double rating_double;

}
