package playstore.developers.billingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps string lists in their own SharedPreferences, each list joined into one string, so the bill
 * lasts across restarts.
 */
public class TinyDB {
    // Product names, quantities and prices do not hold this character.
    private static final String SEPARATOR = "\u241E";
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences("TinyDB", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getListString(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), SEPARATOR)));
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, list)).commit();
    }
}
