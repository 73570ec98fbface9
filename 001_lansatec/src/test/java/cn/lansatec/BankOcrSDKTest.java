/*
 * Robolectric tests that drive BankOcrSDK frame by frame and check what reaches its callback. Each
 * test creates a handle and registers a callback that records edge flags, counts recognising
 * signals and keeps the results; tearDown destroys the handle. push sends one frame and waits
 * until the SDK has counted it and released its lock, so the asserts see that frame's outcome.
 * Scores in the comments are card area over the 280 x 200 guide box, such as 240 x 142 / 56000 =
 * 0.61.
 */
package cn.lansatec;

import static cn.lansatec.Frames.GUIDE;
import static cn.lansatec.Frames.H;
import static cn.lansatec.Frames.W;
import static cn.lansatec.Frames.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.lansatec.jni.BankCardInfo;
import cn.lansatec.jni.callback.BankCardCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankOcrSDKTest {

    /**
     * Frames.card writes this text on the card, and the first test expects it back without its
     * spaces.
     */
    static final String NUMBER = "6222 0212 3456 7890 123";

    /**
     * Copy-on-write lists and an atomic counter, because the callback may run on a thread other
     * than the test's.
     */
    private final List<int[]> edges = new CopyOnWriteArrayList<>();
    private final AtomicInteger recognizing = new AtomicInteger();
    private final List<BankCardInfo> data = new CopyOnWriteArrayList<>();
    private final BankCardCallback callback = new BankCardCallback() {
        @Override
        public void BankCardInfo(BankCardInfo info) {
            edges.add(new int[]{info.getLeft(), info.getTop(), info.getRight(), info.getBottom()});
        }

        @Override
        public void BankCardRecognizing() {
            recognizing.incrementAndGet();
        }

        @Override
        public void BankCardData(BankCardInfo info) {
            data.add(info);
        }
    };
    private Context app;
    private BankOcrSDK sdk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sdk = BankOcrSDK.getInstance(app);
        assertEquals(0, sdk.cwCreateCardHandle(app, "licence"));
        sdk.cwBankCardCallback(callback);
    }

    @After
    public void tearDown() {
        sdk.cwDestroyCardHandle();
    }

    /**
     * Orientation 0 sends a landscape W x H frame with GUIDE; any other value sends an H x W
     * buffer with the portrait guide box 20,20,220,300. Frames.await polls every 10 ms for up to 5
     * s.
     */
    private void push(byte[] frame, int orientation) throws InterruptedException {
        int before = sdk._times;
        if (orientation == 0) {
            sdk.cwPushFrame(frame, W, H, 4, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3], 0);
        } else {
            sdk.cwPushFrame(frame, H, W, 4, 20, 20, 220, 300, orientation);
        }
        Frames.await(() -> sdk._times > before && !sdk._lock.isLocked());
    }

    @Test
    public void framesGiveTheNumberAndItsBank() throws Exception {
        assertTrue(new File(app.getFilesDir(), "model_bank/bank.txt").exists());

        push(card(260, 160, NUMBER), 0);

        assertArrayEquals(new int[]{1, 1, 1, 1}, edges.get(0));
        assertEquals(1, recognizing.get());
        BankCardInfo info = data.get(0);
        assertArrayEquals(new String[]{"6222021234567890123", "中国工商银行", "牡丹灵通卡", "借记卡"},
                new String[]{info.getCardNum(), info.getBankName(), info.getCardName(), info.getCardType()});
        // The image is 260 x 160, and it carries 260 * 160 = 41600 bytes.
        assertArrayEquals(new int[]{260, 160, 260 * 160}, new int[]{info.getWidth(), info.getHeight(), info.getJpgdata().length});
        assertEquals(260, sdk.cwGetAlignImageWidth());

        // Text that is not a card number gives null as the second result.
        push(card(260, 160, "不是卡号"), 0);
        assertEquals(2, data.size());
        assertNull(data.get(1));
    }

    @Test
    public void threeMidFramesOrEightLowFramesPickTheBestOfTheRun() throws Exception {
        push(card(240, 142, NUMBER), 0); // 0.61
        push(card(240, 150, NUMBER), 0); // 0.64
        assertEquals(0, recognizing.get());
        // 0.61, 0.64 and 0.62 make a mid run of three; recognition uses the best frame, 240 x 150,
        // which has 36000 bytes.
        push(card(240, 145, NUMBER), 0); // 0.62
        assertEquals(1, recognizing.get());
        assertEquals(240 * 150, data.get(0).getJpgdata().length);

        push(card(240, 120, NUMBER), 0); // 0.51
        // 0.36 ends the run, so the 0.51 frame before it does not count toward the next run.
        push(card(200, 100, NUMBER), 0); // 0.36: breaks the run
        for (int i = 0; i < 6; i++) {
            push(card(240, 120, NUMBER), 0);
        }
        push(card(240, 125, NUMBER), 0); // 0.54, the seventh of the run
        assertEquals(1, recognizing.get());
        // The eighth frame of the low run starts recognition, which picks 0.54, the highest score
        // in the run.
        push(card(240, 120, NUMBER), 0);
        assertEquals(2, recognizing.get());
        assertEquals(240 * 125, data.get(1).getJpgdata().length);
    }

    @Test
    public void cardsOutsideTheGuideAreNotRecognisedAndPortraitFramesAreTurned() throws Exception {
        for (int i = 0; i < 3; i++) {
            // A 280-wide card from x 30 reaches x 310, past the guide's right edge at 300, so
            // right is 0 and even a 0.8 score starts no recognition.
            push(card(30, 30, 280, 160, NUMBER), 0); // right edge past the guide box
        }
        assertArrayEquals(new int[]{1, 1, 0, 1}, edges.get(2));
        assertEquals(0, recognizing.get());

        // Turned clockwise, the card in this 320 x 240 buffer spans columns 61 to 220 and rows 30
        // to 289 of the 240 x 320 frame, inside the portrait guide box. Its score of 41600 / 56000
        // = 0.74 is enough on its own.
        push(card(30, 19, 260, 160, ""), 1); // turned clockwise, inside the portrait guide box
        assertArrayEquals(new int[]{1, 1, 1, 1}, edges.get(3));
        assertEquals(1, recognizing.get());
    }

    @Test
    public void versionsComeFromTheLibraryAndANewCreateWorksAfterDestroy() throws Exception {
        assertEquals(Frames.VERSION, sdk.cwGetCardFrontVersion());
        assertEquals(Frames.VERSION, sdk.cwGetBankCardRecogVersion());
        push(card(240, 142, NUMBER), 0); // 0.61
        push(card(240, 150, NUMBER), 0); // 0.64: two frames of a mid run
        // Destroying the handle drops the mid run, and frames pushed afterwards give no callback
        // within 100 ms.
        sdk.cwDestroyCardHandle();
        edges.clear();
        sdk.cwBankCardCallback(callback);
        sdk.cwPushFrame(card(260, 160, NUMBER), W, H, 4, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3], 0);
        Thread.sleep(100);
        assertEquals(0, edges.size());

        assertEquals(0, sdk.cwCreateCardHandle(app, "licence"));
        push(card(240, 145, NUMBER), 0); // 0.62: the first of a new run, not the third
        assertEquals(0, recognizing.get());
        push(card(260, 160, NUMBER), 0);
        assertEquals("中国工商银行", data.get(0).getBankName());
    }
}
