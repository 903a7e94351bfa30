/*
 * Callback that receives each message CustomLog forwards, with its level from 1 to 4.
 */
package com.elravo.yoxistat.log;

public interface CustomLogListener
{
	public void log(int logLevel, String TAG, String msg);
}
