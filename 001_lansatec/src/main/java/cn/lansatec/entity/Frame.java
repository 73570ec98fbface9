/*
 * Holds one frame's integer mode, a byte array of aligned data and a float score; each setter
 * stores the value as given, including the array reference.
 */
package cn.lansatec.entity;

public class Frame {

    private int mode;

    private byte[] alignData;

    private float score;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public byte[] getAlignData() {
        return alignData;
    }

    public void setAlignData(byte[] alignData) {
        this.alignData = alignData;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
