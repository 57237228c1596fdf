/*
 * A UiTaskOverlay that dims the screen as soon as its window manager is set up and shows a title
 * and a close button. Closing notifies the cancelled listeners and then hides the overlay.
 * Touching the dim area switches the title and button to a solid-text style without consuming the
 * touch.
 */
package com.privenex.hibernatos.logic.actions;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.privenex.hibernatos.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class DimmingScreen extends UiTaskOverlay
{
	public static String TAG = DimmingScreen.class.getSimpleName();

	public DimmingScreen(Context context)
	{
		super(context);
	}

	@Override
	public void hide()
	{
		synchronized (this)
		{
			super.hide();
			LogHelper.log(TAG, "hide");
		}
	}

	@Override
	public void hideOnUI()
	{
		super.hideOnUI();
		LogHelper.log(TAG, "hideOnUI");

	}

	@Override
	protected void onWinManagerInitialized()
	{
		super.onWinManagerInitialized();

		// Below Android O the window type is set to TYPE_SYSTEM_ERROR. From O on, the type set by
		// the base class is kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dim();
	}

	@Override
	protected View setupView()
	{
		super.setupView();


		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.dimming_screen, null, false);
		view.setClickable(true);
        view.setFocusableInTouchMode(true);

		final View dimView = view.findViewById(R.id.dim_view);
		final Button closeBtn = (Button) view.findViewById(R.id.close);
		final TextView titleView = (TextView) view.findViewById(R.id.dimming_title);

		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				LogHelper.log(TAG, "closeBtn onClick ");
				// Listeners are notified before hide runs, while the overlay is still up.
				notifyCancelledListeners();
				hide();
			}
		});

		dimView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				LogHelper.log(TAG, "dimView onTouch ");
				titleView.setTextColor(mContext.getResources().getColor(R.color.dimScreen_solidTextColor));
				closeBtn.setTextColor(mContext.getResources().getColor(R.color.dimScreen_solidTextColor));
				closeBtn.setBackground(mContext.getResources().getDrawable(R.drawable.transparent_solid_white_button_selector));

				// Returning false leaves the touch unconsumed, so it still reaches the view's
				// other handling.
				return false;
			}
		});
		return view;
	}


}
