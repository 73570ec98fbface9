/*
 * Declares JNI calls for bank-card recognition: initBankCard yields a long handle, which
 * recogBankCard and unInitBankCard take; results come back as a map.
 */
package cn.lansatec.jni;

import java.util.HashMap;

/**
 * Bank-card recognition in the native library cwocr.
 */
public class NativeBankCard {

    public native long initBankCard(String modelDir, String pLicence);

    public native void unInitBankCard(long handle);

    public native HashMap<String, Object> recogBankCard(long handle, byte[] imgdata, int width, int height, int imgtype);

    public native String getBankCardVersion();
}
