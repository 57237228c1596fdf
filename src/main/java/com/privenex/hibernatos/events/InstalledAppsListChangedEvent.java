/*
 * Event signalling a change to the installed apps list; when built without arguments, its package
 * stays an empty string.
 */
package com.privenex.hibernatos.events;

public class InstalledAppsListChangedEvent {
    private String mPackage="";

    public InstalledAppsListChangedEvent(){ }
    public InstalledAppsListChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
