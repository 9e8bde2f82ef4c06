/*
 * Stores a list choice as an int rather than a string, converting at the two persistence hooks so
 * the list itself still handles string values.
 */
package com.dorreno.crocodile;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose choice is stored as an int, for the keys that the service reads with getInt
 * ("speed", "ccolor", "scolor"). The entry values are the ints written as strings.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // Integer.parseInt throws NumberFormatException for any entry value that is not a plain
        // int, so each entry value must parse.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Checking for the key first means an unset preference returns the caller's default; the 0
        // passed to getPersistedInt is never used, because the key exists at that point.
        return getSharedPreferences().contains(getKey())
                ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }
}
