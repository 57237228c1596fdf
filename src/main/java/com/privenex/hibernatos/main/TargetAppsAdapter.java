/*
 * Adapter for a RecyclerView that shows target app entries as rows with a title and an icon, and
 * offers a long-press context menu whose remove action deletes an entry. The adapter holds its
 * activity weakly, and each view holder holds the adapter weakly, so neither keeps the other
 * alive. A removal deletes the entry from ExceptionAppDB or CustomAppDB, depending on the
 * close-all setting, and posts the matching EventBus event. It then drops the row from the
 * in-memory list and redraws.
 */
package com.privenex.hibernatos.main;

import android.app.Activity;
import android.content.Context;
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
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.events.ExceptionListChangedEvent;
import com.privenex.hibernatos.events.TargetAppListChangedEvent;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.model.TargetAppEntry;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.RecyclerViewHolder> {
    public static String TAG = TargetAppsAdapter.class.getSimpleName();
    private List<TargetAppEntry> mData;
    /**
     * The weak reference lets a finished activity be collected; binding and menu creation return
     * early once get() yields null.
     */
    private WeakReference<Activity> mActivityPtr;
    private Context mContext;
    AppController mAppController;


    public TargetAppsAdapter(Activity activity) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mData = new ArrayList<>();
     }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating through the activity applies its theme to the row layout.
        LayoutInflater inflater = LayoutInflater
                .from(mActivityPtr.get());
        View view = inflater.inflate(R.layout.row_target_selected_app, parent, false);
        return new RecyclerViewHolder(view, this);
    }


    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Activity activity = mActivityPtr.get();
        if (activity == null)
            return;

        TargetAppEntry entry = mData.get(position);
        holder.appName.setText(entry.getAppTitle());
        holder.appIcon.setImageDrawable(entry.getAppIcon());

     }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * A non-null list is adopted as is, not copied, and the rows are redrawn; null is replaced by
     * an empty list.
     */
    public void setData(List<TargetAppEntry> data) {
        if (data != null) {
            mData = data;
            notifyDataSetChanged();
        } else {
            mData = new ArrayList<>();
        }

    }

    /**
     * Out-of-range positions yield null, for example -1, which getAdapterPosition returns
     * (RecyclerView.NO_POSITION) for a holder that is not bound.
     */
    public TargetAppEntry getItem(int position) {
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        return mData.get(position);
    }

    /**
     * With getCloseAll true the entity leaves ExceptionAppDB and an ExceptionListChangedEvent is
     * posted; with it false the entity leaves CustomAppDB and a TargetAppListChangedEvent is
     * posted. A null entry does nothing.
     */
    private void deleteItem(int position) {
        TargetAppEntry entry = getItem(position);
        if (entry != null) {
            if (SettingsHelper.i().getCloseAll()) {
                ExceptionAppDB.delete(entry.getEntity());
                EventBus.getDefault().post(new ExceptionListChangedEvent());
            } else {
                CustomAppDB.delete(entry.getEntity());
                EventBus.getDefault().post(new TargetAppListChangedEvent());
            }
            // Removing the row locally makes it vanish at once, without waiting for a reload from
            // the database.
            mData.remove(position);
            notifyDataSetChanged();
        }

    }

    private void toggleEnableItem(int position) {
        TargetAppEntry entry = getItem(position);
        CustomAppDB.update(entry.getEntity());
        notifyDataSetChanged();
    }


    /**
     * Each row is made clickable and gets the theme's selectable background for touch feedback,
     * and the holder itself serves as the row's click and context-menu listener.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        public static String TAG = RecyclerViewHolder.class.getSimpleName();

        private WeakReference<TargetAppsAdapter> mAdapterPtr;
        private Context mContext;
        public ImageView appIcon;
        public TextView appName;


        public RecyclerViewHolder(View itemView, TargetAppsAdapter adapter) {
            super(itemView);

            mAdapterPtr = new WeakReference<TargetAppsAdapter>(adapter);
            // Only the application context is kept, so the holder holds no strong reference to the
            // activity.
            mContext = adapter.mContext.getApplicationContext();

            itemView.setBackgroundResource(ThemeHelper
                    .getResourceId(adapter.mActivityPtr.get(),
                            android.R.attr.selectableItemBackground
                    ));
            itemView.setClickable(true);
            itemView.setOnCreateContextMenuListener(this);
            itemView.setOnClickListener(this);

            this.appIcon = itemView.findViewById(R.id.app_icon);
            this.appName = itemView.findViewById(R.id.app_name);

        }


        @Override
         public void onClick(View view) {
        }


        /**
         * Menu items are inflated through the activity's inflater, and each item gets the holder's
         * own click listener, so a selection is handled here with the holder's position at hand.
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            TargetAppsAdapter adapter = mAdapterPtr.get();
            if (adapter == null || adapter.mActivityPtr.get()  == null)
                return;

            MenuInflater inflater = adapter.mActivityPtr.get().getMenuInflater();
            inflater.inflate(R.menu.context_menu_target_apps, contextMenu);
            for (int i = 0; i < contextMenu.size(); i++)
                contextMenu.getItem(i).setOnMenuItemClickListener(mOnMyActionClickListener);
        }

        /**
         * Handles action_remove only, returning false for any other item so that its selection
         * goes on to the usual menu handling.
         */
        private final MenuItem.OnMenuItemClickListener mOnMyActionClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                TargetAppsAdapter adapter = mAdapterPtr.get();
                if (adapter == null)
                    return false;

                boolean clicked = false;
                // The position is read when the item is clicked, not when the holder was bound, so
                // it stays correct after earlier rows have been removed.
                int position = getAdapterPosition();
                switch (item.getItemId()) {
                    case R.id.action_remove:
                        adapter.deleteItem(position);
                        clicked = true;
                        break;
                }
                return clicked;
            }
        };


    }

}
