/*
 * Android service that starts one background thread which, every two seconds, passes CPU and
 * memory readings to SysLog for threshold checks until the service is destroyed.
 */
package cn.lansatec.logger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.lansatec.logger.log.SysLog;
import cn.lansatec.logger.utils.SystemInfoUtil;

public class SysService extends Service {


    /**
     * Volatile so that the worker thread sees onDestroy clear it; the loop exits after its current
     * sleep.
     */
    private volatile boolean mIsRun = true;

    private SysRunnable mSysRunnable;

    private Thread mSysThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mIsRun = true;
        mSysRunnable = new SysRunnable();
        mSysThread = new Thread( mSysRunnable,"sys");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Thread can be started only once; the check keeps repeated startService calls from
        // starting it again.
        if (!mSysThread.isAlive()){
            mSysThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mIsRun = false;
        super.onDestroy();
    }

    private class SysRunnable implements Runnable {

        @Override
        public void run() {
            while (mIsRun){
                SysLog.recordCpu(SystemInfoUtil.getCurProcessCpuRate(), SystemInfoUtil.getTotalCpuRate());
                SysLog.recordMemer(SystemInfoUtil.getAvailableMemory(SysService.this), SystemInfoUtil.getTotalMemory() , SystemInfoUtil.getUsedPercentValue(SysService.this));
                try {
                    // Interruption is ignored, so the loop stops only through mIsRun.
                    Thread.sleep(2000);
                }catch (Exception e){

                }
            }
        }
    }


}
