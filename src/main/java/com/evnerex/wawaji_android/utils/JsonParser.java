/*
 * Turns server JSON into BannerItem and ToyDetail objects. The single-object parsers throw
 * JSONException when a required key is missing. The list parsers catch it, so a bad element ends
 * the loop and the list parsed up to that point is returned.
 */
package com.evnerex.wawaji_android.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evnerex.wawaji_android.data.BannerItem;
import com.evnerex.wawaji_android.data.ToyDetail;

public class JsonParser {

    public static BannerItem parseToyBrief(JSONObject jsonobj) throws JSONException {
        // getString throws when toyid, icon_train_back or icon_train_wrapper is missing.
        final String toyID = jsonobj.getString("toyid");
        final String url_train_back = jsonobj.getString("icon_train_back");
        final String url_train_wrapper = jsonobj.getString("icon_train_wrapper");
        return new BannerItem(toyID, url_train_back, url_train_wrapper);
    }

    public static ArrayList<BannerItem> parseToyBriefs(JSONArray jsonArray) {
        ArrayList<BannerItem> items = new ArrayList<BannerItem>();
        // A null array gives an empty list, never null.
        if (jsonArray == null) {
            return items;
        }
        final int length = jsonArray.length();

        try {
            // For three elements where the second lacks a key, the returned list holds only the
            // first.
            for (int i = 0; i < length; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                items.add(parseToyBrief(jsonObj));
            }
            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public static ToyDetail parseToyDetail(JSONObject jsonobj) throws JSONException {
        // All six keys are required, and any one that is missing throws.
        final String toyID = jsonobj.getString("toyid");
        final String name = jsonobj.getString("name");
        final String des = jsonobj.getString("des");
        final String url_train = jsonobj.getString("icon_train");
        final String url_train_wrapper = jsonobj.getString("icon_train_wrapper");
        final String thumbnail = jsonobj.getString("thumbnail");

        return new ToyDetail(toyID, name, des, url_train, url_train_wrapper, thumbnail);
    }

    public static ArrayList<ToyDetail> parseToyDetails(JSONArray jsonArray) {
        ArrayList<ToyDetail> items = new ArrayList<>();
        // Same null and partial-result rules as parseToyBriefs.
        if (jsonArray == null) {
            return items;
        }
        final int length = jsonArray.length();

        try {
            for (int i = 0; i < length; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                items.add(parseToyDetail(jsonObj));
            }
            return items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

}
