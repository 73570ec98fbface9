/*
 * Holds process-wide logging switches and the upload address in static fields; LogSave sets and
 * reads the two switches, and UploadLogFile reads the address.
 */
package cn.lansatec.logger.config;

public class LogConfig {

    /**
     * Both this and isRecordFile must be true for LogSave.startRecord to start SysService.
     */
    private static boolean isSysAndRecord = true;


    private static boolean isRecordFile = true;

    /**
     * Where UploadLogFile sends the log files. No address is built in: the app sets it.
     */
    private static String uploadUrl;


    public static boolean isSysAndRecord() {
        return isSysAndRecord;
    }

    public static void setIsSysAndRecord(boolean isSysAndRecord) {
        LogConfig.isSysAndRecord = isSysAndRecord;
    }

    public static boolean isIsRecordFile() {
        return isRecordFile;
    }

    public static void setIsRecordFile(boolean isRecordFile) {
        LogConfig.isRecordFile = isRecordFile;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static void setUploadUrl(String uploadUrl) {
        LogConfig.uploadUrl = uploadUrl;
    }
}
