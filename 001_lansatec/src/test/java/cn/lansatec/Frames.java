package cn.lansatec;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * NV21 camera frames painted by the cwocr stand-in's rules: a bright card on a dark frame, its
 * text at the start of its top row, ended by a 0.
 */
final class Frames {
    static final int W = 320;
    static final int H = 240;
    /** The guide box: 280 x 200, so a card's score is its area / 56000. */
    static final int[] GUIDE = {20, 20, 300, 220};
    static final String VERSION = "cwocr stand-in 1.0";

    static byte[] card(int x, int y, int width, int height, String text) {
        byte[] frame = new byte[W * H * 3 / 2];
        Arrays.fill(frame, 0, W * H, (byte) 16);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        for (int row = y; row < y + height; row++) {
            Arrays.fill(frame, row * W + x, row * W + x + width, (byte) 200);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, frame, y * W + x, bytes.length);
        frame[y * W + x + bytes.length] = 0;
        return frame;
    }

    /** A card inside the guide box. */
    static byte[] card(int width, int height, String text) {
        return card(30, 30, width, height, text);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
