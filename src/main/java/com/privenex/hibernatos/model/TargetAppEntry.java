package com.privenex.hibernatos.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.hibernatos.db.AppEntity;
import com.privenex.taflib.helpers.PackageHelper;

/**
 * A row of the target list: the stored app with its label and icon, looked up once when built
 * (the loader builds it off the main thread).
 */
public class TargetAppEntry {
    private final AppEntity mEntity;
    private final String mAppTitle;
    private final Drawable mAppIcon;

    public TargetAppEntry(Context context, AppEntity entity) {
        mEntity = entity;
        mAppTitle = PackageHelper.getAppLabel(context, entity.getPackage());
        mAppIcon = PackageHelper.getAppIcon(context, entity.getPackage());
    }

    public AppEntity getEntity() {
        return mEntity;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }
}
