/*
 * Full-screen activity that shows a dim screen over the lock screen and wakes the display. Each
 * intent it receives, whether the first or a new one, schedules finish after seven seconds on a
 * main-thread Handler. A tap anywhere cancels every pending finish, calls
 * ServerManager.requestRelease and closes the activity.
 */
package com.privenex.hibernatos.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;

public class HibernateAndSleepActivity extends Activity {


    public static String TAG = HibernateAndSleepActivity.class.getSimpleName();
    /**
     * Created in onCreate on the main thread, so its callbacks, including the delayed finish, run
     * on the UI thread.
     */
    Handler mHandler;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        LogHelper.log(TAG, "onCreate");
        mHandler = new Handler();
        // These flags let the activity appear over the keyguard, dismiss it, turn the screen on
        // and keep it on while visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON


        );




        setContentView(R.layout.dimming_screen);
        processIntent(getIntent());


        // The root content view covers the whole window, so a tap anywhere on the screen triggers
        // the handler.
        View view = findViewById(android.R.id.content);
        if(view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null token removes every pending callback on this handler, so no delayed
                    // finish runs after the user has closed the screen.
                    mHandler.removeCallbacksAndMessages(null);

                    ServerManager.requestRelease();

                    finish();

                }
            });
        }



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.log(TAG, "onNewIntent");

        // Each new intent posts one more seven-second timer. Timers already pending are kept, so
        // the earliest one closes the screen.
        processIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogHelper.log(TAG, "onStop");


    }

    void processIntent(Intent intent) {

        // Close the dimming screen after seven seconds
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Runs on the main thread through mHandler and closes the dim screen.
                finish();
            }
        }, 7000L);

    }
}
