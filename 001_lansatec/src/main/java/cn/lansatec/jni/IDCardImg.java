/*
 * Output of IDCardRecog.detectIdCard: the four edge flags, the aligned image bytes with its width
 * and height, a quality score and a front flag.
 */
package cn.lansatec.jni;

public class IDCardImg {
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int srcleft_topx;
    public int srcleft_topy;
    public int srcright_bottomx;
    public int srcright_bottomy;
    public int detect_width;
    public int detect_height;
    public byte[] ImgData;
    public	byte[] srcData;
    public int srcWidth;
    public int srcHeight;
    public int flag;
    public float socre;
}
