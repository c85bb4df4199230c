/*
 * Shows the preferences screen, with the currency list filled in code, and listens for setting
 * changes while the screen exists. When the external storage setting changes to NONE, it makes
 * sure a Dropbox client exists for a stored token, unlinks Dropbox and clears the token.
 */
package com.raldavex.moneywise;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.raldavex.moneywise.backup.DropBoxBackupManager;
import com.raldavex.moneywise.backup.DropboxClientFactory;
import com.raldavex.moneywise.backup.ExternalStorageEnum;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.util.CurrencyUtil;

/**
 * The settings screen (res/xml/preferences.xml) that Preferences reads. Turning Dropbox off unlinks it and
 * forgets its token.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ListPreference currency = (ListPreference) findPreference("currency");
        // The codes serve as both labels and stored values, so the stored value is the code that
        // Preferences.getCurrency reads.
        String[] codes = CurrencyUtil.getAllCurrencies(this, false);
        currency.setEntries(codes);
        currency.setEntryValues(codes);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener registered in onCreate.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reacts only to the external storage key, and only when its value is now NONE; any other
        // choice keeps the Dropbox link.
        if (!"external_storage".equals(key) || Preferences.getExternalStorage(this) != ExternalStorageEnum.NONE)
            return;
        String token = SharedPreferencesManager.getDropBoxAccessToken(this);
        // Initialises the client from the stored token when none exists yet, before unlinkDropbox
        // runs.
        if (token != null && !DropboxClientFactory.hasClientBeenInitialized())
            DropboxClientFactory.init(token);
        new DropBoxBackupManager(this).unlinkDropbox();
        SharedPreferencesManager.setDropBoxAccessToken(this, null);
    }
}
