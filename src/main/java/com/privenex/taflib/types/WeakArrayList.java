/*
 * A list that holds its items through weak references, so holding an item in it does not keep that
 * item from being garbage collected. The entries sit in a CopyOnWriteArrayList. Most methods lock
 * on the list wrapper, and every lookup compares items by identity. The iterator skips entries
 * whose item has been collected and removes them from the backing list as it goes.
 */
package com.privenex.taflib.types;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeakArrayList <T>  implements Iterable<T> {
    private CopyOnWriteArrayList<WeakReference<T> > mList;

    public WeakArrayList(){
        init();
    }

    /**
     * The given list is stored as is, without a copy, so changes made through either reference
     * show in both.
     */
    public WeakArrayList(CopyOnWriteArrayList<WeakReference<T> > value){
        mList = value;
    }
    //--------------------------------------------------------------------------
    private void init (){
        mList = new CopyOnWriteArrayList<WeakReference<T>>();
    }
    //--------------------------------------------------------------------------
    public void add(T o){
        synchronized(this) {
            mList.add(new WeakReference<T>(o));
        }
    }
    //--------------------------------------------------------------------------
    public void addUnique(T o){
        synchronized(this) {
            // The check and the add are done under one lock, so two threads cannot both add the
            // same item.
            if (!contains(o))
                mList.add(new WeakReference<T>(o));
        }
    }
    //--------------------------------------------------------------------------
    public void clear(){
        synchronized(this) {
            mList.clear();
        }
    }
    //--------------------------------------------------------------------------
    public boolean contains(T o){
        synchronized(this) {
            for (WeakReference<T> wo : mList) {
                // Comparison is by identity, not equals.
                if (wo.get() == o)
                    return true;
            }
            return false;
        }
    }
    //--------------------------------------------------------------------------
    public T get(int position){
        synchronized(this) {
            // Returns null if the item at that position has been collected.
            return mList.get(position).get();
        }
    }
    //--------------------------------------------------------------------------
    /**
     * Returns an iterator over a set of elements of type T.
     *
     * @return an Iterator.
     */
    @Override
    public Iterator<T> iterator() {
        final WeakArrayList<T> parent = this;
        return new Iterator<T>() {
            // pos is the index of the last item returned by next; -1 means none yet.
            int pos = -1;
            T nextItem = null;

            @Override
            public boolean hasNext() {

                nextItem = null;
                // The scan starts at pos+1 and drops cleared entries until it finds a live item,
                // leaving it at index pos+1 for next().
                while (pos < parent.mList.size()-1) {
                    WeakReference<T> ref = parent.mList.get(pos + 1);
                    nextItem = ref.get();
                    if (nextItem != null) {
                        return true;
                    }else{
                        // the item has been  gc'ed remove it.
                        parent.mList.remove(ref);

                    }
                }
                return false;
            }

            @Override
            public T next() {
                pos++;
                // next does no skipping of its own, so it must come after a hasNext that returned
                // true.
                T item = parent.mList.get(pos).get();
                nextItem = null;
                return item;
            }

            @Override
            public void remove() {
            }
        };

    }

    //--------------------------------------------------------------------------
    public WeakReference<T> remove(int position){
        synchronized(this) {
            // Returns the removed reference, not the item.
            return mList.remove(position);
        }
    }
    //--------------------------------------------------------------------------
    public boolean remove(T o){
        synchronized(this) {
            // The copy-on-write list iterates over a snapshot, so removing an entry inside the
            // loop does not disturb it.
            for (WeakReference<T> wo : mList) {
                if (wo.get() == o) {
                    mList.remove(wo);
                    return true;
                }
            }
            return false;
        }
    }
    //--------------------------------------------------------------------------
    public int size(){
        synchronized(this) {
            // The count includes entries whose items have been collected but not yet pruned.
            return mList.size();
        }
    }
}
