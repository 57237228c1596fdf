/*
 * Event signalling a change to the exception list; the no-argument constructor leaves the package
 * as an empty string.
 */
package com.privenex.hibernatos.events;

public class ExceptionListChangedEvent {
    private String mPackage="";

    public ExceptionListChangedEvent(){ }
    public ExceptionListChangedEvent(String packageName){
        mPackage = packageName;
    }

    public String getPackage(){
        return mPackage;
    }

}
