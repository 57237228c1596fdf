/*
 * Shows the list of system apps found by a background read, refreshing that list every time the
 * fragment resumes. The host activity must be an AppController and an AppCompatActivity, because
 * both casts happen during setup. readRunningApps shows a progress bar through the UI handler,
 * replaces any earlier read task and registers the fragment as its listener.
 * onReadLaunchedAppsCompleted hands the result to the running-apps adapter and hides the progress
 * bar again. onStop detaches the listener so that a read finishing later does not call back into a
 * stopped fragment.
 */
package com.privenex.hibernatos.main;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.AppController;
import com.privenex.hibernatos.logic.ReadLaunchedSystemAppsTask;
import com.privenex.hibernatos.shared.DividerItemDecoration;
import com.privenex.hibernatos.ui.listDialog.Entry;
import com.privenex.taflib.helpers.LogHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class SystemAppsFragment extends Fragment
        implements ReadLaunchedSystemAppsTask.Listener {

    public static String TAG = SystemAppsFragment.class.getSimpleName();

    protected RecyclerView mListView;
    protected RunningAppsAdapter mRunningAppsAdapter;
    protected RecyclerView mRunningAppsListView;
    protected TargetAppsAdapter mAdapter;
    protected Handler mUiHandler;

    /**
     * Orders entries by title with the default-locale Collator, so accents and case are ranked by
     * locale rules rather than by raw character codes.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };

    Context mContext;
    protected AppController mClientController;
    ProgressBar mRunningListProgress;

    ReadLaunchedSystemAppsTask mReadLaunchedAppsTask;

    protected static final int LOADER_ID = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mContext = getActivity();
        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread, so every runnable posted to it touches views safely.
        mUiHandler = new Handler();
        // A host activity that does not implement AppController makes this cast throw
        // ClassCastException while the fragment is being created.
        mClientController = (AppController) getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        LogHelper.log(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.fragment_system_apps, container, false);
        initView(view);

        return view;
    }

    protected void initView(View view) {
        mListView = view.findViewById(R.id.list);
        mRunningAppsListView = view.findViewById(R.id.running_apps_list);

        final TextView runningAppsTitle = view.findViewById(R.id.running_apps_title);

        final ImageView targetListToggleButton = view
                .findViewById(R.id.toggle_selection_list);
        final View targetListLayout = view.findViewById(R.id.selection_list_content);

        final ImageView runningListToggleButton = view
                .findViewById(R.id.toggle_running_list);
        final View runningListLayout = view.findViewById(R.id.running_list_content);

        final ImageView persistentListToggleButton = view
                .findViewById(R.id.toggle_persistent_list);
        final View persistentListLayout = view
                .findViewById(R.id.persistent_list_content);

        mRunningListProgress = view.findViewById(R.id.running_list_progress);

        // The running-apps list gets a vertical linear layout with dividers, and is registered for
        // context menus so that long-presses on its rows can open one.
        mRunningAppsAdapter = new RunningAppsAdapter(getActivity());
        mRunningAppsAdapter.setHideActions(true);
        mRunningAppsListView.setAdapter(mRunningAppsAdapter);
        // Row changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // when the adapter data changes.
        mRunningAppsListView.setHasFixedSize(true);
        mRunningAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mRunningAppsListView
                .addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        registerForContextMenu(mRunningAppsListView);

        // setFontFeatureSettings exists only from API 21 on, and "smcp" is the OpenType feature
        // that asks for small capitals.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            runningAppsTitle.setFontFeatureSettings("smcp");

    }

    /**
     * Returns true only while the fragment is added and neither detached nor being removed, and
     * its activity exists and is not finishing.
     */
    boolean isUiAvailable() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || isDetached() || isRemoving() || !isAdded())
            return false;

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.log(TAG, "onActivityCreated");
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(getResources().getString(R.string.uiMain_system_apps));

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // Re-reading on every resume keeps the list current after the user returns from another
        // screen.
        readRunningApps();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");
        // The task may keep running after the fragment stops; dropping the listener keeps its
        // result away from views that may no longer be shown.
        mReadLaunchedAppsTask.setListener(null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the list is refreshed and starts a fresh task per read, so that only the
     * newest task can report back.
     */
    private void readRunningApps() {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                mRunningListProgress.setVisibility(View.VISIBLE);
            }
        });

        // An earlier task is cancelled and detached first, so a slow older read cannot overwrite
        // the newer result or hide the progress bar too early.
        if (mReadLaunchedAppsTask != null) {
            mReadLaunchedAppsTask.cancel(true);
            mReadLaunchedAppsTask.setListener(null);
        }

        // The UI handler is passed in so the task can post work back to the main thread.
        mReadLaunchedAppsTask = new ReadLaunchedSystemAppsTask(mUiHandler);
        mReadLaunchedAppsTask.setListener(this);
        mReadLaunchedAppsTask.execute();
    }

    /**
     * The data goes straight to the adapter, and the progress bar is hidden through the handler so
     * the view change runs on the main thread.
     */
    @Override
    public void onReadLaunchedAppsCompleted(List<String> apps) {
        mRunningAppsAdapter.setData(apps);
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                mRunningListProgress.setVisibility(View.GONE);
            }
        });
    }

}
