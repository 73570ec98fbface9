package cn.lansatec.jni;

/**
 * The portrait on the front of an ID card, as getFaceImage fills it.
 */
public class IDFaceImg {
    public byte[] FaceImgData;
    public int Idcard_width;
    public int Idcard_height;
}
