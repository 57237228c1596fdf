/*
 * Event value carrying one package name, set in the constructor and read back through getPackage.
 */
package com.privenex.hibernatos.events;

public class AppSelectedEvent {
    private String mPackage="";

    public AppSelectedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
