/*
 * Runs one pass that closes apps through the accessibility service while a wait overlay covers the
 * screen. execute calls start, which loads the package list, registers overlay listeners and shows
 * the overlay. Once the overlay reports it is shown, startTasks queues one ForceStopTask per
 * package, plus the settings package, on a UiTaskManager. When the chain ends, packages still not
 * stopped are saved as persistent and the overlay closes after a home action or the result screen.
 * stop then tears everything down and wakes a thread blocked in waitForCompletion. Several
 * callbacks check isRunning, so events that arrive after stop do nothing.
 */
package com.privenex.hibernatos.logic.actions;

import android.content.Context;
import android.os.Handler;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.logic.AppAccessibilityService255;
import com.privenex.hibernatos.logic.SystemUtil;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskManager;
import com.privenex.uitasks.UiTaskOverlay;
import com.privenex.uitasks.forcestop.ForceStopTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloseAppsAction
{
	public static String TAG = CloseAppsAction.class.getSimpleName();
	/**
	 * Removed from the computed list and appended as the last task in startTasks. Its progress is
	 * shown without an app name, and it is never recorded as closed.
	 */
	static String SETTINGS_PACKAGE = "com.android.settings";

	String mApp = "";
	boolean mShowResult = false;

	List<String> mApps;
	protected Context mContext;
	protected ActionManager mActionManager;
	OverlayWaitScreen mOverlayWaitScreen;
	boolean mCancelled;
	protected boolean mRunning;

	UiTaskManager mUiTaskManager;
	protected boolean mDimScreen;
	Handler mHandler;

	List<String> mPersistentApps;
	List<String> mClosedApps;

	protected int mTimeout;


	public CloseAppsAction(ActionManager actionManager,String app)
	{
		mContext = App.getLocalizedContext();
		mRunning = false;
		mActionManager = actionManager;
		mDimScreen = false;
		mCancelled = false;
		mApps = new CopyOnWriteArrayList<>();
		mClosedApps  = new CopyOnWriteArrayList<>();


		mOverlayWaitScreen = new OverlayWaitScreen(mContext);

		mPersistentApps = new CopyOnWriteArrayList<>();
		// Default limit for waitForCompletion: 30 * 60000 ms, which is 30 minutes.
		mTimeout = 30 * 60000;

		// A null app means there is no single target, so loadAppList falls back to the computed
		// list.
		if(app !=null)
			mApp = app;
		else
			mApp = "";





	}


	/**
	 * Builds the package list from settings. In close-all mode it takes user and/or system apps,
	 * then removes each package found in the exception and persistent tables. Otherwise it takes
	 * the custom table and skips entries whose kind (system or user) is disabled or that are
	 * already stopped. Each kept entry is also deleted from the persistent table, so calling this
	 * method changes that table.
	 */
	public static List<String> getAppsToHibernate(Context context)
	{
		List<String> apps = new ArrayList<>();
		if (SettingsHelper.i().getCloseAll())
		{
			if (SettingsHelper.i().getCloseUserApps()){
				apps.addAll(SystemUtil.getUserApps(context, false));
			}

			if (SettingsHelper.i().getCloseSystemApps()){
				apps.addAll(SystemUtil.getSystemApps(context, false));
			}
			List<AppEntity> exceptionList = ExceptionAppDB.getAll();
			for (AppEntity item : exceptionList){
				apps.remove(item.getPackage());
			}

			List<AppEntity> persistentList = PersistentAppDB.getAll();
			for (AppEntity item : persistentList){
				apps.remove(item.getPackage());
			}
		}
		else
		{
			List<AppEntity> list = CustomAppDB.getAll();
			for (AppEntity item : list){
				boolean systemFlag =  SystemUtil.isSystemApp(item.getPackage());
				if(
						(systemFlag && !SettingsHelper.i().getCloseSystemApps())
						||
								(!systemFlag && !SettingsHelper.i().getCloseUserApps())
				)
					continue;

				if( SystemUtil.isAppStopped(item.getPackage()))
					continue;

				apps.add(item.getPackage());
				PersistentAppDB.delete(item.getPackage());
			}
		}

		// Dropped here because startTasks always appends it as a separate final task.
		apps.remove(SETTINGS_PACKAGE);
		LogHelper.log(TAG, "getAppsToHibernate " + apps.size());
		return apps;
	}



	
	/**
	 * Sets the flag before stopping, so isCancelled stays true after the teardown.
	 */
	public void cancel()
	{
		synchronized (this)
		{
			mCancelled = true;
			stop();
		}
	}

	public boolean execute(boolean dimScreen)
	{
		synchronized (this)
		{
			return execute(dimScreen, false);
		}
	}


	/**
	 * Starts only when not already running; an already running action returns true and does
	 * nothing. The Handler binds to the calling thread's Looper. If that thread has none, the
	 * constructor throws, the catch logs it and false is returned.
	 */
	public boolean execute(boolean dimScreen, boolean showResult)
	{
		boolean ret = true;
		synchronized (this)
		{
			LogHelper.log(TAG, "execute " + mRunning);

			if (!mRunning)
			{
				mDimScreen = dimScreen;
				mShowResult = showResult;

				try
				{
					mHandler = new Handler();
					ret = onExecute();
					if(ret)
						mRunning = true;
					else
						ret= false;
				}catch (Exception  e){
					 LogHelper.logx( e);
					 ret= false;
				}
			}
		}
		return ret;
	}

	public OverlayWaitScreen getWaitScreen()
	{
		return mOverlayWaitScreen;
	}

	public boolean isCancelled()
	{
		return mCancelled;
	}

	public boolean isRunning()
	{
		synchronized (this)
		{
			LogHelper.log(TAG, "isRunning " + mRunning);
			return mRunning;
		}
	}

	/**
	 * A non-empty mApp gives a one-element list. Otherwise the whole computed list replaces mApps.
	 */
	public void loadAppList(Context context)
	{
		mApps.clear();
		if(!mApp.isEmpty())
			mApps.add(mApp);
		else
			mApps= getAppsToHibernate(context);
	}

	protected void onActionCompleted()
	{
		LogHelper.log(TAG, "onActionCompleted");
		stop();
	}

	/**
	 * On the handler thread, it first detaches the overlay listeners through stopTasks. It then
	 * goes home when homeAction is true or no result was requested, and otherwise shows the
	 * result. Any exception still ends in onActionCompleted.
	 */
	void onCloseOverlay(final boolean homeAction)
	{
		LogHelper.log(TAG, "onCloseOverlay ");
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (isRunning())
				{
					try
					{
						stopTasks();

						LogHelper.log(TAG, "home  " + homeAction);
						if (homeAction || !mShowResult)
						{
							AppAccessibilityService255.performHomeAction();
						} else
						{
							if(mShowResult){
								mActionManager.showResult();
							}
						}

						// Runs 700 ms later. stop removes all pending handler callbacks, so this
						// step is dropped if the action has already stopped.
						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (isRunning() && mOverlayWaitScreen.isShown())
									mOverlayWaitScreen.hide();

								onActionCompleted();

							}
						}, 700);
					} catch (Exception e)
					{
						LogHelper.logx(e);
						onActionCompleted();
					}

				}
			}
		});
	}

	protected boolean onExecute()
	{

		return start();

	}

	/**
	 * Called from stop while the lock is held. It turns off accessibility tasking and releases the
	 * task manager. If the overlay ended on its error layout, the detected lock app's package is
	 * launched.
	 */
	protected void onStopped()
	{
		LogHelper.log(TAG, "onStopped");

		if(mOverlayWaitScreen.isShown()) {
			stopTasks();
			mOverlayWaitScreen.hide();
		}
		AppAccessibilityService255.disableUiTasking();

		// Non-null here: stop calls onStopped only after a successful execute, and that requires
		// start to have created the manager.
		mUiTaskManager.release();
		mUiTaskManager = null;

		if (mOverlayWaitScreen.isErrorLayout())
		{
			LogHelper.log(TAG, "isErrorLayout launching applock  ");
			IntentHelper.launchApp(mContext,  mOverlayWaitScreen.getAppLockPackage());
		}
	}
	
	protected void setCancelled()
	{
		mCancelled = true;
	}

	/**
	 * Returns true only when the list has at least one app and the overlay show was requested.
	 * With an empty list it shows a toast, whose text depends on close-all mode, and returns
	 * false, so execute leaves mRunning false.
	 */
	private boolean start()
	{
		boolean ret = false;
		LogHelper.log(TAG, "start ");
		try
		{
			mUiTaskManager = new UiTaskManager();
			if (mUiTaskManager.isRunning())
				mUiTaskManager.stop();

			mOverlayWaitScreen.removeAllListeners();
			if( mOverlayWaitScreen.isShown()){
				mOverlayWaitScreen.hide();
			}

			loadAppList(mContext);

			if (mApps.isEmpty())
			{
				if( SettingsHelper.i().getCloseAll())
				{
					MsgHelper.toastLong(mContext, mContext.getResources().getString(R.string.msg_noAppsToHibernate));
				}else{
					MsgHelper.toastLong(mContext, mContext.getResources().getString(R.string.msg_selectedAppsAreClosed));
				}

			} else
			{
				mOverlayWaitScreen.addListener(new UiTaskOverlay.Listener()
				{
					@Override
					public void onPreShow()
					{
						LogHelper.log(TAG, "onPreShow ");
					}

					@Override
					public void onShown()
					{
						LogHelper.log(TAG, "onShown ");
						// Tasks begin only once the overlay is on screen.
						if (isRunning())
							startTasks();
					}

					@Override
					public void onShowFailed()
					{
						LogHelper.log(TAG, "onShowFailed ");
						if (isRunning())
							onActionCompleted();
					}

					@Override
					public void onPreHide()
					{
						LogHelper.log(TAG, "onPreHide ");
						if (isRunning())
							onActionCompleted();
					}

					@Override
					public void onHidden()
					{

					}

					@Override
					public void onCloseClicked()
					{
						LogHelper.log(TAG, "onCloseClicked ");

						// A close click marks the action cancelled and always closes with a home
						// action.
						setCancelled();

						onCloseOverlay(true);

					}

				});


				if (mDimScreen)
					mOverlayWaitScreen.dim();
				else
					mOverlayWaitScreen.undim();


				mOverlayWaitScreen.show();
				ret = true;


			}

		} catch (Exception e)
		{
			LogHelper.logx(e);
		}

		return ret;
	}


	/**
	 * Only the first call while running does the teardown. It clears pending handler work, wakes
	 * one waiter in waitForCompletion, and drops the manager reference, so later callbacks cannot
	 * reach showResult.
	 */
	public void stop()
	{
		synchronized (this)
		{
			LogHelper.log(TAG, "stop start " + mRunning);
			if (mRunning)
			{
				mRunning = false; 
				onStopped();
				mHandler.removeCallbacksAndMessages(null);
				notify(); // let other pending, waiting threads, run
				mActionManager = null;
				LogHelper.log(TAG, "stop end");
			} 
		}
	}

	/**
	 * Called from the overlay's onShown. An error in one task does not end the chain, and this
	 * app's own package is registered as ignored.
	 */
	void startTasks()
	{
		AppAccessibilityService255.enableUiTasking(mUiTaskManager);

		List<UiTask> taskList = new ArrayList<UiTask>();
		for (String app : mApps)
		{
			LogHelper.log(TAG, "mApps app " +  app);
			UiTask task = new ForceStopTask(app);
			taskList.add(task);
		}

      taskList.add(new ForceStopTask(SETTINGS_PACKAGE));

		mUiTaskManager.setContinueTaskChainOnError(true);
		mUiTaskManager.addIgnoredApp(mContext.getPackageName());
		mUiTaskManager.execute(taskList, AppAccessibilityService255.i(), new UiTaskManager.TaskListener()
		{
			@Override
			public void onTasksCompleted(boolean completeAll, List<UiTask> notCompletedList)
			{
				for(String item : mClosedApps){
					if( !SystemUtil.isAppStopped( item))
						mPersistentApps.add(item);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (String item : mPersistentApps) {
							PersistentAppDB.add(new AppEntity(item));
						}
						onCloseOverlay(mDimScreen);
					}
				});							
			}

			@Override
			public void onTaskCompleted(String item, float progress, boolean completedAll)
			{
				if(completedAll)
				{
					mOverlayWaitScreen.enableDefaultModeOnUi();
				}

				// The settings item is reported as null, so onProgressUpdated keeps the previous
				// app name.
				if (SETTINGS_PACKAGE.equalsIgnoreCase(item)){
					item = null;
				}else{
					mClosedApps.add(item);
				}

				mOverlayWaitScreen.updateProgress(progress, item);

			}

			@Override
			public void onAppLockDetected(String lockAppPackage)
			{
				LogHelper.log(TAG, "onAppLockDetected " + lockAppPackage);
				mOverlayWaitScreen.enableErrorModeOnUi(lockAppPackage);
			}

		});

	}

	void stopTasks()
	{
		LogHelper.log(TAG, "stopTasks ");
		mOverlayWaitScreen.removeAllListeners();

	}


	public void waitForCompletion()
	{
		waitForCompletion(mTimeout);
	}

	/**
	 * While running, blocks up to timeoutMs and returns early when stop calls notify; if not
	 * running, it returns at once. A timeout of 0 waits with no limit. An interrupt is printed and
	 * ends the wait.
	 */
	public void waitForCompletion(int timeoutMs)
	{
		synchronized (this)
		{
			LogHelper.log(TAG, "waitForCompletion start " + mRunning + " " + timeoutMs);
			if (mRunning)
			{
				long now = System.currentTimeMillis();
				try
				{
					wait(timeoutMs);

				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				long elapsedTime = System.currentTimeMillis() - now;
				LogHelper.log(TAG, "waitForCompletion end " + elapsedTime + " ms");

			}
		}
	}

}
