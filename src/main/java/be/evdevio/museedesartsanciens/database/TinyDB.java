/*
 * Stores strings, booleans and string lists in one private preferences file; a list is written as
 * the text of a JSON array and parsed back on every read. Writes go through apply(), so the
 * in-memory values change at once and the disk write follows in the background.
 */
package be.evdevio.museedesartsanciens.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lasting key-value storage over the app's SharedPreferences. Unset keys read as "", false or an
 * empty list; lists are kept in order as a JSON array.
 */
public class TinyDB {
    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = appContext.getSharedPreferences("tinydb", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // The "[]" default lets an unset key parse to an empty array without an exception; a
            // stored value that isn't a JSON array leaves the list empty.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, new JSONArray(list).toString());
    }
}
