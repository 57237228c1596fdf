/*
 * Holds one app row: a numeric id and a package name, which starts empty rather than null.
 */
package com.privenex.hibernatos.db;

import com.privenex.taflib.helpers.LogHelper;

public class AppEntity implements Cloneable{
    public static String TAG = AppEntity.class.getSimpleName();
    private int mId;
    private String mPackage;

    public AppEntity() {
        init();
    }

    /**
     * A null packageName replaces the empty default.
     */
    public AppEntity(String packageName) {
        init();
        mPackage = packageName;
    }

    private void init() {
        mPackage = "";
    }

    /**
     * Makes a shallow field copy through Object.clone; if that throws, the same instance is
     * returned, so callers may get this object back.
     */
    @Override
    public AppEntity clone(){
        AppEntity clon = null;
        try {
           clon = (AppEntity)super.clone();
        } catch (Exception ex) {
            LogHelper.logx(ex);
            clon = this;
        }
        return clon;
    }
    public int getId() {
        return mId;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }
}
