/*
 * Shows running package names as RecyclerView rows with label, icon, an app-info button and a
 * close button; the close button asks MainActivity for its start-permission check until
 * ServerManager reports its start conditions, then asks ServerManager to hibernate the app.
 * setHideActions switches to a compact mode: holders created in that mode hide both buttons and
 * get no context menu, and binding makes the whole row open the app-info page. In normal mode a
 * long-press menu adds the package to the exception or custom store and posts an
 * ExceptionListChangedEvent. The activity is held weakly; labels, icons and intents use the
 * application context.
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
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.events.ExceptionListChangedEvent;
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

public class RunningAppsAdapter extends RecyclerView.Adapter<RunningAppsAdapter.RecyclerViewHolder>  {
    public static String TAG = RunningAppsAdapter.class.getSimpleName();
    /**
     * Backing list of package names, replaced by setData and read by getItem, getItemCount and
     * onBindViewHolder.
     */
    private List<String> mData;

	AppController mAppController;
    /**
     * Weak reference, so the adapter does not keep the activity reachable; binding and menu
     * building stop once it is cleared.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;

    /**
     * Read when each holder is built and on each bind, so setHideActions belongs before the list
     * is filled; holders already built keep the button visibility and menu choice they were made
     * with.
     */
    boolean mHideActions = false;
    public RunningAppsAdapter(Activity activity)  {
        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<String>();
    }
    /**
     * Gives null for a position out of range, such as -1 from a holder whose row is being removed.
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
        // recycled row acts on the package it shows now.
        final String entry = mData.get(position);
        holder.appName.setText(PackageHelper.getAppLabel(mContext,entry));
        holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry));

        Drawable infoIcon = UiUtil.tintIcon(activity, R.drawable.ic_app_info);
        Drawable hibernateIcon = UiUtil.tintIcon(activity, R.drawable.ic_hibernate);


        int bg = ThemeHelper.getResourceId(activity, android.R.attr.selectableItemBackground);
        holder.showAppInfo.setImageDrawable(infoIcon);
        holder.showAppInfo.setBackgroundResource(bg);
        // The close button uses the hibernate icon and triggers the same hibernate request.
        holder.closeApp.setImageDrawable(hibernateIcon);
        holder.closeApp.setBackgroundResource(bg);

        // Setup the click listener
        holder.closeApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a MainActivity, since the permission request goes
                // through a cast to it.
                if(!ServerManager.hasStartConditions())
                    ((MainActivity)mActivityPtr.get()).checkPermissionAction(MainActivity.ACTION_CHECK_START_PERMISSIONS);
                else
                    ServerManager.hibernate(entry);
            }
        });

        holder.showAppInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.showAppInfoPage(mContext, entry);
            }
        });

        // In compact mode the row's own listener, set in the holder constructor, is replaced so a
        // tap anywhere on the row opens the app-info page; in normal mode that listener stays.
        if(mHideActions) {
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.showAppInfoPage(mContext, entry);
                }
            });
        }



    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());

        // attachToRoot is false since RecyclerView attaches the row; parent only supplies layout
        // params.
        View itemLayoutView = inflater.inflate(R.layout.row_target_launched_app, parent, false);
        // create ViewHolder

        return new RecyclerViewHolder(itemLayoutView, RunningAppsAdapter.this);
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

    /**
     * Triggers no rebind and recreates no rows; see mHideActions for when the flag takes effect.
     */
    public void setHideActions(boolean hide) {
        mHideActions = hide;
    }

   static  class holder {

    }

    /**
     * Holds one row's views and, in normal mode, its context menu; the adapter is reached through
     * a weak reference so the holder does not keep it reachable.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,  View.OnCreateContextMenuListener {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();
        public ImageView appIcon;
        public TextView appName;
        public ImageView showAppInfo;
        public ImageView closeApp;

        /**
         * The whole row view, kept so binding can attach the compact-mode click listener to it.
         */
        public View row;



        private Context mContext;
        private WeakReference<RunningAppsAdapter> mAdapterPtr;



        public RecyclerViewHolder(View itemLayoutView, RunningAppsAdapter adapter) {
            super(itemLayoutView);
            mAdapterPtr = new WeakReference<RunningAppsAdapter>(adapter);
            mContext = adapter.mContext.getApplicationContext();
            // Selectable background plus clickable gives the row press feedback.
            int bg=ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            itemLayoutView.setBackgroundResource(bg);
            itemLayoutView.setClickable(true);
            itemLayoutView.setOnClickListener(this);
            this.row = itemLayoutView;

            appIcon = (ImageView) itemLayoutView.findViewById(R.id.app_icon);
            appName = (TextView) itemLayoutView.findViewById(R.id.app_name);
            showAppInfo = (ImageView) itemLayoutView.findViewById(R.id.show_app_info);
            closeApp = (ImageView) itemLayoutView.findViewById(R.id.hibernate_app);

            // Buttons are set GONE so they take no space; with no context-menu listener a long
            // press opens nothing in this mode.
            if(adapter.mHideActions) {
                closeApp.setVisibility(View.GONE);
                showAppInfo.setVisibility(View.GONE);
            } else {
                itemLayoutView.setOnCreateContextMenuListener(this);
            }

        }

        @Override
        public void onClick(View v) {

        }



        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            RunningAppsAdapter adapter = mAdapterPtr.get();
            if(adapter == null)
                return;
            // Position of the item shown now; -1 while the row is being removed, giving a null
            // package from getItem.
            int details_position = getAdapterPosition();
            if(adapter.mActivityPtr.get()==null)
                return;
            
            MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
            inflater.inflate(R.menu.context_menu_running_apps, menu);
            // Assign the listener
            for (int j = 0; j < menu.size(); j++) {
                // All items share one listener that branches on the item id.
                menu.getItem(j).setOnMenuItemClickListener(mOnMyActionClickListener);
            }
            MenuItem hibernateItem = menu.findItem(R.id.action_hibernate);
            MenuItem addExceptionItem = menu.findItem(R.id.action_add_exception);

            // A package already in the custom store is not offered for hibernation again, and one
            // already in the exception store is not offered as an exception.
            if(CustomAppDB.exists(adapter.getItem(details_position)))
                hibernateItem.setVisible(false);

            if(ExceptionAppDB.exists(adapter.getItem(details_position)))
                addExceptionItem.setVisible(false);

         }


        /**
         * Created once per holder; adapter and position are looked up when an item is tapped, not
         * when the menu was built.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                RunningAppsAdapter adapter = mAdapterPtr.get();
                if(adapter == null)
                    return false;

                // The position is read at click time. A row that has left the adapter gives a null
                // package name, and then nothing is added.
                String packageName = adapter.getItem(getAdapterPosition());
                if(packageName == null)
                    return false;
                // Both actions store an AppEntity and post the same ExceptionListChangedEvent; an
                // unknown id returns false, so the menu system can pass the item on to other
                // handlers.
                switch (item.getItemId()) {

                    case R.id.action_add_exception:
                        ExceptionAppDB.add(new AppEntity(packageName));
                        EventBus.getDefault().post(new ExceptionListChangedEvent());
                        return true;


                    case R.id.action_hibernate:
                        CustomAppDB.add(new AppEntity(packageName));
                        EventBus.getDefault().post(new ExceptionListChangedEvent());
                        return true;



                }
                return false;
            }
        };
    }



}
