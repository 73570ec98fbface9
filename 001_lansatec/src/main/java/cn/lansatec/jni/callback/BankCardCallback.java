package cn.lansatec.jni.callback;

import cn.lansatec.jni.BankCardInfo;

/**
 * Implemented by the app and handed to BankOcrSDK.cwBankCardCallback.
 */
public interface BankCardCallback {

    /** Every detected frame, with the card's four edge flags. */
    void BankCardInfo(BankCardInfo bankCardInfo);

    /** A frame has been chosen and is being recognised. */
    void BankCardRecognizing();

    /** The recognised card, or null when recognition failed. */
    void BankCardData(BankCardInfo bankCardInfo);
}
