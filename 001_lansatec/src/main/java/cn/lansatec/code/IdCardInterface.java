/*
 * Defines the return codes of ID card calls: zero for success and a distinct negative value for
 * each failure, kept in a nested interface that extends the outer one.
 */
package cn.lansatec.code;

public interface IdCardInterface {

    //========  定义返回的错误代码  ========
    interface CW_IdCardDETCode extends IdCardInterface {
        static final int CW_IDCARD_OK = 0;                             // 成功
        static final int CW_IDCARD_FAIL = -1;                          // 错误
        static final int CW_IDCARD_PARAMFAIL = -2;                     // 参数为空
        static final int CW_IDCARD_SMALLANDVAGUE = -3;                 // 身份证太小或模糊
        static final int CW_IDCARD_OTHER = -4;                         // 其他错误
        /**
         * The -10 that IDCardSDK checks after detection is not among these codes.
         */
        static final int CW_IDCARD_HANDLE_ERROR = -5;                   // 句柄错误
        static final int CW_IDCARD_HANDLE_EMPTY = -6;      // 句柄为空
        static final int CW_IDCARD_DATA_EMPTY = -7;       // 数据为空
    }
}
