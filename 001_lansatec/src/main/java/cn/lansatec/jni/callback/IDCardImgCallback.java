package cn.lansatec.jni.callback;

import cn.lansatec.jni.IDCardImg;

/**
 * Implemented by the app and handed to IDCardSDK.cwIDCardImgCallback.
 */
public interface IDCardImgCallback {

    /** Every detected frame. */
    void IDCardImg(IDCardImg idCardImg);

    /** The frame chosen for recognition. */
    void IDCardDetectOk(IDCardImg idCardImg);
}
