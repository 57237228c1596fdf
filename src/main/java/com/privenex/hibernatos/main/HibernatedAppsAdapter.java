/*
 * Shows a list of package names as RecyclerView rows, each with the app's label and icon, a start
 * button and an app-info button. The owning screen hands in the list through setData, and
 * onCreateViewHolder and onBindViewHolder turn each entry into a row. The adapter keeps only a
 * weak reference to the activity plus its application context, and binding and menu building stop
 * early once the activity is gone. A long press on a row opens a context menu that adds the
 * package to the exception store or the custom store, hiding whichever choice the package is
 * already in, and either addition posts an ExceptionListChangedEvent on the default EventBus.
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

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.events.ExceptionListChangedEvent;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.utils.UiUtil;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HibernatedAppsAdapter extends RecyclerView.Adapter<HibernatedAppsAdapter.RecyclerViewHolder>  {
    public static String TAG = HibernatedAppsAdapter.class.getSimpleName();
    /**
     * Backing list of package names; setData swaps it, and getItem, getItemCount and
     * onBindViewHolder all read from it.
     */
    private List<String> mData;

	AppController mAppController;
    /**
     * Held weakly so the adapter does not keep the activity reachable; code that needs the
     * activity fetches it and mostly returns early once it has been cleared.
     */
    private WeakReference<Activity> mActivityPtr;
    /**
     * Application context, used for labels, icons and intents because it outlives the activity.
     */
    private Context mContext;


    public HibernatedAppsAdapter(Activity activity)  {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
    }
    /**
     * Bounds-checked lookup that gives null for a position out of range, e.g. -1
     * (RecyclerView.NO_POSITION) from a holder whose row has just been removed, or 5 on a list of
     * 5.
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
        // With the activity cleared, the row keeps whatever text, icons and listeners it had from
        // its previous bind.
        Activity activity = mActivityPtr.get();
        if(activity==null)
            return;

        // Final so the click listeners below capture this row's package; because both listeners
        // are replaced on each bind, a recycled row always acts on the package it currently shows.
        final String entry = mData.get(position);
        holder.appName.setText(PackageHelper.getAppLabel(mContext,entry));
        holder.appIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, entry));

        Drawable infoIcon = UiUtil.tintIcon(activity, R.drawable.ic_app_info);
        Drawable startIcon ;
        // A launchable app gets the normal tint and an enabled button; otherwise the icon gets the
        // disabled tint and the button is disabled, so a tap on it does not reach its click
        // listener.
        if(PackageHelper.isLaunchable(activity, entry)) {
            startIcon = UiUtil.tintIcon(activity, R.drawable.ic_start_app);
            holder.startApp.setEnabled(true);
        }
        else {
            startIcon = UiUtil.tintDisabledIcon(activity, R.drawable.ic_start_app);
            holder.startApp.setEnabled(false);
        }


        // Theme attribute resolved to a drawable resource id so both buttons show the platform's
        // press feedback.
        int bg = ThemeHelper.getResourceId(activity, android.R.attr.selectableItemBackground);
        holder.showAppInfo.setImageDrawable(infoIcon);
        holder.showAppInfo.setBackgroundResource(bg);
        holder.startApp.setImageDrawable(startIcon);
        holder.startApp.setBackgroundResource(bg);

        // Setup the click listener
        holder.startApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.launchApp(mContext, entry);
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
    public HibernatedAppsAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(mActivityPtr.get());

        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params are resolved.
        View itemLayoutView = inflater.inflate(R.layout.row_target_hibernated_app, parent, false);
        // create ViewHolder

        return new HibernatedAppsAdapter.RecyclerViewHolder(itemLayoutView, HibernatedAppsAdapter.this);
    }

    /**
     * The given list becomes the backing list without a copy. A null argument gives the adapter a
     * new empty list, so the view shows nothing and the list passed before is left as it is.
     */
    public void setData(List<String> data){
        if(data!=null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
        }
        // Full refresh: every visible row is rebound, with no per-item change animation.
        notifyDataSetChanged();

    }

   static  class holder {

    }

    /**
     * Holds one row's views and builds its context menu; it reaches the adapter only through a
     * weak reference, so a holder does not keep the adapter reachable.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,  View.OnCreateContextMenuListener {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();
        public ImageView appIcon;
        public TextView appName;
        public ImageView showAppInfo;
        public ImageView startApp;

        private Context mContext;
        private WeakReference<HibernatedAppsAdapter> mAdapterPtr;



        public RecyclerViewHolder(View itemLayoutView, HibernatedAppsAdapter adapter) {
            super(itemLayoutView);
            mAdapterPtr = new WeakReference<>(adapter);
            mContext = adapter.mContext.getApplicationContext();
            // The row gets the same selectable background as the buttons; being clickable gives it
            // press feedback, and the context-menu listener makes a long press build the menu
            // below.
            int bg=ThemeHelper.getResourceId(adapter.mActivityPtr.get(), android.R.attr.selectableItemBackground);
            itemLayoutView.setBackgroundResource(bg);
            itemLayoutView.setClickable(true);
            itemLayoutView.setOnCreateContextMenuListener(this);
            itemLayoutView.setOnClickListener(this);


            appIcon = (ImageView) itemLayoutView.findViewById(R.id.app_icon);
            appName = (TextView) itemLayoutView.findViewById(R.id.app_name);
            showAppInfo = (ImageView) itemLayoutView.findViewById(R.id.show_app_info);
            startApp = (ImageView) itemLayoutView.findViewById(R.id.start_app);

        }

        @Override
        public void onClick(View v) {

        }



        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            HibernatedAppsAdapter adapter = mAdapterPtr.get();
            if(adapter == null)
                return;
            // Position of the item the holder shows now; -1 while the row is being removed, which
            // makes getItem return null.
            int details_position = getAdapterPosition();
            if(adapter.mActivityPtr.get()==null)
                return;
            
            MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
            inflater.inflate(R.menu.context_menu_hibernated_apps, menu);
            // Assign the listener
            for (int j = 0; j < menu.size(); j++) {
                // Every inflated item goes to one shared listener, which tells the actions apart
                // by item id.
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
         * Built once per holder; it looks up the adapter and row position when an item is tapped,
         * not when the menu was created.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                HibernatedAppsAdapter adapter = mAdapterPtr.get();
                if(adapter == null)
                    return false;

                // The position is read again at click time, so the package is whatever row the
                // holder shows then. getItem yields null if the row has left the adapter, and then
                // nothing is added.
                String packageName = adapter.getItem(getAdapterPosition());
                if(packageName == null)
                    return false;
                // Both actions store an AppEntity and post the same ExceptionListChangedEvent, so
                // subscribers hear of a change to either store; an unknown id returns false,
                // letting the menu system pass the item on to other handlers.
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
