/*
 * Sets up logging in one call: the debug switch and print level in LoggerUtils, then the log file
 * folder and file limit.
 */
package cn.lansatec.logger;

import android.app.Application;

import cn.lansatec.logger.log.LogSave;

public class LoggerManager {
    public static synchronized void init(Application application, boolean isDebug, int level, int maxSaveFilesSize) {
       LoggerUtils.mIsDebug = isDebug;
       LoggerUtils.setLevel(level);
       LogSave.init(application, maxSaveFilesSize);
    }
}
