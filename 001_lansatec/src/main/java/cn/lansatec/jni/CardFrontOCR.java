/*
 * Wraps the native card-front library, which is loaded whenever an instance is built, to find a
 * card's edges in an image and to fetch the corrected card image. createCardHandle first makes
 * sure the model files are unpacked under the app's files directory, then creates one native
 * handle kept in mHandleCardFront. detectCardEdges stores the native result map in mapDetect. The
 * align width, align height and align image getters read only that stored map, so they reflect the
 * most recent detection on this instance. destroyCardHandle clears the map and releases the
 * handle; subclasses reuse these fields and the library load.
 */
package cn.lansatec.jni;

import android.content.Context;
import android.util.Pair;

import cn.lansatec.util.Utils;

import java.io.File;
import java.util.HashMap;

public class CardFrontOCR {
    /**
     * These name the model subfolder under the app files directory and the asset zip; subclass
     * fields with the same names hide them, but this class's methods always use these values.
     */
    String MODULES = "cardfront_model";
    String MODULES_ZIP = "cardfront_model.zip";

    /**
     * Every name here must exist in the model folder, or the whole zip is copied and extracted
     * again.
     */
    final String[] CARDFRONT_MODEL_FILES = new String[]{
            "faceDetector3_27deepnet.mdl",
            "IdDetModel.bin",
            "IdDetModel_auxi.bin",
            "char_det.bin",
            "cardNumDet.bin"
    };

    /**
     * Each subclass keeps its own singleton, so each getInstance yields a separate object with its
     * own handle and detection map.
     */
    private static volatile CardFrontOCR sCJNI;
    long mHandleCardFront = 0;
    /**
     * Result of the last detection; it is null before any detection, after destroy, or when the
     * native call returns null.
     */
    HashMap<String,Object> mapDetect = null;

    /**
     * 获取单例
     * @return CardFrontOCR实例
     */
    public static CardFrontOCR getInstance() {
        if (sCJNI == null) {
            synchronized (CardFrontOCR.class) {
                if (sCJNI == null) {
                    sCJNI = new CardFrontOCR();
                }
            }
        }
        return sCJNI;
    }

    /**
     * System.loadLibrary ignores repeat loads of the same library, so building several instances,
     * including subclasses, is fine.
     */
    public CardFrontOCR() {
        loadLibrarys();
    }

    private static void loadLibrary(String libraryName) {
        System.loadLibrary(libraryName);
    }

    private static void loadLibrarys() {
        loadLibrary("cwocr");
    }

    /**
     * 创建卡面识别句柄
     * @param context
     * @param pLicence 授权文件
     * @return int
     */
    public int createCardHandle(Context context, String pLicence) {
        String dirPath = context.getFilesDir().getAbsolutePath();
        File modleDir = new File(dirPath + File.separator + MODULES);
        if (!modleDir.exists()) {
            modleDir.mkdirs();
        }
        // The check stops at the first missing file; one absent file is enough to trigger
        // extraction.
        boolean moduleFileAllExists = true;
        for (String fileName : CARDFRONT_MODEL_FILES) {
            if (!Utils.isFileExist(modleDir + File.separator + fileName)) {
                moduleFileAllExists = false;
                break;
            }
        }
        if (!moduleFileAllExists) {
            try {
                // The zip is copied out of assets and unpacked into the model folder. Success is
                // assumed when neither call throws, and the file list is not checked again.
                Utils.assetsDataToDest(context, MODULES_ZIP, dirPath + File.separator + MODULES_ZIP);
                Utils.unZipModelFolder(dirPath + File.separator + MODULES_ZIP,
                        modleDir.getAbsolutePath());
                moduleFileAllExists = true;
            } catch (Exception e) {
                moduleFileAllExists = false;
            }
        }
        if (!moduleFileAllExists) {
            return -1;
        }

        // The native handle is created only once. Later calls reuse it even if they pass a
        // different licence, until destroyCardHandle resets it.
        if (0 == mHandleCardFront) {
            mHandleCardFront = NativeCardFront.initCardFront(modleDir.getAbsolutePath(),pLicence);
        }

        return 0 != mHandleCardFront ? 0 : -1;
    }

    /**
     * 销毁句柄释放资源
     * @param handle
     * @return int
     */
    public int destroyCardHandle(long handle) {
        // The map is cleared even when there is no handle. The result is -1 when there was nothing
        // to release; otherwise it is 0 or -1, from the native release result.
        mapDetect = null;
        if (0 != mHandleCardFront) {
            boolean ret = NativeCardFront.unInitCardFront(mHandleCardFront);
            mHandleCardFront = 0;

            return ret?0:-1;
        }

        return -1;
    }

    /**
     * 卡面检测
     * @param handle
     * @param imgdata  图片数据
     * @param width    图片宽度
     * @param height   图片高度
     * @param colorType  图片颜色类型
     * @param top_left_x     框的左上角水平坐标
     * @param top_left_y     框的左上角垂直坐标
     * @param bottom_right_x 框的右下角水平坐标
     * @param bottom_right_y 框的右下角垂直坐标
     * @param bankCardInfo   输出APP决定是否继续检测
     * @param cardFrontType  卡面检测类型
     * @return int
     */
    public int detectCardEdges(int handle, byte[] imgdata, int width, int height, int colorType, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y, BankCardInfo bankCardInfo, int cardFrontType) {
        // -4 is returned when the native map is null or empty, and bankCardInfo is then left
        // untouched.
        int ret = -4;

        mapDetect = null;

        mapDetect = NativeCardFront.detectBankCard(mHandleCardFront, imgdata, width, height, colorType, top_left_x, top_left_y, bottom_right_x, bottom_right_y, cardFrontType);
        if((null == mapDetect) || mapDetect.size() <= 0)
        {
            return ret;
        }

        // Each edge flag falls back to 0 when its key is absent; callers treat 1 as an edge that
        // was found.
        int left_found = Utils.getIntVal(mapDetect.get("card_left_found"), 0);
        int right_found = Utils.getIntVal(mapDetect.get("card_right_found"), 0);
        int top_found = Utils.getIntVal(mapDetect.get("card_top_found"), 0);
        int bottom_found = Utils.getIntVal(mapDetect.get("card_bottom_found"), 0);
        bankCardInfo.setLeft(left_found);
        bankCardInfo.setTop(top_found);
        bankCardInfo.setRight(right_found);
        bankCardInfo.setBottom(bottom_found);

        // The returned code comes from card_align_ret, independent of the edge flags, with -1 as
        // the fallback.
        ret = Utils.getIntVal(mapDetect.get("card_align_ret"), -1);

        return ret;
    }

    /**
     * 获取卡牌矫正图像的宽度
     * @param handle
     * @return int
     */
    public int getAlignImageWidth(int handle) {
        if(null != mapDetect)
        {
            // Both size getters return 0 when no detection map exists.
            return Utils.getIntVal(mapDetect.get("card_width"), 0);
        }

        return 0;
    }

    /**
     * 获取卡牌矫正图像的高度
     * @param handle
     * @return int
     */
    public int getAlignImageHeight(int handle) {

        if(null != mapDetect)
        {
            return Utils.getIntVal(mapDetect.get("card_height"), 0);
        }


        return 0;
    }

    /**
     * 获取卡面矫正后的jpg图片
     * @return Pair<Float, byte[]>
     */
    public Pair<Float, byte[]> getAlignCardImage()
    {
        if(null != mapDetect)
        {
            // The image is offered only when card_detect_ret is 0. This key differs from
            // card_align_ret, which detectCardEdges returns, so a 0 return from detection does not
            // guarantee a non-null pair.
            int ret = Utils.getIntVal(mapDetect.get("card_detect_ret"), -1);

            if (0 == ret)
            {
                // The score falls back to 0.0 and the image bytes may be null when their keys are
                // absent.
                float fScore = Utils.getFloatVal(mapDetect.get("quality_score"), 0.0f);
                byte[] cardImgData = (byte[]) mapDetect.get("card_data");

                return Pair.create(fScore, cardImgData);
            }
        }

        return null;
    }

    public String getCardFrontVersion(){
        return NativeCardFront.getCardFrontVersion();
    }
}
