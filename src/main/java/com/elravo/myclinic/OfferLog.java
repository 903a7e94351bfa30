/*
 * Keeps a list of offer transactions in memory and in the private file mc_ol.bin. The constructor
 * loads the file. insert appends a record built from a TransactionObj, marked not completed, and
 * rewrites the whole file. The layout is a record count, then per record gameId and transactionId
 * as serialized objects, money as an int and the completed flag, so ReadFile and UpdateFile must
 * change together.
 */
package com.elravo.myclinic;

import android.content.Context;
import android.util.Log;

import com.garsanex.offerwall.TransactionObj;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class OfferLog
{
	public class Transaction
	{
		public String gameId;
		public String transactionId;
		public int money;		
		public boolean completed;
		
		public Transaction()
		{
			money = 0;
			completed = false;			
		}
		
		public Transaction(TransactionObj offerObj)
		{
			gameId = offerObj.gameId;
			transactionId = offerObj.transactionId;
			money = offerObj.money;
			completed = false;
		}
	}	
	public Vector<Transaction> fileRecords;
	
	public void ReadFile()
	{
		// Clearing first means a missing or unreadable file leaves an empty list instead of
		// duplicated records.
		fileRecords.removeAllElements();
		
		FileInputStream in = null;
		try
		{
			in = SDLActivity.mSingleton.openFileInput("mc_ol.bin");
			
            ObjectInputStream ois = new ObjectInputStream (in);
            
            // A stream with no readable bytes after its header skips the loop, leaving the list
            // empty.
            if (ois.available() != 0)
            {
        		int count = ois.readInt();
        		
        		for (int i = 0; i < count; ++i)
        		{

                    Transaction x = new Transaction();
                    
                    x.gameId = (String)ois.readObject();
                    x.transactionId = (String)ois.readObject();
                    x.money = ois.readInt();
                    x.completed = ois.readBoolean();     
        			fileRecords.add(x);        			
        		}
        		
                ois.close();
        		in.close();    
            }
		}
		catch(FileNotFoundException e)
		{
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
	}
	
	public void UpdateFile()
	{
		FileOutputStream out = null;
		try
		{
			// MODE_PRIVATE replaces the existing file, so each call writes every record anew.
			out = SDLActivity.mSingleton.openFileOutput("mc_ol.bin", Context.MODE_PRIVATE);
			
			ObjectOutputStream oos = new ObjectOutputStream(out);
			
			oos.writeInt(fileRecords.size());
			
			for (Transaction x : fileRecords)
			{

				oos.writeObject(x.gameId);
				oos.writeObject(x.transactionId);
				oos.writeInt(x.money);
				oos.writeBoolean(x.completed);

			}
            oos.flush();
            out.flush();
	        oos.close();
            out.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}
	
	public OfferLog()
	{
		try 
		{
			fileRecords = new Vector<Transaction>(10);
			
			ReadFile();

			Log.v("SDL", "OfferLog initialized with " + fileRecords.size() + " entries");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void insert(TransactionObj offerObj)
	{
		try
		{
			fileRecords.add(new Transaction(offerObj));
			UpdateFile();
			Log.v("SDL", "OfferLog insert for " + offerObj.gameId + " award: " + offerObj.money);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

}
