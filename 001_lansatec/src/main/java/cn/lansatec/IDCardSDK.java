/*
 * Runs ID card detection and recognition on camera frames through a singleton that wraps the
 * native IDCardRecog engine. cwCreateIdCardRecog opens the engine and, on a zero result, starts a
 * low-priority worker thread. cwPushFrame hands frames to that thread through a single pending
 * slot guarded by _lock, and drops frames while the lock is held. The worker detects the card in
 * each frame and picks one to recognize: at once when its score reaches MAX_SCORE, or after
 * MAX_QUEUE_MID consecutive frames at or above the minimum score. Results go to the image and info
 * callbacks, and no frame is recognized unless an info callback is set; cwDestroyIdCardRecog stops
 * the thread and releases the engine.
 */
package cn.lansatec;

import android.content.Context;

import cn.lansatec.jni.IDCardImg;
import cn.lansatec.jni.IDCardRecog;
import cn.lansatec.jni.IDFaceImg;
import cn.lansatec.jni.IdCardInfo;
import cn.lansatec.jni.callback.IDCardImgCallback;
import cn.lansatec.jni.callback.IDCardInfoCallback;
import cn.lansatec.logger.LoggerUtils;
import cn.lansatec.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 身份证检测与识别
 */

public class IDCardSDK {

    /**
     * Holds the value returned by createIdCardRecog and is passed to every later native call; the
     * worker starts only when this value is 0.
     */
    int pDetector; // 识别指针句柄

    IDCardRecog idCardRecog;

    private static final float MAX_SCORE = 0.7f;//最大触发识别分数
    private static final float MIN_FRONT_SCORE = 0.65f;//最小触发识别分数
    private static final float MIN_BACK_SCORE = 0.65f;//最小触发识别分数

    /**
     * With the 0.65 minimum, three frames scoring 0.66, 0.68 and 0.67 trigger recognition of the
     * 0.68 frame.
     */
    private static int MAX_QUEUE_MID = 3;//连续满足最小阈值的帧数

    private IDCardInfoCallback idCardInfoCallback; // 监听结果回调
    private IDCardImgCallback idCardImgCallback; // 帧读取回调

    /**
     * Replaced by a new object on every cwDetectIdCard call, then read by the selection step on
     * the worker thread.
     */
    private IDCardImg idCardImg = null; // 当前检测的证件图像

    //volatile 保证多线程可见性
    private static volatile IDCardSDK instance;

    /**
     * 构造方法私有化
     */
    private IDCardSDK() {

        idCardRecog = IDCardRecog.getInstance();

    }

    /**
     * 单例
     *
     * @param context
     * @return
     */
    public static IDCardSDK getInstance(Context context) {
        // Double-checked locking: because the field is volatile, a thread that sees it non-null
        // also sees a fully built instance.
        if (instance == null) {
            synchronized (IDCardSDK.class) {
                //二次判空处理
                if (instance == null) {
                    instance = new IDCardSDK();
                }
            }
        }
        return instance;
    }


    /**
     * 算法版本
     *
     * @return
     */
    public String cwGetVersion() {
        return idCardRecog.getVersion();
    }

    /**
     * 开启分析线程
     */
    private int cwStart() {
        // Clears the call counter and any frame left from an earlier run before the worker begins
        // reading.
        _times = 0;
        _isThreadAlive = true;
        mFrame = null;
        // A second start while a thread exists only re-arms the flag and does not create another
        // worker.
        if ( null == videoThread ) {
            videoThread = new Thread ( new VideoRecordRunnable ( ) );
            videoThread.start ( );
        }
        return 0;
    }

    /**
     * 关闭分析线程
     */
    private int cwStop() {
        // The worker sees the cleared flag at its next loop check, and join waits for any frame in
        // progress. If join throws, videoThread stays set and a later cwStart creates no new
        // thread.
        _isThreadAlive = false;
        if ( null != videoThread ) {
            try {
                videoThread.join ( );
                videoThread = null;
            } catch ( Exception e ) {
                e.printStackTrace ( );
            }
        }
        return 0;
    }

    /**
     * 身份证图像回调
     */
    public void cwIDCardImgCallback(IDCardImgCallback idCardImgCallback) {
        this.idCardImgCallback = idCardImgCallback;
    }

    /**
     * 身份证识别结果回调
     */
    public void cwIDCardInfoCallback(IDCardInfoCallback idCardInfoCallback) {
        this.idCardInfoCallback = idCardInfoCallback;

    }


    /**
     * 创建身份证识别句柄
     *
     * @param context
     * @param pLicence
     * @return
     */
    public int cwCreateIdCardRecog(Context context, String pLicence) {
        int ThreadNum = 1; //线程数
        // A run left by an earlier handle must not carry its frames into this one.
        resetMidParams();

        //创建句柄
        pDetector = idCardRecog.createIdCardRecog(context, pLicence, ThreadNum);

        // On any nonzero result no worker is started here.
        if (0 == pDetector) {
            cwStart();
        }

        return pDetector;

    }

    /**
     * 释放身份证识别句柄
     */
    public void cwDestroyIdCardRecog() {
        // Stopping first means the worker is no longer calling into the engine when the handle is
        // released.
        cwStop();
        idCardInfoCallback = null;
        idCardRecog.destroyIdCardRecog(pDetector);
    }

    /**
     * The pending frame and the parameters below are written by cwPushFrame and read by
     * processVideoFrame, both under _lock, so a frame and its size, flag and box stay together.
     */
    private byte[] mFrame = null;

    private Thread videoThread = null;

    private int width;

    private int height;

    private int colorType;

    /**
     * 1 selects the front side (detection card type 0, minimum MIN_FRONT_SCORE) and 0 selects the
     * back.
     */
    private int flag;

    int mleft;

    int mtop;

    int mright;

    int mbottom;

    /**
     * Set only by the ten-argument cwPushFrame, so the nine-argument form keeps the last pushed
     * value, which is 0 until then.
     */
    private int orientation;

    /**
     * Shared by pushes and the worker; both check isLocked before locking, so a caller that finds
     * it held drops its work instead of waiting.
     */
    ReentrantLock _lock = new ReentrantLock();

    volatile int _times = 0;// 接口调用的序号

    volatile boolean _isThreadAlive = false;

    private class VideoRecordRunnable implements Runnable {

        @Override
        public void run() {
            // set lowest thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            byte[] curFrame = null;
            // loop until stop flag is true
            LoggerUtils.e("Thread", "----start");
            while (_isThreadAlive) {
                try {
                    // The 1 ms pause keeps the polling loop from spinning. An interrupt is
                    // ignored, and only _isThreadAlive ends the loop.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }

                // While a push holds the lock, or no frame waits, this pass is skipped instead of
                // blocking.
                if (_lock.isLocked() || null == mFrame) {
                    continue;
                }
                // The lock is held from taking the frame to the end of its processing, so a push
                // can't change the frame's size, flag or box in between.
                _lock.lock();

                if (null != mFrame) {
                    // Taking the frame and clearing the slot under the lock means each pushed
                    // frame is processed at most once.
                    curFrame = mFrame;
                    mFrame = null;
                } else {
                    curFrame = null;
                }

                if (null == curFrame) {
                    _lock.unlock();
                    continue;
                }
                _times++;
                LoggerUtils.e("识别序号", "index = " + _times);
                try {
                    processVideoFrame(curFrame);
                } catch (Exception ex) {
                    // An exception from one frame is logged and the loop goes on to the next
                    // frame.
                    LoggerUtils.e("processVideoFrame", "异常:" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    _lock.unlock();
                    System.gc();
                }
            }// End of while
            LoggerUtils.e("Thread", "----stop");

        }
    }// End of class VideoRecordRunnable

    /**
     * Start time and count of the current one-minute frame-rate window in processVideoFrame.
     */
    long _tmp_time = 0;
    long _tmp_count = 0;

    /**
     * 帧读取
     *
     * @param frameData
     * @param width
     * @param height
     */
    public void cwPushFrame(byte[] frameData, int width, int height, int colorType, int flag, int left, int top, int right, int bottom) {

        // A frame is dropped when it is null, when no worker runs, or while the worker holds the
        // lock for an earlier frame. An unread pending frame is overwritten, so the newest push
        // wins.
        if (null == frameData) {
            return;
        }

        if (false == _isThreadAlive) {
            return;
        }

        if (_lock.isLocked()) {
            return;
        }

        _lock.lock();

        try {
            mFrame = frameData;
            this.width = width;
            this.height = height;
            this.colorType = colorType;
            this.flag = flag;
            this.mleft = left;
            this.mtop = top;
            this.mright = right;
            this.mbottom = bottom;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _lock.unlock();
        }

    }

    public void cwPushFrame(byte[] frameData, int width, int height, int colorType, int flag, int left, int top, int right, int bottom, int orientation) {

        if (null == frameData) {
            return;
        }

        if (false == _isThreadAlive) {
            return;
        }

        if (_lock.isLocked()) {
            return;
        }

        _lock.lock();

        try {
            mFrame = frameData;
            // Only this overload updates orientation, which is what enables rotation in
            // processVideoFrame.
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.colorType = colorType;
            this.flag = flag;
            this.mleft = left;
            this.mtop = top;
            this.mright = right;
            this.mbottom = bottom;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _lock.unlock();
        }
    }

    private List<IDCardImg> frameList = new ArrayList<>( );

    /**
     * Count of consecutive frames at or above the minimum score; it is static, unlike midTotal,
     * but resetMidParams resets both together.
     */
    private static int midCount = 0;

    /**
     * Frames seen since the last reset; it equals midCount as long as every frame has qualified.
     */
    private int midTotal;

    /**
     * Best frame of the current run. It isn't cleared on reset, but maxMidScore drops to 0, so the
     * next qualifying frame replaces it.
     */
    private IDCardImg tempMidCardImg;

    private float maxMidScore;

    private TreeMap<Float, IDCardImg> AlignDatas;

    /**
     * 滤帧处理
     *
     * @param frame
     */
    private void processVideoFrame(byte[] frame) {
        if ( 0 == _tmp_time ) {
            _tmp_time = System.currentTimeMillis ( );
        } else {
            // After 60000 ms the count is logged and both values are cleared, and the next frame
            // starts a new window with a count of 1.
            if ( ( System.currentTimeMillis() - _tmp_time ) >= ( 1000 * 60 ) ) {
                // 1分钟
                LoggerUtils.e("帧率----", "" + _tmp_count + " 帧/分");
                _tmp_count = 0;
                _tmp_time = 0;
            }
        }
        _tmp_count++;

        if (AlignDatas == null) {
            AlignDatas = new TreeMap<>( );
        }

        // Only portrait frames with orientation 1 are rotated; width and height are still passed
        // to detection unchanged.
        if (orientation == 1 && height > width) {
            frame = Utils.rotateNV21Degree90(frame, height, width);
        }

        // A flag of 1 maps to card type 0, and any other flag maps to 1.
        int ret = cwDetectIdCard(frame, width, height, colorType, mleft, mtop, mright, mbottom, ( 1 == flag ) ? 0 : 1);

        // A result of -10 goes to the info callback with no data and ends this frame without
        // selection.
        if (ret == -10) {
            if ( null != idCardInfoCallback ) {
                idCardInfoCallback.IDCardInfo(null, null, ret);
            }
            return;
        }

        // Selection runs only on a successful detection whose image flag matches the pushed flag,
        // and only when an info callback is set.
        if ( null != idCardInfoCallback && ret == 0 && flag == idCardImg.flag ) {
            cwDoSelectImage();
        }

    }

    private void resetMidParams() {
        midTotal = 0;
        midCount = 0;
        maxMidScore = 0;
    }

    /**
     * 按分析序列选最大分数帧
     * 连续MAX_QUEUE_MID帧都满足最小阈值才做识别
     */
    private float cwDoSelectImage() {

        // For a flag other than 0 or 1 the minimum stays 0, so every frame qualifies.
        float minScore = 0;

        if ( 1 == flag ) {
            minScore = MIN_FRONT_SCORE;
        } else if ( 0 == flag ) {
            minScore = MIN_BACK_SCORE;
        }

        midTotal++;

        float tempScore = idCardImg.socre;

        LoggerUtils.e ( "当前帧", "当前帧分数: " + tempScore );

        // A frame at 0.7 or above is recognized at once, even in the middle of a run, and the run
        // restarts.
        if ( tempScore >= MAX_SCORE ) {
            //达到最大阈值
            if ( null != idCardImgCallback ) {
                idCardImgCallback.IDCardDetectOk ( idCardImg );
            }
            cwDoIdcardRecog ( flag, idCardImg.ImgData, idCardImg.detect_width, idCardImg.detect_height, colorType );
            resetMidParams ( );
            System.out.println ( "识别返回分数为：" + tempScore );
            return tempScore;

        } else {

            if ( tempScore >= minScore ) {
                //最小满足阈值
                midCount++;
                if ( tempScore > maxMidScore ) {
                    //取大分数,并取分数为大分数的帧结果
                    tempMidCardImg = idCardImg;
                    maxMidScore = idCardImg.socre;
                }
            }

            // Any frame below the minimum restarts the run: for example, 0.66 then 0.60 leaves
            // both counters at 0, and the next 0.66 starts a new run.
            if ( tempScore < minScore ) {
                //要求所有帧都达到最小满足阈值,不满足清除重新记录
                resetMidParams ( );
            }
        }

        LoggerUtils.e ( "当前帧", "midcount " + midCount );

        LoggerUtils.e ( "当前帧", "获得的最大mid分数: " + maxMidScore );

        // Both counters equal to 3 means three consecutive qualifying frames; the best of them,
        // not the latest, is recognized.
        if ( midCount == midTotal && midCount == MAX_QUEUE_MID ) {

            if ( null != idCardImgCallback ) {
                idCardImgCallback.IDCardDetectOk ( tempMidCardImg );
            }

            cwDoIdcardRecog ( flag, tempMidCardImg.ImgData, tempMidCardImg.detect_width, tempMidCardImg.detect_height, colorType );

            resetMidParams ( );

            LoggerUtils.e ( "结果： ", "识别返回分数为：" + tempScore );

            return tempMidCardImg.socre;
        }

        if ( midCount != midTotal ) {
            resetMidParams ( );
        }

        // When nothing was recognized, the current frame's score is returned.
        return tempScore;
    }

    /**
     * 身份证对齐操作方法
     *
     * @param in_jpeg   输入图像数据
     * @param width     原始图像宽度
     * @param height    原始图像高度
     * @param colorType 原始图像色彩格式的编码：  CW_COLORTYPE_BGR 1;CW_COLORTYPE_BGRA 2;CW_COLORTYPE_YUV 3;CW_COLORTYPE_NV21 4;CW_COLORTYPE_NV12 5;
     * @param cardType  证件类型
     * @return 错误代码
     */
    public int cwDetectIdCard(byte[] in_jpeg, int width, int height, int colorType, int left_topx, int left_topy, int right_bottomx, int right_bottomy, int cardType) {

        // A fresh object per call means a frame kept as tempMidCardImg isn't overwritten by later
        // detections.
        idCardImg = new IDCardImg();
        idCardImg.srcData = in_jpeg;
        idCardImg.srcleft_topx = left_topx;
        idCardImg.srcleft_topy = left_topy;
        idCardImg.srcright_bottomx = right_bottomx;
        idCardImg.srcright_bottomy = right_bottomy;
        idCardImg.srcWidth = width;
        idCardImg.srcHeight = height;

        int sfret = idCardRecog.detectIdCard(pDetector, in_jpeg, width, height, colorType, idCardImg, left_topx, left_topy, right_bottomx, right_bottomy, cardType);

        // The image callback receives every detection, including failed ones, before the caller
        // sees the return code.
        if ( null != idCardImgCallback ) {
            idCardImgCallback.IDCardImg ( idCardImg );
        }

        return sfret;
    }


    /**
     * 证件图像识别
     *
     * @param imgflag   证件正反面标识
     * @param in_jpeg   输入图片数据
     * @param width     图片宽度
     * @param height    图片高度
     * @param colorType 图片类型
     * @return 返回值：
     * 0:成功
     */
    public int cwDoIdcardRecog(int imgflag, byte[] in_jpeg, int width, int height, int colorType) {
        IdCardInfo idCardInfo = new IdCardInfo();
        int ret = idCardRecog.doIdcardRecog(pDetector, imgflag, in_jpeg, width, height, colorType, idCardInfo);
        // The front side (1) also fetches the face photo. The info callback gets a result only
        // when the face call returns 0 with data, and a nonzero face result is reported below as a
        // failure.
        if (0 == ret) {
            if (imgflag == 1) {
                IDFaceImg idCardFaceImg = new IDFaceImg();
                //获取证件上的人脸图像
                ret = idCardRecog.getFaceImage( idCardFaceImg );
                //传给人脸图像
                if (ret == 0 && idCardFaceImg.FaceImgData != null) {
                    if ( null != idCardInfoCallback ) {
                        idCardInfoCallback.IDCardInfo ( idCardInfo, idCardFaceImg, ret );
                    }
                }
            } else if (imgflag == 0){
                // The back side reports its info with no face image.
                if (idCardInfoCallback != null) {
                    idCardInfoCallback.IDCardInfo(idCardInfo, null, ret);
                }
            }
        }
        // Here ret is the recognition code or the face-call code, and any nonzero value goes to
        // the callback with null data. A zero face result with null face data reaches no callback
        // at all.
        if (ret != 0) {
            if ( null != idCardInfoCallback ) {
                idCardInfoCallback.IDCardInfo ( null, null, ret );
            }
        }
        return ret;
    }

}
