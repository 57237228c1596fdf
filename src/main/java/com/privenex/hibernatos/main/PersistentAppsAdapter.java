/*
 * Shows package names as RecyclerView rows with label, icon, an app-info button and a hibernate
 * button. The hibernate button first checks ServerManager.hasStartConditions: when they are not
 * met it asks MainActivity to run its start-permission check, otherwise it removes the package
 * from the persistent store and asks ServerManager to hibernate it. A long-press context menu can
 * move the package into the exception store or just remove it from the persistent store, posting a
 * change event on the default EventBus for each list it touched. The activity is held weakly, and
 * labels, icons and intents use the application context.
 */
package com.privenex.hibernatos.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.events.ExceptionListChangedEvent;
import com.privenex.hibernatos.events.PersistentAppsListChangedEvent;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.hibernatos.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PersistentAppsAdapter extends RecyclerView.Adapter<PersistentAppsAdapter.RecyclerViewHolder>  {
    public static String TAG = PersistentAppsAdapter.class.getSimpleName();
    /**
     * Backing list of package names, replaced by setData and read by getItem, getItemCount and
     * onBindViewHolder.
     */
    private List<String> mData;

	AppController mAppController;
    /**
     * Weak reference, so the adapter does not keep the activity reachable; binding and menu
     * building return early once it is cleared.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;


    public PersistentAppsAdapter(Activity activity)  {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<String>();
    }
    /**
     * Gives null for any position out of range, such as -1 from a holder whose row is being
     * removed.
     */
    public String getItem(int position) {
        if(position >=0 && position < mData.size())
            return mData.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // With the activity cleared, the row keeps the content and listeners of its previous bind.
        Activity activity = mActivityPtr.get();
        if(activity==null)
            return;

        // Final so the listeners capture this row's package; they are replaced on each bind, so a
        // recycled row acts on the package it now shows.
        final String entry = mData.get(position);
        holder.appName.setText(PackageHelper.getAppLabel(mContext,entry));
        holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry));

        Drawable infoIcon = UiUtil.tintIcon(activity, R.drawable.ic_app_info);
        Drawable hibernateIcon = UiUtil.tintIcon(activity, R.drawable.ic_hibernate);


        int bg = ThemeHelper.getResourceId(activity, android.R.attr.selectableItemBackground);
        holder.showAppInfo.setImageDrawable(infoIcon);
        holder.showAppInfo.setBackgroundResource(bg);
        holder.hibernateApp.setImageDrawable(hibernateIcon);
        holder.hibernateApp.setBackgroundResource(bg);

        // Setup the click listener
        holder.hibernateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a MainActivity, since the permission request goes
                // through a cast to it.
                if(!ServerManager.hasStartConditions())
                    ((MainActivity)mActivityPtr.get()).checkPermissionAction(MainActivity.ACTION_CHECK_START_PERMISSIONS);
                else {
                    // The entry leaves the persistent store before the hibernate request; this
                    // path posts no PersistentAppsListChangedEvent, unlike the menu actions below.
                    PersistentAppDB.delete(entry);
                    ServerManager.hibernate(entry);
                }

            }
        });

        holder.showAppInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showAppInfoPage(mContext, entry);
            }
        });


    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());

        // attachToRoot is false since RecyclerView attaches the row; parent only supplies layout
        // params.
        View itemLayoutView = inflater.inflate(R.layout.row_target_persistent_app, parent, false);
        // create ViewHolder

        return new RecyclerViewHolder(itemLayoutView, PersistentAppsAdapter.this);
    }

    /**
     * The given list becomes the backing list without a copy. A null argument gives a new empty
     * list, so nothing is shown and the list passed before is left as it is.
     */
    public void setData(List<String> data){
        if(data!=null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
        }
        // Every visible row is rebound, with no per-item animation.
        notifyDataSetChanged();

    }

   static  class holder {

    }

    /**
     * Holds one row's views and its context menu, reaching the adapter through a weak reference so
     * the holder does not keep it reachable.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        public static String TAG = RecyclerViewHolder.class.getSimpleName();
        public ImageView appIcon;
        public TextView appName;
        public ImageView showAppInfo;
        public ImageView hibernateApp;


        private Context mContext;
        private WeakReference<PersistentAppsAdapter> mAdapterPtr;



        public RecyclerViewHolder(View itemLayoutView, PersistentAppsAdapter adapter) {
            super(itemLayoutView);
            mAdapterPtr = new WeakReference<PersistentAppsAdapter>(adapter);
            mContext = adapter.mContext.getApplicationContext();
            // Selectable background plus clickable gives press feedback; the context-menu listener
            // lets a long press open the menu.
            int bg=ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            itemLayoutView.setBackgroundResource(bg);
            itemLayoutView.setClickable(true);
            itemLayoutView.setOnCreateContextMenuListener(this);
            itemLayoutView.setOnClickListener(this);


            appIcon = (ImageView) itemLayoutView.findViewById(R.id.app_icon);
            appName = (TextView) itemLayoutView.findViewById(R.id.app_name);
            showAppInfo = (ImageView) itemLayoutView.findViewById(R.id.show_app_info);
            hibernateApp = (ImageView) itemLayoutView.findViewById(R.id.hibernate_app);

        }

        @Override
        public void onClick(View v) {

        }



        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            PersistentAppsAdapter adapter = mAdapterPtr.get();
            if(adapter == null)
                return;
            // Read here only to match the sibling adapters; the menu listener reads the position
            // again at tap time.
            int details_position = getAdapterPosition();
            if(adapter.mActivityPtr.get()==null)
                return;
            
            MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
            inflater.inflate(R.menu.context_menu_persistent_apps, menu);
            // Assign the listener
            for (int j = 0; j < menu.size(); j++) {
                // All items share one listener that branches on the item id.
                menu.getItem(j).setOnMenuItemClickListener(mOnMyActionClickListener);
            }
         }


        /**
         * Created once per holder and reads the adapter and position when an item is tapped.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                PersistentAppsAdapter adapter = mAdapterPtr.get();
                if(adapter == null)
                    return false;
                // Position at tap time; -1 once the row has left the adapter, which makes getItem
                // return null.
                int details_position = getAdapterPosition();
                switch (item.getItemId()) {

                    // Moves the package: it is added as an exception, removed from the persistent
                    // store, and then both change events are posted so subscribers of either list
                    // hear of it. A null package returns false before any store is touched.
                    case R.id.action_add_exception:
                        String packageName = adapter.getItem(details_position);
                        if(packageName == null)
                            return false;
                        ExceptionAppDB.add(new AppEntity(packageName));
                        PersistentAppDB.delete(packageName);
                        EventBus.getDefault().post(new ExceptionListChangedEvent());
                        EventBus.getDefault().post(new PersistentAppsListChangedEvent());
                        return true;

                    // Removes the package from the persistent store without adding it anywhere
                    // else, and posts only the persistent-list event.
                    case R.id.action_remove:
                        PersistentAppDB.delete(adapter.getItem(details_position));
                        EventBus.getDefault().post(new PersistentAppsListChangedEvent());
                        return true;

                }
                return false;
            }
        };
    }



}
