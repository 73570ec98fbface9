package cn.lansatec.logger;

import android.util.Log;

import cn.lansatec.logger.log.PrintLog;

/**
 * 日志类
 */
public class LoggerUtils {

    /** 默认显示日志*/
    public static boolean mIsDebug = true;
    /** 等级：详细日志*/
    public final static int LEVEL_VERBOSE = 1;
    /** 等级：debug日志*/
    public final static int LEVEL_DEBUG = 2;
    /** 等级：info日志*/
    public final static int LEVEL_INFO = 3;
    /** 等级：警告日志*/
    public final static int LEVEL_WARN = 4;
    /** 等级:错误日志*/
    public final static int LEVEL_ERROR = 5;
    /** 等级：全等级日志*/
    public final static int LEVEL_ALL = 6;
    /**
     * 日志输出等级
     * default Error
     */
    private static int level = LEVEL_ERROR;

    private LoggerUtils() {
    }

    public static void v(String tag, String msg) { // 详细日志
        // A message prints only when its own constant is at or above level: the default
        // LEVEL_ERROR (5) lets only e print, while LEVEL_VERBOSE (1) or LEVEL_ALL lets all five.
        if (isPrint() && level <= LEVEL_VERBOSE) {
            Log.v(tag, msg);
            // Each message goes both to logcat and, through PrintLog, to the daily log file.
            PrintLog.vRecord(tag, msg);
        }
    }

    public static void d(String tag, String msg) { // 调试日志
        if (isPrint() && level <= LEVEL_DEBUG) {
            Log.d(tag, msg);
            PrintLog.dRecord(tag, msg);
        }
    }

    public static void i(String tag, String msg) { // 普通日志
        if (isPrint() && level <= LEVEL_INFO) {
            Log.i(tag, msg);
            PrintLog.iRecord(tag, msg);
        }
    }

    public static void w(String tag, String msg) { // 警示日志
        if (isPrint() && level <= LEVEL_WARN) {
            Log.w(tag, msg);
            PrintLog.wRecord(tag, msg);
        }
    }

    public static void e(String tag, String msg) { // 错误日志
        if (isPrint() && level <= LEVEL_ERROR) {
            Log.e(tag, msg);
            PrintLog.eRecord(tag, msg);
        }
    }

    /**
     * Gates all five methods, so false silences both logcat and file output.
     */
    private static boolean isPrint() {
        return mIsDebug;
    }

    /**
     * 设置当前的Log输出边界.
     * @param level Log输出级别,如{@link #LEVEL_VERBOSE} , {@link #LEVEL_ALL}
     */
    public static void setLevel(int level) {
        LoggerUtils.level = LEVEL_ALL == level ? LEVEL_VERBOSE : level;
    }

    private static long startTime = 0;
    public static int frame = 0;
    public static int sfFrame = 0;

    /**
     * Call once per frame. The first call only starts the clock. Once 1000 ms or more have passed,
     * it reports frame and sfFrame through e() and resets both, so the report also depends on
     * mIsDebug and level.
     */
    public static void logSf(){
        if (startTime ==0){
            startTime = System.currentTimeMillis();
        }
        long endTime = System.currentTimeMillis();
        if (endTime - startTime>=1000){
            startTime = System.currentTimeMillis();
            LoggerUtils.e("LoggerUtils","每秒:"+frame+"算法:"+sfFrame);
            frame = 0;
            sfFrame = 0;
        }
    }

}
