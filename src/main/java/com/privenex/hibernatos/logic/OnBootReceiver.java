/*
 * Broadcast receiver that, for any intent it receives, asks ServerManager to recover its service
 * when start conditions hold. The intent's action is logged but not checked.
 */
package com.privenex.hibernatos.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.taflib.helpers.LogHelper;

public class OnBootReceiver  extends BroadcastReceiver {
    public static String TAG = OnBootReceiver.class.getSimpleName();

    private Context mContext;
    
    private void recoverService(){
    	LogHelper.log( TAG,"recoverService");
        ServerManager.recover();
    }


	@Override
	public void onReceive(Context context, Intent intent) {
        mContext= context;
        LogHelper.log( TAG, "onReceive : "+intent.getAction());
        if(ServerManager.hasStartConditions()) {
            recoverService();
        }
	}
	

	

}
