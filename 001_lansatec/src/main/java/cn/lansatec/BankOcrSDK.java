/*
 * Wraps the native BankCardRecog engine in one shared instance that takes camera frames, finds a
 * bank card in each, and picks an aligned card image to recognize. cwCreateCardHandle must run
 * first: it puts the model files in place under the app files directory, creates the native handle
 * and, on result 0, starts a worker thread. cwPushFrame hands the newest frame to that thread
 * under a ReentrantLock. The thread runs edge detection, and frames with all four edges found are
 * scored by cwDoSelectImage, which recognizes a frame at once or after a run of good frames and
 * reports through BankCardCallback. cwDestroyCardHandle stops the thread and releases the native
 * recognizer.
 */
package cn.lansatec;

import android.content.Context;
import android.util.Pair;

import cn.lansatec.entity.Frame;
import cn.lansatec.jni.BankCardInfo;
import cn.lansatec.jni.BankCardRecog;
import cn.lansatec.jni.callback.BankCardCallback;
import cn.lansatec.logger.LoggerUtils;
import cn.lansatec.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class BankOcrSDK
{

    String MODULES = "model_bank";
    String MODULES_ZIP = "model_bank.zip";

    /**
     * cwCreateCardHandle checks each of these names inside the model_bank directory; one missing
     * file is enough to copy and unzip model_bank.zip again.
     */
    final String[] BANK_MODEL_FILES = { // modle文件夹文件名
            "bank.txt",
            "cardNumDet.bin",
            "CardTypeModel.txt",
            "char_det.bin",
            "lamdaMart_NDCG1.bin",
            "model_blockloc3_quant.bin",
            "model_blocklocbc_quant.bin",
            "model_blockloccb_quant.bin",
            "model_charloc_quant.bin",
            "model_emboss.bin",
            "model_plane.bin",
            "model_plane_charnchar.bin",
            "model_type.bin",
            "RankerBlock.bin",
            "RankerChar.bin"
    };

    /**
     * A frame scoring at least yuz_high is recognized on its own; yuz_mid and yuz_low only count a
     * frame toward a run, whose best frame is recognized once the run is long enough.
     */
    private  static float yuz_high = 0.7f;    //阈值，超过这个阈值直接识别
    private  static float yuz_mid = 0.6f;    //超过这个阈值，放入mid队列
    private  static float yuz_low = 0.5f;     //超过这个阈值，放入low队列

    /**
     * Run lengths: 3 consecutive frames at or above yuz_mid, or 8 consecutive frames at or above
     * yuz_low, trigger recognition of the best frame in that run.
     */
    private  static int MAX_QUEUE_Mid = 3 ;//"当前帧"设置中队列深度
    private  static int MAX_QUEUE_Low = 8 ;//"当前帧"设置低队列深度


    private BankCardRecog bankCardRecog;
    private static BankOcrSDK bankOcrSDK;


    /**
     * The context is not used; the recognizer comes from BankCardRecog.getInstance.
     */
    private BankOcrSDK(Context context) {
        bankCardRecog = BankCardRecog.getInstance();
    }

    /**
     * Creates the shared instance on the first call; later calls return it and ignore their
     * context argument.
     */
    public static BankOcrSDK getInstance(Context context) {
        if (null == bankOcrSDK) {
            synchronized (BankOcrSDK.class) {
                if (null == bankOcrSDK) {
                    bankOcrSDK = new BankOcrSDK(context);
                }
            }
        }

        float tmp_yuz_low = BankOcrSDK.yuz_low;
        float tmp_yuz_mid = BankOcrSDK.yuz_mid;
        float tmp_yuz_high = BankOcrSDK.yuz_high;
        if (Math.abs(yuz_low - tmp_yuz_low) > 0.01 ||
            Math.abs(yuz_mid - tmp_yuz_mid) > 0.01 ||
            Math.abs(yuz_high - tmp_yuz_high) > 0.01)
        {
            LoggerUtils.e("阈值",String.format(Locale.CHINA,"%.2f - % .2f - %.2f", yuz_low, yuz_mid, yuz_high));
        }

        return bankOcrSDK;
    }

    /**
     * Clears the frame counter and any pending frame, and starts the worker only if none exists,
     * so calling it again does not start a second thread.
     */
    private int cwStart() {
        _times = 0;
        _isThreadAlive = true;
        mFrame = null;
        if (null == videoThread) {
            videoThread = new Thread(new VideoRecordRunnable());
            videoThread.start();
        }
        return 0;
    }

    /**
     * Clearing _isThreadAlive ends the worker loop, and join waits for the frame in progress
     * before the reference is dropped, so cwStart can create a fresh thread afterwards.
     */
    private int cwStop() {
        _isThreadAlive = false;
        if (null != videoThread) {
            try {
                videoThread.join();
                videoThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void cwBankCardCallback(BankCardCallback bankCardCallback) {
        this.bankCardCallback = bankCardCallback;
    }

    public String cwGetCardFrontVersion() {
        return bankCardRecog.getCardFrontVersion();
    }

    public String cwGetBankCardRecogVersion() {
        return BankCardRecog.getCardRecogVersion();
    }

    /**
     * Stops the worker first, so no frame is being processed while the callback and queues are
     * cleared.
     */
    public int cwDestory() {
        cwStop();
        bankCardCallback = null;
        AlignDatasMid = null;
        AlignDatasLow = null;
        return 0;
    }

    private int pDetector;
    private BankCardCallback bankCardCallback;

    /**
     * Returns -1 when the model files cannot be put in place; otherwise it returns the value from
     * createBankCardRecog, where 0 starts the worker thread.
     */
    public int cwCreateCardHandle(Context context, String pLicence) {

        alignDataMidCount = 0;
        alignDataLowCount = 0;
        // A run left by an earlier handle must not carry its frames into this one.
        resetMidParams();
        resetLowParams();

        LoggerUtils.e("CardFront version = " ,"" + cwGetCardFrontVersion());

        String modleDirPath = context.getFilesDir().getAbsolutePath();
        LoggerUtils.i("path", modleDirPath);
        File bankcardmodleDir = new File(modleDirPath + File.separator
                + MODULES);
        if (!bankcardmodleDir.exists()) {
            bankcardmodleDir.mkdirs();
        }

        boolean moduleFileAllExists = true;
        for (String fileName : BANK_MODEL_FILES) { // 遍历模型

            if (!Utils.isFileExist(bankcardmodleDir + File.separator
                    + fileName)) {
                moduleFileAllExists = false;
                break;
            }
        }
        if (!moduleFileAllExists) {
            try {

                Utils.assetsDataToDest(context, MODULES_ZIP, modleDirPath + File.separator + MODULES_ZIP);
                Utils.unZipModelFolder(modleDirPath + File.separator + MODULES_ZIP, modleDirPath);
                // Success is assumed once the copy and unzip return without throwing; the files
                // are not checked again.
                moduleFileAllExists = true;
            } catch (Exception e) {
                moduleFileAllExists = false;
            }
        }
        if (!moduleFileAllExists) {
            return -1;
        }

        pDetector = bankCardRecog.createCardHandle(context, pLicence);
        // This result replaces the one from createCardHandle; it alone decides whether the worker
        // starts and is the handle passed to detection and recognition.
        pDetector = (int) bankCardRecog.createBankCardRecog(context, bankcardmodleDir.getAbsolutePath(), pLicence);

        if (pDetector == 0) {
            cwStart();
        }

        return pDetector;
    }

    /**
     * 销毁卡面矫正的句柄
     */

    public int cwDestroyCardHandle() {
        // Resets the counters, stops the worker through cwDestory, then releases the native
        // recognizer and returns that call's result.
        alignDataMidCount = 0;
        alignDataLowCount = 0;
        cwDestory();
        return bankCardRecog.destroyBankCardRecog(0);
    }

    private BankCardInfo bankCardInfo;

    /**
     * 检测卡面
     *
     * @param imgdata
     * @param width
     * @param height
     * @param colorType
     * @return
     */
    public int cwDetectCardEdges(byte[] imgdata, int width, int height, int colorType, int left_topx, int left_topy, int right_bottomx, int right_bottomy) {
        // -8 is returned unchanged when pDetector is negative.
        int ret = -8;
        if (pDetector >= 0) {
            // The edge flags are cleared before each call, so values left from the previous frame
            // cannot pass the all-edges check in processVideoFrame; processVideoFrame creates
            // bankCardInfo before it calls here.
            bankCardInfo.setLeft(0);
            bankCardInfo.setTop(0);
            bankCardInfo.setRight(0);
            bankCardInfo.setBottom(0);
            ret = bankCardRecog.detectCardEdges(pDetector, imgdata, width, height, colorType,
                    left_topx, left_topy, right_bottomx, right_bottomy, bankCardInfo, 2);
            if (bankCardCallback != null) {
                bankCardCallback.BankCardInfo(bankCardInfo);
            }
        }
        return ret;
    }

    /**
     * 获取校正图片宽度
     *
     * @return
     */

    public int cwGetAlignImageWidth() {
        return bankCardRecog.getAlignImageWidth(pDetector);
    }

    /**
     * 获取校正图片高度
     *
     * @return
     */

    public int cwGetAlignImageHeight() {

        return bankCardRecog.getAlignImageHeight(pDetector);
    }
//////////////////////////////////////////////////以下是逻辑-----------------

    //当前帧逻辑值
    private static int midCount = 0;
    private static int lowCount = 0;
    private int midTotal;  //当前帧mid组中，正在采集帧的索引（从0开始，用于判断是否轮询到截止帧）
    private int lowTotal;  //当前帧low组中，正在采集帧的索引（从0开始，用于判断是否轮询到截止帧）
    private boolean isRecog; //是否识别
    private byte[] tempMidImg;//临时的校正图像
    private byte[] tempLowImg;//临时的校正图像
    private byte[] tempImg;  //校正图像
    private float maxMidScore;  //Mid队列中的最大值
    private float maxLowScore;  //Low队列中的最大值
    private float lastScore; //最终选中的帧

    //当前帧逻辑值,返回选择的图像分数值
    private float cwDoSelectImage(){

        int width = cwGetAlignImageWidth();
        int height = cwGetAlignImageHeight();

        Pair<Float, byte[]> pair = bankCardRecog.getAlignCardImage();

        Frame frame = new Frame();
        frame.setScore(pair.first);
        frame.setAlignData(pair.second);

        float tempScore = frame.getScore();
        isRecog = false;
        lowTotal++;//当前队列的总数
        midTotal++;

        LoggerUtils.e("当前帧","当前帧分数: " + tempScore);

        // Example: a 0.75 frame is recognized at once, and both runs restart whatever they held.
        if (tempScore >= yuz_high) {
            //直接识别
            isRecog = true;
            tempImg = frame.getAlignData();
            doRegRelative(tempImg, 0, width, height);
            resetMidParams();
            resetLowParams();
            System.out.println("识别返回分数为：" + tempScore);
            return tempScore;  //直接return
        }

        if (tempScore >= yuz_mid) {
            midCount++;
            if (tempScore > maxMidScore){
                tempMidImg = frame.getAlignData();
                maxMidScore = frame.getScore();
            }
        }
        if (tempScore >= yuz_low) {
            lowCount++;
            if (tempScore > maxLowScore){
                tempLowImg = frame.getAlignData();
                maxLowScore = frame.getScore();
            }
        }

        // A frame between the thresholds breaks the mid run but keeps the low run. A score exactly
        // at yuz_low passes neither test here; its mid count then trails its total, and the else
        // branch below resets the mid run.
        if (tempScore > yuz_low && tempScore < yuz_mid) {
            resetMidParams();
        }
        if (tempScore < yuz_low){ //低于低阈值，两个队列都重新开始
            resetMidParams();
            resetLowParams();
        }

        LoggerUtils.e("当前帧","midcount " + midCount + "  lowcount  " + lowCount);
        LoggerUtils.e("当前帧", "获得的最大mid分数: " + maxMidScore+
                "       获得的最大low分数: " + maxLowScore);

        // Example: scores 0.65, 0.62, 0.68 take midCount and midTotal to 1/1, 2/2, 3/3, which
        // equals MAX_QUEUE_Mid, so the 0.68 image is recognized and 0.68 is returned.
        if (midCount == midTotal && midCount == MAX_QUEUE_Mid){
            isRecog = true;
            tempImg = tempMidImg;
            lastScore = maxMidScore;
        }

        // This check runs second, so when both runs complete on one frame the low run's image
        // wins. Example: five frames at 0.55, then three at 0.65, give lowCount 8 and midCount 3
        // together; both maxima are 0.65, from the first 0.65 frame.
        if (lowCount == lowTotal && lowCount == MAX_QUEUE_Low){
            isRecog = true;
            tempImg = tempLowImg;
            lastScore = maxLowScore;
        }

        if (isRecog){
            LoggerUtils.e("当前帧", "识别返回分数为：" + maxLowScore);
            doRegRelative(tempImg, 0, width, height);
            resetMidParams();
            resetLowParams();
            return lastScore;
        }else {
            // A frame that missed a threshold leaves that count below its total, so that run
            // starts over with the next frame.
            if (midCount != midTotal){
                resetMidParams();
            }
            if (lowCount != lowTotal){
                resetLowParams();
            }
            return tempScore;
        }

    }

    /**
     * The stored image is kept, but the next qualifying frame replaces it because the best score
     * is back to 0.
     */
    private void resetMidParams(){
        midTotal = 0;
        midCount = 0;
        maxMidScore = 0;

    }
    private void resetLowParams(){
        lowTotal = 0;
        lowCount = 0;
        maxLowScore = 0;
    }

    //识别校正图像，并把结果以回调的方式提供出去
    private void doRegRelative(byte[] imgData, float tempScore, int width, int height){

        if (null != bankCardCallback) {
            bankCardCallback.BankCardRecognizing();
            BankCardInfo bankCardInfo = new BankCardInfo();

            int recogResult = bankCardRecog.doBankCardRecog(pDetector, 1, imgData, width,
                    height, 1, bankCardInfo);
            LoggerUtils.e("帧数判断","识别结果 " + recogResult + "  所选分数" + tempScore);

            if (recogResult == 0 && null != bankCardCallback) {

                bankCardInfo.setWidth(width);
                bankCardInfo.setHeight(height);
                bankCardInfo.setJpgdata(imgData);

                bankCardCallback.BankCardData(bankCardInfo);
            }else if(recogResult != 0 && null != bankCardCallback){
                bankCardCallback.BankCardData(null);
            }
        }
    }

    //---------------------------识别线程
    private byte[] mFrame = null;
    private Thread videoThread = null;
    private int width;
    private int height;
    private int colorType;
    private int left_topx;
    private int left_topy;
    private int right_bottomx;
    private int right_bottomy;
    private int orientation;
    ReentrantLock _lock = new ReentrantLock();
    volatile int _times = 0;
    volatile boolean _isThreadAlive = false;

    /**
     * Keeps only the newest frame: one the worker has not taken yet is replaced, and a frame
     * arriving while the lock is held is dropped.
     */
    public void cwPushFrame(byte[] frameData, int width, int height,
                            int colorType, int left_topx, int left_topy,
                            int right_bottomx, int right_bottomy, int orientation) {
        if (null == frameData || !_isThreadAlive) {
            return;
        }
        if (_lock.isLocked()) {
            return;
        }

        _lock.lock();
        try {
            mFrame = frameData;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.colorType = colorType;
            this.left_topx = left_topx;
            this.left_topy = left_topy;
            this.right_bottomx = right_bottomx;
            this.right_bottomy = right_bottomy;
        } catch (Exception e) {

        } finally {
            _lock.unlock();
        }
    }

    private class VideoRecordRunnable implements Runnable {
        @Override
        public void run() {
            // The worker polls every millisecond; a set mFrame with the lock free means a frame is
            // ready.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            LoggerUtils.e("Thread", "----start");
            while (_isThreadAlive) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                if (_lock.isLocked() || null == mFrame) {
                    continue;
                }

                // The lock is held from taking the frame to the end of its processing, and
                // cwPushFrame drops frames for as long as it is held.
                _lock.lock();
                byte[] curFrame = mFrame;
                // Clearing mFrame under the lock lets each pushed frame be processed at most once.
                mFrame = null;
                _times++;
                LoggerUtils.e("识别序号","index = " + _times);
                try {
                    processVideoFrame(curFrame);
                } catch (Exception ex) {
                    LoggerUtils.e("processVideoFrame","异常:" + ex.getMessage());
                } finally {
                    _lock.unlock();
                    System.gc();
                }
            }

            LoggerUtils.e("Thread", "----stop");
        }
    }

    // ----------------------------工具
    public String byteArrayToStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        String str = null;
        try {
            str = new String(byteArray, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    private TreeMap<Float,byte[]> AlignDatasMid;  //mid队列
    private TreeMap<Float,byte[]> AlignDatasLow;  //low队列
    int alignDataMidCount = 0;
    int alignDataLowCount = 0;
    long _tmp_time = 0;
    long _tmp_count = 0;
    int nTestIndex = 0;

    /**
     * Runs on the worker thread with _lock held, so the size and region fields read here were
     * stored together with this frame.
     */
    private void processVideoFrame(byte[] frame) {
        // 每分钟统计一次帧率
        if (0 == _tmp_time) {
            _tmp_time = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis()  - _tmp_time >= 1 * 60 * 1000) {
            LoggerUtils.e("帧率----", "" + _tmp_count + " 帧/分");
            _tmp_count = 0;
            _tmp_time = 0;
        }
        _tmp_count++;

        if (null == bankCardInfo) {
            bankCardInfo = new BankCardInfo();
        }
        if (AlignDatasMid == null) {
            AlignDatasMid = new TreeMap<>();
        }
        if (AlignDatasLow == null) {
            AlignDatasLow = new TreeMap<>();
        }

        // With orientation 1 and a frame taller than wide, the data goes through
        // Utils.rotateNV21Degree90 with height and width passed in swapped order.
        if (orientation == 1
                && height > width) {
            frame = Utils.rotateNV21Degree90(frame, height, width);
        }

        int ret = cwDetectCardEdges(frame, width, height, colorType, left_topx, left_topy, right_bottomx, right_bottomy);
        float fScore = 0;
        // Selection runs only when detection returned 0 and set all four edge flags to 1.
        if (ret == 0
                && bankCardInfo.getLeft() == 1
                && bankCardInfo.getTop() == 1
                && bankCardInfo.getRight() == 1
                && bankCardInfo.getBottom() == 1) {

            fScore = cwDoSelectImage();
        }
    }
}
