/*
 * Declares static JNI calls that find a card in a camera frame. The handle from initCardFront goes
 * to detectBankCard, which also takes the guide box's corners and a card-front type and returns a
 * map.
 */
package cn.lansatec.jni;

import java.util.HashMap;

/**
 * Card-front detection in the native library cwocr, which CardFrontOCR loads.
 */
public class NativeCardFront {

    public static native long initCardFront(String modelDir, String pLicence);

    public static native boolean unInitCardFront(long handle);

    public static native HashMap<String, Object> detectBankCard(long handle, byte[] imgdata, int width, int height, int colorType, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y, int cardFrontType);

    public static native String getCardFrontVersion();
}
