/*
 * Help dialog fragment that inflates the help layout into an AlertDialog with an icon, a title and
 * a Close button. An optional dismiss listener is called both when the dialog is cancelled and
 * when Close is pressed.
 */
package com.privenex.hibernatos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.privenex.hibernatos.R;
import com.privenex.taflib.ui.PersistingDialogFragment;

public class HelpDialog extends PersistingDialogFragment {
	
	/**
	 * The default of 0 makes the builder fall back to the context's default alert dialog theme.
	 * Call setTheme before the dialog is created.
	 */
	private int mTheme;
	DialogInterface.OnDismissListener mOnDismissListener;
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		// Cancelling, for example by back press or an outside tap, is forwarded to the same
		// listener that the Close button uses.
		if (mOnDismissListener != null)
			mOnDismissListener.onDismiss(dialog);
	}
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
		builder.setIcon(R.drawable.ic_help_mini);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_help, null);
		builder.setView(view);
		builder.setTitle(R.string.uiHelp_dialogTitle);
		
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The dialog still closes on its own after a button click. This only notifies the
				// listener.
				if (mOnDismissListener != null)
					mOnDismissListener.onDismiss(dialog);
			}
		});
		return builder.create();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.mOnDismissListener = listener;
	}

	public void setTheme(int theme) {
		mTheme = theme;
	}
}
