/*
 * A thread-safe, bounded queue of request strings that rejects duplicates and can be written to
 * and read back from a private file. add records each string in requestsSet and refuses any string
 * already recorded. When the queue is full, add evicts the head first. save serializes the whole
 * object through IOHelper. load reads a saved copy and passes each item through add, so the size
 * limit and the duplicate check apply to loaded items too.
 */
package com.elravo.yoxistat;

import android.content.Context;
import android.util.Log;

import com.elravo.yoxistat.helpers.IOHelper;
import com.elravo.yoxistat.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public class GIStatRequestStorage extends ConcurrentLinkedQueue<String> implements Serializable{

	
	private static final long serialVersionUID = 1056818628267199412L;


	static final String TAG = GIStatRequestStorage.class.getSimpleName();
	
	
	/**
	 * Holds every string ever accepted; nothing in this class removes entries, so a string that
	 * has left the queue is still refused by add.
	 */
	private CopyOnWriteArraySet<String> requestsSet = new CopyOnWriteArraySet<String>();
	
	
	/**
	 * Capacity; 500 unless the constructor sets it.
	 */
	Long maxElements = 500L;
	
	
	private GIStatRequestStorage(){};
	
	
	public GIStatRequestStorage(long _maxElements){
		
		maxElements = _maxElements;
	}
	
	/**
	 * synchronized serializes add, save and load against each other; the inherited queue methods
	 * stay lock-free.
	 */
	@Override
	public synchronized boolean add(String e) {
		CustomLog.d(TAG, "CP1");
		Log.e("MC", "Add: " + e);
		boolean result = false;

		if (requestsSet.add(e)) {
			CustomLog.d(TAG, "CP2");
			// With maxElements 500 and 500 queued, the head is dropped and the new string
			// appended, so the size stays 500. With maxElements 0, the first add calls remove() on
			// an empty queue, which throws NoSuchElementException.
			if (this.size() >= maxElements) {

				this.remove();
			}

			result = super.add(e);
			if (result) {

				CustomLog.d(TAG, "add request in storage, request =  " + e);
			}

		} else {

			result = false;
		}
		return result;
	}
	
	
	/**
	 * Метод для сохранения текущей коллекции запросов в файл
	 * @param context - контекст
	 * @param storageName  - название файла хранилища
	 */
	public synchronized void save(Context context, String storageName){
		
		CustomLog.d(TAG, "start save requests, we have "+ size() +" requests...");
		
		try {
			// A failed write is only printed; the in-memory queue is unchanged.
			IOHelper.saveObjectToFile(context, this, storageName, Context.MODE_PRIVATE);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Метод для загрузки файла из хранилища
	 * @param context - контекст
	 * @param storageName - название файла хранилища
	 */
	public synchronized void load(Context context, String storageName){
		CustomLog.d(TAG, "start loading requests, now we have "+ size() +" requests...");
		try {
			// On any read error the current contents are kept as they are; loaded strings already
			// seen by this instance are skipped by add.
			GIStatRequestStorage temp = (GIStatRequestStorage)IOHelper.loadObjectFromFile(context, storageName);
			for (String string : temp) {
				this.add(string);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		}
		
		CustomLog.d(TAG, "after loading we have "+ size() +" requests...");
	}
	
}
