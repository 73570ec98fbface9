package cn.lansatec.jni.callback;

import cn.lansatec.jni.IDFaceImg;
import cn.lansatec.jni.IdCardInfo;

/**
 * Implemented by the app and handed to IDCardSDK.cwIDCardInfoCallback.
 */
public interface IDCardInfoCallback {

    /**
     * The recognised card with code 0 (the face only for the front), or null data with the error
     * code.
     */
    void IDCardInfo(IdCardInfo idCardInfo, IDFaceImg idFaceImg, int ret);
}
