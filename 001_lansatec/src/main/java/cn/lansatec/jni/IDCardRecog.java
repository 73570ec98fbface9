/*
 * Provides ID-card recognition built on the card-front detector. getInstance lazily creates the
 * shared instance and the native ID-card object. createIdCardRecog unpacks the ID-card model
 * files, creates the recognition handle and then the inherited card-front handle. detectIdCard
 * runs edge detection and, when all four edges are found, copies the aligned image into an
 * IDCardImg. doIdcardRecog reads front or back text fields into an IdCardInfo, and getFaceImage
 * reads the face crop from the last detection map. destroyIdCardRecog releases both handles. All
 * state is per instance, so every call should go through the object returned by getInstance.
 */
package cn.lansatec.jni;

import android.content.Context;
import android.util.Pair;

import cn.lansatec.util.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * 二代证核心SDK接口
 */
public class IDCardRecog extends CardFrontOCR {
    /**
     * These hide the parent's fields of the same names. createIdCardRecog uses the idcard folder,
     * while the inherited createCardHandle still uses the card-front folder, so two model folders
     * are prepared.
     */
    String MODULES = "idcard_model";
    String MODULES_ZIP = "idcard_model.zip";
    /**
     * Any missing name causes the whole zip to be extracted again; names listed twice are simply
     * checked twice.
     */
    final String[] IDCARD_MODEL_FILES = new String[]{
        "address.bin",
        "ChineseTextModel.bin",
        "config.txt",
        "deepnet_model_char.bin",
        "deepnet_model_char_1909_quant.bin",
        "deepnet_model_char_base.bin",
        "deepnet_model_date.bin",
        "deepnet_model_num.bin",
        "dict.bin",
        "dict_1909.bin",
        "dict_base.bin",
        "IdAngleModel.bin",
        "idcardcrop_cls.bin",
        "IdDetModel0325.bin",
        "issue.bin",
        "layout.bin",
        "quant_model_char.bin",
        "raredict.bin",
        "text_border_cls.bin",
        "text_border_reg.bin",
        "TextFieldModel.bin",
        "xqda_pca.bin",
        "issue.bin",
        "layout.bin"
    };

    /**
     * This field hides CardFrontOCR's own singleton, so this instance is separate from the plain
     * card-front one.
     */
    private static volatile IDCardRecog sCJNI = null;
    private static volatile NativeIdCard recogJNI = null;
    long mHandleRecog = 0;

    /**
     * 获取单例
     * @return IDCardRecog实例
     */
    public static IDCardRecog getInstance() {
        if (sCJNI == null) {
            synchronized (IDCardRecog.class) {
                if (sCJNI == null) {
                    sCJNI = new IDCardRecog();
                }
            }
        }
        if (recogJNI == null) {
            // The native object is guarded by a lock on NativeIdCard.class, a different monitor
            // from the one used for the instance.
            synchronized (NativeIdCard.class) {
                if (recogJNI == null) {
                    recogJNI = new NativeIdCard();
                }
            }
        }

        return sCJNI;
    }

    /**
     * 创建身份证识别句柄
     * @param context
     * @param pLicence 授权文件
     * @param ThreadNum
     * @return
     */
    public int createIdCardRecog(Context context,String pLicence, int ThreadNum) {
        String dirPath = context.getFilesDir().getAbsolutePath();
        File modleDir = new File(dirPath + File.separator + MODULES);
        if (!modleDir.exists()) {
            modleDir.mkdirs();
        }
        boolean moduleFileAllExists = true;
        for (String fileName : IDCARD_MODEL_FILES) {
            if (!Utils.isFileExist(modleDir + File.separator + fileName)) {
                moduleFileAllExists = false;
                break;
            }
        }
        if (!moduleFileAllExists) {
            try {
                Utils.assetsDataToDest(context, MODULES_ZIP, dirPath + File.separator + MODULES_ZIP);
                Utils.unZipModelFolder(dirPath + File.separator + MODULES_ZIP,
                        dirPath + File.separator + MODULES);
                moduleFileAllExists = true;
            } catch (Exception e) {
                moduleFileAllExists = false;
            }

            // A failed copy or unzip returns -1 before any native handle is created.
            if (!moduleFileAllExists) {
                return -1;
            }
        }

        // The native handle is created once, as the card-front one is; later calls reuse it.
        if (0 == mHandleRecog) {
            // ThreadNum takes effect only when the handle is first created; later calls keep the
            // earlier value.
            mHandleRecog = recogJNI.init(modleDir.getAbsolutePath(), pLicence,ThreadNum);
        }

        // -1 when the ID-card handle is 0; else the card-front setup's 0 or -1.
        return 0 != mHandleRecog ? createCardHandle(context, pLicence) : -1;
    }

    /**
     * 销毁句柄释放资源
     * @param handle
     * @return
     */
    public int destroyIdCardRecog(long handle) {
        // Release mirrors creation: the ID-card handle is freed once and reset to 0, then the
        // card-front release result is returned.
        if (0 != mHandleRecog) {
            recogJNI.unInit(mHandleRecog);
            mHandleRecog = 0;
        }

        return destroyCardHandle(handle);
    }

    /**
     * 身份证检测
     * @param handle
     * @param imgdata  图片数据
     * @param width 图片宽度
     * @param height 图片高度
     * @param imgtype 图片颜色类型
     * @param out_jpeg 检测结果区域
     * @param left_topx 位置信息
     * @param left_topy 位置信息
     * @param right_bottomx 位置信息
     * @param right_bottomy 位置信息
     * @param cardType 卡面检测类型
     * @return int
     */
    public int detectIdCard(int handle, byte[] imgdata, int width, int height, int imgtype, IDCardImg out_jpeg, int left_topx, int left_topy, int right_bottomx, int right_bottomy, int cardType){
        int ret = -4;
        // This is a scratch object used only to collect the edge flags from the inherited
        // detection.
        BankCardInfo result = new BankCardInfo();

        ret = detectCardEdges(handle, imgdata, width, height, imgtype, left_topx, left_topy, right_bottomx, right_bottomy, result, cardType);

        // Edge flags are copied even when detection fails, so the caller can see which edges were
        // missed.
        out_jpeg.left = result.getLeft();
        out_jpeg.top = result.getTop();
        out_jpeg.right = result.getRight();
        out_jpeg.bottom = result.getBottom();

        // Success needs align code 0 and all four flags exactly 1. Even then, the image pair is
        // null unless the stored card_detect_ret is also 0.
        if ((0 == ret) && (1 == result.getLeft()) && (1 == result.getRight()) && (1  == result.getTop()) && (1 == result.getBottom()))
        {
            Pair<Float, byte[]> pair = getAlignCardImage();
            if (pair != null)
            {
                float fScore = pair.first;
                // Scores at or below 0.01 are rejected. For example, 0.005 gives -4 and leaves the
                // image, size, score and flag fields unchanged.
                if(fScore > 0.01){
                    out_jpeg.detect_width = getAlignImageWidth(handle);
                    out_jpeg.detect_height = getAlignImageHeight(handle);
                    out_jpeg.ImgData = pair.second;
                    out_jpeg.socre = fScore;
                    // cardType 0 marks the result with flag 1; any other card type gives 0.
                    out_jpeg.flag = (0 == cardType) ? 1 : 0;
                    ret = 0;
                } else {
                    ret = -4;
                }
            } else {
                ret = -4;
            }
        } else if (-10 == ret) {
            ret = -10;
        } else {
            ret = -4;
        }

        return ret;
    }

    /**
     * 身份证识别
     * @param handle
     * @param imgflag  1代表身份证正面，其他代表身份证背面
     * @param in_jpeg
     * @param width 图片宽度
     * @param height 图片高度
     * @param imgtype 图片颜色类型
     * @param result
     * @return  int
     */
    public int doIdcardRecog(int handle,int imgflag,byte[] in_jpeg, int width, int height,int imgtype,IdCardInfo result) {
        int ret = -5;
        // The native call always receives 1 for this argument.
        int picValue = 1;

        HashMap<String,Object> mapInfo = recogJNI.recogIdCard(mHandleRecog,in_jpeg,width,height,imgflag,picValue);

        // A null or empty native map gives -5; a map without card_recog_ret keeps -5 as well.
        if((null == mapInfo) || (mapInfo.size() <= 0))
        {
            return ret;
        }
        else
        {
            ret = Utils.getIntVal(mapInfo.get("card_recog_ret"), ret);
            if(0 != ret)
            {
                return ret;
            }
        }

        // imgflag 1 fills the front fields; any other value fills the back fields. result must not
        // be null here.
        if(1 == imgflag) {
            String id = (String) mapInfo.get("id");
            String name = (String) mapInfo.get("name");
            String gender = (String) mapInfo.get("gender");
            String race = (String) mapInfo.get("race");
            String address = (String) mapInfo.get("address");
            String birth = (String) mapInfo.get("birth");
            String province = (String) mapInfo.get("province");
            String city = (String) mapInfo.get("city");

            result.setId(id);
            result.setName(name);
            result.setGender(gender);
            result.setRace(race);
            result.setAddress(address);
            result.setBirth(birth);
            result.setProvince(province);
            result.setCity(city);
        }else{
            String authority = (String) mapInfo.get("authority");
            String validdate1 = (String) mapInfo.get("validdate1");
            String validdate2 = (String) mapInfo.get("validdate2");

            result.setAuthority(authority);
            result.setValiddate1(validdate1);
            result.setValiddate2(validdate2);
        }

        return ret;
    }

    /**
     * 获取身份证人脸照片
     * @param idCardFaceImg  身份证人脸出参数
     * @return int 0 获取成功
     */
    public int getFaceImage(IDFaceImg idCardFaceImg) {
        // This reads the map stored by the last detection on this instance, so detectIdCard must
        // run first.
        int ret = -1;
        if (null != mapDetect) {
            ret = Utils.getIntVal(mapDetect.get("card_detect_ret"), -1);
            if (ret == 0) {
                byte[] faceImgData = (byte[]) mapDetect.get("face_data");
                int faceWidth = Utils.getIntVal(mapDetect.get("face_width"), 0);
                int faceHeight = Utils.getIntVal(mapDetect.get("face_heitht"), 0);
                idCardFaceImg.FaceImgData = faceImgData;
                idCardFaceImg.Idcard_width = faceWidth;
                idCardFaceImg.Idcard_height = faceHeight;
                return ret;
            }
        }

        // A stored code of -10 is returned as is. Everything else, including a missing map where
        // ret stays -1, becomes -4.
        return (-10 == ret) ? ret : -4;
    }

    /**
     * 版本信息
     * @return String 版本信息
     */
    public String getVersion(){
        return recogJNI.getVersion();
    }
}
