/*
 * Event signalling a change to the persistent apps list; when built without arguments, its package
 * stays an empty string.
 */
package com.privenex.hibernatos.events;

public class PersistentAppsListChangedEvent {
    private String mPackage="";

    public PersistentAppsListChangedEvent(){ }
    public PersistentAppsListChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
