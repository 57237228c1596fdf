package com.privenex.hibernatos.tasker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.tasker.bundle.BundleScrubber;
import com.privenex.hibernatos.tasker.bundle.PluginBundleManager;
import com.privenex.taflib.helpers.LocaleContextWrapper;

/* this activity allows the user to configure the plug-in. 
 */
public final class EditActivity extends AbstractPluginActivity {
    RadioButton mHibernateBtn;
    RadioButton mHibernateAndSleepBtn;

    /**
     * @param context Application context.
     * @param action  The action to be run by the plug-in.
     * @return A blurb for the plug-in.
     */
    static String generateBlurb(final Context context, int action) {
        final int maxBlurbLength = context.getResources().getInteger(
                R.integer.twofortyfouram_locale_maximum_blurb_length);


        if(action == PluginBundleManager.ACTION_HIBERNATE) {
            return  context.getResources().getString(R.string.shortcut_hibernate);
        }
        else {
            return  context.getResources().getString(R.string.shortcut_hibernateAndSleep);
        }

    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so this activity's resources follow the language chosen in the
        // app settings.
        super.attachBaseContext( LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    public void finish() {
        // A canceled edit sets no result here, so no new bundle or blurb goes back to the host.
        if (!isCanceled()) {

            // If neither button is checked, as after an invalid incoming bundle, the saved action
            // is hibernate-and-sleep.
            int action = mHibernateBtn.isChecked()?PluginBundleManager.ACTION_HIBERNATE:PluginBundleManager.ACTION_HIBERNATE_AND_SLEEP;
            
            final Intent resultIntent = new Intent();
            
            /*
             * This extra is the data read back by this plug-in: either by the Activity or the BroadcastReceiver.
             */
            final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(),action);
            
            // The bundle and blurb extras are keyed with the host's extra names so the host can
            // find them.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            
            /*
             * The blurb is shown in the host UI to indicate what the plug-in is set to do.
             */
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                    generateBlurb(getApplicationContext(), action));
            
            setResult(RESULT_OK, resultIntent);
        }
        

        // The result must be set before super.finish(), or it is not delivered.
        super.finish();
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Scrub the intent and then the nested bundle before reading them, for the same reason as
        // in FireReceiver.
        BundleScrubber.scrub(getIntent());
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);
        
        // The layout must be set before the radio buttons can be found.
        setContentView(R.layout.tasker_main);
        mHibernateBtn = (RadioButton) findViewById(R.id.radio_hibernate);
        mHibernateAndSleepBtn = (RadioButton) findViewById(R.id.radio_hibernateAndSleep);
        
        // Only on first creation; after recreation the radio buttons keep their own saved checked
        // state.
        if (savedInstanceState == null) {
            /*
             * Restore the previously saved action from the host's bundle.
             */
            if (PluginBundleManager.isBundleValid(localeBundle)) {
            	
            	// Mirrors finish(): only ACTION_HIBERNATE checks the hibernate button; every other
            	// valid value checks hibernate-and-sleep.
            	if(localeBundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION) == PluginBundleManager.ACTION_HIBERNATE){
            		mHibernateBtn.setChecked(true);
            	}
            	else  {
            		mHibernateAndSleepBtn.setChecked(true);
            	}
            	
            }
        }
    }
    
}
