/*
 * Shows the preferences from R.xml.pref_general, and handles the action bar home item by starting
 * SettingsActivity rather than passing the item on.
 */
package com.telvofen.openedgemobile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.telvofen.openedgemobile.R;

/**
 * This fragment shows general preferences only.
 */
public class GeneralPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        // Without this call, the fragment's onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Go back to the settings list
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
