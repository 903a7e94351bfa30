/*
 * Static helpers for app-private files and for reading text streams. Two storage formats are
 * handled: a fixed record of a long time, an int count and a boolean flag, written by saveData and
 * read by loadData, and a single serialized object, handled by saveString/loadString and
 * saveObjectToFile/loadObjectFromFile. The record and string helpers log failures and return
 * defaults. The object helpers throw their exceptions to the caller. inputStreamToString and
 * httpResponseHTML read a stream or an HTTP response body into one string.
 */
package com.elravo.helpers;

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

public class IOHelper {
	public static final String TAG = IOHelper.class.getSimpleName();
	
	/**
	 * Returns a map keyed "time", "count" and "ischeater". A corrupt or unreadable file gives an
	 * empty map, and a truncated one gives only the keys read before the end.
	 */
	public static Map<String, Object> loadData(Context context, String fileName) {
		ObjectInputStream ois = null;
		InputStream is = null;

		Map<String, Object> result = new HashMap<String, Object>();
		File file = context.getFileStreamPath(fileName);

		try {
			is = new FileInputStream(file);
			ois = new ObjectInputStream(is);
			// Reads must follow saveData's write order of long, int, boolean.
			result.put("time", ois.readLong());
			result.put("count", ois.readInt());
			result.put("ischeater", ois.readBoolean());

		} catch (FileNotFoundException e) {
			// Creates the file with default values so that later calls find it; reads it back only
			// if it was written, so a failed save gives an empty map.
			saveData(context, fileName, Long.MIN_VALUE, 0, false);
			if (file.isFile()) {
				// The file now exists, so this recursion goes only one level deep.
				result = loadData(context, fileName);
			}

		} catch (StreamCorruptedException e) {
			Log.e(TAG, "StreamCorruptedException");
		} catch (EOFException e) {
			// truncated file: keep whatever values were read
		} catch (IOException e) {
			Log.e(TAG, "IOException while reading");
		} finally {
			// Closing the ObjectInputStream also closes the file stream under it, so only one of
			// the two is closed.
			try {
				if (ois != null) {
					ois.close();
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException while cleaning up");
			}
		}

		return result;
	}

	/**
	 * Returns null when the file is missing or unreadable, or when the stored object is not a
	 * String.
	 */
	public static String loadString(File file) {

		ObjectInputStream ois = null;
		InputStream is = null;

		String result = null;
		try {
			is = new FileInputStream(file);
			ois = new ObjectInputStream(is);
			Object obj = ois.readObject();
			if (obj != null && obj instanceof String) {
				result = (String) obj;
			} else {
				result = null;
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, "Couldn't open " + file.getName());
		} catch (StreamCorruptedException e) {
			Log.e(TAG, "StreamCorruptedException");
		} catch (IOException e) {
			Log.e(TAG, "IOException while reading");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "ClassNotFoundException");
		} finally {
			try {
				if (ois != null) {
					ois.close();
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException while cleaning up");
			}
		}

		return result;
	}

	/**
	 * Writes the three values in the order loadData reads them, replacing any earlier file.
	 */
	public static void saveData(Context context, String fileName, Long time,
			Integer count, Boolean ischeater) {
		ObjectOutputStream oos = null;
		OutputStream os = null;
		try {
			os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeLong(time);
			oos.writeInt(count);
			oos.writeBoolean(ischeater);

		} catch (IOException e) {
			Log.e(TAG, "Couldn't open " + fileName + " for writing");
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				} else if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException while cleaning up");
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null value is stored as a serialized null, which loadString reads back as null.
	 */
	public static void saveString(Context context, String fileName, String value) {
		ObjectOutputStream oos = null;
		OutputStream os = null;
		try {
			os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeObject(value);

		} catch (IOException e) {
			Log.e(TAG, "Couldn't open " + fileName + " for writing");
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				} else if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException while cleaning up");
				e.printStackTrace();
			}
		}
	}
	/**
	 * readLine drops line endings, so "a\nb" becomes "ab". A read error returns the text gathered
	 * so far, and the stream is left open.
	 */
	public static String inputStreamToString(InputStream in) {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			for (String line = null; (line = reader.readLine()) != null;) {
				stringBuilder.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}

	/**
	 * Any failure, including a response with no entity, returns null. Otherwise the body is
	 * returned with its line breaks removed, and the stream is closed.
	 */
	public static String httpResponseHTML(HttpResponse response) {
		String html = null;
		try {
			InputStream in = response.getEntity().getContent();
			html = inputStreamToString(in);
			in.close();
		} catch (Exception e) {
		}
		return html;
	}

    /**
     * Serialization errors reach the caller, and the finally block still closes the file stream.
     */
    public static void saveObjectToFile(Context context, Object map, String name, int mode) throws IOException {
        FileOutputStream fos = context.openFileOutput(name, mode);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(map);
            os.flush();
            os.close();
        } finally {
            fos.close();
        }
    }

    /**
     * A missing file raises FileNotFoundException, which GIStatRequestStorage.load relies on to
     * create its file.
     */
    public static Object loadObjectFromFile(Context context, String name) throws StreamCorruptedException,
            IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(name);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object result = is.readObject();
            is.close();
            return result;
        } finally {
            fis.close();
        }
    }

}
