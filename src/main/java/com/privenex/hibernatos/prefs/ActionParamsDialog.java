/*
 * Keeps a list of dismiss listeners with no duplicates and passes a dialog's dismiss event on to
 * each of them. Every access to the list locks on the instance, so threads can add, remove, count
 * and notify at the same time.
 */
package com.privenex.hibernatos.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ActionParamsDialog {


    private ArrayList<Listener> mListeners;

    public ActionParamsDialog(){
        mListeners = new ArrayList<Listener>();
    }
    public void addListener(Listener listener){
        synchronized (this) {
            if(!mListeners.contains(listener)) mListeners.add(listener);
        }
    }

    public void clearListeners(){
        synchronized (this) {
            mListeners.clear();
        }
    }
    public int count(){
        synchronized (this) {
            return mListeners.size();
        }
    }

    public void notifyOnDismissListenerListeners(DialogInterface dialog){
        ArrayList<Listener> listeners;
        synchronized (this) {
            // The list is copied while locked and the listeners are called after the lock is
            // released. A listener can therefore add or remove listeners during dispatch without
            // changing the list being iterated.
            listeners = new ArrayList<Listener>(mListeners);
        }
        for(Listener l : listeners){
            l.onDismiss(dialog);
        }
    }

    public void removeListener(Listener listener){
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * The default onDismiss does nothing, so subclasses override only the callback they need.
     */
    public static class Listener {
        public void onDismiss(DialogInterface dialog){

        }
    }

}
