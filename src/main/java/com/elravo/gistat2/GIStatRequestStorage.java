/*
 * Keeps a bounded first-in, first-out queue of request strings that refuses repeats, and saves it
 * to or restores it from an app-private file through Java serialization. Each add first records
 * the string in a companion set, which this class never prunes, so a string accepted once is
 * refused later even after it has left the queue. When the queue is full, the oldest entry is
 * dropped before the new one is appended. load reads a saved instance and feeds its entries back
 * through add, so the cap and the repeat rule also apply to restored entries.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.IOHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public class GIStatRequestStorage extends ConcurrentLinkedQueue<String> implements Serializable{
    private static final long serialVersionUID = 1056818628267199412L;
    final static String TAG = GIStatRequestStorage.class.getSimpleName();
    /**
     * Every string ever accepted, used to refuse repeats; it is serialized along with the queue.
     */
    private CopyOnWriteArraySet<String> requestsSet = new CopyOnWriteArraySet<String>();
    /**
     * Largest queue size; it stays at 500 unless the public constructor sets it.
     */
    Long maxElements = 500L;
    private GIStatRequestStorage() {

    }
    public GIStatRequestStorage(long _maxElements) {
        maxElements = _maxElements;
    }

    /**
     * With a cap of 2 holding "a","b", add("c") drops "a" and leaves "b","c", while a later
     * add("a") returns false because "a" is still in the set.
     */
    public synchronized boolean add(String e) {
        boolean result = false;
        CustomLog.d(TAG, "CP1");
        if (requestsSet.add(e)) {
            CustomLog.d(TAG, "CP2");
            if (this.size() >= maxElements) {
                super.remove();
            }
            result = super.add(e);
            if (result) {
                CustomLog.d(TAG, "add request in storage, request = "+ " " + e);
            }
        }
        return result;
    }

    /**
     * An IOException is only printed, so the caller cannot tell whether the file was written.
     */
    public synchronized void save(Context context, String storageName) {
        CustomLog.d(TAG, "start save requests, we have " + this.size() + " requests...");
        try {
            IOHelper.saveObjectToFile(context, this, storageName, Context.MODE_PRIVATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the stored entries into the current queue rather than replacing it, in the stored
     * head-to-tail order.
     */
    public synchronized void load(Context context, String storageName) {
        CustomLog.d(TAG, "start loading requests, now we have " + this.size() + " requests...");
        try {
            GIStatRequestStorage temp = (GIStatRequestStorage) IOHelper.loadObjectFromFile(context, storageName);
            for (String string : temp) {
                this.add(string);
            }
        } catch (FileNotFoundException e) {
            // With no file yet, the current contents are written so that later loads find one.
            save(context, storageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomLog.d(TAG, "after loading we have " + this.size() + " requests...");
    }
}
