package com.privenex.hibernatos.permission;

import android.app.Fragment;

import com.privenex.taflib.helpers.MsgHelper;

/**
 * A runtime permission request made from a (framework) fragment: what to run once the
 * permissions are granted, and the message shown when they are denied. The tag lets the caller
 * record which of its actions is waiting for the grant. The permissions themselves are passed to
 * EasyPermissions.requestPermissions.
 */
public class PermissionCallbacks {
    private final Fragment mFragment;
    private final int mRequestCode;
    private final String mMessage;
    private final Runnable mOnGranted;
    private String mTag;

    public PermissionCallbacks(Fragment fragment, String[] permissions, int requestCode, String message, Runnable onGranted) {
        mFragment = fragment;
        mRequestCode = requestCode;
        mMessage = message;
        mOnGranted = onGranted;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public void onPermissionsGranted() {
        mOnGranted.run();
    }

    public void onPermissionsDenied() {
        MsgHelper.toastSlow(mFragment.getActivity(), mMessage);
    }
}
