/*
 * Records system readings as SYSTEM_LOG lines only when they reach a threshold; each threshold
 * defaults to 80, and reSet replaces all three at once.
 */
package cn.lansatec.logger.log;

public class SysLog {

    private static float mMaxCpu = 80f;
    private static float mMaxMemer = 80f;
    private static float mMaxTemperature = 80f;
    private static LogSave mLogSave = new LogSave(LogSave.SYS_LEVEL);

    public static void reSet (float maxCpu , float maxMemer ,float maxTemperature){
        mMaxCpu = maxCpu;
        mMaxMemer = maxMemer;
        mMaxTemperature = maxTemperature;
    }

    /** 系统CPU使用率>=本预设值时记录日志
     * @param curProgressCpu 当前进程CPU使用率
     * @param curSysCpu 系统CPU使用率
     */
    public static void recordCpu(float curProgressCpu , float curSysCpu){
        if (curSysCpu >= mMaxCpu){
            String log = "currentProgress cpu used = "
                    + curProgressCpu+"; system cpu used = "
                    + curSysCpu;
            mLogSave.recordLog(log);
        }
    }

    /** 系统内存使用占比>本预设值时记录日志
     * @param available 系统可用内存大小
     * @param memer 系统总内存大小
     * @param percent 内存使用占比（以%结尾）
     */
    public static void recordMemer(float available, float memer, String percent){
        // The last character, such as %, is cut off: "85%" gives 85, which is logged because 85 >
        // 80, while "80%" is not logged, unlike CPU, where 80 itself is. A value that is not a
        // whole number before the last character throws NumberFormatException.
        int p = Integer.parseInt(percent.substring(0, percent.length()-1));
        if (p > mMaxMemer){
            String log = "availableMemer = " + Float.toString(available)+ "; system totle memory "
                    + Float.toString(memer) + "; precent = "+percent;
            mLogSave.recordLog(log);
        }
    }

    /** 硬件温度>=预设值时记录日志
     * @param curTemperature 硬件当前温度
     */
    public static void recordTemperature(float curTemperature){
        if (curTemperature >= mMaxTemperature){
            String log = "system cpu temperature = "+curTemperature;
            mLogSave.recordLog(log);
        }
    }

}
