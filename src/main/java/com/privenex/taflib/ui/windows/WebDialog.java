/*
 * Dialog fragment whose content is a WebView, with its title, source and source type stored in the
 * fragment arguments so they survive recreation.
 */
package com.privenex.taflib.ui.windows;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialog;
import android.webkit.WebView;

import com.privenex.taflib.ui.PersistingDialogFragment;

/** Dialog with a title that shows an HTML page in a WebView, here a file of the app's assets. */
public class WebDialog extends PersistingDialogFragment {
    public static String TAG = WebDialog.class.getSimpleName();

    public static final int SRC_TYPE_ASSET = 0;

    private static String KEY_TITLE = "title";
    private static String KEY_SRC = "src";
    private static String KEY_SRC_TYPE = "srcType";

    /**
     * The framework calls this empty constructor when it recreates the fragment. The title and
     * source then come back from the saved arguments.
     */
    public WebDialog() {
        super();
    }

    public WebDialog(Context context, String title, String src, int srcType) {
        super();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_SRC, src);
        args.putInt(KEY_SRC_TYPE, srcType);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setTitle(args.getString(KEY_TITLE));

        WebView webView = new WebView(getActivity());
        // Only asset sources load; any other srcType leaves the WebView blank.
        if (args.getInt(KEY_SRC_TYPE) == SRC_TYPE_ASSET) {
            webView.loadUrl("file:///android_asset/" + args.getString(KEY_SRC));
        }
        dialog.setContentView(webView);
        return dialog;
    }

    public void show(FragmentManager fm) {
        show(fm, TAG);
    }
}
