package com.privenex.hibernatos.tasker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.twofortyfouram.locale.api.R;

/**
 * Base of the plug-in's edit screen. Its options menu shows the app's help, saves (finish) or
 * discards (finish as canceled); subclasses set their result in finish() unless isCanceled().
 */
public abstract class AbstractPluginActivity extends Activity {
    private boolean mIsCanceled = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.twofortyfouram_locale_menu_dontsave) {
            mIsCanceled = true;
            finish();
            return true;
        } else if (id == R.id.twofortyfouram_locale_menu_save) {
            finish();
            return true;
        } else if (id == R.id.twofortyfouram_locale_menu_help) {
            new AlertDialog.Builder(this)
                    .setTitle(com.privenex.hibernatos.R.string.uiHelp_dialogTitle)
                    .setMessage(com.privenex.hibernatos.R.string.uiHelp_text)
                    .setNegativeButton(com.privenex.hibernatos.R.string.close, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when the user chose to discard the changes.
     */
    protected boolean isCanceled() {
        return mIsCanceled;
    }
}
