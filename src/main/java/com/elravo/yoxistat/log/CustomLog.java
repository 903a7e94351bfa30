/*
 * Routes log messages to a single replaceable listener, tagging each with a numeric level where
 * lower numbers are more severe. While no listener is set, messages are dropped.
 */
package com.elravo.yoxistat.log;

public class CustomLog
{
	public static final int LL_WTF = 1;
	public static final int LL_ERROR = 2;
	public static final int LL_DEBUG = 3;
	public static final int LL_INFO = 4;

	/**
	 * One static listener shared by all callers; each setLogListener call replaces the previous
	 * one.
	 */
	static CustomLogListener logListener;
	
	public static void setLogListener(CustomLogListener logListener)
	{
		CustomLog.logListener = logListener;
	}
	
	public static void i(String TAG, String msg)
	{
		log(LL_INFO, TAG, msg);
	}
	
	public static void d(String TAG, String msg)
	{
		log(LL_DEBUG, TAG, msg);
	}
	
	public static void e(String TAG, String msg)
	{
		log(LL_ERROR, TAG, msg);
	}
	
	public static void wtf(String TAG, String msg)
	{
		log(LL_WTF, TAG, msg);
	}
	
	private static void log(int logLevel, String TAG, String msg)
	{
		if (CustomLog.logListener != null)
		{
			CustomLog.logListener.log(logLevel, TAG, msg);
		}
	}

}
