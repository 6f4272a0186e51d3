/*
 * Holds the searched names in memory and mirrors them as a JSON array of strings under one
 * preference key. The constructor loads that array once. addRecord and clear change the list and
 * then rewrite the whole array through save, and getList hands callers a copy.
 */
package com.melsadex.join.homed.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The names searched on this box, newest first, at most MAX_RECORDS, kept in the preferences "search_history".
 */
public class LocalSearchHistory {
    static final int MAX_RECORDS = 20;
    private static final String KEY = "records";

    public static class SearchItem {
        public String name;

        SearchItem(String name) {
            this.name = name;
        }
    }

    private final SharedPreferences prefs;
    private final List<SearchItem> items = new ArrayList<>();

    public LocalSearchHistory(Context context) {
        prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        try {
            JSONArray names = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < names.length(); i++) {
                items.add(new SearchItem(names.getString(i)));
            }
        } catch (JSONException e) {
            items.clear();
        }
    }

    /**
     * A copy of the records, newest first.
     */
    public List<SearchItem> getList() {
        return new ArrayList<>(items);
    }

    /**
     * Puts name first (once).
     */
    public void addRecord(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Walking backwards lets removals leave the indices still to visit unchanged, and every
        // earlier copy of the name is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (name.equals(items.get(i).name)) {
                items.remove(i);
            }
        }
        items.add(0, new SearchItem(name));
        // E.g. with 20 records, adding a new name makes 21 and the oldest, last entry is dropped.
        while (items.size() > MAX_RECORDS) {
            items.remove(items.size() - 1);
        }
        save();
    }

    public void clear() {
        items.clear();
        save();
    }

    private void save() {
        JSONArray names = new JSONArray();
        for (SearchItem item : items) {
            names.put(item.name);
        }
        // apply writes in the background and does not report failures.
        prefs.edit().putString(KEY, names.toString()).apply();
    }
}
