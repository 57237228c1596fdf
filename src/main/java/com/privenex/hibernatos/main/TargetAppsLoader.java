package com.privenex.hibernatos.main;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.logic.SystemUtil;
import com.privenex.hibernatos.model.TargetAppEntry;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads target apps off the main thread: user apps first, then system apps, each group sorted by
 * label. Disabled apps and apps in categories the settings exclude are left out.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {

    private static final String TAG = TargetAppsLoader.class.getSimpleName();
    private List<TargetAppEntry> mEntries;

    /**
     * Sorts by the label the user sees, not by package name. Both labels are looked up on every
     * comparison, so sorting n apps costs about n log n lookups.
     */
    private static final Comparator<AppEntity> ALPHA_COMPARATOR = new Comparator<AppEntity>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppEntity object1, AppEntity object2) {
            String p1 = object1.getPackage();
            String p2 = object2.getPackage();

            String label1 = PackageHelper.getAppLabel(App.getContext(), p1);
            String label2 = PackageHelper.getAppLabel(App.getContext(), p2);
            return sCollator.compare(label1, label2);
        }
    };

    Context mContext;
    AppController mAppController;

    public TargetAppsLoader(Context context) {
        super(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<AppEntity> userEntries = new ArrayList<>();
        List<AppEntity> systemEntries = new ArrayList<>();

        List<AppEntity> appEntities;

        // Same store choice as TargetAppsAdapter.deleteItem: exceptions in close-all mode, custom
        // targets otherwise.
        if (SettingsHelper.i().getCloseAll())
            appEntities = ExceptionAppDB.getAll();
        else
            appEntities = CustomAppDB.getAll();

        for (AppEntity entity : appEntities) {
            if (SystemUtil.isSystemApp(entity.getPackage()))
                systemEntries.add(entity);
            else
                userEntries.add(entity);
        }
        // The fetched list is reused as the output: it is emptied here and refilled in group
        // order.
        appEntities.clear();

        Collections.sort(userEntries, ALPHA_COMPARATOR);
        Collections.sort(systemEntries, ALPHA_COMPARATOR);

        appEntities.addAll(userEntries);
        appEntities.addAll(systemEntries);

        List<TargetAppEntry> entries = new ArrayList<>();
        for (AppEntity entity : appEntities) {

            // Filtering happens after sorting, so the kept entries stay in group-then-label order.
            if (!SystemUtil.isAppEnabled(entity.getPackage()))
                continue;

            boolean  isSystemApp = SystemUtil.isSystemApp(entity.getPackage());
            // Example: with closing system apps off and closing user apps on, only user apps
            // remain. With both off the result is empty.
            if ((isSystemApp && !SettingsHelper.i().getCloseSystemApps())
                    || (!isSystemApp && !SettingsHelper.i().getCloseUserApps()))
                    continue;

            entries.add(new TargetAppEntry(mContext,entity));
         }

        return entries;
    }

    /**
     * Called when there is new data to deliver to the client.
     * The super class will take care of delivering it.
     */
    @Override
    public void deliverResult(List<TargetAppEntry> entries) {
        // A result that arrives after reset is released instead of being cached.
        if (isReset()) {
            if (entries != null) {
                releaseResources(entries);
                return;
            }
        }
        List<TargetAppEntry> oldApps = mEntries;
        mEntries = entries;

        if (isStarted()) {
            // If the Loader has been started, deliver the list of apps.
            super.deliverResult(entries);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldApps != null && oldApps != entries) {
            releaseResources(oldApps);
        }
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<TargetAppEntry> entries) {
        super.onCanceled(entries);
        releaseResources(entries);
    }


    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once. A reload then runs only if content changed while
        // stopped or nothing is cached yet.
        if (mEntries != null) {
            deliverResult(mEntries);
        }

        if (takeContentChanged() || mEntries == null) {
            forceLoad();
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mEntries'
        // if needed.
        if (mEntries != null) {
            releaseResources(mEntries);
            mEntries = null;
        }

    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<TargetAppEntry> entries) {
        // For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it in this method. All resources
        // associated with the Loader should be released here.
    }

}
