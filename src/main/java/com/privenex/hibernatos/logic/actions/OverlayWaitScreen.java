/*
 * Progress overlay shown while apps are being closed. It holds a donut counter with the current
 * app's label, an optional dim layer, and an error layout that names a detected lock app.
 * setupView binds the views and wires the close buttons, which clear mRunning, show the stopping
 * text and notify close-clicked listeners. updateProgress posts its work onto the UI thread.
 * enableDefaultMode and enableErrorMode swap which of the main and error layouts is visible.
 */
package com.privenex.hibernatos.logic.actions;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.utils.UiUtil;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class OverlayWaitScreen extends UiTaskOverlay
{
	public static String TAG = OverlayWaitScreen.class.getSimpleName();

	View mMainLayout;
	View mErrorLayout;
	DonutProgress mProgressView;
	TextView mAppName;
	View mDimView;
	Button mCloseErrorView;
	TextView mErrorAppName;
	ImageView mErrorAppIcon;
	View mErrorAppLayout;

	public OverlayWaitScreen(Context context)
	{
		super(context);

	}

	/**
	 * Shows the dim layer when the inherited mDimScreen flag is set. Before setupView has bound
	 * mDimView, it does nothing.
	 */
	private void applyDimFlag()
	{

		LogHelper.log(TAG, "applyDimFlag");
		if (mDimView != null)
		{
			LogHelper.log(TAG, "mDimScreen " + mDimScreen);
			if (mDimScreen)
			{
				mDimView.setVisibility(View.VISIBLE);
			} else
			{
				mDimView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns an empty string when the label lookup throws, and onProgressUpdated then keeps the
	 * previous name.
	 */
	private String getAppName(String app)
	{
		String appName = "";
		try
		{
			appName = PackageHelper.getAppLabel(mContext, app);
		} catch (Exception e)
		{
		}

		return appName;
	}

	/**
	 * Shared by the error close button and the error app row. The main close button repeats these
	 * same three steps inline.
	 */
	void closeOverlay()
	{
		mRunning = false;
		mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
		notifyOnCloseClickedListeners();
	}

	@Override
	public void enableDefaultMode()
	{

		super.enableDefaultMode();
		
		mMainLayout.setVisibility(View.VISIBLE);
		mErrorLayout.setVisibility(View.GONE);

	}

	@Override
	public void enableErrorMode(String lockAppPackage)
	{
		super.enableErrorMode(lockAppPackage);

		mErrorAppName.setText(PackageHelper.getAppLabel(mContext, lockAppPackage));
		mErrorAppIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, lockAppPackage));

		// Clicking the lock app's row closes the overlay the same way the error close button does.
		mErrorAppLayout.setClickable(true);
		mErrorAppLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeOverlay();
			}
		});
		mMainLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * progress is a fraction from 0 to 1 on a ring whose max is 100. For example, 0.25 sets the
	 * ring to 25 and the text to "25%". The cast truncates, so 0.999 shows "99%".
	 */
	protected void onProgressUpdated(float progress, String item)
	{
		mProgressView.setProgress(progress * 100);
		mProgressView.setText((int) (progress * 100) + "%");

		if (item != null)
		{
			String appName = getAppName(item);
			if (!appName.isEmpty())
				mAppName.setText(appName);
		}
	}

	@Override
	public void onUpdateOverlay()
	{
		synchronized (this)
		{
			applyDimFlag();
		}
	}

	@Override
	protected View setupView()
	{
		super.setupView();
		LayoutInflater inflater = LayoutInflater.from( UiUtil.getAppThemedContext(mContext) );
		View view =
		inflater.inflate(R.layout.overlay_wait_screen, null, false);

		view.setClickable(true);

		mAppName = (TextView) view.findViewById(R.id.app_name);
		mProgressView = (DonutProgress) view.findViewById(R.id.progress);
		Button closeBtn = (Button) view.findViewById(R.id.close);
		TextView msgView = (TextView) view.findViewById(R.id.msg);

		mDimView = view.findViewById(R.id.dim_view);
		mMainLayout = view.findViewById(R.id.main_layout);
		mErrorLayout = view.findViewById(R.id.error_layout);
		mCloseErrorView = (Button) view.findViewById(R.id.error_close);

		mErrorAppIcon = (ImageView) view.findViewById(R.id.error_app_icon);
		mErrorAppName = (TextView) view.findViewById(R.id.error_app_name);
		mErrorAppLayout = view.findViewById(R.id.error_app_layout);

		// A touch on the dim layer calls undim and reapplies the flag at once. Returning false
		// leaves the touch unconsumed.
		mDimView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				LogHelper.log(TAG, "mDimView OnTouchListener  ");
				undim();
				applyDimFlag();

				return false;
			}
		});
		applyDimFlag();


		mProgressView.setMax(100);
		mProgressView.setProgress(0);
		mProgressView.setText(mContext.getResources().getString(R.string.msg_starting));

		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mRunning = false;
				mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
				notifyOnCloseClickedListeners();
			}
		});

		mCloseErrorView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				closeOverlay();
			}
		});

		// setFontFeatureSettings exists only from Lollipop, so older devices keep the normal font.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mAppName.setFontFeatureSettings("smcp");
		return view;
	}

	/**
	 * Called from the task callbacks; the view update itself runs through postOnUi.
	 */
	public void updateProgress(final float progress, final String msg)
	{
		postOnUi(new Runnable()
		{
			@Override
			public void run()
			{
				onProgressUpdated(progress, msg);
			}
		});
	}
}
