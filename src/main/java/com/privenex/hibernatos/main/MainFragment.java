/*
 * Runs the main screen of an app-hibernation tool. It shows RAM figures, the user's target list
 * and three lists of running, hibernated and persistent apps. The target list comes from a loader
 * that refreshList restarts with forceLoad. Each of the other three lists is filled by a
 * background task, and the task's completion callback sets adapter data and hides that list's
 * progress bar. Database changes made from the picker dialog and the delete-all icon run on a
 * HandlerThread that lives from onStart to onStop, then post EventBus events. While the fragment
 * is registered (onResume to onPause), those events start the matching reads again.
 */
package com.privenex.hibernatos.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.events.ExceptionListChangedEvent;
import com.privenex.hibernatos.events.InstalledAppsListChangedEvent;
import com.privenex.hibernatos.events.PersistentAppsListChangedEvent;
import com.privenex.hibernatos.events.TargetAppListChangedEvent;
import com.privenex.hibernatos.logic.MemoryUtil;
import com.privenex.hibernatos.logic.ReadHibernatedAppsTask;
import com.privenex.hibernatos.logic.ReadLaunchedAppsTask;
import com.privenex.hibernatos.logic.ReadPersistentAppsTask;
import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.hibernatos.logic.SystemUtil;
import com.privenex.hibernatos.model.TargetAppEntry;
import com.privenex.hibernatos.permission.OverlayPermission;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.shared.DividerItemDecoration;
import com.privenex.hibernatos.ui.FragmentWrapperActivity;
import com.privenex.hibernatos.ui.listDialog.DefaultListDialog;
import com.privenex.hibernatos.ui.listDialog.Entry;
import com.privenex.hibernatos.utils.FeatureUtil;
import com.privenex.hibernatos.utils.UiUtil;
import com.privenex.taflib.helpers.ActivityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the loader callback for the target list and as the listener for all three read tasks.
 * Every completion path hides its own list's progress bar and then calls hideActionProgress, which
 * clears the shared bar only when no read is still running.
 */
public class MainFragment extends Fragment
    implements
    LoaderManager.LoaderCallbacks<List<TargetAppEntry>>,
    ReadHibernatedAppsTask.Listener,
    ReadLaunchedAppsTask.Listener,
    ReadPersistentAppsTask.Listener {

  /**
   * The single loader id: initLoader uses it in onActivityCreated, refreshList looks the loader up
   * by it, and onDestroy destroys it.
   */
  protected static final int LOADER_ID = 1;
  /**
   * Sorts picker entries by title with the default-locale Collator, so labels differing in case or
   * accents order by language rules rather than by raw character codes.
   */
  protected static final Comparator<Entry> ALPHA_COMPARATOR
      = new Comparator<Entry>() {
    Collator sCollator = Collator.getInstance();

    @Override
    public int compare(Entry lhs, Entry rhs) {
      return sCollator.compare(lhs.getTitle(), rhs.getTitle());
    }
  };
  public static String TAG = MainFragment.class.getSimpleName();
  /**
   * Created in onCreate on the main thread, so it posts to the main looper; every view change that
   * starts from a read or a listener goes through it.
   */
  protected Handler mUiHandler;
  protected TargetAppsAdapter mAdapter;
  protected RunningAppsAdapter mRunningAppsAdapter;
  /**
   * Holds the latest hibernated-apps task; each read replaces it after cancelling and detaching
   * the previous one.
   */
  ReadHibernatedAppsTask mReadHibernatedAppsTask;
  protected PersistentAppsAdapter mPersistentAppsAdapter;
  /**
   * One instance is shared by every dialog selectApp builds, and onResume adds it again to the
   * last dialog.
   */
  protected ItemSelectionListenerImp mItemSelectionListener;

  protected HibernatedAppsAdapter mHibernatedAppsAdapter;

  /**
   * Created once in onCreate and reused for every picker dialog; its entries are rebuilt from the
   * current settings each time the dialog builds them.
   */
  protected InstalledAppsFactory mInstalledAppsFactory;
  ReadLaunchedAppsTask mReadRunningAppsTask;
  ReadPersistentAppsTask mReadPersistentAppsTask;
  /**
   * The dialog from the most recent selectApp call; it stays null until the add button has been
   * pressed once.
   */
  protected DefaultListDialog mInstalledAppsDialog;

  protected FloatingActionButton mAddBtn;
  protected AppCompatDialog mRequestAccessibilityPermissionDialog;
  protected AppCompatDialog mRequestWriteSettingsPermissionDialog;
  protected RecyclerView mListView;
  protected RecyclerView mRunningAppsListView;
  protected RecyclerView mHibernatedAppsListView;
  protected RecyclerView mPersistentAppsListView;
  protected ImageView mStartBtn;
  /**
   * Volatile because the handler is created in onStart and cleared in onStop, while click
   * listeners and the selection listener read it when posting work. It is null between onStop and
   * the next onStart.
   */
  protected volatile Handler mAsyncHandler;
  protected volatile HandlerThread mThread;
  Context mContext;
  ArcProgress mRamProgress;
  TextView mUsedRamView;
  TextView mTotalRamView;
  TextView mFreeRamView;
  TextView mAppListTitle;
  AppCompatDialog mRequestOverlayPermissionDialog;
  TextView mRunningAppsCountValue;
  TextView mHibernatedAppsCountValue;
  ProgressBar mActionProgress;
  ProgressBar mRunningListProgress;
  ProgressBar mSelectionListProgress;
  ProgressBar mPersistentListProgress;
  ProgressBar mHibernatedListProgress;



  /**
   * Shows the list and shared progress bars through a post, so they appear after the current
   * message finishes. It then starts a new task filtered by the user-app and system-app settings;
   * the result arrives in onReadHibernatedAppsCompleted.
   */
  private void readHibernatedApps() {
    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mHibernatedListProgress.setVisibility(View.VISIBLE);
        mActionProgress.setVisibility(View.VISIBLE);
      }
    });
    // The superseded task is cancelled and left without a listener, so its late list cannot
    // replace the newer one in the adapter.
    if (mReadHibernatedAppsTask != null) {
      mReadHibernatedAppsTask.cancel(true);
      mReadHibernatedAppsTask.setListener(null);
    }
    mReadHibernatedAppsTask = new ReadHibernatedAppsTask(mUiHandler);
    mReadHibernatedAppsTask.setListener(this);
    mReadHibernatedAppsTask.enableSystemApps(SettingsHelper.i().getCloseSystemApps());
    mReadHibernatedAppsTask.enableUserApps(SettingsHelper.i().getCloseUserApps());

    mReadHibernatedAppsTask.execute();
  }

  /**
   * Same replace-and-start pattern as readHibernatedApps, but with no category filters; the result
   * arrives in onReadPersistentAppsCompleted.
   */
  private void readPersistentApps() {
    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mPersistentListProgress.setVisibility(View.VISIBLE);
        mActionProgress.setVisibility(View.VISIBLE);
      }
    });
    if (mReadPersistentAppsTask != null) {
      mReadPersistentAppsTask.cancel(true);
      mReadPersistentAppsTask.setListener(null);
    }
    mReadPersistentAppsTask = new ReadPersistentAppsTask(mUiHandler);
    mReadPersistentAppsTask.setListener(this);

    mReadPersistentAppsTask.execute();
  }

  /**
   * Same replace-and-start pattern, with the same category filters as the hibernated read; the
   * result arrives in onReadRunningAppsCompleted.
   */
  private void readRunningApps() {
    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mRunningListProgress.setVisibility(View.VISIBLE);
        mActionProgress.setVisibility(View.VISIBLE);
      }
    });
    if (mReadRunningAppsTask != null) {
      mReadRunningAppsTask.cancel(true);
      mReadRunningAppsTask.setListener(null);
    }
    mReadRunningAppsTask = new ReadLaunchedAppsTask(mUiHandler);
    mReadRunningAppsTask.setListener(this);
    mReadRunningAppsTask.enableSystemApps(SettingsHelper.i().getCloseSystemApps());
    mReadRunningAppsTask.enableUserApps(SettingsHelper.i().getCloseUserApps());

    mReadRunningAppsTask.execute();
  }

  /**
   * Starts the worker looper that database writes run on. A failure is only logged and leaves
   * mAsyncHandler unset.
   */
  private void startBackgroundThread() {
    try {
      mThread = new HandlerThread("");
      mThread.start();
      mAsyncHandler = new Handler(mThread.getLooper());
    } catch (Exception e) {
      LogHelper.logx(e);
    }
  }

  /**
   * From API 18, quitSafely lets messages that are already due finish, so a queued database write
   * still runs. Older devices fall back to quit, which drops pending messages.
   */
  private void stopBackgroundThread() {
    // Stop the handler thread
    try {

      if (mThread != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          mThread.quitSafely();
        } else {
          mThread.quit();
        }

        mThread = null;
      }
      if (mAsyncHandler != null) {
        mAsyncHandler = null;
      }
    } catch (Exception e) {
      LogHelper.logx(e);
    }
  }

  /**
   * Runs on the worker thread. In close-all mode the package becomes an exception; otherwise it
   * joins the custom target list. A null package is skipped, yet the method still returns true, so
   * the result carries no information.
   */
  protected boolean addApp(String pkg) {
    if (pkg != null) {
      AppEntity app = new AppEntity(pkg);

      if (SettingsHelper.i().getCloseAll()) {
        ExceptionAppDB.add(app);
      } else {

        CustomAppDB.add(app);
      }
    }
    return true;
  }

  /**
   * Shows the write-settings request dialog and returns false when writing system settings is not
   * allowed.
   */
  public boolean checkSleepConstraints() {
    boolean ret = true;

    if (!PermissionManager.canWriteSystemSettings()) {
      mRequestWriteSettingsPermissionDialog.show();
      ret = false;
    }

    return ret;
  }

  /**
   * Checks overlay permission first, then the accessibility service. Only the first missing item's
   * dialog is shown, so a user missing both sees the overlay request first. It returns true only
   * when both are in place.
   */
  public boolean checkStartConstraints() {
    boolean ret = false;

    if (!OverlayPermission.hasOverlayPermissionGranted()) {
      mRequestOverlayPermissionDialog.show();

    } else if (!FeatureUtil.isAccessibilityServiceEnabled()) {

      mRequestAccessibilityPermissionDialog.show();
    } else {

      ret = true;
    }

    return ret;
  }

  /**
   * The shared bar stays up while any of the four list bars is visible. For example, if the
   * running read finishes while the loader is still loading, the selection bar is still visible,
   * so the action bar remains until onLoadFinished calls this again.
   */
  void hideActionProgress() {
    if (mHibernatedListProgress.getVisibility() == View.GONE
        && mPersistentListProgress.getVisibility() == View.GONE
        && mRunningListProgress.getVisibility() == View.GONE
        && mSelectionListProgress.getVisibility() == View.GONE) {
      mActionProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Called from onPause; it hides every bar whether or not reads are still outstanding.
   */
  void hideProgressViews() {
    mActionProgress.setVisibility(View.GONE);
    mHibernatedListProgress.setVisibility(View.GONE);
    mPersistentListProgress.setVisibility(View.GONE);
    mRunningListProgress.setVisibility(View.GONE);
    mSelectionListProgress.setVisibility(View.GONE);

  }

  /**
   * Binds the views, wires the four collapsible sections, sets up the four lists, and attaches the
   * button, switch and radio listeners. It relies on mContext and mUiHandler, which onCreate has
   * already set.
   */
  protected void initView(View v) {
    mListView = (RecyclerView) v.findViewById(R.id.list);
    mAddBtn = (FloatingActionButton) v.findViewById(R.id.add);
    mRunningAppsListView = (RecyclerView) v.findViewById(R.id.running_apps_list);
    mHibernatedAppsListView = (RecyclerView) v.findViewById(R.id.hibernated_apps_list);
    mStartBtn = (ImageView) v.findViewById(R.id.start);
    mRamProgress = (ArcProgress) v.findViewById(R.id.ram_progress);
    mPersistentAppsListView = (RecyclerView) v.findViewById(R.id.persistent_apps_list);
    // The shared action progress bar belongs to the activity layout, not to this fragment's view,
    // so it is looked up through the activity.
    mActionProgress = (ProgressBar) getActivity().findViewById(R.id.action_progress);


    mUsedRamView = (TextView) v.findViewById(R.id.used_ram);
    mTotalRamView = (TextView) v.findViewById(R.id.total_ram);
    final SwitchCompat userAppsSwitch = (SwitchCompat) v.findViewById(R.id.user_apps);
    final SwitchCompat systemAppsSwitch = (SwitchCompat) v.findViewById(R.id.system_apps);
    mAppListTitle = (TextView) v.findViewById(R.id.applist_title);
    mRunningAppsCountValue = (TextView) v.findViewById(R.id.running_apps_count);
    mHibernatedAppsCountValue = (TextView) v.findViewById(R.id.hibernated_apps_count);
    TextView runningAppsTitle = (TextView) v.findViewById(R.id.running_apps_title);
    TextView hibernatedAppsTitle = (TextView) v.findViewById(R.id.hibernated_apps_title);
    TextView persistentAppsTitle = (TextView) v.findViewById(R.id.persistent_apps_title);
    RadioButton allAppsRadio = (RadioButton) v.findViewById(R.id.radio_all_apps);
    RadioButton selectedAppsRadio = (RadioButton) v.findViewById(R.id.radio_selected_apps);
    mRunningListProgress = (ProgressBar) v.findViewById(R.id.running_list_progress);
    mSelectionListProgress = (ProgressBar) v.findViewById(R.id.selection_list_progress);
    mPersistentListProgress = (ProgressBar) v.findViewById(R.id.persistent_list_progress);
    mHibernatedListProgress = (ProgressBar) v.findViewById(R.id.hibernated_list_progress);
    ImageView hibernateAllIcon = (ImageView) v.findViewById(R.id.hibernate_all);
    mFreeRamView = (TextView) v.findViewById(R.id.free_ram);
    final ImageView toggleSelectionList = (ImageView) v.findViewById(R.id.toggle_selection_list);
    final View selectionListContent = v.findViewById(R.id.selection_list_content);
    final ImageView toggleHibernatedList = (ImageView) v.findViewById(R.id.toggle_hibernated_list);
    final View hibernatedListContent = v.findViewById(R.id.hibernated_list_content);
    final ImageView toggleRunningList = (ImageView) v.findViewById(R.id.toggle_running_list);
    final View runningListContent = v.findViewById(R.id.running_list_content);
    final ImageView togglePersistentList = (ImageView) v.findViewById(R.id.toggle_persistent_list);
    final View persistentListContent = v.findViewById(R.id.persistent_list_content);



    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
    layoutManager.setAutoMeasureEnabled(true);


    TextView systemAppsTitle = (TextView) v.findViewById(R.id.system_apps_title);
    ImageView showSystemAppsIcon = (ImageView) v.findViewById(R.id.show_system_apps);
    final View showSystemAppsPanel = v.findViewById(R.id.system_apps_panel);

    // Pro users never see the system-apps panel. Other users get an eye icon that opens the
    // wrapper activity showing the system-apps fragment.
    if (App.isPro()) {
      showSystemAppsPanel.setVisibility(View.GONE);
    } else {

      Drawable showSystemAppsDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_eye);
      showSystemAppsIcon.setImageDrawable(UiUtil.tintIcon(getActivity(), showSystemAppsDrawable));

      showSystemAppsIcon.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class);
              intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT,
                  FragmentWrapperActivity.FRAGMENT_SYSTEM_APPS);
              startActivity(intent);
            }
          }
      );
    }
    final Drawable arrowUp = UiUtil.tintIcon(getActivity(),
        ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_up));
    final Drawable arrowDown = UiUtil.tintIcon(getActivity(),
        ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_down));

    // Applies the stored expand flag to the arrow and the section content. It runs once here for
    // the initial state, and each click flips the flag in settings before running it again, so the
    // choice persists across restarts.
    final Runnable updateSelectionListVisibilityTask = new Runnable() {
      @Override
      public void run() {
        if (SettingsHelper.i().getExpandSelectionList()) {
          toggleSelectionList.setImageDrawable(arrowUp);
          selectionListContent.setVisibility(View.VISIBLE);
        } else {
          toggleSelectionList.setImageDrawable(arrowDown);
          selectionListContent.setVisibility(View.GONE);
        }
      }
    };
    updateSelectionListVisibilityTask.run();

    toggleSelectionList.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            SettingsHelper.i().setExpandSelectionList(!SettingsHelper.i().getExpandSelectionList());

            updateSelectionListVisibilityTask.run();

          }
        }
    );

    // Same stored-flag collapse logic for the hibernated section.
    final Runnable updateHibernateListVisibilityTask = new Runnable() {
      @Override
      public void run() {
        if (SettingsHelper.i().getExpandHibernatedList()) {
          toggleHibernatedList.setImageDrawable(arrowUp);
          hibernatedListContent.setVisibility(View.VISIBLE);
        } else {
          toggleHibernatedList.setImageDrawable(arrowDown);
          hibernatedListContent.setVisibility(View.GONE);
        }
      }
    };
    updateHibernateListVisibilityTask.run();

    toggleHibernatedList.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            SettingsHelper.i().setExpandHibernatedList(!SettingsHelper.i().getExpandHibernatedList());

            updateHibernateListVisibilityTask.run();

          }
        }
    );

    // Same stored-flag collapse logic for the running section.
    final Runnable updateRunningListVisibilityTask = new Runnable() {
      @Override
      public void run() {
        if (SettingsHelper.i().getExpandRunningList()) {
          toggleRunningList.setImageDrawable(arrowUp);
          runningListContent.setVisibility(View.VISIBLE);
        } else {
          toggleRunningList.setImageDrawable(arrowDown);
          runningListContent.setVisibility(View.GONE);
        }
      }
    };
    updateRunningListVisibilityTask.run();

    toggleRunningList.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            SettingsHelper.i().setExpandRunningList(!SettingsHelper.i().getExpandRunningList());

            updateRunningListVisibilityTask.run();

          }
        }
    );
    // Same stored-flag collapse logic for the persistent section.
    final Runnable updatePersistentListVisibilityTask = new Runnable() {
      @Override
      public void run() {
        if (SettingsHelper.i().getExpandPersistentList()) {
          togglePersistentList.setImageDrawable(arrowUp);
          persistentListContent.setVisibility(View.VISIBLE);
        } else {
          togglePersistentList.setImageDrawable(arrowDown);
          persistentListContent.setVisibility(View.GONE);
        }
      }
    };
    updatePersistentListVisibilityTask.run();

    togglePersistentList.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            SettingsHelper.i().setExpandPersistentList(!SettingsHelper.i().getExpandPersistentList());

            updatePersistentListVisibilityTask.run();

          }
        }
    );

    mFreeRamView.setText(" : ");
    // Each RecyclerView needs its own LayoutManager, because one manager can be attached to only
    // one RecyclerView; that is why a fresh one is built before each list below.
    RecyclerView.LayoutManager manager = new LinearLayoutManager(mContext);
    manager.setAutoMeasureEnabled(true);
    mAdapter = new TargetAppsAdapter(getActivity());
    mListView.setAdapter(mAdapter);
    mListView.setHasFixedSize(true);
    mListView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager
        .VERTICAL));
    mListView.setLayoutManager(manager);
    mListView.setNestedScrollingEnabled(true);

    // Registering each list gives its rows a context menu through this fragment.
    registerForContextMenu(mListView);

    layoutManager = new LinearLayoutManager(mContext);
    layoutManager.setAutoMeasureEnabled(true);
    mRunningAppsAdapter = new RunningAppsAdapter(getActivity());
    mRunningAppsListView.setAdapter(mRunningAppsAdapter);
    mRunningAppsListView.setHasFixedSize(true);
    mRunningAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(),
        LinearLayoutManager.VERTICAL));
    mRunningAppsListView.setLayoutManager(layoutManager);
    mRunningAppsListView.setNestedScrollingEnabled(true);

    registerForContextMenu(mRunningAppsListView);

    layoutManager = new LinearLayoutManager(mContext);
    layoutManager.setAutoMeasureEnabled(true);
    mHibernatedAppsAdapter = new HibernatedAppsAdapter(getActivity());
    mHibernatedAppsListView.setAdapter(mHibernatedAppsAdapter);
    mHibernatedAppsListView.setHasFixedSize(true);
    mHibernatedAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(),
        LinearLayoutManager.VERTICAL));
    mHibernatedAppsListView.setLayoutManager(layoutManager);
    mHibernatedAppsListView.setNestedScrollingEnabled(true);

    registerForContextMenu(mHibernatedAppsListView);

    layoutManager = new LinearLayoutManager(mContext);
    layoutManager.setAutoMeasureEnabled(true);
    mPersistentAppsAdapter = new PersistentAppsAdapter(getActivity());

    mPersistentAppsListView.setAdapter(mPersistentAppsAdapter);
    mPersistentAppsListView.setHasFixedSize(true);
    mPersistentAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(),
        LinearLayoutManager.VERTICAL));
    mPersistentAppsListView.setLayoutManager(layoutManager);
    mPersistentAppsListView.setNestedScrollingEnabled(true);

    registerForContextMenu(mPersistentAppsListView);

    // mutate() gives this drawable its own state, so tinting it does not change other drawables
    // loaded from the same resource.
    Drawable deleteAllDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_delete_all)
        .mutate();

    hibernateAllIcon.setImageDrawable(UiUtil.tintIcon(getActivity(), deleteAllDrawable));
    // Empties the persistent list on the worker thread. When close-all is off, those apps are
    // first added to the custom list so they stay targeted. The posted events make the target,
    // persistent and running lists reload.
    hibernateAllIcon.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            mAsyncHandler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    List<AppEntity> persistentApps = PersistentAppDB.getAll();

                    // In close-all mode the persistent apps are simply dropped and no target-list
                    // event is sent.
                    if (!SettingsHelper.i().getCloseAll()) {
                      CustomAppDB.add(persistentApps);
                      EventBus.getDefault().post(new TargetAppListChangedEvent());

                    }

                    PersistentAppDB.deleteAll();
                    EventBus.getDefault().post(new PersistentAppsListChangedEvent());
                  }
                }
            );

          }
        }
    );

    // setFontFeatureSettings exists from API 21; "smcp" is the OpenType small-capitals feature,
    // applied to the section titles.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mAppListTitle.setFontFeatureSettings("smcp");
      runningAppsTitle.setFontFeatureSettings("smcp");
      hibernatedAppsTitle.setFontFeatureSettings("smcp");
      persistentAppsTitle.setFontFeatureSettings("smcp");
      systemAppsTitle.setFontFeatureSettings("smcp");

    }

    // The picker lists only the enabled categories, so with both off it would hold nothing. In
    // that case user apps are switched on first; checking the switch also fires its listener,
    // which saves the flag and rereads the lists.
    mAddBtn.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            if (!SettingsHelper.i().getCloseSystemApps()
                && !SettingsHelper.i().getCloseUserApps()) {

              SettingsHelper.i().setCloseUserApps(true);
              userAppsSwitch.setChecked(true);
            }
            selectApp();

          }
        }
    );
    // Starts hibernation only after both permission checks pass, with the same fallback that turns
    // on user apps when both categories are off.
    mStartBtn.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            if (checkStartConstraints()) {
              if (!SettingsHelper.i().getCloseSystemApps()

                  && !SettingsHelper.i().getCloseUserApps()) {

                SettingsHelper.i().setCloseUserApps(true);
                userAppsSwitch.setChecked(true);
              }
              ServerManager.hibernate();
            }
          }
        }
    );
    // The ring shows a 0 to 100 percentage; onResume supplies the real value.
    mRamProgress.setSuffixText("%");
    mRamProgress.setProgress(0);
    mRamProgress.setMax(100);

    // Enforces at least one enabled category at startup, with user apps as the default.
    if (!SettingsHelper.i().getCloseUserApps()
        && !SettingsHelper.i().getCloseSystemApps())
      SettingsHelper.i().setCloseUserApps(true);

    // The stored values are applied before the change listeners are attached, so restoring state
    // at startup does not start reads. Without a pro licence the system switch is unchecked and
    // disabled, and the stored value is cleared, so no system app is listed or closed.
    userAppsSwitch.setChecked(SettingsHelper.i().getCloseUserApps());
    if (!App.isPro()) {
      systemAppsSwitch.setChecked(false);
      systemAppsSwitch.setEnabled(false);
      SettingsHelper.i().setCloseSystemApps(false);
    } else {
      systemAppsSwitch.setChecked(SettingsHelper.i().getCloseSystemApps());

    }
    // Each toggle saves its flag, then posts a refresh of all three reads and the target list,
    // since every one of them filters by category.
    userAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.i().setCloseUserApps(isChecked);

        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            readRunningApps();
            readPersistentApps();
            readHibernatedApps();
            refreshList();
          }
        });
      }
    });
    // Same refresh for the system-apps switch, which only pro users can change.
    systemAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.i().setCloseSystemApps(isChecked);

        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            readRunningApps();
            readPersistentApps();
            readHibernatedApps();
            refreshList();
          }
        });
      }
    });


    // The radios mirror the close-all setting before any listener is attached.
    if (SettingsHelper.i().getCloseAll()) {
      allAppsRadio.setChecked(true);
      selectedAppsRadio.setChecked(false);
    } else {
      allAppsRadio.setChecked(false);
      selectedAppsRadio.setChecked(true);
    }

    // Only the all-apps radio has a listener, and its checked state alone is written to close-all.
    // The target list and running apps reload, and onLoadFinished switches the list title to match
    // the mode.
    allAppsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SettingsHelper.i().setCloseAll(isChecked);

        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            refreshList();
            readRunningApps();
          }
        });
      }
    });


  }

  /**
   * Confirms the fragment is still added to a live, non-finishing activity before a dialog
   * fragment is shown through its fragment manager.
   */
  boolean isUiAvailable() {
    return getActivity() != null
        && !getActivity().isFinishing()
        && !isDetached()
        && !isRemoving()
        && isAdded();
  }

  /**
   * Starts the target-list loader. An activity launched with the start or sleep action then shows
   * the matching permission check at once; any other action shows nothing.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    LogHelper.log(TAG, "onActivityCreated");
    // Initialize the loader to load the list of applications.
    getLoaderManager().initLoader(LOADER_ID, null, this);

    if (getActivity().getIntent() != null) {

      if (MainActivity.ACTION_CHECK_START_PERMISSIONS.equals(
          getActivity().getIntent().getAction())) {

        checkStartConstraints();
      } else if (MainActivity.ACTION_CHECK_SLEEP_PERMISSIONS.equals(
          getActivity().getIntent().getAction())) {

        checkSleepConstraints();
      }

    }
  }

  /**
   * The order matters: mContext must be set before InstalledAppsFactory and
   * ItemSelectionListenerImp are built, because both copy frag.mContext in their constructors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    LogHelper.log(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    mContext = getActivity();

    mUiHandler = new Handler();
    mInstalledAppsFactory = new InstalledAppsFactory(this);
    mItemSelectionListener = new ItemSelectionListenerImp(this);

    mRequestAccessibilityPermissionDialog =
        PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());

    mRequestOverlayPermissionDialog =
        PermissionManager.createRequestOverlayPermissionDialog(getActivity());

    mRequestWriteSettingsPermissionDialog =
        PermissionManager.createRequestWriteSettingsPermissionDialog(getActivity());

  }

  /**
   * Every load of the target list goes through a new TargetAppsLoader bound to the activity.
   */
  @Override
  public Loader<List<TargetAppEntry>> onCreateLoader(int id, Bundle args) {
    LogHelper.log("onCreateLoader");
    return new TargetAppsLoader(getActivity());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_main, container, false);
    initView(v);



    return v;
  }

  /**
   * Dismisses the three permission dialogs so none outlives the fragment, then destroys the
   * loader.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    LogHelper.log(TAG, "onDestroy");
    ActivityHelper.dismissDialog(mRequestAccessibilityPermissionDialog);
    ActivityHelper.dismissDialog(mRequestOverlayPermissionDialog);
    ActivityHelper.dismissDialog(mRequestWriteSettingsPermissionDialog);

    getLoaderManager().destroyLoader(LOADER_ID);

  }

  /**
   * The MainThread handlers run on the UI thread. A changed exception list affects the target list
   * and what counts as running or hibernated.
   */
  public void onEventMainThread(ExceptionListChangedEvent event) {
    refreshList();
    readRunningApps();
    readHibernatedApps();
  }

  /**
   * This plain onEvent handler runs on the posting thread. The reads still update views correctly,
   * because their progress changes are posted to mUiHandler.
   */
  public void onEvent(InstalledAppsListChangedEvent event) {
    readRunningApps();
    readHibernatedApps();
  }

  /**
   * A changed persistent list affects only the persistent and running lists.
   */
  public void onEventMainThread(PersistentAppsListChangedEvent event) {
    readPersistentApps();
    readRunningApps();
  }

  public void onEventMainThread(TargetAppListChangedEvent event) {
    refreshList();
    readRunningApps();
    readHibernatedApps();
  }

  /**
   * Picks the title from the current mode: whitelist wording when closing all, custom-list wording
   * otherwise. It gives the list to the adapter, hides the selection bar, and then lets
   * hideActionProgress decide about the shared bar.
   */
  @Override
  public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> list) {


    LogHelper.log("onLoadFinished");

    if (SettingsHelper.i().getCloseAll()) {
      mAppListTitle.setText(R.string.uiMain_whitelist_apps);
    } else {
      mAppListTitle.setText(R.string.uiMain_customList);
    }
    mAdapter.setData(list);
    mSelectionListProgress.setVisibility(View.GONE);


    hideActionProgress();
    System.gc();

  }

  /**
   * Clears the adapter so it keeps no data from a loader that is going away.
   */
  @Override
  public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
    mAdapter.setData(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    return super.onOptionsItemSelected(item);
  }

  /**
   * Events posted while paused are not received, but onResume runs all four reads again anyway.
   */
  @Override
  public void onPause() {
    super.onPause();
    LogHelper.log(TAG, "onPause");

    // We must unregister ourselves from receiving events.
    EventBus.getDefault().unregister(this);

    hideProgressViews();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Fills the hibernated adapter and count; for example, three returned packages show "3". Hiding
   * the bar is posted so hideActionProgress runs on the main looper.
   */
  @Override
  public void onReadHibernatedAppsCompleted(final List<String> prunedHibernatedApps) {

    mHibernatedAppsAdapter.setData(prunedHibernatedApps);

    mHibernatedAppsCountValue.setText("" + prunedHibernatedApps.size());
    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mHibernatedListProgress.setVisibility(View.GONE);
        hideActionProgress();
      }
    });

    System.gc();
  }

  /**
   * The persistent list has no count view; only the adapter and its progress bar change.
   */
  @Override
  public void onReadPersistentAppsCompleted(final List<String> persistentApps) {

    mPersistentAppsAdapter.setData(persistentApps);

    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mPersistentListProgress.setVisibility(View.GONE);
        hideActionProgress();
      }
    });
    System.gc();
  }

  /**
   * Fills the running adapter and count, then hides its bar through a post.
   */
  @Override
  public void onReadRunningAppsCompleted(final List<String> prunedRunningApps) {


    mRunningAppsAdapter.setData(prunedRunningApps);

    mRunningAppsCountValue.setText("" + prunedRunningApps.size());

    mUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mRunningListProgress.setVisibility(View.GONE);
        hideActionProgress();
      }
    });
    System.gc();

  }

  /**
   * Refreshes the RAM ring and the three byte figures, formatted as readable sizes. It re-adds the
   * selection listener to a dialog opened earlier, registers for events, and starts all four
   * reads.
   */
  @Override
  public void onResume() {
    super.onResume();
    LogHelper.log(TAG, "onResume");

    System.gc();
    mRamProgress.setProgress(MemoryUtil.getUsedMemoryPercent());
    mFreeRamView.setText(Formatter.formatFileSize(mContext,
        MemoryUtil.getAvailableMemoryInBytes()));

    mUsedRamView.setText(Formatter.formatFileSize(mContext, MemoryUtil.getUsedMemoryInBytes
        ()));
    mTotalRamView.setText(Formatter.formatFileSize(mContext, MemoryUtil.getTotalMemoryInBytes()));

    if (mInstalledAppsDialog != null) {
      mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
    }
    // registerSticky also delivers the most recent sticky events of the handled types right away.
    EventBus.getDefault().registerSticky(this);

    readHibernatedApps();
    readRunningApps();
    readPersistentApps();
    refreshList();



  }

  /**
   * The worker thread starts here, before any click or selection can post a database write to it.
   */
  @Override
  public void onStart() {
    super.onStart();
    LogHelper.log(TAG, "onStart");
    startBackgroundThread();
    ServerManager.requestActivation();

  }

  /**
   * Detaches all three task listeners so results arriving after stop do not reach the fragment,
   * then stops the worker thread.
   */
  @Override
  public void onStop() {
    super.onStop();
    LogHelper.log(TAG, "onStop");
    mReadHibernatedAppsTask.setListener(null);
    mReadRunningAppsTask.setListener(null);
    mReadPersistentAppsTask.setListener(null);

    stopBackgroundThread();
  }

  /**
   * Works only once the loader exists, which means after onActivityCreated. It shows the selection
   * and shared bars, then forces a reload; errors are only logged.
   */
  protected void refreshList() {

    try {
      Loader<List<TargetAppEntry>> loader = getLoaderManager().getLoader(LOADER_ID);
      if (loader != null) {
        mUiHandler.post(new Runnable() {
          @Override
          public void run() {
            mSelectionListProgress.setVisibility(View.VISIBLE);
            mActionProgress.setVisibility(View.VISIBLE);
          }
        });

        getLoaderManager().getLoader(LOADER_ID).forceLoad();
      } else {
        LogHelper.log(TAG, "getLoader null");
      }
    } catch (Exception e) {
      LogHelper.logx(e);
    }
  }


  /**
   * Builds a fresh multi-select picker every time, themed from the customDynamicDialog attribute.
   * It is shown only when isUiAvailable passes.
   */
  protected void selectApp() {

    int resId = ThemeHelper.getResourceId(getActivity(),
        R.attr.customDynamicDialog);

    String title = mContext.getResources().getString(R.string.uiApps_dialogTitle);
    mInstalledAppsDialog = new DefaultListDialog(title, mInstalledAppsFactory);
    mInstalledAppsDialog.setTheme(resId);

    mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
    mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);


    FragmentManager fragmentManager = getFragmentManager();
    if (isUiAvailable()) {
      mInstalledAppsDialog.show(fragmentManager, DefaultListDialog.TAG);
    }

  }

  /**
   * Supplies picker entries and icons. It holds the fragment through a weak reference, so an open
   * dialog does not keep a destroyed fragment alive; it returns null once the fragment is gone or
   * detached.
   */
  static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
    Context mContext;
    WeakReference<MainFragment> mOuterPtr;


    public InstalledAppsFactory(MainFragment frag) {
      mContext = frag.mContext;
      mOuterPtr = new WeakReference<MainFragment>(frag);

    }

    @Override
    public Drawable buildEndIcon(Entry entry) {
      return null;
    }

    /**
     * Builds one section for each enabled category. A title-only entry comes first, then that
     * category's apps sorted by label, leaving out apps already in the active list. Example:
     * close-all off, custom list {a}, user apps a, b, c gives the user title entry followed by b
     * and c in label order.
     */
    @Override
    public List<Entry> buildEntries() {
      List<Entry> entries = null;
      MainFragment frag = mOuterPtr.get();
      if (frag == null || !frag.isAdded()) {
        return entries;
      }

      List<Entry> userListRaw = new ArrayList<Entry>();
      List<Entry> systemListRaw = new ArrayList<Entry>();
      entries = new ArrayList<Entry>();


      // The apps hidden from the picker depend on the mode: in close-all mode the exception list,
      // otherwise the custom target list.
      List<AppEntity> excludedApps;
      if (SettingsHelper.i().getCloseAll()) {
        excludedApps = ExceptionAppDB.getAll();
      } else {
        excludedApps = CustomAppDB.getAll();
      }

      // Reduces the entities to package names so each candidate can be matched with contains.
      List<String> excludedAppsList = new ArrayList<String>();
      for (AppEntity app : excludedApps) {
        excludedAppsList.add(app.getPackage());
      }
      if (SettingsHelper.i().getCloseUserApps()) {
        List<String> userApps = SystemUtil.getUserApps(mContext, true);
        entries.add(new Entry(mContext.getString(R.string.uiApps_cat_user)));


        for (int i = 0; i < userApps.size(); i++) {
          String pkg = userApps.get(i);
          if (pkg == null) {
            continue;
          }

          if (excludedAppsList.contains(pkg)) {
            continue;
          }
          // An app with an empty label is listed under its package name.
          String label = PackageHelper.getAppLabel(mContext, pkg);
          if (label.isEmpty()) {
            label = pkg;
          }
          userListRaw.add(new Entry(pkg, label));
        }

        Collections.sort(userListRaw, ALPHA_COMPARATOR);
        entries.addAll(userListRaw);
      }
      if (SettingsHelper.i().getCloseSystemApps()) {
        List<String> systemApps = SystemUtil.getSystemApps(mContext, true);
        entries.add(new Entry(mContext.getString(R.string.uiApps_cat_system)));

        for (int i = 0; i < systemApps.size(); i++) {
          String pkg = systemApps.get(i);
          if (pkg == null) {
            continue;
          }

          if (excludedAppsList.contains(pkg)) {
            continue;
          }
          String label = PackageHelper.getAppLabel(mContext, pkg);
          if (label.isEmpty()) {
            label = pkg;
          }
          systemListRaw.add(new Entry(pkg, label));
        }

        Collections.sort(systemListRaw, ALPHA_COMPARATOR);


        entries.addAll(systemListRaw);

      }

      return entries;
    }

    /**
     * Looks up the icon by the entry's id, which holds the package name. It returns null once the
     * fragment is gone.
     */
    @Override
    public Drawable buildIcon(Entry entry) {
      Drawable icon = null;
      MainFragment frag = mOuterPtr.get();
      if (frag == null || !frag.isAdded()) {
        return icon;
      }

      String pkg = entry.getId();
      icon = PackageHelper.getAppIcon(frag.mContext, pkg);

      return icon;
    }
  }

  /**
   * Saves picked apps on the fragment's worker thread, takes each one out of the persistent list,
   * and posts the event that matches the current mode so the lists refresh.
   */
  static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
    Context mContext;
    WeakReference<MainFragment> mOuterPtr;


    public ItemSelectionListenerImp(MainFragment frag) {
      mContext = frag.mContext;
      mOuterPtr = new WeakReference<MainFragment>(frag);

    }

    @Override
    public void onItemSelected(Entry entry) {
      final String pkg = entry.getId();
      LogHelper.log("onItemSelected " + pkg);
      // A selection that arrives after the fragment is gone or detached is dropped.
      final MainFragment frag = mOuterPtr.get();
      if (frag == null || !frag.isAdded()) {
        return;
      }

      frag.mAsyncHandler.post(new Runnable() {
        @Override
        public void run() {
          frag.addApp(pkg);

          // An app added here leaves the persistent list, so it is never in both lists at once.
          if (pkg != null && PersistentAppDB.exists(pkg)) {
            PersistentAppDB.delete(pkg);
            EventBus.getDefault().post(new PersistentAppsListChangedEvent());
          }
          if (SettingsHelper.i().getCloseAll()) {

            EventBus.getDefault().post(new ExceptionListChangedEvent());
          } else {
            EventBus.getDefault().post(new TargetAppListChangedEvent());
          }

        }
      });
    }

    /**
     * The mode event is always sent once after the loop. The persistent event is sent only if at
     * least one picked app was removed from the persistent list.
     */
    @Override
    public void onItemsSelected(final List<Entry> items) {

      LogHelper.log("onItemsSelected ");
      final MainFragment frag = mOuterPtr.get();
      if (frag == null || !frag.isAdded()) {
        return;
      }

      frag.mAsyncHandler.post(new Runnable() {
        @Override
        public void run() {

          boolean isModified = false;

          for (Entry item : items) {

            String pkg = item.getId();

            frag.addApp(pkg);

            if (pkg != null && PersistentAppDB.exists(pkg)) {
              PersistentAppDB.delete(pkg);
              isModified = true;
            }

          }


          // Close-all mode stores picks as exceptions, so the exception event goes out; otherwise
          // the target-list event does.
          if (SettingsHelper.i().getCloseAll()) {

            EventBus.getDefault().post(new ExceptionListChangedEvent());
          } else {
            EventBus.getDefault().post(new TargetAppListChangedEvent());
          }

          if (isModified) {
            EventBus.getDefault().post(new PersistentAppsListChangedEvent());
          }

        }
      });
    }
  }

}
