/*
 * Adds bank-card recognition on top of the card-front detector it extends. getInstance lazily
 * builds the shared instance and the native bank-card object. createBankCardRecog sets up a native
 * bank-card handle and then the inherited card-front handle. doBankCardRecog turns the native
 * result map into a BankCardInfo, and destroyBankCardRecog releases both handles. The bank-card
 * handle is held in the instance field mHandleRecog, so recognition must run on the same instance,
 * after creation and before destruction.
 */
package cn.lansatec.jni;

import android.content.Context;

import cn.lansatec.logger.LoggerUtils;
import cn.lansatec.util.Utils;

import java.util.HashMap;

public class BankCardRecog extends CardFrontOCR {

    private static volatile BankCardRecog bankCardRecog = null;

    private static volatile NativeBankCard nativeBankCard = null;

    private long mHandleRecog = 0;

    /**
     * Two separate double-checked blocks, both locked on this class, create the instance and the
     * native wrapper; the static methods below rely on both being set here.
     */
    public static BankCardRecog getInstance() {
        // 判断bankCardRecog是否已经有值
        if (bankCardRecog == null) {
            synchronized (BankCardRecog.class) {
                if (bankCardRecog == null) {
                    bankCardRecog = new BankCardRecog();
                }
            }
        }
        //判断nativeBankCard是否已经有值
        if (nativeBankCard == null) {
            synchronized (BankCardRecog.class) {
                if (nativeBankCard == null) {
                    nativeBankCard = new NativeBankCard();
                }
            }
        }

        return bankCardRecog;
    }

    /**
     * 创建银行卡识别句柄
     * @param context
     * @param bankcardModleDir 银行卡模型所在路径
     * @param pLicence 授权文件
     * @return
     */
    public long createBankCardRecog(Context context, String bankcardModleDir,String pLicence) {
        // The native handle is created once, as the card-front one is; later calls reuse it. The
        // bank-card calls below use this stored value.
        if (0 == mHandleRecog) {
            mHandleRecog = nativeBankCard.initBankCard(bankcardModleDir, pLicence);
        }

        // -1 when the bank-card handle is 0; else the card-front setup's 0 or -1.
        return 0 != mHandleRecog ? createCardHandle(context, pLicence) : -1;
    }

    /**
     * The bank-card handle is released only when it is non-zero and is then reset to 0, so a
     * second call skips the native release; the return value is the card-front release result.
     */
    public int destroyBankCardRecog(int handle) {
        if (0 != mHandleRecog) {
            nativeBankCard.unInitBankCard(mHandleRecog);
            mHandleRecog = 0;
        }

        return destroyCardHandle(handle);
    }

    /**
     * 获取银行卡库版本
     * @return String
     */
    public static String getCardRecogVersion(){
        // nativeBankCard is assigned only inside getInstance, so getInstance must have been called
        // before this static method.
        return nativeBankCard.getBankCardVersion();
    }

    /**
     * 银行卡识别
     * */
    public int doBankCardRecog(int handle, int imgflag, byte[] in_jpeg, int width, int height, int imgtype, BankCardInfo cardInfo) {
        int ret = -5;

        HashMap<String,Object> mapInfo = nativeBankCard.recogBankCard(mHandleRecog,in_jpeg, width, height, imgtype);

        // The native result code is read with -1 as the fallback, and any non-zero code is
        // returned as is, without filling cardInfo.
        ret = Utils.getIntVal(mapInfo.get("card_recog_ret"), -1);
        if(0 != ret)
        {
            mapInfo = null;
            LoggerUtils.e("doWork","失败：银行卡信息识别");
            return ret;
        }

        String bankName = (String)mapInfo.get("bank_name");
        String cardName = (String)mapInfo.get("card_name");
        String cardType = (String)mapInfo.get("card_type");
        String cardNum = (String)mapInfo.get("card_num");
        LoggerUtils.i("here",bankName);

        // A null cardInfo is allowed; recognition still returns 0, but the four text fields are
        // then only logged or dropped.
        if(null != cardInfo )
        {
            cardInfo.setBankName(bankName);
            cardInfo.setCardName(cardName);
            cardInfo.setCardNum(cardNum);
            cardInfo.setCardType(cardType);
        }

        return ret;
    }
}
