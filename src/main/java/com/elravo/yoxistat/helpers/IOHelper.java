/*
 * Static helpers that persist small values in the app's private file storage through Java object
 * serialization and turn HTTP response bodies into strings. loadData and saveData share one record
 * layout: a long, an int and a boolean, which must be read in the same order they are written.
 * saveString with loadString, and saveObjectToFile with loadObjectFromFile, each store one
 * serialized object. Most methods log or swallow failures and return an empty map or null, while
 * the object pair throws to its caller.
 */
package com.elravo.yoxistat.helpers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class IOHelper
{
	public static final String TAG = IOHelper.class.getSimpleName();
	
	public static Map<String, Object> loadData(Context context, String filename)
	{
		InputStream fileIn = null;
		ObjectInputStream in = null;
		// Entries are added one at a time, so a read that stops midway returns only the keys read
		// before it, and callers must cope with missing keys.
		Map<String, Object> data = new HashMap<String, Object>();
		File file = context.getFileStreamPath(filename);
		
		try
		{
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			// Keys "time", "count" and "ischeater" follow saveData's writeLong, writeInt,
			// writeBoolean order; reordering either side misreads the file.
			data.put("time", in.readLong());
			data.put("count", in.readInt());
			data.put("ischeater", in.readBoolean());
		}
		catch(FileNotFoundException e)
		{
			// No file yet: write default values and read them back if they were written
			saveData(context, filename, Long.MIN_VALUE, 0, false);
			// Defaults are time Long.MIN_VALUE, count 0 and ischeater false. The isFile check
			// keeps this from recursing when saveData could not create the file, in which case the
			// empty map is returned.
			if (file.isFile()) data = loadData(context, filename);
		}
		catch(StreamCorruptedException e)
		{
			Log.e(TAG, "StreamCorruptedException");
		}
		catch(EOFException e)
		{
		}
		catch(IOException e)
		{
			Log.e(TAG, "IOException while reading");
		}
		finally
		{
			try
			{
				// Closing the ObjectInputStream also closes the file stream it wraps; fileIn is
				// closed directly only when the ObjectInputStream constructor failed, for example
				// on a bad header.
				if (in != null) in.close();
				else if (fileIn != null) fileIn.close();		
			}
			catch(IOException e)
			{
				Log.e(TAG, "IOException while cleaning up");
			}
		}
		return data;
	}
	
	public static String loadString(File file)
	{
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		
		try
		{
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			Object obj = in.readObject();
			// instanceof is already false for null, so any non-String object yields null; the
			// finally block still closes the streams before returning.
			if(obj != null && obj instanceof String) return (String)obj;
			else return null;
		}
		catch(FileNotFoundException e)
		{
			Log.e(TAG, "Couldn't open " + file.getName());
		}
		catch(StreamCorruptedException e)
		{
			Log.e(TAG, "StreamCorruptedException");
		}
		catch(IOException e)
		{
			Log.e(TAG, "IOException while reading");
		}
		catch(ClassNotFoundException e)
		{
			Log.e(TAG, "ClassNotFoundException");
		}
		finally
		{
			try
			{
				if (in != null) in.close();
				else if (fileIn != null) fileIn.close();
			}
			catch(IOException e)
			{
				Log.e(TAG, "IOException while cleaning up");
			}
		}
		
		return null;
	}

	/**
	 * Arguments are unboxed when written, so a null one throws NullPointerException, which this
	 * method does not catch.
	 */
	public static void saveData(Context context, String filename, Long time, Integer count, Boolean ischeater)
	{
		OutputStream fileOut = null;
		ObjectOutputStream out = null;
		try
		{
			// MODE_PRIVATE replaces any existing contents of the file.
			fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fileOut);
			out.writeLong(time);
			out.writeInt(count);
			out.writeBoolean(ischeater);
		}
		catch(IOException e)
		{
			Log.e(TAG, "Couldn't open " + filename + " for writing");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null) out.close();
				else if (fileOut != null) fileOut.close();
			}
			catch(IOException e)
			{
				Log.e(TAG, "IOException while cleaning up");
				e.printStackTrace();
			}
		}
	}

	public static void saveString(Context context, String filename, String string)
	{
		OutputStream fileOut = null;
		ObjectOutputStream out = null;
		try
		{
			fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fileOut);
			out.writeObject(string);
		}
		catch(IOException e)
		{
			Log.e(TAG, "Couldn't open " + filename + " for writing");
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null) out.close();
				else if (fileOut != null) fileOut.close();
			}
			catch(IOException e)
			{
				Log.e(TAG, "IOException while cleaning up");
				e.printStackTrace();
			}
		}
	}
	public static String inputStreamToString(InputStream is)
	{
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd;
		try
		{
			// readLine drops line terminators and lines are appended with no separator, so "a\nb"
			// becomes "ab".
			rd = new BufferedReader(new InputStreamReader(is));
			while((line = rd.readLine()) != null) total.append(line);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return total.toString();
	}
	
	public static String httpResponseHTML(HttpResponse response)
	{
		String html = null;
		try
		{
			// A null entity or any read error is swallowed and null is returned.
			InputStream is = response.getEntity().getContent();
			html = inputStreamToString(is);
			is.close();
		}
		catch(Exception e)
		{}
		return html;
	}
	
	public static void saveObjectToFile(Context context, Object object, String fileName, int mode) throws IOException
	{
	    // mode goes straight to openFileOutput; the finally block closes fos even when
	    // ObjectOutputStream creation or writing throws.
	    FileOutputStream fos = context.openFileOutput(fileName, mode);
	    try
	    {
	        ObjectOutputStream os = new ObjectOutputStream(fos);
	        os.writeObject(object);
	        os.flush();
	        os.close();
	    }
	    finally
	    {
	        fos.close();
	    }
	}
	
	public static Object loadObjectFromFile(Context context, String fileName) throws StreamCorruptedException, IOException, ClassNotFoundException
	{
		Object object = null;
	    // A missing file throws FileNotFoundException to the caller, unlike loadString, which logs
	    // it.
	    FileInputStream fis = context.openFileInput(fileName);
	    try
	    {
	        ObjectInputStream is = new ObjectInputStream(fis);
	        object = is.readObject();
	        is.close();
	    }
	    finally
	    {
	        fis.close();
	    }
	    return object;
	}
}
