/*
 * Event signalling a change to the target app list; the no-argument constructor leaves the package
 * empty.
 */
package com.privenex.hibernatos.events;

public class TargetAppListChangedEvent {
    private String mPackage="";

    public TargetAppListChangedEvent(){ }
    public TargetAppListChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
