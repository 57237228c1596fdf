/*
 * Keeps at most one CloseAppsAction for its caller. closeApps stops any earlier action before it
 * creates and runs a new one. cancel, release and stopActions end the current action and drop the
 * reference. The action calls back into showResult when it finishes and a result was requested.
 */
package com.privenex.hibernatos.logic.actions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.taflib.helpers.LogHelper;

public class ActionManager
{

	public static String TAG = ActionManager.class.getSimpleName();
	CloseAppsAction mCloseApps;
	private Context mContext;


	public ActionManager()
	{
		mContext = App.getContext();
	}

	
	public void cancel()
	{
		LogHelper.log(TAG, "cancel");
		cancelActions();
		
	}
	
	public void cancelActions()
	{
		LogHelper.log(TAG, "cancelActions");
		if(mCloseApps != null){
			mCloseApps.cancel();
		}
		mCloseApps = null;
	}

	/**
	 * Returns the running action, or null when execute reports false (for example when the app
	 * list is empty). In that case the field is cleared, so a later cancel or stop has nothing to
	 * act on.
	 */
	public CloseAppsAction closeApps(String app, boolean dim, boolean showResult)
	{

		LogHelper.log(TAG, "mCloseApps");
		if (mCloseApps != null)
		{
			LogHelper.log(TAG, "mCloseApps != null");
			mCloseApps.stop();
		}

		mCloseApps = new CloseAppsAction(this,app);
		if (mCloseApps.execute(dim, showResult))
		{
			return mCloseApps;
		}
		mCloseApps = null;
		return null;
	}

	public void release()
	{
		LogHelper.log(TAG, "release");
		stopActions();
	}
	
	public void showResult()
	{
		LogHelper.log(TAG, "showResult");
		// Below Android Q the main activity is brought to the front. On Q and later this method
		// only logs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			Intent mainActivityIntent = new Intent(mContext, MainActivity.class);
			int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
			mainActivityIntent.setFlags(flags);
			mContext.startActivity(mainActivityIntent);
		} 
	}

	public void stopActions()
	{
		LogHelper.log(TAG, "stopActions");
		if(mCloseApps != null){
			mCloseApps.stop();
		}
		mCloseApps = null;
	}


}
