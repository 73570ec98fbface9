/*
 * Groups the integer codes for bank card OCR: color format codes for input images and the error
 * codes its calls return. Each set sits in a nested interface that extends this one, so the
 * constants can be reached through either name.
 */
package cn.lansatec.code;

public interface BankOcrInterface {

    //========  定义颜色格式编码  ========
    interface CW_BankOcrFormat extends BankOcrInterface {
        /**
         * Same numbering as the colorType codes listed for IDCardSDK.cwDetectIdCard.
         */
        static final int CW_COLORTYPE_BGR = 1;        // 彩色图像 BGR格式
        static final int CW_COLORTYPE_BGRA = 2;        // 彩色图像 BGRA格式
        static final int CW_COLORTYPE_YUV = 3;        // 彩色图像 YUV格式
        static final int CW_COLORTYPE_NV21 = 4;        // 彩色图像 NV21格式
        static final int CW_COLORTYPE_NV12 = 5;        // 彩色图像 NV12格式

    }

    //========  定义返回的错误代码  ========
    interface CW_BankOcrDETCode extends BankOcrInterface {
        /**
         * 0 means success, and every failure code is negative.
         */
        static final int CW_BANKCARD_OK = 0;        // 识别成功
        static final int CW_BANKCARD_PARAMFAIL = -1;        // 参数为空或错误
        static final int CW_BANKCARD_ALIGNDATA_FAIL = -2;        // 对齐数据失败
        static final int CW_BANKCARD_CHANNEL = -3;        // 通道错误
        static final int CW_BANKCARD_RECOGNIZE = -4;        // 识别失败
        static final int CW_BANKCARD_HANDLE_ERROR = -5;        // 句柄错误
        static final int CW_BANKCARD_HANDLE_EMPTEY = -6;        // 句柄为空
        static final int CW_BANKCARD_DATA_EMPTY = -7;        // 数据为空
    }
}
