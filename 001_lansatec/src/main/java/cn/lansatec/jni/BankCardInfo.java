/*
 * Carries one bank card's data from the SDK to its callback: four edge flags for the detected
 * frame, the recognised bank, card name, number and type, and the card image's size and bytes. It
 * is a plain mutable bean with no checks, so any field left unset stays 0 or null.
 */
package cn.lansatec.jni;

/**
 * A bank card: the edge flags of the last detected frame (1 found), then the recognised card and its image.
 */
public class BankCardInfo {

    /**
     * Each edge flag is 1 when that side of the card was found; the tests expect 0 for a side that
     * lies past the guide box.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    private String bankName;
    private String cardName;
    /**
     * The tests expect the number as bare digits, with the spaces of the printed number dropped.
     */
    private String cardNum;
    private String cardType;
    private int width;
    private int height;
    private byte[] jpgdata;

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show in this object.
     */
    public byte[] getJpgdata() {
        return jpgdata;
    }

    public void setJpgdata(byte[] jpgdata) {
        this.jpgdata = jpgdata;
    }
}
