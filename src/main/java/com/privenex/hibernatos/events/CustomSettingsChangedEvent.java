/*
 * Event value carrying the package name whose custom settings changed; the name is fixed at
 * construction.
 */
package com.privenex.hibernatos.events;

public class CustomSettingsChangedEvent {
    private String mPackage="";

    public CustomSettingsChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
