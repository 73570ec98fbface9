/*
 * Declares JNI calls for ID-card recognition: init takes a model folder, a licence and a thread
 * count, and yields the handle that recogIdCard and unInit take.
 */
package cn.lansatec.jni;

import java.util.HashMap;

/**
 * ID-card recognition in the native library cwocr.
 */
public class NativeIdCard {

    public native long init(String modelDir, String pLicence, int threadNum);

    public native void unInit(long handle);

    public native HashMap<String, Object> recogIdCard(long handle, byte[] imgdata, int width, int height, int imgflag, int picValue);

    public native String getVersion();
}
