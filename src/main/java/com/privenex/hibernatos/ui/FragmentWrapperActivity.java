package com.privenex.hibernatos.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.ad.AdHelper;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.main.SystemAppsFragment;
import com.privenex.hibernatos.prefs.SettingsFragment;
import com.privenex.hibernatos.pro.Upgrader;
import com.privenex.hibernatos.utils.UiUtil;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Shows, under an action bar with an up button, the one fragment named by the KEY_FRAGMENT extra.
 */
public class FragmentWrapperActivity extends AppCompatActivity implements AppController {
    public static String TAG = FragmentWrapperActivity.class.getSimpleName();

    public static final String KEY_FRAGMENT = "keyFragment";
    public static final String FRAGMENT_SYSTEM_APPS = "systemApps";
    public static final String FRAGMENT_SETTINGS = "settings";
    public static final String FRAGMENT_ABOUT = "about";

    private AdHelper mAdHelper = new AdHelper();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wrapper);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreate the fragment managers restore the fragment themselves.
        if (savedInstanceState == null) {
            String fragment = getIntent().getStringExtra(KEY_FRAGMENT);
            LogHelper.log(TAG, "show " + fragment);

            if (FRAGMENT_SETTINGS.equals(fragment)) {
                // A framework PreferenceFragment, so it goes through the framework manager.
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new SettingsFragment(), SettingsFragment.TAG)
                        .commit();
            } else if (FRAGMENT_ABOUT.equals(fragment)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new AboutFragment(), AboutFragment.TAG)
                        .commit();
            } else if (FRAGMENT_SYSTEM_APPS.equals(fragment)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new SystemAppsFragment(), SystemAppsFragment.TAG)
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public Upgrader upgrader() {
        return Upgrader.i();
    }
}
