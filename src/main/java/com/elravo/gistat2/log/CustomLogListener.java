/*
 * Callback that receives each message CustomLog forwards, with its numeric level and tag.
 */
package com.elravo.gistat2.log;

public interface CustomLogListener {
    public void log(int level, String tag, String s);
}
